/*
 * Launches the main activity under Robolectric and prints what its screen shows: each entry of the
 * navigation spinner, three texts for the latest podcasts, the author and partner program texts of
 * the news fragment, and the rows of the fragment's list. It asserts nothing, so it fails only
 * when a lookup finds nothing or a cast does not fit.
 */
package name.eltebex.podster;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import name.eltebex.podster.Fragments.NewsFragment;

/**
 * Starts Podster under Robolectric against the API stand-in and prints what its opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final Main main = Host.startMain().get();
        final NewsFragment news = (NewsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_news_fragment_container);
        ListView list = news.getListView();
        ListAdapter adapter = list.getAdapter();

        System.out.println("Navigation:");
        Spinner navigation = Host.find(main.getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < navigation.getAdapter().getCount(); i++) {
            System.out.println("  " + navigation.getAdapter().getItem(i));
        }
        System.out.println("Latest podcasts:");
        for (int id : new int[] { R.id.news_first, R.id.news_second, R.id.news_third }) {
            System.out.println("  " + Host.text(news, 2, id));
        }
        System.out.println("Author program: " + Host.text(news, 0, R.id.news_author_program_text));
        System.out.println("Partner program: " + Host.text(news, 0, R.id.news_partner_program_text));
        System.out.println("Favourite programs:");
        // Counting starts after the header views because the adapter of a ListView with headers
        // numbers those headers from position 0.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row is either a bare TextView or a layout that holds list_item_title, and the
            // check picks the text view in both cases.
            System.out.println("  " + ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.list_item_title))).getText());
        }
    }
}
