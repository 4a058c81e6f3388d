package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import name.eltebex.podster.Activity.Preference;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Data.Rubric;
import name.eltebex.podster.Fragments.AuthorsFragment;
import name.eltebex.podster.Fragments.ProgramFragment;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Storage.Vars;
import name.eltebex.podster.Utils.RSSUtils;
import name.eltebex.podster.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Selects a screen in the action bar's navigation list, as the user does. */
    static void select(ActivityController<Main> main, int item) {
        // Selecting on the spinner itself goes through the same path as a user's pick in the
        // navigation list.
        Host.find(main.get().getWindow().getDecorView(), Spinner.class).setSelection(item);
        TrackListTest.idle();
    }

    /**
     * The fragment in the container must be a ListFragment, or the cast throws.
     */
    static ListView list(ActivityController<Main> main, int container) {
        return ((ListFragment) main.get().getSupportFragmentManager().findFragmentById(container)).getListView();
    }

    /** The titles in the list once it has shown the given number of rows. */
    static List<String> rows(final ListView list, final int count) {
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                // Both counts must match, because titles are read from laid-out children; if the
                // list settles on a different number of rows, this times out.
                return list.getAdapter().getCount() == count && list.getChildCount() == count;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_title)).getText().toString());
        }
        return titles;
    }

    static void tap(ListView list, int position) {
        // Unlike PlaybackTest.tap, this uses the laid-out child, so the row must already be on
        // screen, as rows ensures.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    static int star(ListView list, int position) {
        ImageView star = (ImageView) list.getChildAt(position).findViewById(R.id.list_item_star);
        // Returns the resource id the star's drawable was made from, which can be compared with
        // the on and off star resources.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rubricsLoadAndAreStoredTheirStarPersistsAndATapOpensTheirPodcasts() throws Exception {
        ActivityController<Main> main = Host.startMain();
        select(main, Main.ITEM_RUBRICS);
        ListView rubrics = list(main, R.id.main_rubrics_fragment_container);
        assertEquals(Arrays.asList("Новости", "Музыка", "Наука"), rows(rubrics, 3));

        // Starring rubric 0 must show the on star at once; tapping rubric 1 opens its podcasts.
        rubrics.getChildAt(0).findViewById(R.id.list_item_star).performClick();
        assertEquals(android.R.drawable.btn_star_big_on, star(rubrics, 0));
        tap(rubrics, 1);
        TrackListActivity rubric = TrackListTest.open(main).get();
        assertEquals("Музыка", TrackListTest.title(rubric));
        // Rubric 2 holds programs 2 and 5.
        assertEquals(Arrays.asList("Episode 57", "Episode 56", "Episode 55", "Episode 6", "Episode 5", "Episode 4"),
                TrackListTest.titles(TrackListTest.list(rubric)));

        // Started again, the app reads the rubrics and the star from its database.
        int calls = ApiServer.hits("/v1/rubrics/list");
        ActivityController<Main> again = Robolectric.buildActivity(Main.class).setup();
        select(again, Main.ITEM_RUBRICS);
        rubrics = list(again, R.id.main_rubrics_fragment_container);
        assertEquals(Arrays.asList("Новости", "Музыка", "Наука"), rows(rubrics, 3));
        assertEquals(android.R.drawable.btn_star_big_on, star(rubrics, 0));
        assertEquals(android.R.drawable.btn_star_big_off, star(rubrics, 1));
        assertEquals(calls, ApiServer.hits("/v1/rubrics/list"));

        // A rubric read from a feed item: an empty element and a missing attribute read as "".
        Node item = RSSUtils.getListItems("<rss><item><id>4</id><name/></item></rss>", "item").item(0);
        assertEquals("", new Rubric(item).getListTitle());
        assertEquals("", RSSUtils.getAttrOfNode(item, "name", "lang"));
    }

    @Test
    public void programTabsListTheirTypesShowInfoAndATapOpensAProgramsWholeList() throws Exception {
        ActivityController<Main> main = Host.startMain();
        // The database holds one of the two user programs, shown until update() loads both
        new Storage(main.get()).putPrograms(new ArrayList<Program>(new PodsterApi().getPrograms(main.get(), "user").subList(0, 1)), "user");
        select(main, Main.ITEM_PROGRAMS);
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.main_programs_pager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(main.get().getResources().getColor(R.color.grey_head),
                ((ColorDrawable) main.get().findViewById(R.id.main_program_titles).getBackground()).getColor());
        String[] titles = { "Users", "Authors", "Partners" };
        String[] types = { "User", "Author", "Partner" };
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getPageTitle(i));
            ListView programs = ((ListFragment) tabs.getItem(i)).getListView();
            if (i == 0) {
                assertEquals(Arrays.asList("User show 1"), rows(programs, 1));
                ((ProgramFragment) tabs.getItem(0)).update();
            }
            // Tab i lists shows 2i + 1 and 2i + 2 of its type; for Authors (i = 1) these are
            // Author show 3 and 4.
            assertEquals(Arrays.asList(types[i] + " show " + (2 * i + 1), types[i] + " show " + (2 * i + 2)), rows(programs, 2));
        }

        ListView authors = ((ListFragment) tabs.getItem(1)).getListView();
        // The info button on Author show 3 opens the "program_info" dialog with its title and
        // lead.
        authors.getChildAt(0).findViewById(R.id.list_item_info).performClick();
        TrackListTest.idle();
        View info = ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("program_info")).getView();
        assertEquals("Author show 3", ((TextView) info.findViewById(R.id.info_program_text)).getText().toString());
        assertEquals("Lead of Author show 3", ((TextView) info.findViewById(R.id.info_program_description)).getText().toString());

        // Program 3 has 45 podcasts: scrolled to its end, its list holds each once.
        tap(authors, 0);
        TrackListActivity program = TrackListTest.open(main).get();
        assertEquals("Author show 3", TrackListTest.title(program));
        TrackListTest.scroll(TrackListTest.list(program), true);
        assertEquals(TrackListTest.episodes(51, 7), TrackListTest.titles(TrackListTest.list(program)));

        // User program 1 (rubric 1) can be stored under another type too.
        ContentValues row = new ContentValues();
        row.put("val_id", 1);
        row.put("json", "{}");
        row.put("rubric_id", 1);
        row.put("authors", "");
        row.put("type", "author");
        // A program id already stored as a user program can also be inserted under the author
        // type; insert returning a Uri shows the row was accepted.
        assertNotNull(main.get().getContentResolver().insert(Vars.Programs.CONTENT_URI, row));
    }

    @Test
    public void starredUserProgramsAreOnTheFavouritesScreenAndATapOpensTheirPodcasts() {
        ActivityController<Main> main = Host.startMain();
        // The news screen's "The list is empty" row opens nothing.
        final ListView news = list(main, R.id.main_news_fragment_container);
        // Row 3 of the news list is the empty favourites row at this point, so the tap must start
        // no activity.
        tap(news, 3);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        select(main, Main.ITEM_PROGRAMS);
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.main_programs_pager);
        ListView users = ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
        rows(users, 2);
        // Starring row 0 once and row 1 twice leaves only the first starred, since the second tap
        // on row 1 clears it again.
        users.getChildAt(0).findViewById(R.id.list_item_star).performClick();
        users.getChildAt(1).findViewById(R.id.list_item_star).performClick();
        users.getChildAt(1).findViewById(R.id.list_item_star).performClick();
        assertEquals(R.drawable.star_color, star(users, 0));
        assertEquals(R.drawable.star_gray, star(users, 1));

        select(main, Main.ITEM_FAVORITES);
        ListView favourites = list(main, R.id.main_favorites_fragment_container);
        // Only the starred program appears on the favourites screen.
        assertEquals(Arrays.asList("User show 1"), rows(favourites, 1));
        tap(favourites, 0);
        TrackListActivity program = TrackListTest.open(main).get();
        assertEquals("User show 1", TrackListTest.title(program));
        assertEquals(TrackListTest.episodes(3, 1), TrackListTest.titles(TrackListTest.list(program)));

        // Back on the news screen, its favourites open the program too (its id, 1, is below the header count).
        main.resume();
        // Main is resumed, then switched to the news, whose row 3 is rebuilt once a favourite row
        // with a title exists.
        select(main, Main.ITEM_MAIN);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return news.getAdapter().getView(3, null, news).findViewById(R.id.list_item_title) != null;
            }
        });
        tap(news, 3);
        assertEquals("User show 1", TrackListTest.title(TrackListTest.open(main).get()));
    }

    @Test
    public void theAuthorsListLoadsAndOneRemovedBeforeItsLoadEndsIsLeftAlone() {
        FragmentManager fm = Host.startMain().get().getSupportFragmentManager();
        AuthorsFragment removed = new AuthorsFragment();
        final AuthorsFragment kept = new AuthorsFragment();
        // Both authors fragments start their loads; the removed one is taken out before its load
        // can end.
        fm.beginTransaction().add(removed, "removed").add(kept, "kept").commit();
        fm.executePendingTransactions();
        fm.beginTransaction().remove(removed).commit();
        fm.executePendingTransactions();
        // The test passes once the kept fragment has an adapter and nothing was thrown by the
        // removed fragment's load finishing.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return kept.getListAdapter() != null;
            }
        });
    }

    @Test
    public void theSettingsMenuItemOpensTheSettings() {
        ActivityController<Main> main = Host.startMain();
        // Host.click finds the menu item by its text, so the item must carry the label "Settings".
        Host.click(main.get(), "Settings");
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Preference.class.getName(), intent.getComponent().getClassName());
        // The settings activity built from that intent must come up and not finish at once.
        assertFalse(Robolectric.buildActivity(Preference.class, intent).setup().get().isFinishing());
    }
}
