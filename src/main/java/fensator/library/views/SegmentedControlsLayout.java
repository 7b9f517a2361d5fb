/*
 * Builds a segmented control of up to six text segments arranged in one or two rows. The
 * constructor creates all six child views once, and setSegmentedControlsInfo later fills their
 * texts from a list of entries and resets the selection to the first one. onMeasure makes the
 * layout one 32dp row tall for fewer than four entries and two rows otherwise, giving the first
 * three children equal shares of the first row and the rest equal shares of the second. onLayout
 * places the children and sets each one's left, center or right state. A tap becomes a click that
 * calls setSelectedControl, which notifies the entry's listener and marks one child selected.
 */
package fensator.library.views;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fensator.library.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControlsLayout extends ViewGroup
{

	public static interface OnSelectSegmentedControl
	{
		/**
		 * Called from setSelectedControl with the tapped segment view and that entry's mData,
		 * which may be null.
		 */
		public void onSelectSegmentedControl(final View v, final Object anyObject);
	}

	/**
	 * One segment's entry: a null mText shows as an empty segment, and a null listener means a tap
	 * only changes the selection.
	 */
	public static class SegmentedControlInfo
	{
		public String mText;
		public OnSelectSegmentedControl mOnSelectListener;
		public Object mData;

		public SegmentedControlInfo(final String text, final OnSelectSegmentedControl listener, final Object data)
		{
			mText = text;
			mOnSelectListener = listener;
			mData = data;
		}
	}

	/**
	 * Height of one row in pixels, 32dp rounded (64 px at a density of 2); the layout is one or
	 * two of these tall.
	 */
	protected final int mSegmentedControlLineHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			32, getResources().getDisplayMetrics()));
	/**
	 * Kept in pixels as a float and applied with COMPLEX_UNIT_PX, so the 12dp size is not
	 * converted a second time.
	 */
	protected final float mSegmentedControlTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
			getResources().getDisplayMetrics());

	/**
	 * Entries in segment order; the size of this list, not the fixed six views, decides the row
	 * count, the widths and which views are visible.
	 */
	protected List<SegmentedControlInfo> mSegmentedControlsInfo = new ArrayList<>();
	/**
	 * Index into mSegmentedControlsInfo of the selected segment.
	 */
	protected int mCurrentlySelectedControlPos = 0;

	/**
	 * Always six views, created in the constructor and never removed; view i shows entry i.
	 */
	protected List<SegmentedControlView> mSegmentedControlsViews = new ArrayList<>(6);

	public SegmentedControlsLayout(Context context)
	{
		super(context);

		// we need 6 controls at maximum
		int defaultPadding = Math
				.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

		// Padding is 8dp on the sides only, with none at the top or bottom, so the measured height
		// is just the row heights.
		setPadding(defaultPadding, 0, defaultPadding, 0);

		for (int pos = 0; pos < 6; pos++)
		{
			SegmentedControlView view = new SegmentedControlView(context);
			view.setText("");
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSegmentedControlTextSize);
			view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Each segment gets 16dp of horizontal and 8dp of vertical inner padding, and a long
			// text is cut to one line with an ellipsis at its end.
			view.setPadding(defaultPadding * 2, defaultPadding, defaultPadding * 2, defaultPadding);
			view.setGravity(Gravity.CENTER);
			view.setSingleLine();
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setBackgroundResource(R.drawable.segmented_backround_bg);
			// This final copy of the loop index lets each view's listener select its own position.
			final int position = pos;
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSelectedControl(position, true);
				}
			});
			mSegmentedControlsViews.add(view);
			addView(view);
		}

	}

	/**
	 * The list is kept as given, not copied, so later changes to it show at the next measure or
	 * layout; null counts as an empty list.
	 */
	public void setSegmentedControlsInfo(final List<SegmentedControlInfo> menuInfo)
	{
		if (menuInfo == null)
		{
			mSegmentedControlsInfo = new ArrayList<SegmentedControlInfo>();
		}
		else
		{
			mSegmentedControlsInfo = menuInfo;
		}

		for (int pos = 0; pos < 6; pos++)
		{
			SegmentedControlView v = mSegmentedControlsViews.get(pos);
			// Positions past the list's end, and entries with a null mText, get an empty text, so
			// no text from an earlier list remains.
			if ((pos < mSegmentedControlsInfo.size()) && (mSegmentedControlsInfo.get(pos).mText != null))
			{
				v.setText(mSegmentedControlsInfo.get(pos).mText);
			}
			else
			{
				v.setText("");
			}
		}
		// The selection index goes back to the first entry, and the segments show it.
		mCurrentlySelectedControlPos = 0;
		// With an empty list this call returns at once and the views keep their earlier selected
		// flags; they are set GONE at the next layout.
		setSelectedControl(0, false);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// Takes the width the parent offers; the height set below ignores heightMeasureSpec.
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

		// One row for up to three entries and two rows from four on, e.g. 64 px or 128 px with a
		// 64 px row.
		setMeasuredDimension(w, (mSegmentedControlsInfo.size() < 4) ? mSegmentedControlLineHeight
				: mSegmentedControlLineHeight * 2);

		// available space
		w -= getPaddingLeft() + getPaddingRight();
		int childHeight = mSegmentedControlLineHeight;
		int childFirstRowWidth = 0;
		int childSecondRowWidth = 0;

		// Worked case: 300 px of free width and five entries give 100 px to each of the first
		// three children and 150 px to the last two. A count outside 1 to 6 leaves both widths at
		// 0.
		if (mSegmentedControlsInfo.size() == 1)
		{
			childFirstRowWidth = w;
		}
		else if (mSegmentedControlsInfo.size() == 2)
		{
			childFirstRowWidth = Math.round((float) w * 0.5f);
		}
		else if (mSegmentedControlsInfo.size() == 3)
		{
			childFirstRowWidth = Math.round((float) w / 3.0f);
		}
		else if (mSegmentedControlsInfo.size() == 4)
		{
			childFirstRowWidth = Math.round((float) w * 0.5f);
			childSecondRowWidth = Math.round((float) w * 0.5f);
		}
		else if (mSegmentedControlsInfo.size() == 5)
		{
			childFirstRowWidth = Math.round((float) w / 3.0f);
			childSecondRowWidth = Math.round((float) w * 0.5f);
		}
		else if (mSegmentedControlsInfo.size() == 6)
		{
			childFirstRowWidth = Math.round((float) w / 3.0f);
			childSecondRowWidth = Math.round((float) w / 3.0f);
		}

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			// measure:
			int childWidth = childFirstRowWidth;
			// Children from index 3 on are in the second row and measured with its width.
			if (i >= 3)
			{
				childWidth = childSecondRowWidth;
			}
			// Every child, visible or not, is measured exactly to its row's width and one row's
			// height.
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Coordinates below are local to this layout: r becomes the right edge inside the padding
		// and b the full height.
		int x = getPaddingLeft();
		int y = 0;
		r = r - l - getPaddingRight();
		b = b - t;
		if (mSegmentedControlsInfo.size() == 1)
		{
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.CENTER);
		}
		else if (mSegmentedControlsInfo.size() == 2)
		{
			// The second half starts at x + w and runs to r, taking any pixel lost to rounding.
			int w = Math.round((float) (r - x) * 0.5f);
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(1);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.RIGHT);
		}
		else if (mSegmentedControlsInfo.size() == 3)
		{
			// Each segment except the last in a row gets the rounded share w, and the last runs to
			// r, so rounding never leaves a gap; 301 px across three entries gives 100, 100 and
			// 101.
			int w = Math.round((float) (r - x) / 3.0f);
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(1);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.CENTER);
			x += w;
			v = mSegmentedControlsViews.get(2);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.RIGHT);
		}
		else if (mSegmentedControlsInfo.size() == 4)
		{
			int w = Math.round((float) (r - x) * 0.5f);
			// h is the boundary between the rows at half the height; because y starts at 0, the
			// second row begins at y = h.
			int h = y + Math.round((float) (b - y) * 0.5f);
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, x + w, h);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(1);
			v.layout(x, y, r, h);
			v.setState(SegmentedControlView.State.RIGHT);
			// The second row starts again at the left padding and reuses the first row's w.
			x = getPaddingLeft();
			y += h;
			v = mSegmentedControlsViews.get(2);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(3);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.RIGHT);
		}
		else if (mSegmentedControlsInfo.size() == 5)
		{
			int w = Math.round((float) (r - x) / 3.0f);
			int h = y + Math.round((float) (b - y) * 0.5f);
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, x + w, h);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(1);
			v.layout(x, y, x + w, h);
			v.setState(SegmentedControlView.State.CENTER);
			x += w;
			v = mSegmentedControlsViews.get(2);
			v.layout(x, y, r, h);
			v.setState(SegmentedControlView.State.RIGHT);
			x = getPaddingLeft();
			y += h;
			// The second row holds only two entries, so its width is recomputed as a half instead
			// of the first row's third.
			w = Math.round((float) (r - x) * 0.5f);
			v = mSegmentedControlsViews.get(3);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(4);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.RIGHT);
		}
		else if (mSegmentedControlsInfo.size() == 6)
		{
			int w = Math.round((float) (r - x) / 3.0f);
			int h = y + Math.round((float) (b - y) * 0.5f);
			// top row
			SegmentedControlView v = mSegmentedControlsViews.get(0);
			v.layout(x, y, x + w, h);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(1);
			v.layout(x, y, x + w, h);
			v.setState(SegmentedControlView.State.CENTER);
			x += w;
			v = mSegmentedControlsViews.get(2);
			v.layout(x, y, r, h);
			v.setState(SegmentedControlView.State.RIGHT);
			// bottom row
			x = getPaddingLeft();
			y += h;
			v = mSegmentedControlsViews.get(3);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.LEFT);
			x += w;
			v = mSegmentedControlsViews.get(4);
			v.layout(x, y, x + w, b);
			v.setState(SegmentedControlView.State.CENTER);
			x += w;
			v = mSegmentedControlsViews.get(5);
			v.layout(x, y, r, b);
			v.setState(SegmentedControlView.State.RIGHT);
		}

		// fix visibility:
		for (int pos = 0; pos < mSegmentedControlsViews.size(); pos++)
		{
			// Only views that have an entry are shown; GONE views take no space and receive no
			// taps.
			if (pos < mSegmentedControlsInfo.size())
			{
				mSegmentedControlsViews.get(pos).setVisibility(View.VISIBLE);
			}
			else
			{
				mSegmentedControlsViews.get(pos).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A segment view whose background state comes from its row position and its selected and
	 * pressed flags, all kept in its own fields.
	 */
	public static class SegmentedControlView extends TextView
	{
		/**
		 * Row position of a segment; each value carries a one-entry state set with a custom
		 * attribute that onCreateDrawableState merges in.
		 */
		public enum State
		{
			LEFT(new int[] { R.attr.segmented_control_left }),
			CENTER(new int[] { R.attr.segmented_control_center }),
			RIGHT(new int[] { R.attr.segmented_control_right });

			private final int[] mStateSet;

			private State(final int[] stateSet)
			{
				mStateSet = stateSet;
			}

			public int[] getValue()
			{
				return mStateSet;
			}
		}

		/**
		 * Defaults to CENTER until onLayout sets the real position.
		 */
		protected State mState = State.CENTER;
		protected int[] mSelectedResId = { R.attr.segmented_control_selected };
		protected boolean mSelected = false;
		protected int[] mPressedResId = { R.attr.segmented_control_pressed };
		protected boolean mPressed = false;

		public SegmentedControlView(Context context)
		{
			super(context);
			setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_accent, null));
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace)
		{
			// Three extra slots, because at most three one-entry sets are merged below: the
			// position, selected and pressed attributes.
			int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

			// left, center, right state:
			if (mState == null)
			{
				mState = State.CENTER;
			}
			mergeDrawableStates(drawableState, mState.getValue());

			// selected state:
			if (mSelected)
			{
				mergeDrawableStates(drawableState, mSelectedResId);
			}

			// state_pressed:
			if (mPressed)
			{
				mergeDrawableStates(drawableState, mPressedResId);
			}

			return drawableState;
		}

		/**
		 * Rebuilds the drawable state only on a real change, since onLayout calls this on every
		 * layout pass; null is ignored.
		 */
		public void setState(final State state)
		{
			if ((state != null) && (mState != state))
			{
				mState = state;
				refreshDrawableState();
			}
		}

		@Override
		public void setSelected(boolean selected)
		{
			if (mSelected != selected)
			{
				mSelected = selected;
				if (mSelected)
				{
					// change text color:
					setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.white, null));
				}
				else
				{
					// change text color:
					setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_accent, null));
				}

				refreshDrawableState();
			}
		}

		@Override
		public void setPressed(boolean pressed)
		{
			if (mPressed != pressed)
			{
				mPressed = pressed;
				refreshDrawableState();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean rc = true;
			switch (MotionEventCompat.getActionMasked(event))
			{
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				setPressed(false);
				break;
			case MotionEvent.ACTION_UP:
				performClick();
				setPressed(false);
				break;
			default:
				rc = super.onTouchEvent(event);
				break;
			}
			return rc;
		}

	}

	/**
	 * Does nothing for a position at or past the entry count. Otherwise it stores pos and calls
	 * the entry's listener when letHandlerKnow is set, even if pos was already selected. It then
	 * marks only that view selected among all six.
	 */
	public void setSelectedControl(final int pos, final boolean letHandlerKnow)
	{
		if (pos < mSegmentedControlsInfo.size())
		{
			if (mCurrentlySelectedControlPos != pos)
			{
				mCurrentlySelectedControlPos = pos;
			}
			if (letHandlerKnow)
			{
				if (mSegmentedControlsInfo.get(mCurrentlySelectedControlPos).mOnSelectListener != null)
				{
					mSegmentedControlsInfo.get(mCurrentlySelectedControlPos).mOnSelectListener.onSelectSegmentedControl(
							mSegmentedControlsViews.get(pos), mSegmentedControlsInfo.get(mCurrentlySelectedControlPos).mData);
				}
			}

			for (int i = 0; i < 6; i++)
			{
				if (i != mCurrentlySelectedControlPos)
				{
					mSegmentedControlsViews.get(i).setSelected(false);
				}
				else
				{
					mSegmentedControlsViews.get(i).setSelected(true);
				}
			}
			invalidate();
		}
	}

}
