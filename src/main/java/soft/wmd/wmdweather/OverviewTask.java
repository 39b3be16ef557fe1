/*
 * Downloads an XML listing from param[0] on a background thread and parses it with a SAX reader
 * whose handler is built from param[2] and param[1]. The resulting list of downloadable items goes
 * to the context, which must implement IAsyncTaskResult. Any failure is logged and yields null,
 * and that null is still delivered.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OverviewTask extends AsyncTask<String, Void, List<DownloadableItem>> {
	private String TAG = "WmdWeather.OverviewTask";
	private Context context = null;
	
	public OverviewTask(Context c) {
		context = c;
	}
	
	/**
	 * Expects at least three params: the URL, then two values that are passed to OverviewHandler
	 * in reverse order.
	 */
	protected List<DownloadableItem> doInBackground(String... param) {
		try {
			URL wmdUrl = new URL(param[0]);
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    // external entities are never resolved
		    xr.setEntityResolver(new EntityResolver() {
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });
		    OverviewHandler overviewHandler = new OverviewHandler(param[2], param[1]);
		    xr.setContentHandler(overviewHandler);
		    InputStream in = wmdUrl.openStream();
		    // The stream is closed even when parsing throws.
		    try {
		    	xr.parse(new InputSource(in));
		    } finally {
		    	in.close();
		    }
		    return overviewHandler.getResult();
		} catch (IOException e) {
			Utils.Log(TAG, "Overview task background method IO exception", e);
		} catch (ParserConfigurationException e) {
			Utils.Log(TAG, "Overview task background method ParserConfigurationException", e);
		} catch (SAXException e) {
			Utils.Log(TAG, "Overview task background method SAXException", e);
		} catch (Exception e) {
			Utils.Log(TAG, "Overview task background method exception", e);
		}
		return null;
	}

	protected void onProgressUpdate() {
		;
	}

	/**
	 * Runs on the UI thread. A context that does not implement the interface causes a
	 * ClassCastException, which is logged.
	 */
	protected void onPostExecute(List<DownloadableItem> result) {
		try {
			((IAsyncTaskResult) context).onAsyncTaskComplete(result);
		} catch (Exception e) {
			Utils.Log(TAG, "OverviewTask.onPostExecute generated an exception", e);
		}
	}

}
