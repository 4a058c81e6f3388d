/*
 * Lists the tracks of the current play list from the host activity, which must be a
 * MediaPlayerClientActivity. Tapping a row asks the activity to play that track. Each row's info
 * button asks the activity, as an IPodsterActivity, to show the track details. update is called
 * with the current track and reloads the whole list when the list is empty or the track id has
 * changed. Covers come from the activity's shared ImageFetcher at a size picked for the screen
 * density.
 */
package name.eltebex.podster.Fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.LazyAdapter.LazyAdapter;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Utils.ImageFetcher;

public class PlayListFragment extends ListFragment {

    private static final String SAVE_TRACKS = "tracks";
    private static final int ITEM_LAYOUT = R.layout.layout_play_list_item;

    /**
     * Track last passed to update, compared by id to decide whether to reload the list.
     */
    Podcast mCurrentPodcast;

    /**
     * Caches a row's title and subtitle views in its tag, so recycled rows skip looking them up
     * again.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }

    private PlayListAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    private String mCoverWidthPixels;
    private MediaPlayerClientActivity mActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImageFetcher = ((MediaPlayerClientActivity) getActivity()).getImageFetcher();
        mCoverWidthPixels = PodsterApi.GetImageSize(getResources().getDisplayMetrics().densityDpi);
        mActivity = (MediaPlayerClientActivity) getActivity();

        setEmptyText(getString(R.string.list_is_empty));

        mAdapter = new PlayListAdapter(getActivity());
        setListAdapter(mAdapter);
        loadList();
        getListView().setCacheColorHint(0);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void update(Podcast track) {
        if (mAdapter.getCount() == 0 || mCurrentPodcast == null || mCurrentPodcast.getId() != track.getId()) {
            mCurrentPodcast = track;
            loadList();
        }
    }

    /**
     * Replaces the adapter contents with the activity's current track list. It runs on each update
     * that sees a new track, not only when the list itself changed.
     */
    private void loadList() {
        mAdapter.setList(mActivity.getTrackList());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Podcast podcast = (Podcast) l.getItemAtPosition(position);
        mActivity.playInPlayList(podcast);
    }

    public class PlayListAdapter extends LazyAdapter<Podcast> {

        public PlayListAdapter(FragmentActivity context) {
            super(context, ITEM_LAYOUT);
        }

        @Override
        public View getView(final int i, View rowView, ViewGroup viewGroup) {

            // A recycled row is reused only if it has no list_item_progress view. A row that has
            // one, or no row at all, is replaced by a fresh ITEM_LAYOUT row with a new ViewHolder.
            if (rowView == null || rowView.findViewById(R.id.list_item_progress) != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                rowView = inflater.inflate(ITEM_LAYOUT, null);
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.title = (TextView) rowView.findViewById(R.id.list_item_title);
                viewHolder.subtitle = (TextView) rowView.findViewById(R.id.list_item_subtitle);
                rowView.setTag(viewHolder);
            }

            final Podcast entry = getItem(i);
            if (entry != null) {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.title.setText(entry.getListTitle());
                holder.subtitle.setText(entry.getListSubtitle());

                ImageView image = (ImageView) rowView.findViewById(R.id.list_item_image);
                // The cover is requested on every bind, including for recycled rows, so the image
                // view gets the new track's cover.
                mImageFetcher.loadImage(getItem(i).getImageUrl(mCoverWidthPixels), image);
            }
            ImageView infoButton = (ImageView) rowView.findViewById(R.id.list_item_info);
            // The listener is set again on each bind because the row may have been recycled for
            // another track; it captures this position's entry.
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((IPodsterActivity) getActivity()).showTrackInfo(entry);
                }
            });

            return rowView;
        }
    }

}
