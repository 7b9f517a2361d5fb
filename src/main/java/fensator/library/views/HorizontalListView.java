/*
 * Shows an adapter's items side by side in one horizontally scrolling row and reports taps on
 * them. Touches go through dispatchTouchEvent to a gesture detector, whose listener changes
 * mOffsetX on drag or starts the scroller on fling, then asks for layout. onLayout does all the
 * work on each pass. It reads the fling position, adds items at the right and left until the
 * visible span is covered, and recycles those out of sight into the reuse queue. It then places
 * the rest relative to the offset. mFirstIndex and mFirstLeft tie the attached children to adapter
 * positions and content coordinates, and every add or remove must keep them in step.
 */
package fensator.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Lays out the adapter's views left to right in one row and scrolls them horizontally on drag and
 * fling. Only the views in sight are attached; the ones scrolled out are handed back to the adapter
 * as convert views. A tap reports the item view that was hit.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    protected ListAdapter                   mAdapter;
    protected OnItemClickListener           mOnItemClicked;
    /**
     * Detached item views kept for reuse as convert views.
     */
    protected Queue<View>                   mRemovedViewQueue   = new LinkedList<View>();
    /**
     * Drives flings; onLayout copies its current x into mOffsetX on each pass, so a fling only
     * advances through layout passes.
     */
    protected OverScroller                  mScroller;
    /**
     * Fed every touch event by dispatchTouchEvent; its callbacks are in mGestureListener.
     */
    protected GestureDetector               mGesture;
    /**
     * Scroll offset: the content x shown at the left edge of the view.
     */
    protected int                           mOffsetX            = 0;
    /**
     * Largest offset, known once the last item has been laid out.
     */
    protected int                           mMaxX               = Integer.MAX_VALUE;
    /**
     * Adapter index of the first attached child, and the content x of its left edge.
     */
    protected int                           mFirstIndex         = 0;
    protected int                           mFirstLeft          = 0;

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGesture = new GestureDetector(context, mGestureListener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mOnItemClicked = listener;
    }

    @Override
    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    /*
     * No selected item is tracked; always returns null.
     */
    @Override
    public View getSelectedView()
    {
        return null;
    }

    /*
     * Selection is not supported; does nothing.
     */
    @Override
    public void setSelection(int position)
    {
    }

    /*
     * Connects the adapter and goes back to the first item.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // The former adapter's observer is removed so that its data changes no longer reset this
        // view.
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);

        // Views of the former adapter are not handed to this one.
        mRemovedViewQueue.clear();
        // A running fling is stopped so the next layout doesn't read an old scroller position back
        // into mOffsetX.
        mScroller.forceFinished(true);
        mOffsetX = 0;
        clearChildren();
    }

    protected DataSetObserver mDataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Keeps the scroll offset; the items are laid out again from the first one.
            clearChildren();
        }

        @Override
        public void onInvalidated()
        {
            clearChildren();
        }
    };

    protected void clearChildren()
    {
        // Children are always taken from index 0, so the loop ends once none remain; each one goes
        // to the reuse queue.
        while (getChildCount() > 0)
        {
            recycleChild(getChildAt(0));
        }
        // Going back to index 0 at content x 0 makes the next layout refill from the first item up
        // to the current offset; mMaxX is unknown until the last item is placed again.
        mFirstIndex = 0;
        mFirstLeft = 0;
        mMaxX = Integer.MAX_VALUE;
        requestLayout();
        invalidate();
    }

    protected void recycleChild(View child)
    {
        // Removes without asking for a layout per view; callers either run inside onLayout or
        // request layout themselves.
        removeViewInLayout(child);
        mRemovedViewQueue.offer(child);
    }

    /*
     * Without an exact height, the view is as tall as an item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With an exact height the superclass result stands; otherwise the height comes from the
        // first attached child or, with none attached, from measuring item 0 unbounded.
        if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0)
        {
            View child = getChildAt(0);
            if (child == null)
            {
                // The sample view is taken from the reuse queue and put back into it, so the next
                // layout can hand it to the adapter again as a convert view.
                child = mAdapter.getView(0, mRemovedViewQueue.poll(), this);
                measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mRemovedViewQueue.offer(child);
            }
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // For example, with an item 80 tall and padding 4 and 4, AT_MOST 60 gives min(88, 60)
            // = 60, while UNSPECIFIED keeps 88.
            if (heightMode == MeasureSpec.AT_MOST)
            {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * A fixed width or height in the params becomes an EXACTLY spec; a non-fixed width is measured
     * unbounded, and a non-fixed height takes the spec passed in.
     */
    protected void measureItem(View child, int availableHeightSpec)
    {
        LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            child.setLayoutParams(params);
        }
        final int widthSpec = (params.width >= 0)
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightSpec = (params.height >= 0)
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : availableHeightSpec;
        child.measure(widthSpec, heightSpec);
    }

    /**
     * viewPos -1 appends the view and 0 prepends it. The view is measured against the inner height
     * less padding: exactly that height for MATCH_PARENT, at most that height otherwise.
     */
    protected View obtainChild(int index, int viewPos)
    {
        View child = mAdapter.getView(index, mRemovedViewQueue.poll(), this);
        LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Passing true adds the view without triggering another layout pass while onLayout is
        // running.
        addViewInLayout(child, viewPos, params, true);
        final int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        measureItem(child, MeasureSpec.makeMeasureSpec(availableHeight,
                (params.height == LayoutParams.MATCH_PARENT) ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter == null)
        {
            return;
        }

        // Returns true while a fling runs, and moves it on to the current time.
        if (mScroller.computeScrollOffset())
        {
            mOffsetX = mScroller.getCurrX();
        }

        final int width = getWidth();
        final int count = mAdapter.getCount();

        // Adds items at the right until the right edge is covered or the items run out.
        mOffsetX = Math.max(0, mOffsetX);
        // The content x of the attached row's right edge, built from mFirstLeft plus each child's
        // width.
        int right = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++)
        {
            right += getChildAt(i).getMeasuredWidth();
        }
        int nextIndex = mFirstIndex + getChildCount();
        // For example, with width 300, items 100 wide, offset 150 and three children ending at
        // 300, items 3 and 4 are added, leaving right at 500.
        while (right < mOffsetX + width && nextIndex < count)
        {
            right += obtainChild(nextIndex, -1).getMeasuredWidth();
            nextIndex++;
        }
        // The last item is attached, so the content width is known. In that example mMaxX = 500 −
        // 300 = 200; if everything fits, it is 0.
        if (nextIndex >= count)
        {
            mMaxX = Math.max(0, right - width);
        }
        // Reaching the end pins the offset and stops the fling so it doesn't push past mMaxX.
        if (mOffsetX >= mMaxX)
        {
            mOffsetX = mMaxX;
            mScroller.forceFinished(true);
        }
        if (mOffsetX == 0)
        {
            mScroller.forceFinished(true);
        }

        // Adds items at the left until the left edge is covered.
        while (mFirstLeft > mOffsetX && mFirstIndex > 0)
        {
            // Each prepended item moves mFirstLeft left by its width. For example, scrolling back
            // to offset 50 with mFirstLeft 100 and items 100 wide adds item 0 and sets mFirstLeft
            // to 0.
            mFirstIndex--;
            mFirstLeft -= obtainChild(mFirstIndex, 0).getMeasuredWidth();
        }

        // Takes away the items out of sight on either side.
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mOffsetX)
        {
            // A child whose right edge is at or left of the offset is fully hidden, so the row's
            // start moves past it. In the example, 0 + 100 ≤ 150 drops item 0 and sets mFirstLeft
            // to 100.
            View child = getChildAt(0);
            mFirstLeft += child.getMeasuredWidth();
            mFirstIndex++;
            recycleChild(child);
        }
        // lastLeft walks back from the right end; a last child starting at or beyond offset +
        // width is unseen and recycled.
        int lastLeft = right;
        while (getChildCount() > 0)
        {
            View child = getChildAt(getChildCount() - 1);
            lastLeft -= child.getMeasuredWidth();
            if (lastLeft < mOffsetX + width)
            {
                break;
            }
            recycleChild(child);
        }

        // Content x becomes view x by subtracting the offset. For example, mFirstLeft 100 with
        // offset 150 puts the first child at −50, half cut off.
        int x = mFirstLeft - mOffsetX;
        final int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            child.layout(x, top, x + childWidth, top + child.getMeasuredHeight());
            x += childWidth;
        }

        if (!mScroller.isFinished())
        {
            // The fling goes on: lay out again at the next frame.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Children see the event first; the detector still sees every event, even ones a child
        // handled, so drags over clickable items still scroll.
        boolean handled = super.dispatchTouchEvent(event);
        handled |= mGesture.onTouchEvent(event);
        return handled;
    }

    protected GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Touching stops a fling; returning true lets the detector go on to report scrolls,
            // flings and taps for this gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (Math.abs(distanceX) > Math.abs(distanceY))
            {
                // A horizontal drag is ours, not the vertically scrolling parent's.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is the previous x minus the new one, so a drag to the left is positive and
            // raises the offset; values below 0 are clamped in onLayout.
            mOffsetX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Negating the velocity turns a leftward fling into a rising offset. The bounds are 0
            // to mMaxX, which stays Integer.MAX_VALUE until the last item has been laid out.
            mScroller.fling(mOffsetX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // The tap is tested in view coordinates against the placed children; child i holds
            // adapter position mFirstIndex + i.
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom())
                {
                    if (mOnItemClicked != null)
                    {
                        final int position = mFirstIndex + i;
                        mOnItemClicked.onItemClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
                    }
                    return true;
                }
            }
            // A tap that misses every item isn't consumed.
            return false;
        }
    };
}
