/*
 * Supplies the author list screen: PodsterListFragment fetches authors from the Podster API in the
 * background and shows them with the author row layout. Saved state is keyed by the class's simple
 * name.
 */
package name.eltebex.podster.Fragments;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import name.eltebex.podster.Data.Author;
import name.eltebex.podster.R;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class AuthorsFragment extends PodsterListFragment<Author> {
    public static final int ITEM_LAYOUT = R.layout.layout_author_list_item;

    private static final String KEY_SAVE = AuthorsFragment.class.getSimpleName();

    @Override
    public String getSaveKey() {
        return KEY_SAVE;
    }

    @Override
    public ArrayList<Author> getFromApi() throws IOException, JSONException, SAXException, ParserConfigurationException {
        return getPodsterApi().getAuthors();
    }

    @Override
    public int getLayout() {
        return ITEM_LAYOUT;
    }
}
