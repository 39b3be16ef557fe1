/*
 * Downloads a zip archive from a URL and unpacks its entries under the target directory, making
 * folders as needed. unzipUrl returns true once every entry is written, and false after logging
 * any exception.
 */
package soft.wmd.wmdweather;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Downloads a zip file and unpacks it into a directory.
 */
public class Decompress {
	private static final String TAG = "WmdWeather.Decompress";
	private String url;
	private String location;

	public Decompress(String url, String location) {
		this.url = url;
		this.location = location;
	}

	public boolean unzipUrl() {
		try {
			File dir = new File(location);
			dir.mkdirs();
			InputStream in = new URL(url).openStream();
			ZipInputStream zin = new ZipInputStream(in);
			try {
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					File f = new File(dir, ze.getName());
					if (ze.isDirectory()) {
						f.mkdirs();
					} else {
						// An archive may list a file before its folder entry, or with no folder
						// entry at all, so the parent folders are made here.
						f.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(f);
						Utils.CopyStream(zin, out);
						out.close();
					}
					zin.closeEntry();
				}
			} finally {
				zin.close();
			}
			return true;
		} catch (Exception e) {
			Utils.Log(TAG, "Unzipping " + url + " failed", e);
			return false;
		}
	}
}
