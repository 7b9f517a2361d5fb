/*
 * LinearLayout drawn as a bubble whose arrow sits on one side and points at the center of a target
 * view. setTarget stores the target, held weakly, and the side. On each positive size change,
 * setUp reads both views' screen positions to place the arrow, adds the arrow depth to the padding
 * on that side, and installs a new TooltipBackgroundDrawable. A target or side set after the last
 * resize takes effect at the next one.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import net.ixrivan.fensator.R;

public class LabelTooltipLinearLayout extends LinearLayout {

    public TooltipBackgroundDrawable.ArrowLocation mArrowLocation;

    public float mArrowWidth;
    public float mArrowHeight;
    /**
     * Offset of the arrow's start along its side. It stays at 50 until a target recomputes it.
     */
    public float mArrowPosition;

    public float mAngle;

    public int mFillColor;
    public int mStrokeColor;

    public int mInitialPaddingLeft;
    public int mInitialPaddingRight;
    public int mInitialPaddingTop;
    public int mInitialPaddingBottom;

    /**
     * Held weakly, so the tooltip does not keep the target alive. If the target has been
     * collected, the previous arrow position is kept.
     */
    public WeakReference<View> mTarget = null;
    /**
     * Reused buffers for getLocationOnScreen, so no arrays are allocated on each resize.
     */
    public int[] mTargetLocation = new int[2];
    public int[] mThisLocation = new int[2];
    public Rect mTargetRect = new Rect();
    public Rect mThisRect = new Rect();

    public TooltipBackgroundDrawable bubbleDrawable;

    public LabelTooltipLinearLayout(Context context) {
        super(context);

        initView();
    }

    public LabelTooltipLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // Arrow sizes are used directly as pixels in the padding, unlike the stroke width, which
        // is converted from dp.
        mArrowWidth = 25;
        mArrowHeight = 25;
        mAngle = 1;
        mArrowPosition = 50;
        mFillColor = ResourcesCompat.getColor(getResources(), R.color.color_primary, null);
        mStrokeColor = ResourcesCompat.getColor(getResources(), R.color.divider_color, null);
        mArrowLocation = TooltipBackgroundDrawable.ArrowLocation.LEFT;

        // Captured once here. setUpPadding starts from these values every time, so repeated
        // resizes do not stack the arrow depth.
        mInitialPaddingLeft = getPaddingLeft();
        mInitialPaddingRight = getPaddingRight();
        mInitialPaddingTop = getPaddingTop();
        mInitialPaddingBottom = getPaddingBottom();
    }

    private void setUp(int width, int height) {
        if (mTarget != null) {
            View target = mTarget.get();

            if (target != null) {
                target.getLocationOnScreen(mTargetLocation);
                this.getLocationOnScreen(mThisLocation);

                int targetCenterX = mTargetLocation[0] + Math.round(target.getWidth() * 0.5f);
                int targetCenterY = mTargetLocation[1] + Math.round(target.getHeight() * 0.5f);

                switch (mArrowLocation) {
                    case LEFT:
                    case RIGHT:
                        // Example: target center at screen y 400, this view's top at 300, arrow
                        // height 25: 400 - 300 - 12.5 = 87.5. The arrow therefore starts 87.5 px
                        // down, and its middle lines up with the target's center.
                        mArrowPosition = targetCenterY - mThisLocation[1] - 0.5f * mArrowHeight;
                        break;
                    case TOP:
                    case BOTTOM:
                        mArrowPosition = targetCenterX - mThisLocation[0] - 0.5f * mArrowWidth;
                        break;
                }
            }
        }

        // 4 dp converted to pixels for the current display density.
        float strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4,
                getResources().getDisplayMetrics()
            );

        setUpPadding();

        // The bubble is inset 10 px on each side of the new size. Example: a 200×100 view gives
        // the rectangle (10,10)-(190,90).
        RectF rect = new RectF(10, 10, width - 10, height - 10);

        bubbleDrawable = new TooltipBackgroundDrawable.Builder()
                .rect(rect)
                .arrowLocation(mArrowLocation)
                .angle(mAngle)
                .arrowHeight(mArrowHeight)
                .arrowWidth(mArrowWidth)
                .arrowPosition(mArrowPosition)
                .fillColor(mFillColor)
                .strokeColor(mStrokeColor)
                .strokeWidth(strokeWidth)
                .build();

        // Every size change replaces the previous background with a freshly built drawable.
        setBackground(bubbleDrawable);
    }

    private void setUpPadding() {
        // The arrow space is added to the initial padding without changing it
        int paddingLeft = mInitialPaddingLeft;
        int paddingRight = mInitialPaddingRight;
        int paddingTop = mInitialPaddingTop;
        int paddingBottom = mInitialPaddingBottom;

        switch (mArrowLocation) {
            case TOP:
                // The compound assignment narrows the float to int, so a fractional arrow size is
                // truncated; 25 adds exactly 25.
                paddingTop += mArrowHeight;
                break;
            case LEFT:
                paddingLeft += mArrowWidth;
                break;
            case RIGHT:
                paddingRight += mArrowWidth;
                break;
            case BOTTOM:
                paddingBottom += mArrowHeight;
                break;
        }

        setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom
        );
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only positive sizes rebuild the background; shrinking to zero keeps the previous bubble.
        if (w > 0 && h > 0) {
            setUp(w, h);
        }
    }

    public void setTarget(View target, TooltipBackgroundDrawable.ArrowLocation arrowLocation) {
        // Only stores the values; nothing is recomputed until the next size change calls setUp.
        mTarget = new WeakReference<>(target);
        mArrowLocation = arrowLocation;
    }
}
