/*
 * Shows the about screen. The title is built from the app name, a " Lite" suffix when Params
 * reports the lite flavor, and the installed version name. It then makes fixed URL patterns in
 * three text views clickable.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

public class About extends Activity { 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		// append the flavor:
		String suffix = "";
		if (Params.isLiteVersion()) suffix = " Lite";
		
		TextView txt = (TextView)findViewById(R.id.AboutAppName);
		PackageManager manager = getPackageManager();
		String versionName = "";
		// If the package lookup throws, versionName stays empty and the title is only name plus
		// suffix, e.g. "App Lite" instead of "App Lite v2.1".
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = " " + "v" + info.versionName;
		} catch (Exception ex) {}
		String appName = getResources().getString(R.string.app_name) + suffix + versionName;
		txt.setText(appName);

		TextView about = (TextView)findViewById(R.id.AboutDescription);
		Pattern pattern = Pattern.compile("http://links.example/weather2");
		// Only text matching the pattern becomes a link. The matches already start with the given
		// scheme, so no prefix is added to them.
		Linkify.addLinks(about, pattern, "http://");
		
		TextView faqUrl = (TextView)findViewById(R.id.faq_url);
		pattern = Pattern.compile("http://links.example/weatherfaq");
		Linkify.addLinks(faqUrl, pattern, "http://");

		TextView urlText = (TextView)findViewById(R.id.AboutUrl);
		pattern = Pattern.compile("http://links.example/soft");
		Linkify.addLinks(urlText, pattern, "http://");
	}
	
}
