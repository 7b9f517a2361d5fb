/*
 * Measures an ImageView so that when both width and height are given exactly, the height becomes
 * half the width, rounded. Otherwise the specs pass to ImageView unchanged.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfileBarHeaderLogo extends ImageView {
	
	public ProfileBarHeaderLogo(Context context) {
		super(context);
	}
	
	public ProfileBarHeaderLogo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProfileBarHeaderLogo(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With exact dimensions, the height is forced to half the width
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A zero width keeps the given height. For example, an exact width of 301 gives
			// Math.round(150.5) = 151.
			if (width > 0) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(
						width * (2f / 4f)), MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
