/*
 * Backs a list view with ListElement items and turns each item into a row holding a title, a
 * subtitle and a cover image. Rows are inflated from the layout id given at construction and
 * reused when Android passes one back. Cover URLs come from each item, sized by a string derived
 * from screen density, and are loaded through the hosting activity's ImageFetcher. setList and
 * addToList change the same list object that getList returns, so callers holding that reference
 * see every change.
 */
package name.eltebex.podster.LazyAdapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.ListElement;
import name.eltebex.podster.Data.Playlist;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Utils.ImageFetcher;

public class LazyAdapter<T extends ListElement> extends BaseAdapter {
	/**
	 * Application context, used to inflate rows and build the cache, so the adapter does not keep
	 * the activity alive through these.
	 */
	private final Context mContext;
    private ArrayList<T> data;
    private final int	listItemLayoutId;

	private ImageFetcher	mImageFetcher;
	protected final Cache 	mCache;
	@SuppressWarnings("unused") private	Activity mActivity;
	/**
	 * Size string picked from the screen density; every item's getImageUrl receives it, so all
	 * covers in the list are requested at one size.
	 */
	private 				String	mCoverWidthPixels;

	public LazyAdapter(FragmentActivity activity, ArrayList<T> list, int listItemLayoutId) {
		mContext = activity.getApplicationContext();
        data = list;
        this.listItemLayoutId = listItemLayoutId;
        
		// The cast needs the activity to be a MediaPlayerClientActivity, whose onCreate creates
		// the fetcher, so the adapter must be built after that onCreate has run.
		mImageFetcher = ((MediaPlayerClientActivity)activity).getImageFetcher();
		mCache = new Cache(mContext);
		this.mActivity = activity;
		this.mCoverWidthPixels = PodsterApi.GetImageSize(activity.getResources().getDisplayMetrics().densityDpi); 		
    }
	
	public LazyAdapter(FragmentActivity activity, int listItemLayoutId) {
		mContext = activity.getApplicationContext();
        data = new ArrayList<T>();
        this.listItemLayoutId = listItemLayoutId;
        
		mImageFetcher = ((MediaPlayerClientActivity)activity).getImageFetcher();
		mCache = new Cache(mContext);
		this.mActivity = activity;
		this.mCoverWidthPixels = PodsterApi.GetImageSize(activity.getResources().getDisplayMetrics().densityDpi);
    }
	
	public ImageFetcher getImageFetcher(){
		return mImageFetcher;
	}
    
    public ArrayList<T> getList() {
    	return data;
    }
    
    /**
     * Clears and refills the existing list instead of swapping the reference. Passing the object
     * from getList here would clear it before copying, leaving it empty. A null argument just
     * empties the list.
     */
    public void setList(ArrayList<T> list) {
    	data.clear();
    	if ( list != null )
    		data.addAll(list);
    }
    
    public void addToList(ArrayList<T> list) {
    	if ( list != null )
    		data.addAll(list);
    }
    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
    	Object obj = data.get(position);
    	// Playlists use their own id as the row id; every other element type uses its position.
    	if (obj instanceof Playlist)
    		return ((Playlist)obj).getPlayListID();
    	else
    		return position;
    }
    
	/**
	 * Stored on each row as its tag, so a recycled row skips the findViewById lookups for its two
	 * text fields.
	 */
	static class ViewHolder {
	    TextView title;
	    TextView subtitle;
	  }
	
    public View getView(int i, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled view that still shows the progress item is replaced by a fresh one
        if(convertView==null || convertView.findViewById( R.id.list_item_progress ) != null )
        {
        	LayoutInflater inflater = LayoutInflater.from(mContext);
            vi = inflater.inflate(listItemLayoutId, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.list_item_title);
            holder.subtitle = (TextView) vi.findViewById(R.id.list_item_subtitle);
            vi.setTag(holder);
        }
        T entry = data.get(i);
        // The image view is not kept in the holder, so it is looked up on every call.
        ImageView image=(ImageView)vi.findViewById(R.id.list_item_image);
        // A null entry leaves a recycled row showing the text and image it had before.
        if(entry != null){
        	ViewHolder holder = (ViewHolder) vi.getTag();
    	    holder.title.setText(entry.getListTitle());
    	    holder.subtitle.setText(entry.getListSubtitle());
			mImageFetcher.loadImage(data.get(i).getImageUrl(mCoverWidthPixels), image);
        }

        return vi;
    }
}
