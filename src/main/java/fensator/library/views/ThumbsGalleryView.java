/*
 * Shows one row of square thumbnails, each as tall as the view, sampled evenly across the
 * adapter's items and centered horizontally. onLayout rebuilds every child when the bounds change
 * or after reset, passing old children back to the adapter's getView through a recycle queue. A
 * horizontal drag reports the index under the finger to the click listener with a null view and
 * marks the gallery as scrolling; a tap without a drag reports the tapped child and its real
 * adapter index. getSelectedIndex and getCursorPosition map between x positions and adapter
 * indices along the span from the first thumb's center to the last thumb's center.
 */
package fensator.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import fensator.library.R;

import java.util.LinkedList;
import java.util.Queue;

public class ThumbsGalleryView extends AdapterView<ListAdapter>
{
    /**
     * Null until setAdapter is called; onLayout builds nothing while it is null.
     */
    protected ListAdapter                   mAdapter;
    /**
     * Children removed in onLayout wait here to be reused as convertView; the queue never holds
     * more entries than the adapter has items.
     */
    protected Queue<View>                   mRemovedViewQueue   = new LinkedList<View>();
    /**
     * Called after a tap has been reported and when a drag ends.
     */
    protected OnUpdateListener              mOnUpdateListener   = null;
    protected OnLayoutListener              mOnLayoutListener   = null;
    protected GestureDetector               mGesture;
    protected OnItemClickListener           mOnItemClicked;
    /**
     * Scratch objects reused by isEventWithinView so a touch check allocates nothing.
     */
    protected Rect                          mRect               = new Rect();
    protected int[]                         mPosition           = new int[2];
    /**
     * Set on the first reported drag move and cleared by signalStopScrolling; while it is true,
     * ACTION_UP reports no tap.
     */
    protected boolean                       mIsScrolling        = false;
    /**
     * Forces the next onLayout to rebuild the children even when the bounds have not changed;
     * reset sets it again.
     */
    protected boolean                       mMustAddContent     = true;

    public ThumbsGalleryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /*
     * Item selection listeners are not supported.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) 
    {
        throw new UnsupportedOperationException();
    }

    /*
     * Provides an opportunity to respond to a click on a thumb.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mOnItemClicked = listener;
    }

    /*
     * Long click listeners are not supported.
     */
    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
    {
        throw new UnsupportedOperationException();
    }

    /*
     * Returns the adapter feeding this gallery.
     */
    @Override
    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    /*
     * No selected thumb is tracked; always returns null.
     */
    @Override
    public View getSelectedView()
    {
        return null;
    }
    
    /*
     * Connects the adapter that will provide data to this gallery.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Detach from the previous adapter so its data changes no longer trigger a relayout here.
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        // A null adapter throws NullPointerException here.
        mAdapter.registerDataSetObserver(mDataObserver);

        // Clears the current children and flags a full rebuild on the next layout pass.
        reset();
    }
    
    protected DataSetObserver mDataObserver = new DataSetObserver()
    {
        // Only requests a pass; the children are rebuilt in it only if the bounds changed or
        // mMustAddContent is already set.
        public void onChanged()
        {
            invalidate();
            requestLayout();
        }

        // Unlike onChanged, this resets first, so the next layout rebuilds the children.
        public void onInvalidated()
        {
            reset();
            invalidate();
            requestLayout();
        }
    };

    /*
     * Selection is not supported; does nothing.
     */
    @Override
    public void setSelection(int position)
    {
        
    }

    /**
     * Synchronized on this, the same monitor as the synchronized onLayout, so a reset cannot
     * interleave with a rebuild.
     */
    protected void reset()
    {
        synchronized (this)
        {
            mMustAddContent = true;
            removeAllViewsInLayout();
            requestLayout();
        }
    }
    
    /**
     * Forces an exact width and height and tags the child with its adapter index so a later tap
     * can be mapped back to the item; a viewPos of -1 appends the child.
     */
    protected void addAndMeasureChild(View child, int viewPos, int realIndex, int width, int height)
    {
        LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new LayoutParams(width, height);
        }
        else
        {
            params.width = width;
            params.height = height;
        }

