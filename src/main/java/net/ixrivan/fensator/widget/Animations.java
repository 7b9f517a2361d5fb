/*
 * Factory of a TranslateAnimation that moves a panel sideways relative to its parent.
 */
package net.ixrivan.fensator.widget;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the slide-in panels.
 */
public class Animations {

	/**
	 * Slides a panel out to the left in half a second, the way it came in.
	 */
	public static Animation createHideAnimation() {
		// X goes from 0 to -1.0 of the parent's width while Y stays at 0; the accelerating
		// interpolator starts slow and ends fast.
		Animation hide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		hide.setDuration(500);
		hide.setInterpolator(new AccelerateInterpolator());
		return hide;
	}
}
