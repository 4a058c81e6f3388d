package name.eltebex.podster.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads covers into ImageViews: from memory at once, else from disk or
 * over HTTP on one background thread, through the ImageCache "covers".
 * One per application, shared by all screens.
 */
public class ImageFetcher {
	private static ImageFetcher sInstance;

	private final Context mContext;
	private final Resources mResources;
	private final ImageCache mImageCache;
	private final Bitmap mPlaceholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// The url each view waits for
	private final Map<ImageView, String> mWanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * One thread, so loads run one at a time in request order. It is a daemon, so it never keeps
	 * the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageFetcher");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	});
	private final Object mPauseLock = new Object();
	private boolean mPauseWork;
	/**
	 * Incremented by setExitTasksEarly(true). A task compares it with the value taken when it was
	 * queued and stops once they differ.
	 */
	private volatile int mGeneration;

	private ImageFetcher(Context context) {
		mContext = context;
		mResources = context.getResources();
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "covers");
		params.diskCacheEnabled = true;
		params.memoryCacheEnabled = true;
		mImageCache = new ImageCache(params);
	}

	public static synchronized ImageFetcher getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Keyed on the application context, so the singleton holds no activity.
		if (sInstance == null || sInstance.mContext != app) {
			// Only a new Application (as in tests) gets here twice
			if (sInstance != null)
				sInstance.mExecutor.shutdownNow();
			sInstance = new ImageFetcher(app);
		}
		return sInstance;
	}

	/** Shows the cached cover or a transparent placeholder now, and the cover once loaded. */
	public void loadImage(String url, ImageView view) {
		if (view == null)
			return;
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		// A drawable is always set first, so a reused row never keeps another row's cover.
		view.setImageDrawable(new BitmapDrawable(mResources, bitmap != null ? bitmap : mPlaceholder));
		if (bitmap != null || url == null) {
			// Forgets an earlier wait, so a load still queued for this view stops.
			mWanted.remove(view);
			return;
		}
		// A later call for the same view overwrites the url, and the older task then finds a
		// different url and stops.
		mWanted.put(view, url);
		final String fUrl = url;
		final WeakReference<ImageView> fView = new WeakReference<ImageView>(view);
		final int generation = mGeneration;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseLock) {
					// Also wakes on a generation change, which setExitTasksEarly signals.
					while (mPauseWork && generation == mGeneration)
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
				}
				// Stops when the view is gone, because get(null) finds no entry, or when the view
				// now wants another url.
				if (generation != mGeneration || !fUrl.equals(mWanted.get(fView.get())))
					return;
				Bitmap b = mImageCache.getBitmapFromMemCache(fUrl);
				if (b == null)
					b = mImageCache.getBitmapFromDiskCache(fUrl);
				if (b == null) {
					b = download(fUrl);
					// A null bitmap is not cached, so a later request tries the download again.
					mImageCache.addBitmapToCache(fUrl, b);
				}
				if (b == null || generation != mGeneration)
					return;
				final Bitmap fBitmap = b;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ImageView v = fView.get();
						// Checked again on the main thread, because the view may have been given
						// another url while this loaded.
						if (v != null && fUrl.equals(mWanted.get(v))) {
							mWanted.remove(v);
							v.setImageDrawable(new BitmapDrawable(mResources, fBitmap));
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 20 s between reads.
			c.setConnectTimeout(15000);
			c.setReadTimeout(20000);
			// Any status other than 200 gives null.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = c.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/** Holds the loads that have not started (e.g. while a list is flung). */
	public void setPauseWork(boolean pause) {
		synchronized (mPauseLock) {
			// notifyAll wakes the waiting tasks when the pause ends.
			mPauseWork = pause;
			mPauseLock.notifyAll();
		}
	}

	/**
	 * true: the loads asked for so far give up, and the pause ends; loads asked
	 * for later run (other screens share this fetcher). false: nothing to undo.
	 */
	public void setExitTasksEarly(boolean exit) {
		if (exit)
			synchronized (mPauseLock) {
				mGeneration++;
				mPauseWork = false;
				mPauseLock.notifyAll();
			}
	}

	/** Nothing is buffered: each cover is written to its file whole when loaded. */
	public void flushCache() {
	}

	/** Frees the memory cache; the disk cache stays and the fetcher stays usable. */
	public void closeCache() {
		mImageCache.clearMemoryCache();
	}
}
