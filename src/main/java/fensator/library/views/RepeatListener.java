/*
 * Turns a held press into repeated clicks. A down schedules the shared runnable after the initial
 * interval, and each run reschedules itself at the normal interval and clicks the pressed view. An
 * up or cancel stops the repeats, sends one click only for an up with no repeats, and then
 * notifies the optional update listener. The Handler is created with the listener, so it must be
 * constructed on a thread with a Looper.
 */
package fensator.library.views;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatListener implements View.OnTouchListener {
	protected Handler mHandler = new Handler();
	protected long mInitialInterval;
	protected final long mNormalInterval;
	protected boolean mIsClicking = false;
	protected boolean mHasRepeated = false;
	protected final View.OnClickListener mClickListener;
	protected OnUpdateListener mOnUpdateListener = null;
	protected Runnable mHandlerRunnable = new Runnable() {
		@Override
		public void run() {
			// Clearing before posting leaves at most one pending repeat.
			mHandler.removeCallbacks(mHandlerRunnable);
			mHandler.postDelayed(this, mNormalInterval);
			mHasRepeated = true;
			mClickListener.onClick(downView);
		}
	};
	protected View downView = null;

	public RepeatListener(long initialInterval, long normalInterval,
			View.OnClickListener clickListener) {
		if (clickListener == null) {
			throw new IllegalArgumentException("Null runnable");
		}

		if (initialInterval < 0 || normalInterval < 0) {
			throw new IllegalArgumentException("Negative interval");
		}

		this.mInitialInterval = initialInterval;
		this.mNormalInterval = normalInterval;
		this.mClickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Every event is consumed, so the view's own click handling never sees the touch.
		boolean retValue = true;
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setPressed(true);
			mIsClicking = true;
			mHasRepeated = false;

			// Removing first drops any repeat still pending from an earlier press.
			mHandler.removeCallbacks(mHandlerRunnable);
			mHandler.postDelayed(mHandlerRunnable, mInitialInterval);

			this.downView = view;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			view.setPressed(false);
			mIsClicking = false;

			mHandler.removeCallbacks(mHandlerRunnable);

			// A tap released before the first repeat gives one click; a release after repeats or
			// a cancel gives none.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP && !mHasRepeated) {
				mClickListener.onClick(view);
			}
			if (mOnUpdateListener != null) {
				mOnUpdateListener.onUpdated();
			}
			
			this.downView = null;
			break;
		}
		return retValue;
	}

	public boolean isClicking() {
		return mIsClicking;
	}

	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		this.mOnUpdateListener = onUpdateListener;
	}

	public interface OnUpdateListener {
		void onUpdated();
	}
}
