/*
 * Shows one type of podcast program as a list, read from local storage and fetched from PodsterApi
 * only when storage holds nothing for that type or when update() is called. The type comes from
 * the ARG_TYPE argument, and it picks both the stored list and the network request. ProgramLoader
 * fetches on a background thread and saves the result to Storage before returning it.
 * onLoadFinished then fills the shared ProgramLazyAdapter, or shows a connection-error toast when
 * the loader returns null. Each row can toggle a favorite, which is saved at once, open an info
 * dialog through the activity, or open the program's track list.
 */
package name.eltebex.podster.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.LazyAdapter.LazyAdapter;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;
import name.eltebex.podster.Utils.ImageFetcher;

import org.json.JSONException;

public class ProgramFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Program>>{

    public static final String ARG_TYPE = "type";
    private static final int ITEM_LAYOUT = R.layout.layout_author_list_item;

    private Storage mStorage;
    private ProgramLazyAdapter mAdapter;
    private String mType;

    /**
     * Row adapter for Program items. Its constructor casts the activity to
     * MediaPlayerClientActivity to share that activity's ImageFetcher, so it throws
     * ClassCastException for any other activity. The info button also needs the activity to
     * implement IPodsterActivity.
     */
    public static class ProgramLazyAdapter extends LazyAdapter<Program> {
        private final LayoutInflater mInflater;
        private final Storage mStorage;
        private Activity mActivity;
        private String mCoverWidthPixels;
        private ImageFetcher mImageFetcher;

        public ProgramLazyAdapter(FragmentActivity activity) {
            super(activity, ITEM_LAYOUT);
            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mStorage = new Storage(activity.getApplicationContext());
            mActivity = activity;
            // Cover size string derived from screen density. It is passed to Program.getImageUrl
            // so the URL asks for an image sized for this display.
            mCoverWidthPixels = PodsterApi.GetImageSize(mActivity.getResources().getDisplayMetrics().densityDpi);
            mImageFetcher = ((MediaPlayerClientActivity)activity).getImageFetcher();
        }

        @Override
        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // A recycled view is reused only if it has no list_item_progress child. A row holding
            // that view does not have this layout's title, subtitle and holder tag, so a fresh row
            // is inflated instead.
            if (v == null || v.findViewById(R.id.list_item_progress) != null) {
                v = mInflater.inflate(ProgramFragment.ITEM_LAYOUT, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.list_item_title);
                holder.subtitle = (TextView) v.findViewById(R.id.list_item_subtitle);
                v.setTag(holder);
            }
            final Program program = getItem(position);
            if (program != null) {
                holder = (ViewHolder) v.getTag();

                // Set single line
                holder.title.setText(program.getListTitle());

                // Set multi line
                holder.subtitle.setText(program.getListSubtitle());

                // If favorite
                if(program.isFavorite()) {
                    ((ImageView) v.findViewById(R.id.list_item_star)).setImageResource(R.drawable.star_color);
                }
                else {
                    ((ImageView) v.findViewById(R.id.list_item_star)).setImageResource(R.drawable.star_gray);
                }

                // Set image
                ImageView image = (ImageView)v.findViewById(R.id.list_item_image);
                // ImageFetcher loads the cover into the row's ImageView. While a fling is in
                // progress the fragment's scroll listener pauses it.
                mImageFetcher.loadImage(program.getImageUrl(mCoverWidthPixels), image);
            }

            // Listen for Favorites
            ImageView star = (ImageView) v.findViewById(R.id.list_item_star);
            // A new listener is bound on every getView call, so it always refers to the Program
            // now shown in this recycled row.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the flag on the adapter's own Program object, so later redraws of
                    // the row show the new state. Storage then persists it straight away.
                    program.setFavorite(!program.isFavorite());
                    mStorage.setProgramFavorite(program);

