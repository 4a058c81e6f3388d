/*
 * Wraps a stream, counts the bytes read through it and calls the listener each time the whole
 * percentage of the given size changes. The tag comes back unchanged in every call.
 */
package name.eltebex.podster.Utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Поток, который считает прочитанные байты и сообщает слушателю
 * о каждом новом целом проценте от размера.
 */
public class ProgressAwareInputStream extends FilterInputStream {
	private final long mSize;
	private final Object mTag;
	private long mRead = 0;
	/**
	 * Starts at -1, so the first count reports even at 0 %.
	 */
	private int mPercentage = -1;
	private OnProgressListener mListener;

	public ProgressAwareInputStream(InputStream in, long size, Object tag) {
		super(in);
		mSize = size;
		mTag = tag;
	}

	public void setOnProgressListener(OnProgressListener listener) {
		mListener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream adds nothing but still runs a count.
		count(b == -1 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		count(count);
		return count;
	}

	private void count(int read) {
		if (read > 0)
			mRead += read;
		// A size of 0 or less reports nothing, which avoids dividing by zero. Example: 3 bytes of
		// 200 give 300 / 200 = 1 %, reported once until the count reaches 4.
		if (mSize > 0 && mListener != null) {
			int percentage = (int) (mRead * 100 / mSize);
			if (percentage != mPercentage) {
				mPercentage = percentage;
				mListener.onProgress(percentage, mTag);
			}
		}
	}

	public interface OnProgressListener {
		void onProgress(int percentage, Object tag);
	}
}
