package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.eltebex.podster.Fragments.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with that id in Main's layout; an id
     * missing from the layout throws a NullPointerException here.
     */
    static int visible(Main main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void opensOnTheNewsWithFiveScreensAndTheThreeLatestPodcasts() throws Exception {
        Main main = Host.startMain().get();
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_news_fragment_container);

        // Host.find searches the window depth-first and returns the first Spinner, which is the
        // action bar's navigation list.
        Spinner navigation = Host.find(main.getWindow().getDecorView(), Spinner.class);
        assertEquals(5, navigation.getAdapter().getCount());
        assertEquals("Main", navigation.getAdapter().getItem(Main.ITEM_MAIN).toString());
        assertEquals("Programs", navigation.getAdapter().getItem(Main.ITEM_PROGRAMS).toString());
        assertEquals(View.VISIBLE, visible(main, R.id.main_news_fragment_container));
        // The three slots of header row 2 are filled newest first: 60, 59, then 58.
        assertEquals("Episode 60 Jazz", Host.text(news, 2, R.id.news_first));
        assertEquals("Episode 59", Host.text(news, 2, R.id.news_second));
        assertEquals("Episode 58", Host.text(news, 2, R.id.news_third));

        // A main page of two podcasts shows two, and its action mode adds the checked one
        main.getSupportLoaderManager().getLoader(0).deliverResult(new PodsterApi().getMainPage(main, 2, 0));
        // Passing no convertView makes the adapter build a fresh row from its current data, so
        // this reads the two-podcast page just delivered and not a row already on screen.
        assertEquals(View.GONE, news.getListView().getAdapter().getView(2, null, null).findViewById(R.id.news_third).getVisibility());
        DownloadTest.checkNews(main, R.id.news_second);
        Host.click(main, "Add to play list");
        assertEquals("Episode 59", main.getTrackList().get(0).getTitle());
    }

    @Test
    public void backFromAnotherScreenReturnsToTheNews() {
        Main main = Host.startMain().get();
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_RUBRICS);
        // A condition that always holds makes idleUntil idle the main looper once and return,
        // which runs the pending screen switch.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return true;
            }
        });
        assertEquals(View.VISIBLE, visible(main, R.id.main_rubrics_fragment_container));
        assertEquals(View.GONE, visible(main, R.id.main_news_fragment_container));

        // From the rubrics screen, back has to switch to the news and must not close Main.
        main.onBackPressed();
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return true;
            }
        });
        assertEquals(View.VISIBLE, visible(main, R.id.main_news_fragment_container));
        assertEquals(View.GONE, visible(main, R.id.main_rubrics_fragment_container));
        // Main not finishing shows the back press was used up by the screen switch.
        assertFalse(main.isFinishing());
    }

    @Test
    public void offlineItStartsOnTheSavedPodcasts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set before Host.start and the activity build, Main sees it is
        // offline when it is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, visible(main, R.id.main_stored_fragment_container));
        assertEquals(View.GONE, visible(main, R.id.main_news_fragment_container));
    }
}
