/*
 * Copies an input stream into an output stream in 1024-byte chunks until the end of the stream or
 * until a cancel callback asks to stop; the two-argument form never cancels. Neither stream is
 * flushed or closed here.
 */
package name.eltebex.podster.LazyAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	public static void CopyStream(InputStream is, OutputStream os, OnCancel onCancel) throws IOException {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;) {
          int count=is.read(bytes, 0, buffer_size);
          // Cancel is checked after each read, so the chunk read at that moment is dropped, not
          // written.
          if(count==-1 || onCancel.isCancel())
            return;
          os.write(bytes, 0, count);
        }         
      }

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		CopyStream(is, os, new OnCancel() {
			
			@Override
			public boolean isCancel() {
				return false;
			}
		});

    }
	
	public static interface OnCancel {
		public boolean isCancel();
	}

	
}
