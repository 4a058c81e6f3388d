/*
 * Robolectric tests of the track list screen as the main activity opens it: paging of the news
 * list, selecting and downloading podcasts, the download notification, playing a row in the mini
 * player, program lists, a failed program load, and search with its info dialog. The static
 * helpers are shared with StorageTest. open() builds the list activity from the intent its caller
 * started, list() reaches the fragment's ListView, and scroll() with Host.idleUntil waits for
 * background pages to reach the adapter. The expected titles follow the naming ApiServer gives its
 * podcasts.
 */
package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    /** Opens the track list the activity started, pausing the activity as a device does; waits for its first page. */
    static ActivityController<TrackListActivity> open(ActivityController<?> from) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // If the click started some other activity, the test fails here rather than at a later
        // cast or lookup.
        assertEquals(TrackListActivity.class.getName(), intent.getComponent().getClassName());
        // The caller is paused before the list starts, so tests can go back to it later with
        // resume().
        from.pause();
        ActivityController<TrackListActivity> list = Robolectric.buildActivity(TrackListActivity.class, intent).setup();
        final ListView view = list(list.get());
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                // A null item is the loading row. More than two children are needed because the
                // tests read rows 0 to 2 through row().
                return view.getAdapter().getItem(0) != null && view.getChildCount() > 2;
            }
        });
        return list;
    }

    static ListView list(TrackListActivity activity) {
        // The fragment in that container is cast to ListFragment, so any other fragment type there
        // throws ClassCastException.
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.track_list_fragment_container)).getListView();
    }

    static String title(TrackListActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The titles of the podcasts listed (not of the loading row). */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Null items are skipped so that the loading row does not add a title.
            if (list.getAdapter().getItem(i) != null) {
                titles.add(((Podcast) list.getAdapter().getItem(i)).getListTitle());
            }
        }
        return titles;
    }

    /** Shows rows near the end as a scrolling ListView does, which loads the next page; once, or to the end. */
    static void scroll(ListView list, boolean toEnd) {
        final ListAdapter adapter = list.getAdapter();
        do {
            final int count = adapter.getCount();
            // The row two from the end is the last podcast while the loading row sits at the end.
            // For example, a first page of 20 plus the loading row gives a count of 21, so row 19
            // is asked for, as a scrolling list would ask.
            adapter.getView(count - 2, null, list);
            // The wait is only for any change in count, not for a given size, so one page is
            // awaited per pass.
            Host.idleUntil(new Host.Condition() {
                public boolean done() {
                    return adapter.getCount() != count;
                }
            });
        } while (toEnd && adapter.getItem(adapter.getCount() - 1) == null);
    }

    /**
     * Lists titles newest first, with both ends included and " Jazz" on multiples of ten, as the
     * server names them. For example, episodes(60, 58) gives "Episode 60 Jazz", "Episode 59",
     * "Episode 58". It gives an empty list when from is below to.
     */
    static List<String> episodes(int from, int to) {
        List<String> titles = new ArrayList<String>();
        for (int id = from; id >= to; id--) {
            titles.add("Episode " + id + (id % 10 == 0 ? " Jazz" : ""));
        }
        return titles;
    }

    /**
     * Runs the tasks already queued on the main looper, such as fragment transactions and posted
     * UI work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(ListView list, int position, int id) {
        // The adapter position minus the first visible position gives the child index. A row that
        // is not laid out gives null here and then a NullPointerException.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void newsMorePagesAndItsCheckedPodcastsDownloadAndATapPlaysInTheMiniPlayer() {
        ActivityController<Main> main = Host.startMain();
        main.get().findViewById(R.id.news_more).performClick();
        ActivityController<TrackListActivity> more = open(main);
        final ListView list = list(more.get());
        // The first page holds 20 podcasts, 60 down to 41.
        assertEquals(episodes(60, 41), titles(list));
        // dd.MM.yy of 2 March 2013 (UTC) in the device's time zone
        assertTrue(((TextView) row(list, 0, R.id.list_item_date)).getText().toString().matches("0[12]\\.03\\.13"));
        scroll(list, false);
        // One scroll appends the next 20 podcasts, 40 down to 21.
        assertEquals(episodes(60, 21), titles(list));

        // This selects rows 0 and 1, which are Episodes 60 and 59, the two that the wait below
        // expects in storage.
        row(list, 0, R.id.list_item_select).performClick();
        row(list, 1, R.id.list_item_select).performClick();
        Host.click(more.get(), "Download");
        final Storage storage = new Storage(RuntimeEnvironment.getApplication());
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return storage.getAllDownloaded().size() == 2;
            }
        });
        assertEquals("Episode 59", storage.getAllDownloaded().get(1).getListTitle());

        // The download-done notification opens an empty list.
        Intent done = null;
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // If more than one notification targets TrackListActivity, the last one found is kept.
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            if (intent.getComponent().getClassName().equals(TrackListActivity.class.getName())) {
                done = intent;
            }
        }
        assertNotNull(done);
        // The order imitates going back on a device: pause the list, open the new one, then pause
        // it, resume the list and destroy the new one.
        more.pause();
        ActivityController<TrackListActivity> empty = Robolectric.buildActivity(TrackListActivity.class, done).setup();
        idle();
        assertTrue(titles(list(empty.get())).isEmpty());

        // Back to the list: tapping a row plays it and the mini player shows it.
        empty.pause();
        more.resume();
        empty.stop().destroy();
        idle();
        Podcast third = (Podcast) list.getAdapter().getItem(2);
        // ShadowMediaPlayer only plays a data source that has media info registered. Here that
        // info is a 600000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(third.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Row 2 is Episode 58, after 60 and 59.
        list.performItemClick(list.getChildAt(2), 2, 0);
        final View mini = more.get().findViewById(R.id.main_fragment_simple_player);
        Host.await(new Host.Condition() {
            public boolean done() {
                return mini.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Episode 58", ((TextView) mini.findViewById(R.id.player_title)).getText().toString());

        // Downloaded podcasts show the stored icon.
        more.pause();
        main.resume();
        main.get().findViewById(R.id.news_more).performClick();
        ListView again = list(open(main).get());
        // Episode 59 was downloaded, so it shows the icon. Episode 58 was only played, so it does
        // not.
        assertEquals(View.VISIBLE, row(again, 1, R.id.stored_icon).getVisibility());
        assertEquals(View.GONE, row(again, 2, R.id.stored_icon).getVisibility());
    }

    @Test
    public void theNewsScreensAuthorAndPartnerProgramsOpenTheirPodcasts() throws Exception {
        ActivityController<Main> main = Host.startMain();
        for (int id : new int[] { R.id.news_author_program_view, R.id.news_partner_program_view }) {
            main.get().findViewById(id).performClick();
            ActivityController<TrackListActivity> program = open(main);
            String name = title(program.get());
            assertTrue(name, name.startsWith(id == R.id.news_author_program_view ? "Author show" : "Partner show"));
            for (int i = 0; i < 3; i++) {
                // Each of the first three rows carries the program's name as its subtitle, because
                // the server gives every podcast its program's name as lead.
                assertEquals(name, ((TextView) row(list(program.get()), i, R.id.list_item_subtitle)).getText().toString());
            }
            // Going back to the main activity lets the next program view be clicked.
            program.pause();
            main.resume();
        }

        // A program the server no longer has: the failed load is told, not taken for the end of the list
        Intent intent = new Intent(main.get(), TrackListActivity.class).putExtra("tracks_sourse", 2).putExtra("play_list",
                new Program(new PodsterApi().getPrograms(main.get(), "user").get(0).toJson().put("id", 99), "user", 160));
        ListView gone = list(Robolectric.buildActivity(TrackListActivity.class, intent).setup().get());
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return RuntimeEnvironment.getApplication().getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failed load the adapter still holds a single row and no podcast.
        assertEquals(1, gone.getAdapter().getCount());
    }

    @Test
    public void searchListsTheMatchesPageByPageAndIgnoresAnEmptyQuery() {
        ActivityController<Main> main = Host.startMain();
        Host.click(main.get(), "Search");
        EditText query = (EditText) main.get().getWindow().getDecorView().findViewById(R.id.search_edit_text);
        // With an empty query no activity is started, which the null below checks.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // "Выпуск" is in the description of every podcast whose id is not a multiple of ten. That
        // leaves 59 down to 1 without 50, 40, 30, 20 and 10; 60 is out as a multiple of ten.
        query.setText("Выпуск");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ActivityController<TrackListActivity> found = open(main);
        assertEquals("Выпуск", title(found.get()));
        ListView list = list(found.get());
        // All pages are loaded so that the whole match list can be compared.
        scroll(list, true);
        List<String> expected = episodes(59, 1);
        expected.removeAll(Arrays.asList("Episode 50 Jazz", "Episode 40 Jazz", "Episode 30 Jazz", "Episode 20 Jazz", "Episode 10 Jazz"));
        assertEquals(expected, titles(list));

        // The info button shows the podcast's description.
        row(list, 0, R.id.list_item_info).performClick();
        // Idling lets the dialog's fragment transaction commit, so findFragmentByTag can find it.
        idle();
        DialogFragment info = (DialogFragment) found.get().getSupportFragmentManager().findFragmentByTag("podcast_info");
        assertEquals("Выпуск 59", ((TextView) info.getView().findViewById(R.id.info_program_description)).getText().toString());
    }
}
