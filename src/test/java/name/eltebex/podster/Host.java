package name.eltebex.podster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import name.eltebex.podster.Fragments.NewsFragment;
import name.eltebex.podster.Media.MediaPlayerService;
import name.eltebex.podster.Services.TrackDownloderService;
import name.eltebex.podster.stubs.ApiServer;

/**
 * Joins the app to its host as a device would: the API stand-in runs on loopback and PodsterApi points at it,
 * and bindService reaches the app's own services.
 */
public class Host {

    public interface Condition {
        boolean done();
    }

    public static void start() {
        ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // As on a device: unbindService doesn't call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Both services are built and bound before any activity exists, so Main's bindService
        // calls get these instances' binders.
        connect(app, MediaPlayerService.class, Robolectric.buildService(MediaPlayerService.class).create().get());
        connect(app, TrackDownloderService.class, Robolectric.buildService(TrackDownloderService.class).create().get());
    }

    private static void connect(Application app, Class<? extends Service> type, Service service) {
        Intent intent = new Intent(app, type);
        // The binder handed to a client is whatever this service's onBind returns for that exact
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts the stand-in and Main, and waits until the news screen shows its news and its partner program. */
    public static ActivityController<Main> startMain() {
        start();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        final NewsFragment news = (NewsFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_news_fragment_container);
        idleUntil(new Condition() {
            public boolean done() {
                // Header row 2 holds the latest podcasts and row 0 the partner program; non-empty
                // text means each has loaded.
                return text(news, 2, R.id.news_first).length() > 0
                        && text(news, 0, R.id.news_partner_program_text).length() > 0;
            }
        });
        return main;
    }

    /** Polls while the clock runs on, as on a device: the player's threads wait for it (PLAY comes 1.5 s on). */
    static void await(final Condition condition) {
        idleUntil(new Condition() {
            public boolean done() {
                // Each poll moves the simulated clock 100 ms on. So a 1.5 s delay passes after
                // about 15 polls, well inside the 20 s wall-clock limit.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.done();
            }
        });
    }

    /** Clicks the window's view of that text or description (menu and action mode items), once it shows. */
    static void click(final Activity activity, final String label) {
        final ArrayList<View> found = new ArrayList<View>();
        idleUntil(new Condition() {
            public boolean done() {
                activity.getWindow().getDecorView().findViewsWithText(found, label,
                        View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                return !found.isEmpty();
            }
        });
        // The first view found is clicked.
        found.get(0).performClick();
        // Handlers posted by the click run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This returns null while no notification with that id is shown.
     */
    static Notification notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The stand-in's audio URL of a podcast. */
    static String audio(int id) {
        // This swaps every "/v1" in the base URL that start() returns. For example, ".../v1"
        // becomes ".../audio/60.mp3" for id 60.
        return ApiServer.start().replace("/v1", "/audio/" + id + ".mp3");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; loaders and players work on threads of their own. */
    public static void idleUntil(Condition condition) {
        // The limit is 20 s of wall-clock time. Each round idles the main looper, checks the
        // condition, then sleeps 50 ms so the loader and player threads can run. The check comes
        // after the idle so that results they posted are seen.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.done()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A timeout is thrown as an AssertionError, so JUnit reports it as a failed assertion.
        throw new AssertionError("timed out");
    }

    /** The text of a view in one of the news screen's header rows; a row's own title when the id names a row. */
    static String text(NewsFragment news, int header, int id) {
        ListView list = news.getListView();
        // With a null convertView, the adapter is asked for a new row built from its current data,
        // not for the row on screen.
        View view = list.getAdapter().getView(header, null, list).findViewById(id);
        // When the id names a whole row layout rather than a TextView, that row's list_item_title
        // is read instead.
        if (!(view instanceof TextView)) {
            view = view.findViewById(R.id.list_item_title);
        }
        return ((TextView) view).getText().toString();
    }

    /**
     * The search is depth-first, checking the view itself before its children. It returns the
     * first match, or null when none is found.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
