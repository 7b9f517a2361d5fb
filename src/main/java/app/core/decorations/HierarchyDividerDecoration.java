/*
 * Decorates a RecyclerView in two steps that share one drawable. getItemOffsets reserves a strip
 * below every item, and onDraw moves the drawable into each child's strip and paints it there.
 */
package app.core.decorations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable under each hierarchy child of the grid, as wide as the child and as
 * tall as the drawable, and leaves that much room below each child.
 */
public class HierarchyDividerDecoration extends RecyclerView.ItemDecoration {

    protected final Drawable mDivider;

    public HierarchyDividerDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Uses the same intrinsic height as onDraw, so the reserved strip and the painted band
        // always have the same height.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The margin puts the band below the child's outer edge, and adding the rounded
            // translation keeps it attached to a child that an item animation is moving.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + mDivider.getIntrinsicHeight();

            // One drawable serves every child, so its bounds must be set again before each draw.
            mDivider.setBounds(child.getLeft(), top, child.getRight(), bottom);
            mDivider.draw(canvas);
        }
    }
}
