/*
 * Feeds a list of DownloadableItem entries into a list view, one row per item showing its name, an
 * optional author credit and a preview image. getView reuses row views through the ViewHolder
 * stored in each row's tag and fills the text fields directly. The image goes to the ImageLoader
 * built in the constructor with the given cache path, which receives the item's path and preview
 * name.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	List<DownloadableItem> itemsList;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	
	public LazyAdapter(Activity a, List<DownloadableItem> items, String cachePath) {
		activity = a;
		itemsList = items;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext(), cachePath);
	}

	public int getCount() {
		return itemsList.size();
	}

	public Object getItem(int position) {
		return itemsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Rows are inflated only when no recycled view is passed in, and the holder kept in the tag
	 * saves repeated findViewById calls. Any exception is logged and vi is returned as it stands,
	 * which is null if inflation itself failed.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		
		try {
			ViewHolder holder;
			if(convertView==null){
				vi = inflater.inflate(R.layout.lazy_adapter_item, null);
				
				holder=new ViewHolder();
				
				holder.text=(TextView)vi.findViewById(R.id.text);;
				holder.image=(ImageView)vi.findViewById(R.id.image);
				holder.author = (TextView)vi.findViewById(R.id.author);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder)vi.getTag();
			}
	
			String imgPath = itemsList.get(position).path;
			// Let's make sure that the URL ends with "/", so we can append the file's name to it.
			if (!imgPath.endsWith("/")) imgPath += "/";
			// An author equal to the fixed value, in any letter case, gets no credit and the
			// author view is hidden. Any other author is shown as "(by name)".
			String authorText = "";
			if (!itemsList.get(position).author.toLowerCase().equals("wmd-soft"))
				authorText += "(by " + itemsList.get(position).author + ")";
	
			holder.text.setText(itemsList.get(position).name);
			// The tag holds the full preview location: path "icons/set1" with preview "a.png"
			// gives "icons/set1/a.png", because the slash was added above.
			holder.image.setTag(imgPath + itemsList.get(position).preview);
			if (authorText.length() <= 0) {
				holder.author.setVisibility(View.GONE);
			} else {
				holder.author.setVisibility(View.VISIBLE);
				holder.author.setText(authorText);
			}
			
			imageLoader.DisplayImage(imgPath, itemsList.get(position).preview, activity, holder.image);
		} catch (Exception ex) {
			Utils.Log("LazyAdapter", "Exception getting view", ex);
		}
		
		return vi;
	}
	
	public static class ViewHolder{
		public TextView text;
		public ImageView image;
		public TextView author;
	}
}
