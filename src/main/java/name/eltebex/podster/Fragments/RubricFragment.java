/*
 * Lists podcast rubrics, taken from Storage when any are cached and otherwise fetched once through
 * RubricLoader. Unlike the program list, the loader here only downloads, and onLoadFinished saves
 * a successful result to Storage before the adapter is filled. Each row has a star that toggles
 * and persists the rubric's favorite flag. Tapping a row opens TrackListActivity with that rubric
 * as its source.
 */
package name.eltebex.podster.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.IOException;
import java.util.ArrayList;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Rubric;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;

import org.json.JSONException;

public class RubricFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Rubric>> {
    private RubricAdapter mAdapter;
    private Storage mStorage;

    private static final int ITEM_LAYOUT = R.layout.layout_rubric_list_item;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.list_is_empty));

        mStorage = new Storage(getActivity().getApplicationContext());

        mAdapter = new RubricAdapter(getActivity());
        setListAdapter(mAdapter);

        // A non-empty cache is shown without any network call. The loader is started only when the
        // cache is empty.
        ArrayList<Rubric> list = mStorage.getRubrics();
        if (!list.isEmpty()) {
            mAdapter.setData(list);
        } else {
            setListShown(false);
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
        this.getListView().setCacheColorHint(0);
    }

    // region LoaderManager.LoaderCallbacks<ArrayList<Rubric>> implementation
    @Override
    public Loader<ArrayList<Rubric>> onCreateLoader(int i, Bundle bundle) {
        return new RubricLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Rubric>> arrayListLoader, ArrayList<Rubric> list) {
        if (list != null) {
            // Only a non-null result is persisted. A null result means the fetch failed and gives
            // a connection-error toast.
            mStorage.putRubrics(list);
        } else {
            Toast.makeText(getActivity().getApplication(), R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
        // Update UI
        RubricAdapter adapter = (RubricAdapter)getListAdapter();
        // The adapter is filled only if it is still empty, so a list that is already shown is not
        // replaced. When the fetch failed and the list is empty, setData(null) just leaves it
        // empty.
        if (adapter.isEmpty()) {
            adapter.setData(list);
        }
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Rubric>> arrayListLoader) {
        mAdapter.setData(null);
    }
    // endregion

    private static class RubricLoader extends AsyncTaskLoader<ArrayList<Rubric>> {
        PodsterApi mPodsterApi = new PodsterApi();
        public RubricLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<Rubric> loadInBackground() {
            try {
                // Any IOException or JSONException is logged and makes the loader return null.
                return mPodsterApi.getRubrics();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Keeps its own copy of the rubric list. setData replaces the contents and notifies the list,
     * and null means an empty list.
     */
    private static class RubricAdapter extends BaseAdapter {
        private final ArrayList<Rubric> mRubrics = new ArrayList<Rubric>();
        private final LayoutInflater mInflater;
        private final Storage mStorage;

        public RubricAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mStorage = new Storage(context);
        }

        public void setData(ArrayList<Rubric> data) {
            mRubrics.clear();
            if (data != null) {
                mRubrics.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRubrics.size();
        }

        @Override
        public Rubric getItem(int i) {
            return mRubrics.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the rubric's id, not its position, so ListView's click callback
            // receives the rubric id.
            return mRubrics.get(i).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = mInflater.inflate(RubricFragment.ITEM_LAYOUT, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.list_item_title);
                holder.star = (ImageView) v.findViewById(R.id.list_item_star);
                // The listener is bound once per inflated row, not per getView call, so it has to
                // look up the current rubric on each click.
                holder.star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row position is kept in the star's tag, since rows are recycled
                        Rubric rubric = getItem((Integer) view.getTag());
                        rubric.setFavorite(!rubric.isFavorite());
                        // The flag is changed on the adapter's own Rubric object and saved to
                        // Storage at once. The icon is then switched to match.
                        mStorage.setRubricFavorite(rubric);

                        if(rubric.isFavorite()){
                            ((ImageView)view).setImageResource(android.R.drawable.btn_star_big_on);
                        }
                        else {
                            ((ImageView)view).setImageResource(android.R.drawable.btn_star_big_off);
                        }
                    }
                });
                v.setTag(holder);
            }
            Rubric item = getItem(position);
            if (item != null) {
                holder = (ViewHolder) v.getTag();
                // This is the position that the star's click listener reads back, and it is
                // refreshed each time the recycled row is bound.
                holder.star.setTag(position);
                holder.title.setText(item.getListTitle());
                if (item.isFavorite()) {
                    holder.star.setImageResource(android.R.drawable.btn_star_big_on);
                } else {
                    holder.star.setImageResource(android.R.drawable.btn_star_big_off);
                }
            }
            return v;
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView star;
    }

    // region ListView item click listener
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is the Rubric object itself. It is passed to TrackListActivity as the
        // playlist extra, with TRACK_SOURCE_RUBRIC as the source.
        final Rubric item = mAdapter.getItem(position);
        // Flurry
        FlurryUtils.logRubric(FlurryUtils.ID_RUBRIC_OPEN, item);

        Intent intent = new Intent(getActivity().getApplicationContext(), TrackListActivity.class);
        intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_RUBRIC);
        intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, item);
        intent.putExtra(TrackListFragment.EXTRA_TITLE, item.getListTitle());
        startActivity(intent);
    }
    // endregion
}
