package name.eltebex.podster.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The player's covers. Tells a selection the user made by touch
 * from one the player made by scrolling to the current track.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
	// Read from other threads
	private volatile boolean mTouched;
	private volatile boolean mSelectedByTouch;

	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch counts, even one that leaves the selection as it was.
		mTouched = true;
		return super.onTouchEvent(event);
	}

	/** Called on each selection: it belongs to the user if touched since the previous one; forgets the touches. */
	public void disableTouched() {
		mSelectedByTouch = mTouched;
		mTouched = false;
	}

	/** true unless the user had touched the view before the last disableTouched(). */
	public boolean isScrollingProgrammatically() {
		return !mSelectedByTouch;
	}
}
