package name.eltebex.podster.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Playlist;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;
import name.eltebex.podster.Utils.ImageFetcher;

import org.json.JSONException;

/**
 * The tracks listing fragment, loading its tracks page by page with {@link TrackListFragment.PodcastLoader}
 */
public class TrackListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Podcast>> {

    /**
     * The serialization (saved instance state) Bundle key for representing
     * whether all tracks were downloaded.
     */
    private static final String SAVE_EVERYTHING_DOWNLOADED = "downloaded";
    /**
     * The serialization (saved instance state) Bundle key for representing the
     * currently checked list's adapter
     */
    private static final String SAVE_CHECKED = "checked";
    /**
     * The serialization (saved instance state) Bundle key for representing the
     * fetched list of tracks
     */
    private static final String SAVE_TRACKS = "tracks";

    /**
     * How close the user must be to the end of the list before the next batch
     * of tracks is loaded
     */
    private static final int LENGTH_TO_END = 10;


    /**
     * The fragment argument representing the tracks source to load tracks from
     * e.g. rubric, programm, search etc.
     */
    public static final String EXTRA_TRACKS_SOURCE = "tracks_sourse";
    /**
     * The fragment argument representing the playlist to load the tracks of.
     */
    public static final String EXTRA_PLAY_LIST = "play_list";
    /**
     * The fragment argument representing the title of the appropriate actionbar
     * title.
     */
    public static final String EXTRA_TITLE = "title";
    /**
     * The fragment argument representing the the search query.
     */
    public static final String EXTRA_SEARCH_QUERY = "search_query";

    /**
     * The source of tracks for rubric listing.
     */
    public static final int TRACK_SOURCE_RUBRIC = 0;
    /**
     * The source of tracks for author listing.
     */
    public static final int TRACK_SOURCE_AUTHOR = 1;
    /**
     * The source of tracks for program listing.
     */
    public static final int TRACK_SOURCE_PROGRAM = 2;
    /**
     * The source of tracks for stored tracks listing.
     */
    public static final int TRACK_SOURCE_STORED = 3;
    /**
     * The source of tracks for search listing.
     */
    public static final int TRACK_SOURCE_SEARCH = 4;
    /**
     * The source of tracks for news page listing.
     */
    public static final int TRACK_SOURCE_NEWS = 5;
    /**
     * The search query.
     */
    private String searchQuery = "";
    /**
     * How many tracks we load from the API at once.
     */
    private static final int WINDOW_SIZE = 20;
    /**
     * Defines if there are no more tracks to load (because it's the end of the
     * list)
     */
    private boolean mEverythingDownloaded = false;
    /**
     * Defines the list of downloaded tracks
     */
    private ArrayList<Podcast> mDownloadedList = new ArrayList<Podcast>();
    /**
     * Defines does the user is in select mode.
     */
    private boolean isActionMode = false;
    /**
     * The action mode of the current selection.
     */
    private ActionMode mActionMode;
    /**
     * Defines which loader ids were already started.
     */
    private HashMap<Integer, Boolean>  mUsedIds = new HashMap<Integer, Boolean>();


    private Storage mStorage;

    /**
     * The image size requested for the track images.
     */
    private String mCoverWidthPixels;

    /**
     * The layout identifier for the view for the tracks items.
     */
    private static final int ITEM_LAYOUT = R.layout.layout_track_list_item;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCoverWidthPixels = PodsterApi.GetImageSize(getResources()
                .getDisplayMetrics().densityDpi);
        // The host activity must be a MediaPlayerClientActivity. The image fetcher comes from it.
        mImageFetcher = ((MediaPlayerClientActivity) getActivity()).getImageFetcher();

        setEmptyText(getString(R.string.list_is_empty));
        mAdapter = new TrackLazyAdapter(getActivity().getApplicationContext());
        setListAdapter(mAdapter);

        // 0 is a fully transparent cache colour hint.
        getListView().setCacheColorHint(0);