                    if(program.isFavorite()) {
                        ((ImageView) view).setImageResource(R.drawable.star_color);
                    }
                    else {
                        ((ImageView) view).setImageResource(R.drawable.star_gray);
                    }
                }
            });

            ImageView infoButton = (ImageView) v.findViewById(R.id.list_item_info);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((IPodsterActivity)mActivity).showProgramInfo(program);
                }
            });

            return v;
        }
    }

    /**
     * Background loader for one program type, taken from the ARG_TYPE entry of the bundle it
     * receives. It returns null on failure.
     */
    private static class ProgramLoader extends AsyncTaskLoader<ArrayList<Program>> {
        private PodsterApi mPodsterApi;
        private String mType;
        private Storage mStorage;
        private Context mContext;

        private ProgramLoader(Context context, Bundle args) {
            super(context);
            mType = args.getString(ARG_TYPE);
            mPodsterApi = new PodsterApi();
            mStorage = new Storage(context);
            mContext = context;
        }

        @Override
        public ArrayList<Program> loadInBackground() {
            ArrayList<Program> result = new ArrayList<Program>();
            try {
                // Load programs
                result = mPodsterApi.getPrograms(mContext, mType);
                // Write to storage
                mStorage.putPrograms(result, mType);
                // Storage is written before the list is returned, so the next onActivityCreated
                // for this type finds it cached and skips the network.
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both IOException and JSONException end here. onLoadFinished reads null as a
            // connection error and leaves the current list unchanged.
            return null;
        }
    }

    /**
     * update() goes through this Handler so the loader is started on the thread that created the
     * fragment. initLoader with id 0 reuses any existing loader, and forceLoad makes it fetch
     * again anyway.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            getLoaderManager().initLoader(0, getArguments(), ProgramFragment.this).forceLoad();
            return true;
        }
    });

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.list_is_empty));

        mStorage = new Storage(getActivity().getApplicationContext());
        mAdapter = new ProgramLazyAdapter(getActivity());
        setListAdapter(mAdapter);

        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading pauses only while the list flings. It resumes on idle or touch
                // scroll, so rows passed quickly do not start downloads.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mAdapter.getImageFetcher().setPauseWork(true);
                } else {
                    mAdapter.getImageFetcher().setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        // Get type from argument
        mType = getArguments().getString(ARG_TYPE);
        ArrayList<Program> list = mStorage.getPrograms(mType);

        // A cached list is shown at once with no network call. If the cache is empty, the progress
        // indicator is shown and the loader fetches the list.
        if (!list.isEmpty()) {
            mAdapter.setList(list);
            mAdapter.notifyDataSetChanged();
        } else {
            setListShown(false);
            getLoaderManager().initLoader(0, getArguments(), this).forceLoad();
        }
        // A cache color hint of 0 is transparent, which keeps the list background from turning
        // solid while it scrolls.
        this.getListView().setCacheColorHint(0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Program item = mAdapter.getItem(position);
        // Flurry
        FlurryUtils.logProgram(FlurryUtils.ID_PROGRAM_OPEN, item);

        // TrackListActivity gets the Program itself as the playlist extra, tagged with
        // TRACK_SOURCE_PROGRAM, so the track list knows how to read it.
        Intent intent = new Intent(getActivity().getApplicationContext(), TrackListActivity.class);
        intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_PROGRAM);
        intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, item);
        intent.putExtra(TrackListFragment.EXTRA_TITLE, item.getListTitle());
        startActivity(intent);
    }

    @Override
    public Loader<ArrayList<Program>> onCreateLoader(int i, Bundle bundle) {
        return new ProgramLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Program>> arrayListLoader, ArrayList<Program> list) {
        ProgramLazyAdapter adapter = (ProgramLazyAdapter)getListAdapter();
        if (list == null) {
            Toast.makeText(getActivity().getApplication(), R.string.error_connection, Toast.LENGTH_SHORT).show();
        } else {
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
        // When the fragment is not yet resumed, the list is shown without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Program>> arrayListLoader) {
        // Clearing the adapter drops its references to data that belonged to the reset loader.
        mAdapter.setList(null);
    }

    /**
     * Starts a fresh network fetch for this fragment's type. It can be called from any thread.
     */
    public void update() {
        mHandler.sendEmptyMessage(0);
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }

}
