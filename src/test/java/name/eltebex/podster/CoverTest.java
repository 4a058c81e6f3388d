/*
 * Robolectric tests of cover loading and of the full player's cover gallery. The first checks that
 * a news row and the podcast info dialog both show the cover while the ApiServer counts a single
 * request for it, so the dialog's copy comes from the cache. The second builds a play list, opens
 * PlayerActivity, and checks that the gallery follows the player when it skips to the next track,
 * while only a touch drag to another cover changes what plays.
 */
package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import name.eltebex.podster.Activity.PlayerActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.NewsFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.Media.StatefulMediaPlayer;
import name.eltebex.podster.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {

    /**
     * A view whose middle pixel has this colour shows a loaded cover and not ImageFetcher's 1x1
     * transparent placeholder.
     */
    static final int COVER = 0xFF3366CC;

    static View newsRow(Main main, int id) {
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_news_fragment_container);
        // Builds a new view for adapter position 2, without a view to reuse, and picks out the
        // child with the given id.
        return news.getListView().getAdapter().getView(2, null, news.getListView()).findViewById(id);
    }

    /** The colour of the image's middle pixel: the stand-in's covers are all COVER. */
    static int colour(Drawable image) {
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        // For the 1x1 placeholder this reads pixel (0, 0), which is transparent and so never
        // COVER.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void awaitCover(final ImageView view) {
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return view.getDrawable() != null && colour(view.getDrawable()) == COVER;
            }
        });
    }

    /** Main, once the first news row shows its cover. */
    static ActivityController<Main> start() {
        ActivityController<Main> main = Host.startMain();
        awaitCover((ImageView) newsRow(main.get(), R.id.news_first).findViewById(R.id.list_item_image));
        return main;
    }

    @Test
    public void rowsAndTheInfoDialogShowTheSizedCoverRequestedOnce() {
        ApiServer.start(); // before PodsterApi takes its base from it
        // Computes the same density-based size the app puts into the cover path, so the counted
        // path matches its request.
        String size = PodsterApi.GetImageSize(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        String cover = "/covers/podcast/60/size/" + size + ".png";
        // Read before Main starts, so the comparison counts only the requests made here.
        int before = ApiServer.hits(cover);
        Main main = start().get();
        // Exactly one request while the row loads its cover.
        assertEquals(before + 1, ApiServer.hits(cover));

        newsRow(main, R.id.news_first).findViewById(R.id.list_item_info).performClick();
        // Runs the click's fragment transaction, so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("podcast_info");
        ImageView image = (ImageView) info.getView().findViewById(R.id.info_program_image);
        assertEquals(COVER, colour(image.getDrawable()));
        // Still one hit: the dialog got its cover without a second request.
        assertEquals(before + 1, ApiServer.hits(cover));
    }

    static void register(int... ids) {
        for (int id : ids) {
            // Gives each episode's audio a duration of 600000 ms and no preparation delay, so the
            // shadow player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.audio(id)),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /** Lets the clock run in 10 ms frames, running what falls due as a device would, until the condition holds. */
    static void passUntil(Host.Condition condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 2000 frames, 20 s of clock, before the assertion fails. Each frame runs up to 20
        // due tasks.
        for (int frame = 0; frame < 2000 && !condition.done(); frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int task = 0; task < 20 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            try {
                // The real sleep gives other threads time to run and post to the main looper.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.done());
    }

    static Host.Condition playing(final MediaPlayerClientActivity activity, final String title) {
        return new Host.Condition() {
            public boolean done() {
                StatefulMediaPlayer player = activity.getMediaPlayer();
                // Holds only while a track is playing and its title matches.
                return player != null && player.isPlaying() && player.getCurrentTrack().getTitle().equals(title);
            }
        };
    }

    @Test
    public void theFullPlayerShowsCoversAndPlaysTheOnePickedByTouchOnly() throws Exception {
        ActivityController<Main> main = start();
        register(60, 59);
        // Checks both news items, so the play list gets episodes 60 and 59.
        DownloadTest.checkNews(main.get(), R.id.news_first);
        DownloadTest.checkNews(main.get(), R.id.news_second);
        Host.click(main.get(), "Add to play list");
        passUntil(playing(main.get(), "Episode 60 Jazz"));
        // Episode 59 once more, as a copy: its cover twice in a row
        main.get().addToPlayList(new Podcast(main.get().getTrackList().get(1).toJson(), 160));
        // Main is paused, as it would be behind the new activity.
        main.pause();

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent("podcast_player")).setup().get();
        Gallery covers = (Gallery) player.findViewById(R.id.player_covers_view);
        // Waits until the selected cover has loaded.
        awaitCover((ImageView) covers.getSelectedView());
        // Two entries of the same episode next to each other must still be separate views.
        assertNotSame(covers.getAdapter().getView(1, null, covers), covers.getAdapter().getView(2, null, covers));
        // Next makes the player move on and scroll the gallery itself. That selection is not by
        // touch, so it must not start a different track.
        player.findViewById(R.id.player_button_next).performClick();
        // The player scrolls itself to the track it plays, and plays nothing else for it
        passUntil(playing(player, "Episode 59"));
        assertEquals(1, covers.getSelectedItemPosition());

        // The user drags the covers right, to the first one
        long t = SystemClock.uptimeMillis();
        // A drag from x 60 to x 310 in steps of 25 px over 1.1 s, from ACTION_DOWN to ACTION_UP,
        // so the Gallery gets a whole gesture and CoverFlow records a touch.
        covers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 200, 0));
        for (int i = 1; i <= 10; i++) {
            covers.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 60 + i * 25, 200, 0));
        }
        covers.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 310, 200, 0));
        // The touch selection of cover 0 must start its track.
        passUntil(playing(player, "Episode 60 Jazz"));
        assertEquals(0, covers.getSelectedItemPosition());
    }
}
