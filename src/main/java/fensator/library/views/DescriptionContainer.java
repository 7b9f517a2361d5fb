/*
 * A RelativeLayout that takes every touch event away from its children, and that declares a
 * four-state expansion status.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DescriptionContainer extends RelativeLayout {

	public enum EXPAND_STATUS
	{
		PREPARING, LOADING, EXPANDED, COLLAPSED
	}
	public DescriptionContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public DescriptionContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DescriptionContainer(Context context) {
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Returning true keeps any touch event from reaching the children; this container handles
		// all of them itself.
		return true;
	}
}
