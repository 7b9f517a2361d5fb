/*
 * ViewGroup that places its children in one row, working from the last child back to the first,
 * starting at the right edge. The row is centered horizontally as a group, and each child is
 * centered vertically. onMeasure takes the full width allowed by the spec and grows the height to
 * fit the tallest child. Every touch is intercepted, so children never receive touch events.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class StructureInfosToolLayout extends ViewGroup {
    public StructureInfosToolLayout(Context context) {
        this(context, null);
    }

    public StructureInfosToolLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StructureInfosToolLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out from right to left and centered
        // horizontally by half of the width they leave free.

        int freeWidth = r - l;
        int actionItemParentHeight = b - t;
        // Positions are relative to this view's own bounds; padding is not applied during layout.
        int actionItemRight = r - l;

        for (int iChild = getChildCount() - 1; iChild >= 0; iChild--) {
            View childView = getChildAt(iChild);
            freeWidth -= childView.getMeasuredWidth();
        }

        // Example: width 300 with children of width 100 and 60 leaves 140 free, so the offset is
        // 70. The last child spans 170–230 and the first spans 70–170.
        int offsetX = Math.round(0.5f * freeWidth);

        // Each child is centered vertically.
        for (int iChild = getChildCount() - 1; iChild >= 0; iChild--) {
            View childView = getChildAt(iChild);
            int actionItemWidth = childView.getMeasuredWidth();
            int actionItemHeight = childView.getMeasuredHeight();
            // Example: parent height 51 and child height 20 give a margin of round(15.5) = 16, so
            // the child spans 16–35.
            int childMarginY = Math.round(0.5f * (actionItemParentHeight - actionItemHeight));

            int l_ = actionItemRight - actionItemWidth;
            int t_ = childMarginY;
            int r_ = actionItemRight;
            int b_ = actionItemParentHeight - childMarginY;
            childView.layout(
                l_ - offsetX,
                t_,
                r_ - offsetX,
                b_
            );

            // Moves the right edge left past the child just placed, so the next lower-index child
            // sits directly to its left.
            actionItemRight -= actionItemWidth;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMeasure = 0;
        int hMeasure = 0;

        // getDefaultSize takes the spec's size for AT_MOST and EXACTLY, so the width is the full
        // available width rather than the sum of the children.
        wMeasure = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        hMeasure = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        int paddingLeft   = getPaddingLeft();
        int paddingRight  = getPaddingRight();
        int paddingTop    = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Calculate the total width of all views.
        int allowedWidth = wMeasure - paddingLeft - paddingRight;
        int allowedHeight = hMeasure - paddingTop - paddingBottom;
        int requiredHeight = hMeasure;

        // Children get the inner height with UNSPECIFIED mode, so they may measure taller than it.
        int heightMeasureSpec_ = MeasureSpec.makeMeasureSpec(allowedHeight, MeasureSpec.UNSPECIFIED);

        for( int iChild = getChildCount()-1; iChild>=0; iChild-- ) {
            View childView = getChildAt(iChild);
            measureChild(
                childView,
                MeasureSpec.makeMeasureSpec(allowedWidth, MeasureSpec.AT_MOST),
                heightMeasureSpec_
            );
            // Each child is capped at the width left by the children measured before it. Example:
            // an inner width of 300 and a last child of 200 leave AT_MOST 100 for the next one.
            allowedWidth -= childView.getMeasuredWidth();
            // Starts at the spec height and only grows, so the result is at least that height and
            // at least the tallest child plus vertical padding.
            requiredHeight = Math.max(
                requiredHeight,
                paddingTop + paddingBottom + childView.getMeasuredHeight()
            );
        }

        setMeasuredDimension(wMeasure, requiredHeight);
    }
}
