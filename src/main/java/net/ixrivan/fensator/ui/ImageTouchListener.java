/*
 * Keeps every touch on the image view for that view, so the view's own touch handling never runs
 * and the activity deals with gestures as it dispatches them.
 */
package net.ixrivan.fensator.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the touches of the image for the image: the activity handles them as it dispatches them.
 */
class ImageTouchListener implements View.OnTouchListener {

	ImageTouchListener(ImgRadioActivity activity) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the view's onTouchEvent is not called.
		return true;
	}
}
