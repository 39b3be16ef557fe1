/*
 * Holds an item's name, path, preview, filename and author strings.
 */
package soft.wmd.wmdweather;

class DownloadableItem {
	public String name = null;
	public String path = null;
	public String preview = null;
	public String filename = null;
	public String author = null;
}