        //pause loading while the list is flung
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // pause is static and volatile. It is shared by every PodcastLoader, and the
                    // UI thread's write must be seen by the loader threads spinning in
                    // loadInBackground. While the list is flung, loaders hold back their results
                    // and the image fetcher stops work.
                    PodcastLoader.pause = true;
                    mImageFetcher.setPauseWork(true);
                } else {
                    PodcastLoader.pause = false;
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // check if using by rubric or playlist
        if (getArguments() != null) {
            if (getArguments().containsKey(EXTRA_TRACKS_SOURCE)) {
                mPlayList = (Playlist) getArguments().getSerializable(EXTRA_PLAY_LIST);
                mTracksSource = getArguments().getInt(EXTRA_TRACKS_SOURCE);

                // check if there any saved state to load
                if (savedInstanceState != null
                        && savedInstanceState.containsKey(SAVE_EVERYTHING_DOWNLOADED)) {
                    // This must be restored before the adapter counts rows, because it decides
                    // whether the progress row exists.
                    mEverythingDownloaded = savedInstanceState
                            .getBoolean(SAVE_EVERYTHING_DOWNLOADED);
                }

                if (savedInstanceState != null
                        && savedInstanceState.containsKey(SAVE_CHECKED)) {
                    // Restored checked indexes are positions in the track list, and they switch
                    // action mode back on.
                    ArrayList<Integer> checkedList = (ArrayList<Integer>) savedInstanceState
                            .getSerializable(SAVE_CHECKED);
                    //restore checked if any
                    mAdapter.setCheckedList(checkedList);
                    isActionMode = true;
                }

                // With saved tracks, the list is shown at once and no loader is started.
                if (savedInstanceState != null
                        && savedInstanceState.containsKey(SAVE_TRACKS)) {
                    setListShown(true);

                    ArrayList<Podcast> list = (ArrayList<Podcast>) savedInstanceState
                            .getSerializable(SAVE_TRACKS);
                    mAdapter.setList(list);
                    mAdapter.notifyDataSetChanged();
                } else {
                    setListShown(false);
                    // The first page uses loader id 0 with the fragment arguments as they are, so
                    // its offset is 0.
                    getSherlockActivity().getSupportLoaderManager()
                            .initLoader(0, getArguments(), this).forceLoad();
                }

                if (getArguments().containsKey(EXTRA_TITLE)) {
                    ((SherlockFragmentActivity) getActivity())
                            .getSupportActionBar().setTitle(
                                    getArguments().getString(EXTRA_TITLE));
                }

            }
        }

        mStorage = new Storage(getActivity().getApplicationContext());
        mDownloadedList = mStorage.getAllDownloaded();

        //if there were action mode started
        if (isActionMode) {
            // This runs after the selection was restored, so the action mode opens over the
            // restored selection.
            mActionMode = getSherlockActivity().startActionMode(new TrackListActionModeProperties());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVE_EVERYTHING_DOWNLOADED,
                this.mEverythingDownloaded);

        ArrayList<Podcast> list = ((TrackLazyAdapter) getListAdapter())
                .getList();
        // Tracks are saved only when there are some. An empty list is not saved, so on restore the
        // first page is loaded again.
        if (!list.isEmpty()) {
            outState.putSerializable(SAVE_TRACKS, list);
        }
        ArrayList<Integer> checked = mAdapter.getCheckedIndexes();
        // The selection is saved only when non-empty. Restoring it is what turns action mode back
        // on in onActivityCreated.
        if (!checked.isEmpty()) {
            outState.putSerializable(SAVE_CHECKED, checked);
        }

        super.onSaveInstanceState(outState);
    }

    // ************************ LOADER CALLBACK ************************ //

    @Override
    public Loader<ArrayList<Podcast>> onCreateLoader(int id, Bundle args) {
        return new PodcastLoader(getActivity(), args);
    }


    @Override
    public void onLoadFinished(Loader<ArrayList<Podcast>> loader,
                               ArrayList<Podcast> tracks) {
        //if loaded less then we can then this is the end of the list
        if (tracks == null) {
            // A null result means the load failed. The list is not marked complete, so the
            // progress row stays. addToList ignores the null.
            Toast.makeText(getActivity().getApplication(), R.string.error_connection, Toast.LENGTH_SHORT).show();
        } else if (tracks.size() < WINDOW_SIZE) {
            this.mEverythingDownloaded = true;
        }

        TrackLazyAdapter adapter = (TrackLazyAdapter) getListAdapter();
        adapter.addToList(tracks);
        adapter.notifyDataSetChanged();

        //show the list
        if (isResumed()) {
            // The list fades in when the fragment is resumed, and appears without animation
            // otherwise.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Image loading resumes, and rows are redrawn so progress and stored flags can be
        // refreshed.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending image tasks exit early while paused, and the cache is flushed before the
        // fragment may be stopped.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Podcast>> loader) {
        // When the loader is reset, the adapter is emptied.
        mAdapter.setList(null);
    }

    // ************************ END LOADER CALLBACK ************************ //

    /**
     * The current playlist
     */
    private Playlist mPlayList;
    /**
     * The source of the track list. One of TRACK_SOURCE_*
     */
    private int mTracksSource;
    /**
     * Loads and caches the track images, taken from the activity.
     */
    private ImageFetcher mImageFetcher;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //if mode is on
        if (isActionMode) {
            // In action mode, a click toggles selection instead of playing.
            mAdapter.invertChecked(position, v);
        } else {
            //if list empty or it's progress item
            if (mAdapter.getList().size() == 0 || mAdapter.getItemViewType(position) == PROGRESS_ITEM) {
                return;
            }

            Podcast podcast = mAdapter.getList().get(position);
            FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_PLAY, podcast);
            ((MediaPlayerClientActivity) getActivity()).play(podcast);
        }
    }


    // ************************ LIST LAZY ADAPTER ************************ //

    private TrackLazyAdapter mAdapter;

    /**
     * The type progress item, when we need to load more tracks within the list
     */
    private static final int PROGRESS_ITEM = 2;
    /**
     * The type of the normal track item
     */
    private static final int ITEM_TYPE = 1;

    public class TrackLazyAdapter extends BaseAdapter {

        private ArrayList<Podcast> mData = new ArrayList<Podcast>();

        private final LayoutInflater mInflater;
        private View mProgressView;
        private ArrayList<Integer> mChecked = new ArrayList<Integer>();

        public TrackLazyAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // A single progress view is inflated once and returned for every progress row.
            mProgressView = mInflater.inflate(R.layout.layout_loading_list_item, null);
        }

        /**
         * Maps checked positions to tracks. A position that is now the progress row yields null.
         */
        public ArrayList<Podcast> getChecked() {
            ArrayList<Podcast> result = new ArrayList<Podcast>();
            for (int position : mChecked) {
                result.add(getItem(position));
            }
            return result;
        }

        public ArrayList<Integer> getCheckedIndexes() {
            return mChecked;
        }

        public void invertChecked(int position, View view) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_select);
            // When the row has a checkbox, toggling it fires its listener, which updates mChecked
            // and the action mode. Otherwise mChecked is changed here and the list redrawn.
            if (checkBox != null) {
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                // if contains -> remove if not -> add
                if (mChecked.contains(position)) {
                    // Boxing the position makes remove() delete by value. remove(int) would delete
                    // by index instead.
                    mChecked.remove(new Integer(position));
                } else {
                    mChecked.add(position);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * The adapter uses the given list itself as its selection, not a copy.
         */
        public  void setCheckedList (ArrayList<Integer> checkedList) {
            this.mChecked = checkedList;
        }

        /**
         * mData keeps its identity, so a list returned earlier by getList sees the new contents. A
         * null list leaves the adapter empty.
         */
        public void setList(ArrayList<Podcast> list) {
            mData.clear();
            if (list != null) {
                mData.addAll(list);
            }
        }

        public void addToList(ArrayList<Podcast> list) {
            if (list != null) {
                mData.addAll(list);
            }
        }

        public void clearSelected() {
            mChecked.clear();
            notifyDataSetChanged();
        }

        public ArrayList<Podcast> getList() {
            return mData;
        }

        @Override
        public int getCount() {
            // While more pages may exist, one extra row is counted for the progress item. Once
            // everything is downloaded, the count equals the number of tracks.
            if (mEverythingDownloaded) {
                return mData.size();
            } else {
                return mData.size() + 1;
            }
        }

        @Override
        public Podcast getItem(int position) {
            // Returns null for the progress row. getView and getChecked depend on this null.
            return getItemViewType(position) == ITEM_TYPE ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. Rows are addressed only by position.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (mEverythingDownloaded) {
                return ITEM_TYPE;
            } else {
                // The progress item is always the last position, and only while more pages may
                // exist.
                return position == getCount() - 1 ? PROGRESS_ITEM : ITEM_TYPE;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int count = getCount();
            View view;

            // if it's progress item
            if (getItemViewType(position) == PROGRESS_ITEM) {
                view = mProgressView;
            } else {

                // if near the end
                if ((!mEverythingDownloaded && count - position < LENGTH_TO_END)) {
                    // The loader start is posted to the list's queue instead of running inside
                    // getView, so it happens after the current layout pass.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            // The loader id is the page number derived from the row count, which
                            // includes the progress row. With 20 tracks, count is 21 and id is 1;
                            // with 40 tracks, count is 41 and id is 2. Id 0 is the first page,
                            // started in onActivityCreated.
                            int id = count / WINDOW_SIZE;

                            try {
                                // check if we don't have a loader yet to run to prevent endless loops
                                if (getLoaderManager().getLoader(id) == null
                                        || !mUsedIds.containsKey(id)) {

                                    Bundle args = new Bundle(getArguments());
                                    args.putInt(
                                            PodcastLoader.PARAM_OFFSET, mData.size());
                                    getLoaderManager().initLoader(id, args,
                                            TrackListFragment.this).forceLoad();
                                    mUsedIds.put(id, true);
                                }
                            } catch (Exception e) {
                                // in case the fragment no longer added
                            }
                        }
                    });
                }

                view = convertView;
                // if it's a track item
                if (view == null || view.findViewById(R.id.list_item_progress_loading) != null) {
                    view = mInflater.inflate(ITEM_LAYOUT, null);
                    // init the look of the view
                    final ViewHolder holder = new ViewHolder();

                    holder.image = (ImageView) view.findViewById(R.id.list_item_image);
                    holder.title = (TextView) view.findViewById(R.id.list_item_title);
                    holder.subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.list_item_select);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.list_item_progress);
                    holder.progressBar.setMax(100);
                    holder.progressPercent = (TextView) view.findViewById(R.id.list_item_percent);
                    holder.date = (TextView) view.findViewById(R.id.list_item_date);
                    holder.infoButton = (ImageView) view.findViewById(R.id.list_item_info);
                    holder.storedIcon = (ImageView) view.findViewById(R.id.stored_icon);
                    holder.checkSide = view.findViewById(R.id.checkbox_side);
                    // Tapping the side area toggles the row's checkbox, which goes through its
                    // change listener.
                    if (holder.checkSide != null) {
                        holder.checkSide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox checkBox = (CheckBox) v.findViewById(R.id.list_item_select);
                                if (checkBox != null) {
                                    checkBox.setChecked(!checkBox.isChecked());
                                }
                            }
                        });
                    }

                    view.setTag(holder);
                }

                //getting podcast to show form
                final Podcast entry = getItem(position);
                ViewHolder holder;
                //bind the data only for a real track
                if (entry != null) {
                    //bind all the data
                    holder = (ViewHolder) view.getTag();
                    holder.title.setText(entry.getListTitle());
                    holder.subtitle.setText(entry.getListSubtitle());
                    // Percent played for the progress bar (max 100), using integer division.
                    // Elapsed 30000 with duration 600 gives 5, shown as "5%". A duration of 0 or
                    // less shows 0 and avoids dividing by zero.
                    int progress = entry.getDuration() > 0 ? entry.getElapsed() / 10 / entry.getDuration() : 0;

                    //remove listener to bind new
                    holder.checkBox.setOnCheckedChangeListener(null);

                    //when checked register or remove checked item
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // if the start of selecting make and show this
                            if (isChecked) {
                                //if first item start selection mode
                                if (mChecked.isEmpty()) {
                                    mActionMode = getSherlockActivity().startActionMode(new TrackListActionModeProperties());
                                    isActionMode = true;
                                }

                                // Keeps each position in the selection only once.
                                if (!mChecked.contains(position)) {
                                    mChecked.add(position);
                                }

                            } else {
                                //remove from checked
                                mChecked.remove(new Integer(position));
                                // we need to close the action mode if reached the 0 selected items
                                if (mChecked.isEmpty()) {
                                    // Finishing the mode calls onDestroyActionMode, which clears
                                    // the selection and resets isActionMode.
                                    mActionMode.finish();
                                }
                            }
                        }
                    });

                    holder.progressBar.setProgress(progress);
                    holder.progressPercent.setText((progress) + "%");
                    holder.date.setText(entry.getPubdate());

                    // Setting the checkbox fires the listener above only when its state changes.
                    holder.checkBox.setChecked(mChecked.contains(position));

                    if (entry.isStored()) {
                        holder.storedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.storedIcon.setVisibility(View.GONE);
                    }

                    final String imageUrl = entry.getImageUrl(mCoverWidthPixels);
                    mImageFetcher.loadImage(imageUrl, holder.image);
                }

                //init holder to bind different behavior
                holder = (ViewHolder) view.getTag();
                //add on click listener to get info
                holder.infoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((IPodsterActivity) getActivity()).showTrackInfo(entry);
                    }
                });
            }
            return view;
        }
    }

    /**
     * A view holder pattern to store some useful views of a list item.
     *
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView date;
        ImageView image;
        ImageView infoButton;
        ImageView storedIcon;
        CheckBox checkBox;
        View checkSide;
        ProgressBar progressBar;
        TextView progressPercent;

    }

    /**
     * Loads one page of podcasts from the given tracks source.
     *
     */
    private static class PodcastLoader extends AsyncTaskLoader<ArrayList<Podcast>> {

        private final PodsterApi mPodsterApi;
        private final Storage mStorage;

        private long mId;
        private String mQuery;

        private final int mSource;
        private final int mOffset;

        public static volatile boolean pause = false;

        public static final String PARAM_OFFSET = "param_offset";

        public PodcastLoader(Context context, Bundle args) {
            super(context);

            // Without a playlist, mId stays 0.
            if (args.containsKey(EXTRA_PLAY_LIST)) {
                mId = ((Playlist) args.getSerializable(EXTRA_PLAY_LIST))
                        .getPlayListID();
            }
            if (args.containsKey(EXTRA_SEARCH_QUERY)) {
                mQuery = args.getString(EXTRA_SEARCH_QUERY);
            }

            // The arguments must carry EXTRA_TRACKS_SOURCE. An absent int reads as 0, which is
            // TRACK_SOURCE_RUBRIC. An absent PARAM_OFFSET reads as 0, which means the first page.
            mSource = args.getInt(EXTRA_TRACKS_SOURCE);
            mOffset = args.getInt(PARAM_OFFSET);

            mPodsterApi = new PodsterApi();
            mStorage = new Storage(context);
        }

        @Override
        public ArrayList<Podcast> loadInBackground() {
            ArrayList<Podcast> list = new ArrayList<Podcast>();
            //here we query the data
            try {
                // Sources without a case, such as TRACK_SOURCE_STORED, produce an empty list,
                // which onLoadFinished treats as the end.
                switch (mSource) {
                case TRACK_SOURCE_RUBRIC:
                    list = mPodsterApi.getPodcastsByRubric(getContext(), (int) mId,
                            WINDOW_SIZE, mOffset);
                    break;
                case TRACK_SOURCE_NEWS:
                    list = mPodsterApi.getMainPage(getContext(), WINDOW_SIZE, mOffset);
                    break;
                case TRACK_SOURCE_AUTHOR:
                    // Author listing takes no window or offset. Every request for it fetches the
                    // same list.
                    list = mPodsterApi.getPodcastsByAuthor((int) mId);
                    break;
                case TRACK_SOURCE_PROGRAM:
                    list = mPodsterApi.getPodcastsByProgram(getContext(), mId,
                            WINDOW_SIZE, mOffset);
                    break;
                case TRACK_SOURCE_SEARCH:
                    if (!TextUtils.isEmpty(mQuery)) {
                        list = mPodsterApi.search(getContext(), mQuery,
                                WINDOW_SIZE, mOffset);
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // null tells onLoadFinished the fetch failed, as distinct from an empty page.
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            //from the loaded list checking if any already was stated
            HashMap<Integer, Integer> map = mStorage.getElapsed(list);
            ArrayList<Podcast> stored = mStorage.getAllDownloaded();
            //put elapsed on every matched item
            for (Podcast podcast : list) {
                if (map.containsKey(podcast.getId())) {
                    podcast.setElapsed(map.get(podcast.getId()));
                }
            }

            // put stored flag on each item
            for (Podcast storedPodcast : stored) {
                for (Podcast podcast : list) {
                    if (storedPodcast.getId() == podcast.getId()) {
                        podcast.setStored(true);
                    }
                }
            }

            // in case of scroll - no loading now
            while (pause) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return list;
        }
    }

    /**
     * The class providing the callback to switching action mode in the tracks
     * list.
     *
     */
    private final class TrackListActionModeProperties implements
            ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Add to play list")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //add all the item to play list
                            for (Podcast podcast : mAdapter.getChecked()) {
                                FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_ADD_LIST, podcast);
                                ((MediaPlayerClientActivity) getActivity()).addToPlayList(podcast);
                            }
                            Toast.makeText(getActivity().getApplication(),
                                    R.string.podcast_added_to_playlist,
                                    Toast.LENGTH_SHORT).show();
                            // Returning false lets the click go on to onActionItemClicked, which
                            // finishes the mode.
                            return false;
                        }
                    }).setIcon(R.drawable.av_add_to_queue_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add("Download")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //download all the checked items
                            for (Podcast podcast : mAdapter.getChecked()) {
                                FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_DOWNLOAD_STARTED, podcast);
                                ((TrackListActivity) getActivity())
                                        .downloadPodcast(podcast);
                            }
                            // Returning false lets the click go on to onActionItemClicked, which
                            // finishes the mode.
                            return false;
                        }
                    }).setIcon(R.drawable.av_download_alpha)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu built in onCreateActionMode never changes, so nothing is updated here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mActionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection here covers every way the mode ends, including the back
            // button.
            mAdapter.clearSelected();
            isActionMode = false;
        }

    }

}
