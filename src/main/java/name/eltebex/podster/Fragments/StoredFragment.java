/*
 * Lists downloaded podcasts, with each one's playback progress, and lets the user select several
 * to delete or queue for playback. A background loader reads the downloaded list and merges in
 * elapsed times from storage, and the adapter draws each row with a checkbox and a progress bar.
 * Checking the first row starts an action mode that carries the Delete and Add to play list
 * actions, and ending that mode clears the selection. Any message sent to the public update
 * handler reloads the list. The loaded list and the checked positions are saved across recreation
 * so that neither a reload nor the lost selection is needed.
 */
package name.eltebex.podster.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.LazyAdapter.LazyAdapter;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;

public class StoredFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<Podcast>> {

    /**
     * Bundle key for the checked row positions; its presence on restore also means an action mode
     * was active.
     */
    private static final String SAVE_CHECKED = "checked";
    /**
     * Bundle key for the loaded podcast list, used to skip the loader on recreation.
     */
    private static final String KEY_SAVE = StoredFragment.class.getSimpleName()
            + ".stored";
    private StoredAdapter mAdapter;

    /**
     * Created in onActivityCreated; until then it is null, so senders must wait for the fragment
     * to be set up.
     */
    public Handler mUpdateHandler;

    private static final int ITEM_LAYOUT = R.layout.layout_track_list_item;

