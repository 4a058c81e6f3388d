/*
 * Downloads one URL into the app cache on the calling thread and blocks until it finishes,
 * reporting progress through a ProgressAwareInputStream listener and the outcome through exactly
 * one LoadListener callback. Data is written to a cache file keyed "tmp" plus the URL and renamed
 * to the file keyed by the URL only when the copy was not cancelled. Cancellation is a flag set
 * from another thread by cancelCurrent and read by the copy loop's OnCancel callback.
 */
package name.eltebex.podster.Services;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.LazyAdapter.Utils;
import name.eltebex.podster.Utils.ProgressAwareInputStream;

public class AudioLoader {

    private final ProgressAwareInputStream.OnProgressListener progressListener;
    /**
     * Static, so it is shared by every AudioLoader instance; volatile because cancelCurrent and
     * the copy loop run on different threads.
     */
    private static volatile boolean cancel = false;
    private final LoadListener loadListener;
    private final Cache mCache;
    private volatile boolean isLoading = false;

    public AudioLoader(Context context, LoadListener loadListener, ProgressAwareInputStream.OnProgressListener progressListener) {
        this.loadListener = loadListener;
        this.progressListener = progressListener;
        mCache = new Cache(context);
    }

    public void cancelCurrent() {
        // Only set while a load runs, so a cancel arriving between loads cannot abort the next
        // one.
        if (isLoading) {
            cancel = true;
        }
    }

    public void loadAudio(String url) {
        isLoading = true;
        // The partial download lives under a separate key so the final cache path only ever
        // receives a finished file.
        File ftmp = mCache.getFile("tmp" + url);
        File freal = mCache.getFile(url);
        try {
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            // The content length lets the stream turn bytes read into a percentage; it is -1 when
            // the server sends none.
            ProgressAwareInputStream is = new ProgressAwareInputStream(conn.getInputStream(), conn.getContentLength(), null);
            is.setOnProgressListener(progressListener);

            OutputStream os = new FileOutputStream(ftmp);

            Utils.CopyStream(is, os, new Utils.OnCancel() {
                @Override
                public boolean isCancel() {
                    return cancel;
                }
            });
            os.close();
            is.close();
            // A cancelled copy leaves a partial temp file, which is deleted; the flag is reset so
            // the next load is not cancelled at once.
            if (cancel) {
                ftmp.delete();
                cancel = false;
                loadListener.onCancel();
            } else {
                ftmp.renameTo(freal);
                loadListener.onSuccess();
            }
        } catch (Exception e) {
            loadListener.onError();
        }
        isLoading = false;
    }

    public interface LoadListener {
        void onSuccess();

        void onError();

        void onCancel();
    }
}