        child.setTag(R.id.TAG_THUMB_REAL_INDEX, realIndex);
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Nothing is rebuilt for a missing or empty adapter.
        if ((changed || mMustAddContent) && mAdapter != null && mAdapter.getCount() != 0)
        {
            mMustAddContent = false;
            final int adapterCount = mAdapter.getCount();
            
            // Recycle current views
            View recycleView = getChildAt(0);
            // Always removes child 0 until none is left; views beyond the adapter count are
            // dropped rather than queued.
            while (recycleView != null)
            {
            	if (mRemovedViewQueue.size() < adapterCount)
            	{
            		mRemovedViewQueue.offer(recycleView);
            	}
            	removeViewInLayout(recycleView);
            	recycleView = getChildAt(0);
            }
            
            // Create views to fill the view group.
            int targetHeight = getHeight();
            int targetWidth = getWidth();
            // Thumbs are square with side equal to the height, so this is how many fit: width 1000
            // and height 120 give 8.
            int viewsToAdd = (int)Math.floor( (float)targetWidth / (float)targetHeight );
            float fStep = 1.0f;
            // With more items than slots, the step spreads the picks so the first is 0 and the
            // last is adapterCount-1: 50 items and 8 slots give step 49/7 = 7, so items 0, 7, …,
            // 49. Otherwise the step stays 1 and every item gets a thumb.
            if (adapterCount > viewsToAdd)
            {
                float stepCount = viewsToAdd - 1;
                fStep = (float)(adapterCount - 1) / stepCount;
            }
            int createdWidth = 0;
            float fSnappedIndex = 0;
            View thumbView;
            
            // Stops once the row is full or the rounded index passes the last item.
            while (createdWidth < targetWidth && Math.round(fSnappedIndex) < adapterCount)
            {
                int snappedIndex = Math.round(fSnappedIndex);
                // An empty queue yields null, so the adapter inflates a new view.
                thumbView = mAdapter.getView(snappedIndex, mRemovedViewQueue.poll(), this);
                addAndMeasureChild(thumbView, -1, snappedIndex, targetHeight, targetHeight);
                createdWidth += thumbView.getMeasuredWidth();
                fSnappedIndex += fStep;
            }

            // Center the created views horizontally.
            int xLeft = 0;
            // Leftover space is split evenly on both sides: width 1000 with five 120-pixel thumbs
            // leaves 400, so the row starts at 200.
            if (createdWidth < targetWidth)
            {
                xLeft = (targetWidth - createdWidth) / 2;
            }
            
            final int childCount = getChildCount();
            // Children sit side by side at the top edge, in the order they were added.
            for (int i = 0; i < childCount; i++)
            {
            	View child = getChildAt(i);
            	int childWidth = child.getMeasuredWidth();
            	child.layout(xLeft, 0, xLeft + childWidth, child.getMeasuredHeight());
            	xLeft += childWidth;
            }
            
            // Signal layout has occurred
            if (mOnLayoutListener != null)
            {
                mOnLayoutListener.onGalleryLayout();
            }
        }
    }

    /*
     * Handle thumb selection
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Children always get the event first; for the actions handled below, their result is then
        // overridden.
        boolean bDispatch = super.dispatchTouchEvent(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Claiming DOWN keeps the rest of the gesture coming to this view.
                return true;
            
            case MotionEvent.ACTION_MOVE:
                // With no thumbs laid out there is no item under the finger to report.
                if (mOnItemClicked != null && getChildCount() > 0)
                {
                    mIsScrolling = true;
                    // The item id is passed instead of a view while dragging.
                    final int gridIndex = getSelectedIndex(event.getX());
                    mOnItemClicked.onItemClick(this, null, gridIndex, mAdapter.getItemId(gridIndex));
                }
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                signalStopScrolling();
                return true;

            case MotionEvent.ACTION_UP:
                // Any reported move turns the gesture into a drag, so the release then only ends
                // scrolling.
                if (!mIsScrolling)
                {
                    if (mOnItemClicked != null)
                    {
                        // Search for which child got the event
                        int childCount = getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            View child = getChildAt(i);
                            // Hit-testing is done in screen coordinates, so the gallery's own
                            // position does not matter.
                            if (isEventWithinView(event, child))
                            {
                                Integer realIndex = (Integer) child.getTag(R.id.TAG_THUMB_REAL_INDEX);
                                // A child without the index tag is reported as item 0.
                                if (realIndex == null)
                                {
                                	realIndex = 0;
                                }
                                mOnItemClicked.onItemClick(this, child, realIndex, mAdapter.getItemId(realIndex));
                                if (mOnUpdateListener != null)
                                {
                                    mOnUpdateListener.onUpdated();
                                }
                                
                                return true;
                            }
                        }
                    }
                }
                // Reached after a drag, or when a tap hit no child or there is no click listener.
                signalStopScrolling();
                return true;
                
            default:
                return bDispatch;
        }
    }

    public boolean isScrolling()
    {
        return mIsScrolling;
    }
    
    /**
     * The update listener fires only on the change from scrolling to not scrolling, so repeated
     * calls notify once.
     */
    public void signalStopScrolling()
    {
        if (mIsScrolling)
        {
            mIsScrolling = false;
            if (mOnUpdateListener != null)
            {
                mOnUpdateListener.onUpdated();
            }
        }
    }
    
    protected boolean isEventWithinView(MotionEvent event, View child)
    {
        // getRawX and getRawY are screen-relative, so the child's bounds are taken on screen too.
        child.getLocationOnScreen(mPosition);
        int left = mPosition[0];
        int right = (left + child.getWidth());
        int top = mPosition[1];
        int bottom = (top + child.getHeight());
        mRect.set(left, top, right, bottom);
        return mRect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public void setOnUpdateListener(OnUpdateListener listener)
    {
        mOnUpdateListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener)
    {
        mOnLayoutListener = listener;
    }
    
    /*
     * Translates a horizontal gallery touch to the gallery index.
     */
    public int getSelectedIndex(final float xTouchPos)
    {
        // Maps x linearly from the first center to the last center onto 0..lastIndex and clamps.
        // With centers at 260 and 740 and 50 items, x = 500 gives 240*49/480 = 24.5, rounded to
        // 25. At least one child must exist, which ACTION_MOVE checks before calling.
        final View child = getChildAt(0);
        final int halfItemWidth = Math.round(child.getWidth() * 0.5f);
        final int startIndexPos = child.getLeft() + halfItemWidth;
        final int lastChildPos = getChildAt(getChildCount() - 1).getRight() - halfItemWidth;
        final int lastIndex = mAdapter.getCount() - 1;
        final int galleryIndex = Math.round((xTouchPos - startIndexPos) * lastIndex / (lastChildPos - startIndexPos));
        return Math.max(0, Math.min(lastIndex, galleryIndex));
    }

    /**
     * Calculates the cursor position on the thumb bar for the supplied item
     */
    public float getCursorPosition(final int selectedItem)
    {
        // Inverse of getSelectedIndex without clamping, and -1 when nothing is laid out. With the
        // first center at 260, a bar length of 480 and 50 items, item 24 lands at 260 +
        // 24/(49/480) ≈ 495.1.
        final View child = getChildAt(0);
        
        if (child == null)
        {
            return -1f;
        }
        
        final int halfItemWidth = Math.round(child.getWidth() * 0.5f);
        final int startIndexPos = child.getLeft() + halfItemWidth;
        final int lastChildPos = getChildAt(getChildCount() - 1).getRight() - halfItemWidth;
        final int thumbBarLength = lastChildPos - startIndexPos;
        
        final int maxItems = mAdapter.getCount() - 1;
        final float gridPosition = (float)maxItems / (float)thumbBarLength;
        
        return startIndexPos + (selectedItem / gridPosition);
    }
    
    /**
     * Fired after a tap is reported and when a drag ends.
     */
    public interface OnUpdateListener
    {
        public void onUpdated();
    }

    /**
     * Fired after each rebuild in onLayout.
     */
    public interface OnLayoutListener
    {
        public void onGalleryLayout();
    }
}
