package fensator.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Interpolator;

import fensator.library.application.FensaTorApplication;

import java.util.ArrayList;
import java.util.Collections;

public class DynamicGridView extends RecyclerView {

    protected int mColumnWidth = -1;

    public DynamicGridView(Context context) {
        super(context);
        init(context, null);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    /**
     * Sets the requested column width and invalidates the view for redraw
     */
    public void setColumnWidth(int nColumnWidth) { 
    	if (nColumnWidth > 0) {
	        mColumnWidth = nColumnWidth;
	        invalidate();
    	}
    }

    /**
     * Initially reads aspects of RecyclerView from the attributes
     */
    protected void init(Context context, AttributeSet attrs){
        if (attrs != null){
            final int[] array = new int[]{android.R.attr.columnWidth};
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, array);
            mColumnWidth = typedArray.getDimensionPixelSize(0, -1);
            typedArray.recycle();
        }
        
        setLayoutManager(new GridLayoutManager(getContext(), 1));
    }

    /**
     * On measuring the RecyclerView this method calculates the approximate spanning
     * count for the layout manager
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (mColumnWidth > 0) {
            // Example: a measured width of 1080 with columnWidth 300 gives 3 spans. A width of 200
            // gives 1, never 0.
            final int spanCount = Math.max(1, getMeasuredWidth() / mColumnWidth);
            final LayoutManager lm = getLayoutManager();
            if (lm != null && lm instanceof GridLayoutManager) {
                ((GridLayoutManager)lm).setSpanCount(spanCount);
            }
        }
    }
    
    /**
     * ItemTouchHelper callback for the DynamicGridView.
     * It contains the auto scrolling behaviour when a drag comes to the limits of the RecyclerView
     */
    public static abstract class DynamicGridItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private static final long DRAG_SCROLL_ACCELERATION_LIMIT_TIME_MS = 100;

        /**
         * Interpolator that's used for making the auto scrolling acceleration
         */
        private static final Interpolator sDragScrollInterpolator = new Interpolator() {
            public float getInterpolation(float t) {
                return t * t * t * t * t;
            }
        };

        /**
         * Interpolator that caps the auto scrolling speed by how far the drag goes out of bounds
         */
        private static final Interpolator sDragViewScrollCapInterpolator = new Interpolator() {
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };

