/*
 * Draws a selector drawable over all of its children, stretched to the layout's full bounds. Its
 * state follows the layout's drawable state, such as pressed or focused, and it is loaded each
 * time the view is attached.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fensator.library.R;

public class TouchableFrameLayout extends FrameLayout
{
    /**
     * Null until the first attach; drawing and state updates skip it while null.
     */
    protected Drawable mTouchFeedbackDrawable;
    
    public TouchableFrameLayout(Context context)
    {
        super(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mTouchFeedbackDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.touchable_frame_layout_selector, null);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the children so the feedback overlays them.
        super.dispatchDraw(canvas);
        if (mTouchFeedbackDrawable != null)
        {
            mTouchFeedbackDrawable.setBounds(0, 0, getWidth(), getHeight());
            mTouchFeedbackDrawable.draw(canvas);
        }
    }
    
    @Override
    protected void drawableStateChanged()
    {
        // The new state is applied, then invalidate repaints so the change shows.
        if (mTouchFeedbackDrawable != null)
        {
            mTouchFeedbackDrawable.setState(getDrawableState());
            invalidate();
        }
        super.drawableStateChanged();
    }    
}