    private ActionMode mActionMode;
    /**
     * True while the selection action mode is open; list clicks toggle selection instead of
     * playing.
     */
    private boolean isActionMode = false;
    private Cache mCache;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.list_is_empty));

        mAdapter = new StoredAdapter(getActivity());
        mCache = new Cache(getActivity().getApplicationContext());
        setListAdapter(mAdapter);

        // Image loading is paused only while a fling is in progress and resumes on any other
        // scroll state, so fast scrolling does not queue work for rows that are not on screen.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mAdapter.getImageFetcher().setPauseWork(true);
                } else {
                    mAdapter.getImageFetcher().setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // Restores the selection before the list so that rows drawn afterwards show their saved
        // checked state.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(SAVE_CHECKED)) {
            @SuppressWarnings("unchecked")
            ArrayList<Integer> checkedList = (ArrayList<Integer>) savedInstanceState
                    .getSerializable(SAVE_CHECKED);
            mAdapter.setCheckedList(checkedList);
            isActionMode = true;
        }

        // With a saved list the rows are shown at once; otherwise the progress indicator is shown
        // and the loader runs, and forceLoad makes it load even if the loader already existed.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_SAVE)) {
            setListShown(true);
            @SuppressWarnings("unchecked")
            ArrayList<Podcast> podcasts = (ArrayList<Podcast>) savedInstanceState
                    .getSerializable(KEY_SAVE);
            mAdapter.setList(podcasts);
        } else {
            setListShown(false);
            getSherlockActivity().getSupportLoaderManager()
                    .initLoader(10500, null, this).forceLoad();
        }

        // Every message, whatever its contents, triggers a reload; returning true marks it
        // handled.
        mUpdateHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                update();
                return true;
            }
        });
        // Restarts the action mode that was open before recreation, since a saved selection set
        // isActionMode above.
        if (isActionMode) {
            mActionMode = getSherlockActivity().startActionMode(
                    new TrackListActionModeProperties());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list is not saved, so the next creation runs the loader again.
        if (mAdapter != null && !mAdapter.getList().isEmpty()) {
            outState.putSerializable(KEY_SAVE, mAdapter.getList());
        }
        ArrayList<Integer> checked = mAdapter.getCheckedIndexes();
        if (!checked.isEmpty()) {
            outState.putSerializable(SAVE_CHECKED, checked);
        }
        super.onSaveInstanceState(outState);
    }

    public static class StoredLoader extends
            AsyncTaskLoader<ArrayList<Podcast>> {

        private Storage mStorage;

        public StoredLoader(Context context) {
            super(context);
            mStorage = new Storage(context);
        }

        /**
         * Runs off the main thread: it reads the downloaded podcasts, then looks up elapsed times
         * for them as a map from podcast id to elapsed value. Podcasts with no entry in the map
         * keep whatever elapsed value they already had.
         */
        @Override
        public ArrayList<Podcast> loadInBackground() {
            ArrayList<Podcast> result = mStorage.getAllDownloaded();
            @SuppressWarnings("unchecked")
            HashMap<Integer, Integer> elapsed = mStorage.getElapsed(result);
            for (Podcast podcast : result) {
                if (elapsed.containsKey(podcast.getId())) {
                    podcast.setElapsed(elapsed.get(podcast.getId()));
                }
            }
            return result;
        }

    }

    @Override
    public Loader<ArrayList<Podcast>> onCreateLoader(int id, Bundle args) {
        return new StoredLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Podcast>> loader,
            ArrayList<Podcast> podcasts) {
        mAdapter.setList(podcasts);
        mAdapter.notifyDataSetChanged();
        if (isResumed()) {
            setListShown(true);
        } else {
            // When the fragment is not resumed the list is shown without the fade animation.
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Podcast>> loader) {
        mAdapter.setList(null);
    }

    /**
     * Skipped when the fragment is not attached. It uses the fragment's own LoaderManager under
     * its own id; initLoader reuses an existing loader with that id, so forceLoad is what makes
     * each call reload.
     */
    private void update() {
        if(isAdded()) {
        getLoaderManager().initLoader(100500, null, this).forceLoad();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Outside the action mode a tap plays the podcast through the hosting activity, which must
        // be a MediaPlayerClientActivity.
        if (!isActionMode) {
            MediaPlayerClientActivity serviceConnector = (MediaPlayerClientActivity) getActivity();
            serviceConnector.play(mAdapter.getList().get(position));
        } else {
            mAdapter.invertChecked(position, v);
        }
    }

    public class StoredAdapter extends LazyAdapter<Podcast> {

        /**
         * Holds row positions, not podcast ids, so it stays valid only while the list order does
         * not change.
         */
        private ArrayList<Integer> mChecked = new ArrayList<Integer>();

        public StoredAdapter(FragmentActivity activity) {
            super(activity, ITEM_LAYOUT);
        }

        public ArrayList<Integer> getCheckedIndexes() {
            return mChecked;
        }

        public ArrayList<Podcast> getChecked() {
            ArrayList<Podcast> result = new ArrayList<Podcast>();
            for (int i : mChecked) {
                result.add(getItem(i));
            }
            return result;
        }

        /**
         * When the row has its checkbox, toggling it fires the listener set in getView, which
         * updates the selection and the action mode. Without a checkbox the position is toggled
         * here directly and the list is redrawn.
         */
        public void invertChecked(int position, View v) {
            CheckBox checkBox = (CheckBox) v
                    .findViewById(R.id.list_item_select);
            if (checkBox != null) {
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                if (mChecked.contains(position)) {
                    // Integer.valueOf makes remove drop the value rather than the element at that
                    // index.
                    mChecked.remove(Integer.valueOf(position));
                } else {
                    mChecked.add(Integer.valueOf(position));
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the list outright rather than copying it, so the caller's list becomes the
         * adapter's selection.
         */
        public void setCheckedList(ArrayList<Integer> checkedList) {
            mChecked = checkedList;
        }

        public void clearSelected() {
            mChecked.clear();
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = super.getView(position, view, viewGroup);

            CheckBox select = ((CheckBox) v
                    .findViewById(R.id.list_item_select));
            // Recycled row views keep the listener of the position they showed before, so it is
            // removed before setChecked to stop the old listener from firing for the wrong row.
            select.setOnCheckedChangeListener(null);
            select.setChecked(mChecked.contains(position));
            select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                        boolean isChecked) {
                    // The first check starts the action mode. Unchecking the last row finishes it,
                    // and onDestroyActionMode then clears the selection and resets isActionMode.
                    if (isChecked) {
                        if (mChecked.isEmpty()) {
                            mActionMode = getSherlockActivity()
                                    .startActionMode(
                                            new TrackListActionModeProperties());
                            isActionMode = true;
                        }
                        if (!mChecked.contains(position)) {
                            mChecked.add(position);
                        }
                    } else {
                        // Boxing the position removes it by value, not by index.
                        mChecked.remove(new Integer(position));
                        if (mChecked.isEmpty()) {
                            mActionMode.finish();
                        }

                    }
                }
            });
            ImageView infoButton = (ImageView) v
                    .findViewById(R.id.list_item_info);
            TextView date = (TextView) v.findViewById(R.id.list_item_date);
            TextView percentText = (TextView) v
                    .findViewById(R.id.list_item_percent);
            ProgressBar progressBar = (ProgressBar) v
                    .findViewById(R.id.list_item_progress);
            final Podcast entry = getItem(position);

            // Integer division truncates at each step. For example, elapsed 90000 and duration
            // 1800 give 90000 / 10 = 9000, then 9000 / 1800 = 5, so 5%. The result equals elapsed
            // × 100 / (duration × 1000), so the value reads as a percentage when elapsed is
            // counted in thousandths of the unit duration uses.
            int percent = entry.getElapsed() / 10 / entry.getDuration();

            date.setText(entry.getPubdate());
            percentText.setText(percent + "%");
            progressBar.setMax(100);
            progressBar.setProgress(percent);

            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((IPodsterActivity) getActivity()).showTrackInfo(entry);
                }
            });
            // The wider touch area next to the checkbox is optional in the layout; tapping it
            // toggles the checkbox, which runs the same listener as a direct check.
            View chkSide = v.findViewById(R.id.checkbox_side);
            if (chkSide != null) {
                chkSide.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox chk = (CheckBox) v
                                .findViewById(R.id.list_item_select);
                        if (chk != null) {
                            chk.setChecked(!chk.isChecked());
                        }
                    }
                });
            }
            return (v);
        }

    }

    /**
     * Builds the menu for multi-selection. Both actions work on the podcasts at the checked
     * positions at the moment of the click.
     */
    private final class TrackListActionModeProperties implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Delete")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each checked podcast is marked deleted in storage and its cached
                            // audio file is removed; update then reloads, so deleted rows drop out
                            // of the list.
                            Storage storage = new Storage(getActivity()
                                    .getApplicationContext());
                            for (Podcast podcast : mAdapter.getChecked()) {
                                storage.putPodcastAsDeleted(podcast);
                                mCache.removeFile(podcast.getAudioUrl());
                            }
                            update();
                            // Returns false, leaving the click unconsumed.
                            return false;
                        }
                    }).setIcon(R.drawable.content_discard_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add("Add to play list")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            for (Podcast podcast : mAdapter.getChecked()) {
                                FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_ADD_LIST,
                                        podcast);
                                ((MediaPlayerClientActivity) getActivity())
                                        .addToPlayList(podcast);
                            }
                            Toast.makeText(getActivity().getApplication(),
                                    R.string.podcast_added_to_playlist,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    })
                    .setIcon(R.drawable.av_add_to_queue_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false reports that no update was
            // made.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any action item click ends the mode, which in turn clears the selection.
            mActionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.clearSelected();
            isActionMode = false;
        }

    }

}