        /**
         * Maximum speed of the RecyclerView's list content when the drag comes to its limits.
         * It's converted from DP to pixels during the initialization
         */
        private int mCachedMaxScrollSpeed = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                FensaTorApplication.getAppContext().getResources().getDisplayMetrics()
        ));

        /**
         * Update the speed of drag for the RecyclerView when it comes to its limits
         */
        @Override
        public int interpolateOutOfBoundsScroll(RecyclerView recyclerView,
                                                int viewSize, int viewSizeOutOfBounds,
                                                int totalSize, long msSinceStartScroll) {
            // The result is the out-of-bounds cap eased by time. Example: 16 px max, viewSize 200,
            // 50 px out gives a ratio of 0.25, a cap of 12, and at 50 ms a time ratio of 0.5. The
            // product 12 × 0.5^5 truncates to 0, so 1 is returned. From 100 ms the full 12 px is
            // returned.
            final int maxScroll = mCachedMaxScrollSpeed;
            final int absOutOfBounds = Math.abs(viewSizeOutOfBounds);
            final int direction = (int) Math.signum(viewSizeOutOfBounds);
            float outOfBoundsRatio = Math.min(1f, 1f * absOutOfBounds / viewSize);
            final int cappedScroll = (int) (direction * maxScroll * sDragViewScrollCapInterpolator.getInterpolation(outOfBoundsRatio));

            final float timeRatio;
            if (msSinceStartScroll > DRAG_SCROLL_ACCELERATION_LIMIT_TIME_MS){
                timeRatio = 1f;
            }
            else {
                timeRatio = (float) msSinceStartScroll / DRAG_SCROLL_ACCELERATION_LIMIT_TIME_MS;
            }

            final int value = (int) (cappedScroll * sDragScrollInterpolator.getInterpolation(timeRatio));
            // This guarantees at least one pixel per step so the drag never stalls. A zero
            // out-of-bounds value yields -1.
            if (value == 0) {
                return viewSizeOutOfBounds > 0 ? 1 : -1;
            }
            return value;
        }
    }
    
    /**
     * Extends the RecyclerView.Adapter class in order to implement an easier Adapter adapter
     * for binding cursors with Views
     */
    public abstract static class CursorRecyclerViewAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH>{

        private static final int INVALID_ID = -1;

        private Cursor mCursor;
        private boolean mDataValid;
        private int mRowIdColumn;
        private DataSetObserver mDataSetObserver;
        private ArrayList<Integer> mItemsPositions = new ArrayList<>();
        private boolean mMustInitPositions = true;

        /**
         * Default constructor
         */
        public CursorRecyclerViewAdapter(){
            super();
            // Stable ids are forced on here and in setHasStableIds. Ids come from the cursor's
            // "_id" column at the mapped row.
            setHasStableIds(true);
            mCursor = null;
            mDataValid = false;
            mRowIdColumn = INVALID_ID;
            mDataSetObserver = new NotifyingDataSetObserver();
        }

        /**
         * Gets the cursor associated with this Adapter
         */
        public Cursor getCursor() {
            return mDataValid ? mCursor : null;
        }

        /**
         * Gets the item count of this Adapter
         */
        @Override
        public int getItemCount() {
            return mDataValid && mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Gets the ID of an item positioned at given position
         */
        @Override
        public long getItemId(int position) {
            long itemId = INVALID_ID;

            // Check if it's valid
            if (position < 0 || position >= getItemCount()) {
                return itemId;
            }

            int internalPosition = getItemInternalPosition(position);

            if (mDataValid && mCursor != null && mCursor.moveToPosition(internalPosition)) {
                itemId = mCursor.getLong(mRowIdColumn);
            }
            return itemId;
        }

        /**
         * {@inheritDoc}
         * This method always calls setHasStableIds with "true"
         */
        @Override
        public void setHasStableIds(boolean hasStableIds) {
            super.setHasStableIds(true);
        }

        /**
         * Binding the a ViewHolder to the Adapter by calling onBindViewHolder(VH, Cursor) with
         * the Cursor bound at given position in the Adapter
         */
        @Override
        public void onBindViewHolder(VH viewHolder, int position) {
            Cursor cur = getCursorAtExternalPosition(position);
            onBindViewHolder(viewHolder, cur);
        }

        /**
         * Implement this method for binding the Cursor to a ViewHolder
         */
        public abstract void onBindViewHolder(VH viewHolder, Cursor cur);

        public Cursor getCursorAtExternalPosition(int position) {
            int internalPosition = getItemInternalPosition(position);
            return getCursorAtInternalPosition(internalPosition);
        }

        /**
         * This returns the shared cursor moved to the requested row, so read it before anything
         * else moves it. It throws IllegalStateException when the data is invalid or the row is
         * unreachable.
         */
        public Cursor getCursorAtInternalPosition(int position) {
            // Check if it's valid state
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            // Check if it's a valid position
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            return mCursor;
        }

        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Swapping in the same cursor returns null and changes nothing. Otherwise the old cursor
         * is returned unclosed, and changeCursor closes it. A cursor without an "_id" column makes
         * getColumnIndexOrThrow throw before mCursor is marked valid.
         */
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor == mCursor) {
                return null;
            }
            Cursor oldCursor = mCursor;
            if (oldCursor != null && mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
            mCursor = newCursor;
            if (mCursor != null) {
                if (mDataSetObserver != null) {
                    mCursor.registerDataSetObserver(mDataSetObserver);
                }
                mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                mDataValid = true;
                // notify the observers about the new cursor
                notifyDataSetChanged();
            } else {
                mRowIdColumn = INVALID_ID;
                mDataValid = false;
                // notify the observers about the lack of a data set
                notifyDataSetChanged();
            }

            // Positions must be updated now
            mMustInitPositions = true;
            return oldCursor;
        }

        /**
         * This method forces the positions of the adapter to adapt to the drag and drop
         * operation. It updates the references to the positions on which the cursor must rely.
         */
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition< toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mItemsPositions, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mItemsPositions, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Initializes the positions with default values: from firt to last.
         */
        protected void initPositions() {
            int initPosition = 0;
            mItemsPositions.clear();
            // The flag is cleared even when no valid cursor is present. In that case the mapping
            // stays empty until the next swapCursor.
            mMustInitPositions = false;
            Cursor cur = getCursor();
            if (cur != null && !cur.isClosed() && cur.moveToFirst()) {
                do {
                    mItemsPositions.add(initPosition++);
                } while (cur.moveToNext());
            }
        }

        /**
         * Gets the internal position for a given external position; that is to say,
         * this method returns the position that should be used to request a Cursor
         * Object from this Adapter.
         *
         * @param position The external position, plain gridview position (ranging from 0 to getItemCount - 1)
         * @return The internal position that should be used to request objects from this adapter
         */
        public Integer getItemInternalPosition(int position) {
            if (mMustInitPositions) {
                initPositions();
            }
            return mItemsPositions.get(position);
        }

        /**
         * Cursor change events toggle validity and refresh the views; a change also rebuilds the
         * position mapping, since the row count may differ. An invalid state makes getItemCount
         * return 0 and getCursor return null.
         */
        private class NotifyingDataSetObserver extends DataSetObserver {
            @Override
            public void onChanged() {
                super.onChanged();
                mDataValid = true;
                mMustInitPositions = true;
                notifyDataSetChanged();
            }
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                mDataValid = false;
                notifyDataSetChanged();
            }
        }
    }
}
