/*
 * Splits its area between two children found by id: a CrossReferenceLayout panel and a central
 * canvas. When the panel is visible, onMeasure treats a container wider than tall as landscape and
 * gives the panel a left column, otherwise a bottom strip, capped at a quarter of that dimension;
 * the canvas gets the rest. onMeasure stores the orientation and panel size in fields that
 * onLayout reads, so layout relies on a prior measure. A GONE panel leaves the canvas the whole
 * area.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fensator.library.R;

public class ViewerContainer extends ViewGroup {
    /**
     * The cap, as a fraction of the container's width in landscape or its height in portrait.
     */
    protected static final double MAX_CROSS_REF_PERCENT_SIZE = 0.25;
    /**
     * Floor in dp for the panel size; at 0 the max() in onMeasure always picks the quarter share.
     */
    protected static final int MIN_CROSS_REF_SIZE = 0;

    protected boolean mIsLandscape = true;
    protected int mCrossReferenceWidth = MIN_CROSS_REF_SIZE, mCrossReferenceHeight = MIN_CROSS_REF_SIZE;

    public ViewerContainer(Context context) {
        this(context, null);
    }

    public ViewerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * False lets children show their pressed state at once, without the delay used inside
     * scrolling containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default View measure sets only the container's own size from the specs; the children
        // are measured below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int withoutPaddingWidth = getMeasuredWidth();
        int withoutPaddingHeight = getMeasuredHeight();
        // Both children must exist under these ids, and the first must be a CrossReferenceLayout.
        CrossReferenceLayout crossReferenceLayout = ((CrossReferenceLayout) findViewById(R.id.cross_ref_layout));
        View centralCanvas = findViewById(R.id.central_canvas);

        if (crossReferenceLayout.getVisibility() != GONE) {
            mIsLandscape = withoutPaddingWidth > withoutPaddingHeight;

            if (mIsLandscape) {
                crossReferenceLayout.setOrientation(LinearLayout.VERTICAL);
                mCrossReferenceWidth = (int) Math.floor(Math.max(withoutPaddingWidth * MAX_CROSS_REF_PERCENT_SIZE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CROSS_REF_SIZE, getResources().getDisplayMetrics())));
                mCrossReferenceHeight = withoutPaddingHeight;

                // AT_MOST lets the panel take less than its cap; its chosen width is then kept and
                // remeasured EXACTLY at full height. Example: a 1200x800 container caps the panel
                // at 300, and if the panel asks for 240 the canvas gets 960x800.
                measureChild(crossReferenceLayout, MeasureSpec.makeMeasureSpec(mCrossReferenceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mCrossReferenceHeight, MeasureSpec.EXACTLY));
                mCrossReferenceWidth = crossReferenceLayout.getMeasuredWidth();
                measureChild(crossReferenceLayout, MeasureSpec.makeMeasureSpec(mCrossReferenceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCrossReferenceHeight, MeasureSpec.EXACTLY));
                measureChild(centralCanvas, MeasureSpec.makeMeasureSpec(withoutPaddingWidth - mCrossReferenceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(withoutPaddingHeight, MeasureSpec.EXACTLY));
            }

            else {
                crossReferenceLayout.setOrientation(LinearLayout.HORIZONTAL);
                mCrossReferenceWidth = withoutPaddingWidth;
                mCrossReferenceHeight = (int) Math.floor(Math.max(withoutPaddingHeight * MAX_CROSS_REF_PERCENT_SIZE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CROSS_REF_SIZE, getResources().getDisplayMetrics())));

                // Same two-pass scheme on the height: an 800x1200 container caps the strip at 300
                // tall, at full width.
                measureChild(crossReferenceLayout, MeasureSpec.makeMeasureSpec(mCrossReferenceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCrossReferenceHeight, MeasureSpec.AT_MOST));
                mCrossReferenceHeight = crossReferenceLayout.getMeasuredHeight();
                measureChild(crossReferenceLayout, MeasureSpec.makeMeasureSpec(mCrossReferenceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCrossReferenceHeight, MeasureSpec.EXACTLY));
                measureChild(centralCanvas, MeasureSpec.makeMeasureSpec(withoutPaddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(withoutPaddingHeight - mCrossReferenceHeight, MeasureSpec.EXACTLY));
            }
        }

        else {
            // Zero sizes give the panel no space; mIsLandscape keeps its old value, which onLayout
            // ignores in this branch.
            mCrossReferenceWidth = 0;
            mCrossReferenceHeight = 0;
            measureChild(centralCanvas, MeasureSpec.makeMeasureSpec(withoutPaddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(withoutPaddingHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        CrossReferenceLayout crossReferenceLayout = ((CrossReferenceLayout) findViewById(R.id.cross_ref_layout));
        View centralCanvas = findViewById(R.id.central_canvas);

        // Reads the orientation and panel size computed by the last onMeasure.
        if (crossReferenceLayout.getVisibility() != GONE) {
            if (mIsLandscape) {
                crossReferenceLayout.layout(
                        0,
                        0,
                        mCrossReferenceWidth,
                        h
                );

                centralCanvas.layout(
                        mCrossReferenceWidth,
                        0,
                        w,
                        h
                );
            }

            else {
                // Portrait puts the panel at the bottom and the canvas above it.
                crossReferenceLayout.layout(
                        0,
                        h - mCrossReferenceHeight,
                        w,
                        h
                );

                centralCanvas.layout(
                        0,
                        0,
                        w,
                        h - mCrossReferenceHeight
                );
            }
        }

        else {
            centralCanvas.layout(
                    0,
                    0,
                    w,
                    h
            );
        }
    }
}
