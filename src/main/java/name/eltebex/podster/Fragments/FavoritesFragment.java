/*
 * Shows the favorite programs kept in Storage and opens a program's track list when one is tapped.
 * The list comes either from the saved instance state after recreation or from a FavoritesLoader
 * on loader id 0. update reloads it through the same loader.
 */
package name.eltebex.podster.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;

public class FavoritesFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Program>> {
    private static final String KEY_SAVED_FAVORITES = FavoritesFragment.class.getSimpleName() + ".list";

    private ProgramFragment.ProgramLazyAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.list_is_empty));

        mAdapter = new ProgramFragment.ProgramLazyAdapter(getActivity());
        setListAdapter(mAdapter);

        // A saved list is shown as is and no loader starts. Otherwise the progress indicator stays
        // up until onLoadFinished. forceLoad is needed because an AsyncTaskLoader without an
        // onStartLoading override does not begin loading by itself.
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_SAVED_FAVORITES)) {
            setListShown(false);
            getLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            ArrayList<Program> programs = (ArrayList<Program>) savedInstanceState.getSerializable(KEY_SAVED_FAVORITES);
            mAdapter.setList(programs);
            mAdapter.notifyDataSetChanged();
            setListShown(true);
        }

        getListView().setCacheColorHint(0);
    }

    public void update() {
        // initLoader returns the existing loader for id 0 when there is one, and forceLoad makes
        // it read Storage again.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(getActivity().getApplicationContext(), TrackListActivity.class);
        intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_PROGRAM);
        intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, mAdapter.getItem(position));
        // The title comes from the adapter's list at the same position as the program passed as
        // the play list.
        intent.putExtra(TrackListFragment.EXTRA_TITLE, mAdapter.getList().get(position).getListTitle());

        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved, so an empty favorites list is read from Storage again
        // after recreation.
        if (mAdapter != null && !mAdapter.getList().isEmpty()) {
            outState.putSerializable(KEY_SAVED_FAVORITES, mAdapter.getList());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<ArrayList<Program>> onCreateLoader(int i, Bundle bundle) {
        return new FavoritesLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Program>> arrayListLoader, ArrayList<Program> programs) {
        mAdapter.setList(programs);
        // The list is shown with animation only while the fragment is resumed, and without
        // animation otherwise.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Program>> arrayListLoader) {
        mAdapter.setList(null);
    }

    /**
     * Reads the favorite programs from Storage on a background thread. The Storage is built from
     * the application context that onCreateLoader passes in.
     */
    public static class FavoritesLoader extends AsyncTaskLoader<ArrayList<Program>> {
        private Storage mStorage;

        public FavoritesLoader(Context context) {
            super(context);
            mStorage = new Storage(context);
        }

        @Override
        public ArrayList<Program> loadInBackground() {
            return mStorage.getFavoritePrograms();
        }
    }
}
