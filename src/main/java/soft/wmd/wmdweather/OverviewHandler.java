package soft.wmd.wmdweather;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to parse the overview.xml of a download server (weather icon sets,
 * widget backgrounds, clock styles):
 *
 * <overview type="weather-icons">
 *     <item name="Blue" author="Jane Doe" preview="blue_preview.png" file="blue.zip"/>
 * </overview>
 *
 * Each item becomes a DownloadableItem whose path is the base url the overview
 * was read for; preview and file are names relative to that path. Items are only
 * taken from an overview of the expected type (an overview without a type is
 * taken as it is).
 */
public class OverviewHandler extends DefaultHandler {

	private String type = "";
	private String baseUrl = "";
	private boolean typeMatches = false;
	private List<DownloadableItem> result = null;

	public OverviewHandler(String type, String baseUrl) {
		super();
		this.type = type == null ? "" : type;
		this.baseUrl = baseUrl == null ? "" : baseUrl;
		result = new ArrayList<DownloadableItem>();
	}

	public List<DownloadableItem> getResult() {
		return result;
	}

	@Override
	public void startDocument() throws SAXException {
		result.clear();
		typeMatches = false;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("overview")) {
			String t = atts.getValue("type");
			typeMatches = (t == null || t.equals(type));
		}
		else if (localName.equals("item") && typeMatches) {
			String name = atts.getValue("name");
			String file = atts.getValue("file");
			// The selectors cut the 4 character extension off the file name
			if (name == null || file == null || file.length() <= 4)
				return;

			DownloadableItem item = new DownloadableItem();
			item.name = name;
			item.filename = file;
			item.path = baseUrl;
			item.preview = getValue(atts, "preview");
			item.author = getValue(atts, "author");
			result.add(item);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	}

	private static String getValue(Attributes atts, String name) {
		String value = atts.getValue(name);
		return value == null ? "" : value;
	}
}
