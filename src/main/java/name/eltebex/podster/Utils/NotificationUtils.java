/*
 * Reads the status bar's event-content text colour from the platform style and gives it to text
 * views inside RemoteViews. Call extractColors first; until then setTextViewStyle uses black.
 */
package name.eltebex.podster.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.widget.RemoteViews;

/*
 * Gives the texts of custom notifications the colour of the system's ones
 * */
public class NotificationUtils {
	private final Context mContext;
	private int mTextColor = Color.BLACK;

	public NotificationUtils(Context context) {
		mContext = context;
	}

	public void extractColors() {
		TypedArray a = mContext.obtainStyledAttributes(
				android.R.style.TextAppearance_StatusBar_EventContent,
				new int[] { android.R.attr.textColor });
		// Black stays when the style defines no text colour.
		mTextColor = a.getColor(0, Color.BLACK);
		a.recycle();
	}

	public void setTextViewStyle(RemoteViews views, int viewId) {
		views.setTextColor(viewId, mTextColor);
	}
}
