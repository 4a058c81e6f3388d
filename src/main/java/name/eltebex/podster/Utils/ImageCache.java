package name.eltebex.podster.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap cache: a small LRU in memory and one PNG file per url
 * in the folder cacheDir/uniqueName.
 * Files are written whole and closed at once, so there is nothing to flush.
 */
public class ImageCache {
	/**
	 * Counts entries, not bytes, since LruCache sizes each entry as 1 by default.
	 */
	private static final int MEM_CACHE_ENTRIES = 24;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public static class ImageCacheParams {
		public boolean diskCacheEnabled = true;
		public boolean memoryCacheEnabled = true;
		/**
		 * When false, the folder is created on the first write instead.
		 */
		public boolean initDiskCacheOnCreate = false;
		private final File mDir;

		public ImageCacheParams(Context context, String uniqueName) {
			mDir = new File(context.getCacheDir(), uniqueName);
		}
	}

	public ImageCache(ImageCacheParams params) {
		mMemoryCache = params.memoryCacheEnabled ? new LruCache<String, Bitmap>(MEM_CACHE_ENTRIES) : null;
		// null turns off disk reads and writes.
		mDiskCacheDir = params.diskCacheEnabled ? params.mDir : null;
		if (mDiskCacheDir != null && params.initDiskCacheOnCreate)
			mDiskCacheDir.mkdirs();
	}

	private File getFile(String url) {
		// The file name is the url's hashCode, so urls with equal hashes share a file. A negative
		// hash gives a name such as -12345.
		return new File(mDiskCacheDir, String.valueOf(url.hashCode()));
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache == null || url == null ? null : mMemoryCache.get(url);
	}

	/** Reads the url's file (off the UI thread); a hit also goes into memory. */
	public Bitmap getBitmapFromDiskCache(String url) {
		if (mDiskCacheDir == null || url == null)
			return null;
		File file = getFile(url);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null && mMemoryCache != null)
			mMemoryCache.put(url, bitmap);
		return bitmap;
	}

	/** Puts the bitmap in memory and writes it to disk (off the UI thread). */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url == null || bitmap == null)
			return;
		if (mMemoryCache != null)
			mMemoryCache.put(url, bitmap);
		if (mDiskCacheDir == null)
			return;
		// Written aside and renamed, so a reader never sees half a file
		File tmp = null;
		FileOutputStream out = null;
		try {
			mDiskCacheDir.mkdirs();
			// The temp file sits in the same folder, so the rename stays within one file system.
			tmp = File.createTempFile("tmp", null, mDiskCacheDir);
			out = new FileOutputStream(tmp);
			// The quality of 100 is ignored for PNG, which is lossless.
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			out = null;
			// If compress or the rename fails, tmp stays set and finally deletes it.
			if (written && tmp.renameTo(getFile(url)))
				tmp = null;
		} catch (IOException e) {
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException e) {}
			if (tmp != null)
				tmp.delete();
		}
	}

	public void clearMemoryCache() {
		if (mMemoryCache != null)
			mMemoryCache.evictAll();
	}
}
