/*
 * Downloads queued podcasts one at a time on its own Looper thread and shows an ongoing
 * notification with a progress bar and, on API 11 and later, a cancel button. Clients bind, call
 * addToDownload, and may register DownloadingProgressListeners. addToDownload appends to a shared
 * queue and posts a message. The thread's handler then drains the queue, calling
 * AudioLoader.loadAudio synchronously for each podcast. AudioLoader's progress and result
 * callbacks arrive on that thread and are fanned out to every registered listener. This includes
 * one that onCreate registers itself to drive the notifications. onCreate must finish, which waits
 * for the thread's handler, before startDownloading is used.
 */
package name.eltebex.podster.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Main;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;
import name.eltebex.podster.Utils.NotificationUtils;
import name.eltebex.podster.Utils.ProgressAwareInputStream;

public class TrackDownloderService extends Service {
    private static final String TAG = "TrackDownloaderService";
    /**
     * Progress notification id; later updates reuse it so the same notification is replaced rather
     * than duplicated.
     */
    private static int NOTIFICATION_ID = 1;
    private static int NOTIFICATION_ERROR_ID = 2;
    /**
     * Incremented after each finished download, so every completion gets its own notification (3,
     * 4, 5, ...).
     */
    private static int NOTIFICATION_DONE_ID = 3;

    public static final String ACTION_BASE = "name.eltebex.podster.";
    public static final String ACTION_START_AND_DOWNLOAD = ACTION_BASE + "start_and_download";
    /**
     * Action carried by the notification's cancel button; it arrives in onStartCommand.
     */
    private static final String STOP_DOWNLOADING = "stop_downloading";

    private Storage mStorage;
    private AudioLoader loader;
    private Podcast mCurrentDownloading;
    private Notification mNotificationDownload;
    private DownloadThread mDownloaderThread;
    private AudioLoader.LoadListener loadListener = new DownloadListener();
    /**
     * Set by the error listener and checked by the download loop before each podcast, making the
     * loop stop after a failure; reset when the loop exits.
     */
    private volatile boolean needToStopDownloading = false;
    /**
     * Counted down by DownloadThread once its handler exists; onCreate waits on it so
     * startDownloading never reaches a null handler.
     */
    private final CountDownLatch mThreadReady = new CountDownLatch(1);

    final private IBinder trackDownloaderBinder = new TrackServiceBinder();
    private NotificationManager mNotificationManager;
    private RemoteViews mNotificationView;
    private NotificationUtils mNotificationUtils;

    public class TrackServiceBinder extends Binder {
        public TrackDownloderService getService() {
            return TrackDownloderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackDownloaderBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(STOP_DOWNLOADING)) {
                // Has an effect only while a file is loading; AudioLoader ignores it otherwise.
                loader.cancelCurrent();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mStorage = new Storage(getApplicationContext());
        mDownloaderThread = new DownloadThread();
        mDownloaderThread.start();
        try {
            mThreadReady.await();
        } catch (InterruptedException e) {
            // Restores the interrupt status; onCreate then goes on without the guarantee that the
            // handler is ready.
            Thread.currentThread().interrupt();
        }
        loader = new AudioLoader(getApplicationContext(), loadListener, progressListener);
        mNotificationUtils = new NotificationUtils(getApplicationContext());
        mNotificationUtils.extractColors();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification listener: progress arrives as 0 to 100 against a bar of max 100, e.g. 42
        // sets the bar to 42 and the text to "42%".
        registerListener(new DownloadingProgressListener() {
            @Override
            public void onProgress(int percentage, Podcast podcast) {
                // mNotificationView exists here because download() calls sendNotification before
                // the first loadAudio.
                mNotificationView.setProgressBar(R.id.notification_status_progress, 100, percentage, false);
                mNotificationView.setTextViewText(R.id.notification_text_progress, percentage + "%");
                mNotificationManager.notify(NOTIFICATION_ID, mNotificationDownload);
            }

            @Override
            public void onSuccess(Podcast podcast) {
                sendNotificationDone(podcast.getTitle());
            }

            @Override
            public void onError(Podcast podcast) {
                clearNotification();
                // Makes the download loop break before starting the next podcast. Podcasts still
                // queued stay in the list but are not started, and then the service stops itself.
                needToStopDownloading = true;
                sendNotificationError();
                TrackDownloderService.this.stopSelf();
            }
        });
    }

