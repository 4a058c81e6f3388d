/*
 * Base for list screens whose items come from the Podster API. A subclass names the fetch, the row
 * layout and the state key. onCreate either builds a LazyAdapter from a list found under that key
 * in the saved state or calls update. update runs the fetch on an AsyncTask and sets the result on
 * the main thread. Each successful update replaces the whole adapter rather than changing the old
 * one.
 */
package name.eltebex.podster.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import name.eltebex.podster.Data.ListElement;
import name.eltebex.podster.LazyAdapter.LazyAdapter;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;

import org.json.JSONException;
import org.xml.sax.SAXException;

public abstract class PodsterListFragment<T extends ListElement> extends ListFragment {

    private Context mContext;
    private PodsterApi mPodsterApi;

    protected abstract String getSaveKey();

    protected abstract ArrayList<T> getFromApi() throws IOException, JSONException, SAXException, ParserConfigurationException;

    protected abstract int getLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mPodsterApi = new PodsterApi();

        if (savedInstanceState != null && savedInstanceState.containsKey(getSaveKey())) {
            // The stored value is used directly as the item list, so no fetch happens on this
            // path.
            LazyAdapter<T> adapter = new LazyAdapter<T>(getActivity(), (ArrayList<T>) savedInstanceState.get(getSaveKey()), getLayout());
            setListAdapter(adapter);
        } else {
            update();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public PodsterApi getPodsterApi() {
        return mPodsterApi;
    }

    /**
     * Each call starts a new task, and the adapter ends up holding whichever fetch finishes last.
     */
    public void update() {
        new UpdateThread().execute();
    }

    private class UpdateThread extends AsyncTask<Void, Void, ArrayList<T>> {
        @Override
        protected ArrayList<T> doInBackground(Void... voids) {
            ArrayList<T> list = null;
            try {
                list = getFromApi();
            } catch (IOException | JSONException | SAXException | ParserConfigurationException e) {
                // a null list is reported to the user in onPostExecute
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<T> list) {
            // The task can finish after the fragment has left its activity; the result is then
            // dropped.
            if (getActivity() == null) {
                return;
            }
            if (list == null) {
                // A failed fetch shows a short connection error and keeps whatever adapter is
                // already set.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            } else {
                setListAdapter(new LazyAdapter<T>(getActivity(), list, getLayout()));
            }
        }
    }
}
