/*
 * Robolectric tests of downloading through TrackDownloderService: the progress notification, its
 * cancel button, a failed download, and the saved list. Hold blocks the reporting thread inside
 * the first progress callback, so a test can inspect notifications and screens while a download is
 * half done, and then lets it go on. Other helpers bind the service, tick row check boxes, render
 * notifications and wait on conditions through Host.idleUntil. Notification ids used here are 1
 * for progress, 2 for a failure and 3 for a finished download.
 */
package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.NewsFragment;
import name.eltebex.podster.Fragments.StoredFragment;
import name.eltebex.podster.Services.TrackDownloderService;
import name.eltebex.podster.Storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The download service, bound as an activity binds it. */
    static TrackDownloderService service() {
        // A one-element array, so the anonymous connection can hand the service back out.
        final TrackDownloderService[] found = new TrackDownloderService[1];
        // BIND_AUTO_CREATE creates the service if it is not running.
        app().bindService(new Intent(app(), TrackDownloderService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((TrackDownloderService.TrackServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Returns only after the connection callback has stored the service.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Holds the download at its first progress report, as a moment a user looks at it, until released. */
    static class Hold implements TrackDownloderService.DownloadingProgressListener {
        /**
         * Counted down by the first progress report.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Counted down by the test. Every report waits on it, and once it reaches zero the waits
         * return at once.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Synchronized because reports are added on the reporting thread while the test thread
         * reads the list; the test could not go on past await() if onProgress ran on its thread.
         */
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());

        Hold(TrackDownloderService service) {
            service.registerListener(this);
        }

        public void onProgress(int percentage, Podcast podcast) {
            seen.add(percentage);
            reached.countDown();
            try {
                // Blocks the download where it reports, so its progress stays fixed while the test
                // looks.
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public void onSuccess(Podcast podcast) {
        }

        public void onError(Podcast podcast) {
        }

        void await() {
            // Returns once the first report has arrived.
            Host.idleUntil(new Host.Condition() {
                public boolean done() {
                    return reached.getCount() == 0;
                }
            });
        }
    }

    static NewsFragment news(Main main) {
        return (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_news_fragment_container);
    }

    static void checkNews(Main main, int item) {
        ListView list = news(main).getListView();
        // Builds a new view for news position 2 and clicks the check box of the given item.
        check(list.getAdapter().getView(2, null, list).findViewById(item));
    }

    static void check(View row) {
        ((CheckBox) row.findViewById(R.id.list_item_select)).performClick();
    }

    /** The progress notification as the status bar shows it. */
    static View progress() {
        // Inflates notification 1's RemoteViews into a throwaway FrameLayout, so its texts can be
        // read as views.
        return Host.notification(1).contentView.apply(app(), new FrameLayout(app()));
    }

    static void untilProgressGone() {
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                // Notification 1 is gone once the download has ended, whether it finished, was
                // cancelled or failed.
                return Host.notification(1) == null;
            }
        });
    }

    static File file(String url) {
        // The file Cache maps the url to.
        return new Cache(app()).getFile(url);
    }

    static ListView saved(Main main) {
        return ((StoredFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_stored_fragment_container)).getListView();
    }

    static void untilRows(final ListView list, final int count) {
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                // Waits for an exact row count, not a minimum.
                return list.getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void downloadsFromTheNewsWithProgressAndRefusesItOnceStored() {
        Main main = Host.startMain().get();
        // Registered before the download starts, so the very first report is held.
        Hold hold = new Hold(service());
        checkNews(main, R.id.news_first);
        Host.click(main, "Download");
        hold.await();
        // a track list opened meanwhile registers its listener while the progress is being reported
        Robolectric.buildActivity(TrackListActivity.class,
                new Intent(app(), TrackListActivity.class).putExtra("tracks_sourse", 5)).setup();
        // Runs what the new activity posted, so its listener registration happens while the report
        // is still held.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode 60 Jazz", Host.text(progress(), R.id.notification_tite));
        // The text is the held percentage followed by a percent sign.
        assertEquals(hold.seen.get(0) + "%", Host.text(progress(), R.id.notification_text_progress));
        hold.release.countDown();
        // Waits until the download has finished.
        untilProgressGone();
        // Each whole percentage once, up to all of the size
        assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(hold.seen)), hold.seen);
        // The last report is 100, so the whole size was read.
        assertEquals(100, (int) hold.seen.get(hold.seen.size() - 1));
        // The stored file must be 64 * 1024 = 65536 bytes long.
        assertEquals(64 * 1024, file(Host.audio(60)).length());
        // Id 3 carries the finished ticker.
        assertEquals("Download finished", Host.notification(3).tickerText);
        assertEquals("Episode 60 Jazz", new Storage(app()).getAllDownloaded().get(0).getTitle());

        // The same news item, checked again and sent to download, must be refused with a toast.
        checkNews(main, R.id.news_first);
        Host.click(main, "Download");
        assertEquals(app().getString(R.string.already_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelFromTheNotificationStopsATrackListDownloadAndLeavesNoFile() {
        Host.start();
        TrackDownloderService service = service();
        Hold hold = new Hold(service);
        TrackListActivity tracks = Robolectric.buildActivity(TrackListActivity.class,
                new Intent(app(), TrackListActivity.class).putExtra("tracks_sourse", 5)).setup().get();
        final ListView list = ((ListFragment) tracks.getSupportFragmentManager()
                .findFragmentById(R.id.track_list_fragment_container)).getListView();
        // Waits for more than one row before touching row 0.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return list.getAdapter().getCount() > 1;
            }
        });
        // Row 0's episode, whose file is checked below.
        check(list.getAdapter().getView(0, null, list));
        Host.click(tracks, "Download");
        hold.await();
        // Clicking the rendered cancel button fires its intent, which is recorded as a started
        // service.
        progress().findViewById(R.id.download_cancel).performClick();
        // The system hands the button's intent to the service
        Intent cancel;
        // Skips started-service intents that carry no action until the cancel intent comes up.
        do {
            cancel = shadowOf(app()).getNextStartedService();
        } while (cancel.getAction() == null);
        // Delivered by hand while the download is still held, so the cancel is in place before it
        // goes on.
        service.onStartCommand(cancel, 0, 2);
        hold.release.countDown();
        untilProgressGone();
        assertFalse(file(Host.audio(60)).exists());
        // Nor may there be a file under "tmp" followed by the url.
        assertFalse(file("tmp" + Host.audio(60)).exists());
        // A cancelled download is not stored.
        assertTrue(new Storage(app()).getAllDownloaded().isEmpty());
    }

    @Test
    public void aFailedDownloadGivesTheErrorNotificationAndTheNextOneStillRuns() throws Exception {
        Main main = Host.startMain().get();
        // An episode the stand-in has no audio for: it answers 404
        main.downloadPodcast(new Podcast(new JSONObject().put("id", 61).put("name", "Episode 61").put("lead", "")
                .put("descr", "").put("pubdate", "").put("url", "").put("download_url", Host.audio(61))
                .put("cover_url", "").put("duration", 600).put("size", 0), 160));
        // Id 2 is the failure notification; it shows up once the download has failed.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return Host.notification(2) != null;
            }
        });
        assertEquals("Download failed", Host.notification(2).tickerText);
        // The failure leaves no progress notification behind.
        assertNull(Host.notification(1));
        // The failed download leaves no file.
        assertFalse(file(Host.audio(61)).exists());

        // A normal download after the failure must still finish, so the failure does not stop the
        // service.
        checkNews(main, R.id.news_first);
        Host.click(main, "Download");
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return file(Host.audio(60)).exists();
            }
        });
    }

    @Test
    public void savedQueuesACheckedPodcastAndDeletesAnotherWithItsFile() {
        Main main = Host.startMain().get();
        checkNews(main, R.id.news_first);
        checkNews(main, R.id.news_second);
        Host.click(main, "Download");
        final Storage storage = new Storage(app());
        // Both checked news items must be stored before Saved is opened.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return storage.getAllDownloaded().size() == 2;
            }
        });
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_SAVED);
        ListView saved = saved(main);
        untilRows(saved, 2);
        // Row 1 is Episode 59, so row 0 is Episode 60.
        assertEquals("Episode 59", Host.text(saved.getAdapter().getView(1, null, saved), R.id.list_item_title));

        check(saved.getAdapter().getView(1, null, saved));
        // Only the checked saved item goes into the play list, at index 0.
        Host.click(main, "Add to play list");
        assertEquals("Episode 59", main.getTrackList().get(0).getTitle());

        check(saved.getAdapter().getView(0, null, saved));
        // Delete removes the checked row and its file; the other row and its file stay.
        Host.click(main, "Delete");
        untilRows(saved, 1);
        assertEquals("Episode 59", Host.text(saved.getAdapter().getView(0, null, saved), R.id.list_item_title));
        assertFalse(file(Host.audio(60)).exists());
        assertTrue(file(Host.audio(59)).exists());
    }

    @Test
    public void savedShowsADownloadFinishingAfterMainCameBackToTheFront() {
        ActivityController<Main> controller = Host.startMain();
        final Main main = controller.get();
        // A pause and resume first, so the download finishes while Main is in front for the second
        // time.
        controller.pause().resume();
        Hold hold = new Hold(service());
        checkNews(main, R.id.news_first);
        Host.click(main, "Download");
        hold.await();
        // Saved, opened while it downloads, has loaded its list
        ListView saved = saved(main);
        // Counts the adapter's change notices, each one a load of the list.
        final int[] loads = new int[1];
        saved.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                loads[0]++;
            }
        });
        // Saved is opened while the download is held, so its list is loaded before the episode is
        // stored.
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_SAVED);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return loads[0] > 0;
            }
        });
        // Released only after that load, so the finished download must still reach the loaded list
        // as one row.
        hold.release.countDown();
        untilRows(saved, 1);
    }
}