    /**
     * Ignores the stream tag and tags each update with mCurrentDownloading; runs on the download
     * thread inside loadAudio.
     */
    private ProgressAwareInputStream.OnProgressListener progressListener = new ProgressAwareInputStream.OnProgressListener() {
        @Override
        public void onProgress(int percentage, Object tag) {
            for (DownloadingProgressListener listener : mDownloadListeners) {
                listener.onProgress(percentage, mCurrentDownloading);
            }
        }
    };

    /**
     * Copy-on-write because binder calls add entries while the download thread reads and removes
     * them; iterators see a snapshot.
     */
    private List<Podcast> mDownloadings = new CopyOnWriteArrayList<Podcast>();
    private List<DownloadingProgressListener> mDownloadListeners = new CopyOnWriteArrayList<DownloadingProgressListener>();

    /**
     * Refuses a podcast whose GUID matches a stored download, with a toast and no queueing. A
     * podcast whose id is already queued is not added again. Either way, a queued or duplicate
     * podcast still triggers startDownloading.
     */
    public void addToDownload(Podcast podcast) {
        Iterator<Podcast> iterator = mStorage.getAllDownloaded().iterator();
        while (iterator.hasNext()) {
            Podcast pod = iterator.next();
            if (pod.getGUID() == podcast.getGUID()) {
                toast(getString(R.string.already_downloaded));
                return;
            }
        }
        boolean alreadyExists = false;
        if (mDownloadings != null && !mDownloadings.isEmpty()) {
            iterator = mDownloadings.iterator();
            while (iterator.hasNext()) {
                Podcast download = iterator.next();
                if (download.getId() == podcast.getId()) {
                    alreadyExists = true;
                }
            }
        }
        if (!alreadyExists) {
            if (mDownloadings == null) {
                mDownloadings = new ArrayList<Podcast>();
            }
            mDownloadings.add(podcast);
        }
        startDownloading();
    }

    public void startDownloading() {
        // The message content is ignored. Messages posted during a download are handled after
        // download() returns; if the queue has emptied by then, the loop does nothing and only
        // clears the progress notification.
        mDownloaderThread.mHandler.sendEmptyMessage(0);
    }

    public void registerListener(DownloadingProgressListener listener) {
        mDownloadListeners.add(listener);
    }

    public void unregisterListener(DownloadingProgressListener listener) {
        mDownloadListeners.remove(listener);
    }

    public Podcast getCurrentDownloading() {
        return mCurrentDownloading;
    }

    /**
     * Invoked by AudioLoader on the download thread; mCurrentDownloading is the podcast being
     * loaded.
     */
    private class DownloadListener implements AudioLoader.LoadListener {
        @Override
        public void onSuccess() {
            FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_DOWNLOAD_FINISHED, mCurrentDownloading);
            for (DownloadingProgressListener listener : mDownloadListeners) {
                mStorage.putPodcastAsStored(mCurrentDownloading);
                listener.onSuccess(mCurrentDownloading);
            }
        }

        @Override
        public void onError() {
            for (DownloadingProgressListener listener : mDownloadListeners) {
                listener.onError(mCurrentDownloading);
            }
        }

        @Override
        public void onCancel() {
            // Cancel does not set needToStopDownloading, so the loop drops the cancelled podcast
            // and continues with the next queued one.
            clearNotification();
        }
    }

    private void toast(String title) {
        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
    }

    public interface DownloadingProgressListener {
        public void onProgress(int percentage, Podcast podcast);

        public void onSuccess(Podcast podcast);

        public void onError(Podcast podcast);
    }

    public class DownloadThread extends Thread {

        public Handler mHandler;
        private boolean isDownloading = false;

