/*
 * Stores and reads bitmaps as files named from the hash of a URL or id, in one directory picked at
 * construction: the external cache directory when external storage is mounted writable, else the
 * internal one. Every read, write and delete goes through getFile, so all of them agree on file
 * names. Reads can rescale to a target width, and writes happen only with writable external
 * storage.
 */
package name.eltebex.podster.Cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Cache {
	private static final String TAG = Cache.class.getSimpleName(); 
    private final boolean mExternalStorageWritable;
    private final Context mContext;
    private final String mCacheExternalDir;

	public Cache(Context context) {
		mContext=context;
		String state = Environment.getExternalStorageState();
        // Read-only media and every state other than MEDIA_MOUNTED count as not writable.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageWritable = false;
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWritable = true;     
        } else {
            mExternalStorageWritable = false;
        }
        
        if(mExternalStorageWritable){
        	// The directory is fixed here, and a later change in storage state does not move it.
        	mCacheExternalDir=context.getExternalCacheDir().getAbsolutePath();
        }else{
        	mCacheExternalDir=context.getCacheDir().getAbsolutePath();
        }
	}
	
	private void clearDir(){
		File dir = new File(mCacheExternalDir); 
		File[] files = dir.listFiles();
		if(files!=null){
			for (File file : files) {
				file.delete();
			}
		}
	}
	private void clearHash(){
		
	}
	
	public File getFile(String url){
		// The name is the decimal hashCode, so "abc" maps to file 96354, and different keys with
		// equal hashes share one file.
		String filename = String.valueOf(url.hashCode());
		File file = new File(mCacheExternalDir,filename);
		return file;
	}

	public Bitmap getBitmap(String id) {
		Bitmap bm = getSlowCacheBitmap(id);
		return bm;
	}
	
	public Bitmap getBitmap(String id,float scaleWidth) {
		Bitmap bm = getSlowCacheBitmap(id);
		
		if (bm!=null && scaleWidth> 0 && bm.getWidth()!=scaleWidth) {
			// The target height keeps the aspect ratio: a 200x100 bitmap with scaleWidth 400 asks
			// for height 400*100/200 = 200, a scale factor of 2.
			bm = getResizedBitmap(bm,scaleWidth * bm.getHeight() / bm.getWidth());
		}
		return bm;
	}
	
	private Bitmap getSlowCacheBitmap(String id) {
		File file = getFile(id);
        if(file.exists()){
        	return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
		return null;
	}
	
	public Bitmap getResizedBitmap(Bitmap bm, float scaleHeight) {
		if (bm == null) {
			return null;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleFactor = scaleHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	private void put(String id, Bitmap bm) {
		putSlowCacheBitmap(id, bm);
	}

	private boolean putSlowCacheBitmap(String id, Bitmap bm) {
		  boolean ret=false;
	        // Without writable external storage nothing is written and false is returned;
	        // otherwise the bitmap is saved as JPEG at quality 100.
	        if(mExternalStorageWritable){
	        	FileOutputStream fos=null;
				try {
					File file=getFile(id);
					fos = new FileOutputStream(file);
					ret=bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(fos!=null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	        }
        return ret;
	}
	
	public void removeFile(String url){
		File file = getFile(url);
		if(file.exists()){
			file.delete();
		}
	}
}
