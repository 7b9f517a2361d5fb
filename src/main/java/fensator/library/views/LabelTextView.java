/*
 * Draws a text view's text and then a 2-pixel vertical line in the current text color along one
 * side of the canvas clip area: the left side when horizontal gravity is exactly LEFT, otherwise
 * the right side. The line's ends are inset from the clip top and bottom by the text paint's
 * descent.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LabelTextView extends TextView {
	Paint mBorderPaint = new Paint();
	Rect mClipBoundsRect = new Rect();

	public LabelTextView(Context context) {
		this(context, null);
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The paint is set up again on each draw, so the line follows any change in text color.
        mBorderPaint.setColor(this.getCurrentTextColor());
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);
        
        canvas.getClipBounds(mClipBoundsRect);
        float descent = this.getPaint().descent();
        
        // Vertical border line on the left for left-aligned text, otherwise on the right
    	if ((this.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
    		// A 2-pixel stroke is centred on its x, so drawing at left+1 or right-1 keeps the
    		// whole stroke inside the clip area.
    		canvas.drawLine(
        			mClipBoundsRect.left+1, mClipBoundsRect.top+descent,
        			mClipBoundsRect.left+1, mClipBoundsRect.bottom-descent,
        			mBorderPaint);
    	} else {
    		canvas.drawLine(
        			mClipBoundsRect.right-1, mClipBoundsRect.top+descent,
        			mClipBoundsRect.right-1, mClipBoundsRect.bottom-descent,
        			mBorderPaint);
    	}
		
	}
}