        @Override
        public void run() {
            // Must precede creating the Handler so it binds to this thread's message queue, not
            // the service's main thread.
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Handled on this single thread, so downloads never run concurrently.
                    if (!isDownloading) {
                        isDownloading = true;
                        download();
                        isDownloading = false;
                    }
                }
            };
            mThreadReady.countDown();
            Looper.loop();
        }

        private void download() {
            boolean firstNotification = true;
            // The head is removed only after loadAudio returns, so it stays queued, and visible
            // through getCurrentDownloading, while it loads.
            while (!mDownloadings.isEmpty()) {
                Podcast podcast = mDownloadings.get(0);
                if (needToStopDownloading) {
                    break;
                }
                mCurrentDownloading = podcast;
                // The notification and its RemoteViews are built once per pass over the queue;
                // later podcasts reuse them with the title and progress reset.
                if (firstNotification) {
                    sendNotification(mCurrentDownloading.getTitle());
                    firstNotification = false;
                }
                mNotificationView.setTextViewText(R.id.notification_tite, mCurrentDownloading.getTitle());
                mNotificationView.setTextViewText(R.id.notification_text_progress, " 0%");
                mNotificationView.setProgressBar(R.id.notification_status_progress, 100, 0, false);
                mNotificationManager.notify(NOTIFICATION_ID, mNotificationDownload);
                loader.loadAudio(mCurrentDownloading.getAudioUrl());
                mDownloadings.remove(podcast);
            }
            // Cleared so a later addToDownload can start a new pass after an error stop.
            needToStopDownloading = false;
            clearNotification();
        }

        public int CANCEL_DOWNLOAD_IT = 101;
    }

    public void sendNotification(String title) {
        // Ongoing notification whose custom layout replaces the standard content; tapping it opens
        // Main.
        mNotificationDownload = new Notification(R.drawable.av_download,
                getText(R.string.downloading_started), System.currentTimeMillis());

        mNotificationDownload.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(this, Main.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mNotificationDownload.setLatestEventInfo(this, getText(R.string.downloading_started),
                title, contentIntent);

        mNotificationView = new RemoteViews(getPackageName(), R.layout.notification_downloading);
        mNotificationView.setProgressBar(R.id.notification_status_progress, 100, 0, false);
        // Below API 11 the cancel button is hidden. Otherwise it sends STOP_DOWNLOADING back to
        // this service through onStartCommand.
        if (Build.VERSION.SDK_INT < 11) {
            mNotificationView.setViewVisibility(R.id.download_cancel, View.GONE);
        } else {
            Intent stopIntent = new Intent(this, TrackDownloderService.class);
            stopIntent.setAction(STOP_DOWNLOADING);
            PendingIntent intentStopDownloading = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationView.setOnClickPendingIntent(R.id.download_cancel, intentStopDownloading);
        }
        mNotificationView.setTextViewText(R.id.notification_tite, title);
        mNotificationUtils.setTextViewStyle(mNotificationView, R.id.notification_tite);
        mNotificationView.setTextViewText(R.id.notification_text_progress, " 0%");
        mNotificationUtils.setTextViewStyle(mNotificationView, R.id.notification_text_progress);
        mNotificationDownload.contentView = mNotificationView;

        mNotificationManager.notify(NOTIFICATION_ID, mNotificationDownload);
    }

    private void sendNotificationDone(String title) {
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done,
                getText(R.string.downloading_finished), System.currentTimeMillis());

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(this, TrackListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.setLatestEventInfo(this, getText(R.string.downloading_finished),
                title, contentIntent);
        // Post-increment: the first completion uses id 3 and leaves 4 for the next.
        mNotificationManager.notify(NOTIFICATION_DONE_ID++, notification);
    }

    private void sendNotificationError() {
        Notification notification = new Notification(android.R.drawable.stat_notify_error,
                getText(R.string.downloading_error), System.currentTimeMillis());

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(this, Main.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.setLatestEventInfo(this, getText(R.string.downloading_error), "", contentIntent);
        // The fixed id means a later error replaces an earlier error notification.
        mNotificationManager.notify(NOTIFICATION_ERROR_ID, notification);
    }

    /**
     * Removes only the progress notification; completion and error notifications stay until
     * tapped.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.getActiveNetworkInfo();
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        }
    }
}
