/*
 * Dialog showing the version info text, with an OK button that dismisses it. Its title is the app
 * name followed by " v" and the installed version name, or just the app name when the version
 * cannot be read.
 */
package soft.wmd.wmdweather;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class VersionInfo extends Dialog {

	public VersionInfo(Context context) {
		super(context);
		setContentView(R.layout.version_info);
		String versionName = "";
		try {
			versionName = " v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		setTitle(context.getString(R.string.app_name) + versionName);
		((TextView) findViewById(R.id.VersionInfo)).setText(R.string.version_info);
		Button ok = (Button) findViewById(R.id.VersionInfoOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
