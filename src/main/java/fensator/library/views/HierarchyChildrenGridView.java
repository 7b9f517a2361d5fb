/*
 * RecyclerView that lays out spannable titles in a grid. Its column count follows the measured
 * width divided by a configured column width. While collapsed, its height can be capped. expand,
 * collapse and switchExpandStatus flip a flag, notify the adapter and request a layout. onMeasure
 * then lifts or applies the cap, checks whether the content reaches it, and reports the result to
 * the listener. The nested adapter binds each title into a hierarchy_child_layout item.
 */
package fensator.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.core.util.ChildTouchListener;
import app.core.decorations.HierarchyDividerDecoration;

import java.util.List;

import net.ixrivan.fensator.R;

public class HierarchyChildrenGridView extends RecyclerView {

    /**
     * Used as the initial span count, and as the floor when the width cannot fit even one full
     * column.
     */
    public static final int MIN_COLUMN_COUNT = 1;

    public interface OnExpandableStateChange {
        void onExpandableStateChange(boolean isExpandable);
    }

    /**
     * -1 means unset; when read from the columnWidth attribute the value is in pixels.
     */
    public int mColumnWidth = -1;
    /**
     * Any non-positive value disables the height cap and keeps mIsExpandable false.
     */
    public int mMaxHeight = -1;
    public boolean mExpanded = false;
    public boolean mIsExpandable = false;

    public OnExpandableStateChange mOnExpandableStateChange = null;

    public HierarchyChildrenGridView(Context context) {
        super(context);

        init(context, null);
    }

    public HierarchyChildrenGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public HierarchyChildrenGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public void setOnExpandableStateChange(OnExpandableStateChange onExpandableStateChange) {
        mOnExpandableStateChange = onExpandableStateChange;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * An adapter must already be set, since getAdapter() is dereferenced without a null check.
     */
    public void expand() {
        if (!mExpanded) {
            mExpanded = true;
            getAdapter().notifyDataSetChanged();

            requestLayout();
            invalidate();
        }
    }

    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            getAdapter().notifyDataSetChanged();

            requestLayout();
            invalidate();
        }
    }

    /**
     * Unlike expand and collapse, this toggles unconditionally and returns the new state.
     */
    public boolean switchExpandStatus() {
        mExpanded = !mExpanded;
        getAdapter().notifyDataSetChanged();

        requestLayout();
        invalidate();

        return mExpanded;
    }

    /**
     * Non-positive widths are ignored, so a width set here cannot be cleared through this method.
     */
    public void setColumnWidth(int columnWidth) {
        if (columnWidth > 0) {
            mColumnWidth = columnWidth;

            requestLayout();
            invalidate();
        }
    }

    public void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    new int[] { android.R.attr.columnWidth, android.R.attr.maxHeight }
                );

            // Indices 0 and 1 follow the order of the attribute array above. A missing attribute
            // falls back to -1.
            mColumnWidth = a.getDimensionPixelSize(0, -1);
            mMaxHeight = a.getDimensionPixelSize(1, -1);

            a.recycle();
        }

        mExpanded = false;
        mIsExpandable = false;

        // With nested scrolling disabled, this view does not dispatch nested scroll events to a
        // scrolling parent.
        setNestedScrollingEnabled(false);

        // Starts with one column; onMeasure replaces the span count once a width is known.
        setLayoutManager(new GridLayoutManager(getContext(), MIN_COLUMN_COUNT));

        Drawable hierarchyChildDivider = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.hierarchy_child_divider,
                null
            );

        // The divider decoration is added only when the drawable resolves.
        if (hierarchyChildDivider != null) {
            addItemDecoration(new HierarchyDividerDecoration(hierarchyChildDivider));
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // if maxHeight is set, we need to provide a custom implementation of the
        //  onMeasure() method to make sure the view provides the correct size requested
        if (mMaxHeight > 0) {
            if (mExpanded) {
                // view expanded, we not take care of the max height
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                // view collapsed, we restrict the height to the max height
                heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
            }
        }
        // calling the standard implementation providing the maybe adjusted measure specifications
        super.onMeasure(widthSpec, heightSpec);
        // updating the isExpandable flag
        mIsExpandable = (mMaxHeight > 0) && (getMeasuredHeight() >= mMaxHeight);
        // The listener is called on every measure pass, not only when the flag changes. Example:
        // with a cap of 300 px and content taller than that while collapsed, the AT_MOST spec
        // clamps the height to 300, so 300 >= 300 gives true.
        callbackOnExpandableStateChange();

        if (mColumnWidth > 0) {
            // Integer division floors the count. Example: a width of 1000 px and a column width of
            // 300 px give 3 columns, while a width of 250 px gives 0, which is raised to 1.
            int spanCount = Math.max(MIN_COLUMN_COUNT, getMeasuredWidth() / mColumnWidth);
            LayoutManager layoutManager = getLayoutManager();
            if ((layoutManager != null) && (layoutManager instanceof GridLayoutManager)) {
                ((GridLayoutManager) layoutManager).setSpanCount(spanCount);
            }
        }
    }

    public void callbackOnExpandableStateChange() {
        if (mOnExpandableStateChange != null) {
            mOnExpandableStateChange.onExpandableStateChange(mIsExpandable);
        }
    }

    /**
     * Keeps the given list by reference. After the list changes, setHierarchyChildren or a notify
     * call is needed to show the change.
     */
    public static class HierarchyChildrenRecyclerViewAdapter extends RecyclerView.Adapter<HierarchyChildrenRecyclerViewAdapter.ViewHolder> {
        public List<Spannable> mHierarchyChildren = null;

        public static class ViewHolder extends RecyclerView.ViewHolder  {
            public TextView hierarchyChildTitle;

            public ViewHolder(View itemView) {
                super(itemView);

                hierarchyChildTitle = itemView.findViewById(R.id.hierarchy_child_title);
                hierarchyChildTitle.setOnTouchListener(new ChildTouchListener());
            }
        }

        public HierarchyChildrenRecyclerViewAdapter() {
            super();

            // Stable ids must be enabled before the adapter is attached to a RecyclerView, so this
            // is done in the constructor.
            setHasStableIds(true);

            mHierarchyChildren = null;
        }

        @Override
        public int getItemCount() {
            return (mHierarchyChildren != null) ? mHierarchyChildren.size(): 0;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so an item's id changes when items are inserted before it.
            return position;
        }

        public void setHierarchyChildren(List<Spannable> hierarchyChildren) {
            mHierarchyChildren = hierarchyChildren;

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Only positions below getItemCount are bound, so the list is non-null here.
            holder.hierarchyChildTitle.setText(mHierarchyChildren.get(position));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View hierarchyChildLayout = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.hierarchy_child_layout, parent, false);

            return new ViewHolder(hierarchyChildLayout);
        }
    }
}
