/*
 * Shows up to three cross-reference boxes, each inflated from the same layout with a title and an
 * image, either side by side or stacked. setCurrentSeries stores the series data and fills each
 * box whose title is non-null, hides boxes that have no title, and hides the whole view when all
 * three titles are null. onMeasure splits the available width (horizontal) or height (vertical)
 * evenly among the visible boxes and keeps those sizes in shared fields. onLayout reads those
 * fields to centre the row or column, so it relies on a measure pass having run first. Clicks on a
 * box are passed, with that box's destination, to an optional listener.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.session.ModuleManager;

/**
 * This view represents a layout for a series' cross reference list.
 * It can be vertical or horizontal and is dynamic: invisible if no cross reference is available.
 */
public class CrossReferenceLayout extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Only VERTICAL is tested for, so any other value, HORIZONTAL included, is treated as
     * horizontal by measuring and layout.
     */
    protected int mOrientation = HORIZONTAL;

    /**
     * updateCrossReferenceViews unboxes this value, so setCurrentSeries must assign it before any
     * title is shown.
     */
    protected Integer mModuleId = null;
    protected String mModuleCode = null;
    protected Integer mCurrentSeriesId = null;
    protected int mCurrentSeriesSortOrder = 0;
    protected String mCrossRef1Title = null;
    protected String mCrossRef2Title = null;
    protected String mCrossRef3Title = null;

    /**
     * The three boxes are the only children, and their child order is the order they appear in on
     * screen.
     */
    protected View mCrossRef1Layout = null;
    protected View mCrossRef2Layout = null;
    protected View mCrossRef3Layout = null;
    protected TextView mCrossRef1TitleView = null;
    protected TextView mCrossRef2TitleView = null;
    protected TextView mCrossRef3TitleView = null;
    protected CrossReferenceImageView mCrossRef1ImgView = null;
    protected CrossReferenceImageView mCrossRef2ImgView = null;
    protected CrossReferenceImageView mCrossRef3ImgView = null;

    /**
     * onMeasure writes these fields and onLayout reads them to size and centre the boxes.
     */
    protected int mVisibleChildCount = 0;
    protected int mMaxChildWidth = 0;
    protected int mMaxChildHeight = 0;

    protected OnClickCrossRefListener mOnClickCrossRefListener = null;

    public CrossReferenceLayout(Context context) {
        this(context, null);
    }

    public CrossReferenceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossReferenceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);

        // The box is inflated without being attached so that addView adds it exactly once. It
        // stays GONE until it is given a title.
        mCrossRef1Layout = inflater.inflate(R.layout.cross_reference_view, this, false);
        mCrossRef1TitleView = (TextView) mCrossRef1Layout.findViewById(R.id.cross_ref_title);
        mCrossRef1ImgView = (CrossReferenceImageView) mCrossRef1Layout.findViewById(R.id.cross_ref_img);
        mCrossRef1Layout.setVisibility(View.GONE);
        addView(mCrossRef1Layout);

        mCrossRef2Layout = inflater.inflate(R.layout.cross_reference_view, this, false);
        mCrossRef2TitleView = (TextView) mCrossRef2Layout.findViewById(R.id.cross_ref_title);
        mCrossRef2ImgView = (CrossReferenceImageView) mCrossRef2Layout.findViewById(R.id.cross_ref_img);
        mCrossRef2Layout.setVisibility(View.GONE);
        addView(mCrossRef2Layout);

        mCrossRef3Layout = inflater.inflate(R.layout.cross_reference_view, this, false);
        mCrossRef3TitleView = (TextView) mCrossRef3Layout.findViewById(R.id.cross_ref_title);
        mCrossRef3ImgView = (CrossReferenceImageView) mCrossRef3Layout.findViewById(R.id.cross_ref_img);
        mCrossRef3Layout.setVisibility(View.GONE);
        addView(mCrossRef3Layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = 0;
        int measuredHeight = 0;
        mMaxChildWidth = 0;
        mMaxChildHeight = 0;

        // See all children
        if (getVisibility() != GONE) {
            View vChild = null;
            mVisibleChildCount = 0;
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    mVisibleChildCount++;
                    // The first visible box is kept as the reference that sets the box width in
                    // vertical mode.
                    if (vChild == null) {
                        vChild = child;
                    }
                }
            }

            // Measure children if any are visible
            if (mVisibleChildCount > 0) {
                if (getOrientation() == VERTICAL) {
                    // Measure the first visible child with a blank title to get the box width
                    TextView crossRefText = (TextView) vChild.findViewById(R.id.cross_ref_title);
                    CharSequence crossRefData = crossRefText.getText();
                    crossRefText.setText(" ");
                    // Each box gets an equal share of the height. For example, a 300 px height
                    // with 2 visible boxes gives 150 px each.
                    mMaxChildHeight = hSize / mVisibleChildCount;
                    measureChild(vChild,
                            MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.AT_MOST));
                    mMaxChildWidth = vChild.getMeasuredWidth();
                    crossRefText.setText(crossRefData);
                }
                else {
                    // Each box gets an equal share of the width and the full height. For example,
                    // 600 px with 3 boxes gives 200 px each.
                    mMaxChildWidth = wSize / mVisibleChildCount;
                    mMaxChildHeight = hSize;
                }

                // Measure each child separately
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        // EXACTLY specs force every visible box to the same size, which lets
                        // onLayout place them at even steps.
                        measureChild(child,
                                MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY));
                        // Combine child measurement with parent measurement
                        int childWidth = child.getMeasuredWidth();
                        int childHeight = child.getMeasuredHeight();
                        // Stacked boxes add their heights together, while side-by-side boxes add
                        // their widths together.
                        if (getOrientation() == VERTICAL) {
                            measuredWidth = Math.max(measuredWidth, childWidth);
                            measuredHeight += childHeight;
                        } else {
                            measuredWidth += childWidth;
                            measuredHeight = Math.max(measuredHeight, childHeight);
                        }
                    }
                }
            }
        }
        // This stays 0 by 0 when the view is GONE or when no box is visible.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout would not be visible
        if (getVisibility() == GONE) {
            return;
        }

        // Child positions are relative to this view, so they start at 0 and not at l or t.
        int clientWidth = r - l;
        int clientHeight = b - t;
        int childLeft = 0;
        int childTop = 0;
        int childWidth = 0;
        int childHeight = 0;
        int offset = 0;

        if (getOrientation() == VERTICAL) {
            // In vertical mode boxes use the full client width, not the width measured earlier.
            childWidth = clientWidth;
            childHeight = mMaxChildHeight;
            // This centres the column. For example, a 400 px height with 2 boxes of 150 px leaves
            // 100 px, so the first box starts at 50.
            offset = (int)((clientHeight - (childHeight * mVisibleChildCount)) * 0.5);
            childTop = offset;
        }
        else {
            childWidth = mMaxChildWidth;
            childHeight = clientHeight;
            // This centres the row, and the int cast drops fractions. For example, 601 px with 3
            // boxes of 200 px gives (601 - 600) * 0.5 = 0.
            offset = (int)((clientWidth - (childWidth * mVisibleChildCount)) * 0.5);
            childLeft = offset;
        }

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Only visible boxes are placed, so hidden boxes leave no gap.
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

                if (getOrientation() == VERTICAL) {
                    childTop += childHeight;
                }
                else {
                    childLeft += childWidth;
                }
            }
        }
    }

    /**
     * Set the orientation of cross-reference boxes
     */
    public void setOrientation(int orientation) {
        // No new measure or layout is requested here, so the new value only takes effect on the
        // next pass.
        mOrientation = orientation;
    }

    /**
     * Gets the orientation of cross-reference boxes
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Gets the current series id
     */
    public Integer getCurrentSeriesId() {
        return mCurrentSeriesId;
    }

    /**
     * Set the current series
     */
    public void setCurrentSeries(int moduleId, String moduleCode, int currentSeriesId, int currentSeriesSortOrder, String crossRef1Title, String crossRef2Title, String crossRef3Title, int crossRef1Destination, int crossRef2Destination, int crossRef3Destination) {
        mModuleId = moduleId;
        mModuleCode = moduleCode;
        mCurrentSeriesId = currentSeriesId;
        mCurrentSeriesSortOrder = currentSeriesSortOrder;

        mCrossRef1Title = crossRef1Title;
        mCrossRef2Title = crossRef2Title;
        mCrossRef3Title = crossRef3Title;

        // When all three titles are null, the whole view is hidden and none of the boxes is
        // updated.
        if ((mCrossRef1Title == null) && (mCrossRef2Title == null) && (mCrossRef3Title == null)) {
            setVisibility(GONE);
        }
        else {
            // Boxes are numbered 1 to 3, and that number picks the image loaded for each box.
            updateCrossReferenceViews(1, crossRef1Title, mCrossRef1Layout, mCrossRef1TitleView, mCrossRef1ImgView, crossRef1Destination);
            updateCrossReferenceViews(2, crossRef2Title, mCrossRef2Layout, mCrossRef2TitleView, mCrossRef2ImgView, crossRef2Destination);
            updateCrossReferenceViews(3, crossRef3Title, mCrossRef3Layout, mCrossRef3TitleView, mCrossRef3ImgView, crossRef3Destination);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the cross reference lines of the cross reference boxes
     */
    public void setCurrentLines(Rect crossRef1Line, Rect crossRef2Line, Rect crossRef3Line) {
        mCrossRef1ImgView.setCrossReferenceLine(crossRef1Line);
        mCrossRef2ImgView.setCrossReferenceLine(crossRef2Line);
        mCrossRef3ImgView.setCrossReferenceLine(crossRef3Line);
    }

    /**
     * Updates a cross reference views of a given index with a given title and a picture
     */
    protected void updateCrossReferenceViews(int crossRefId, String crossRefText, View crossRefView, TextView crossRefTitle, ImageView crossRefImage, final int crossRefDestination) {
        if (crossRefText != null) {
            crossRefTitle.setText(crossRefText);
            // The bitmap comes from the stored module id, module code and series sort order
            // together with this box's number. The current drawable is passed in as well.
            Bitmap moduleBitmap = ModuleManager.loadCrossRef(crossRefImage.getDrawable(), mModuleId.intValue(), mModuleCode, mCurrentSeriesSortOrder, crossRefId);
            crossRefImage.setImageBitmap(moduleBitmap);

            // A destination of 0 gets no click listener.
            if (crossRefDestination != 0) {
                crossRefView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnClickCrossRefListener != null) {
                            // The destination captured when the box was bound is reported, not the
                            // view's tag.
                            mOnClickCrossRefListener.onClickCrossRef(v, crossRefDestination);
                        }
                    }
                });
            }

            // The tag is set to the destination even when the destination is 0.
            crossRefView.setTag(crossRefDestination);
            crossRefView.setClickable(false);
            crossRefView.setVisibility(VISIBLE);
        }
        else {
            crossRefView.setVisibility(GONE);
        }
    }

    /**
     * Listener that fires when a cross reference is clicked
     */
    public interface OnClickCrossRefListener {
        /**
         * The second argument receives the destination of the box that was clicked.
         */
        void onClickCrossRef(View v, int currentCrossReferenceId);
    }

    /**
     * Sets the onClickCrossRef listener
     */
    public void setOnClickCrossRefListener(OnClickCrossRefListener eventListener) {
        // When this is null, clicks on boxes are ignored.
        mOnClickCrossRefListener = eventListener;
    }
}
