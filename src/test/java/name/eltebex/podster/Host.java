package name.eltebex.podster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        connect(app, MediaPlayerService.class, Robolectric.buildService(MediaPlayerService.class).create().get());
        connect(app, TrackDownloderService.class, Robolectric.buildService(TrackDownloderService.class).create().get());
    }

    private static void connect(Application app, Class<? extends Service> type, Service service) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the main looper until the condition holds; loaders and players work on threads of their own. */
    public static void idleUntil(Condition condition) {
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
        throw new AssertionError("timed out");
    }

    /** The text of a view in one of the news screen's header rows; a row's own title when the id names a row. */
    static String text(NewsFragment news, int header, int id) {
        ListView list = news.getListView();
        View view = list.getAdapter().getView(header, null, list).findViewById(id);
        if (!(view instanceof TextView)) {
            view = view.findViewById(R.id.list_item_title);
        }
        return ((TextView) view).getText().toString();
    }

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
