/*
 * Shows a drawable through a transform matrix that the user can pinch-zoom, pan, turn in 90-degree
 * steps and mirror, with double tap to zoom in or reset. onTouchEvent tracks up to two pointer ids
 * and their midpoint to pan through panSlice and setSliceTranslation. A ScaleGestureDetector
 * drives scaleImage, and an internal GestureDetector hands taps, scrolls and flings to an optional
 * external listener. Every change edits mTransformMatrix and ends in updateImage, which pushes it
 * through setImageMatrix. applyTransformations rebuilds the fitted starting matrix from view,
 * drawable and optional canvas sizes plus orientation. A rebuild is requested through mMustReset,
 * which the constructor, resetImage and size changes seen in onDraw all set.
 */
package fensator.library.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class SliceImageView extends ImageView {
    /**
     * Starting zoom bounds; MAX_ZOOM also stays a floor for mMaxZoom, which applyTransformations
     * sets to the larger of the current zoom and this value.
     */
    protected static final float MIN_ZOOM = 1.0f;
    protected static final float MAX_ZOOM = 10.0f;

    /**
     * Outside listener that GestureListener passes events to; while null, those callbacks just
     * return true.
     */
    protected GestureDetector.SimpleOnGestureListener mGestureListener;
    /**
     * The nine values of the fitted starting matrix, refreshed at the end of every
     * applyTransformations; double tap animates back to them and isolatePointInCanvas uses them as
     * its target.
     */
    public float[] mPostTransformsInitialMatrixValues = new float[9];

    /**
     * Optional canvas size from setCanvasSize; while either is null, the drawable is fitted
     * straight into the view. It is only consulted for the UP and DOWN families of orientations.
     */
    protected Integer mCanvasWidth = null;
    protected Integer mCanvasHeight = null;

    /**
     * mCurrentZoom is the real scale of mTransformMatrix as computed by getRealScale, and mMinZoom
     * and mMaxZoom bound it. The temporary pair can widen those bounds for a while and is pulled
     * back to them once the zoom is inside again.
     */
    protected float mMinZoom, mMaxZoom, mCurrentZoom, mTemporaryMinZoom, mTemporaryMaxZoom;
    /**
     * The matrix that updateImage hands to the ImageView; panning, zooming, animations and
     * orientation changes all write into it.
     */
    protected Matrix mTransformMatrix;

    /**
     * Shared scratch buffer for matrix values, overwritten by most methods, so its contents are
     * only valid right after the getValues call that filled it.
     */
    protected float[] mNewValues;
    /**
     * Scratch pair holding the drawable centre mapped into view coordinates; it is the pivot for
     * in-place rotations.
     */
    protected final float[] mSliceMiddleCoordinates;

    /**
     * Pointer ids of the tracked fingers; -1 means no finger is tracked in that slot.
     */
    protected int mFirstActivePointerId;
    protected int mSecondActivePointerId;
    /**
     * Becomes true as soon as a second finger touches and stays true until ACTION_UP or
     * ACTION_CANCEL; while true, the internal gesture detector is fed cancel events.
     */
    protected boolean mCurrentGestureHasZoomed;
    /**
     * True once a scroll has been handed to the outside listener; at gesture end it triggers one
     * updateImage.
     */
    protected boolean mIsScrollingWhileNotZoomed;
    /**
     * Reference point for the next pan delta. It is the single finger position, or the midpoint of
     * both tracked fingers.
     */
    protected float mPreviousMidPointX;
    protected float mPreviousMidPointY;

    /**
     * Sizes seen on the last onDraw; any difference forces a reset so the image is fitted again.
     */
    protected int mPreviousWidth, mPreviousHeight;
    protected int mPreviousIntrinsicWidth, mPreviousIntrinsicHeight;
    /**
     * When true, the next updateImage that finds nonzero sizes rebuilds the matrix from the fitted
     * starting state.
     */
    protected boolean mMustReset;

    /**
     * Fitted matrix that maps the drawable into the view for the current orientation, without any
     * user zoom or pan.
     */
    protected final Matrix mPostTransformsInitialMatrix;
    /**
     * Scratch copy used by scaleImage to test a scale before committing it.
     */
    protected Matrix mTempMatrix;

    /**
     * Four quarter turns and their mirrored forms. fromValue maps an ordinal back to a value and
     * falls back to UP when out of range, so fromValue(2) gives LEFT and fromValue(8) gives UP.
     */
    public enum ORIENTATION {
        UP, DOWN, LEFT, RIGHT, UP_MIRRORED, DOWN_MIRRORED, LEFT_MIRRORED, RIGHT_MIRRORED;

        public static ORIENTATION fromValue(int value) {
            return (value >= 0 && value < ORIENTATION.values().length) ? ORIENTATION.values()[value] : UP;
        }
    }

    /**
     * applyTransformations undoes mPreviousOrientation, applies mCurrentOrientation, then copies
     * current into previous; the two only differ between a setter and that call.
     */
    protected ORIENTATION mCurrentOrientation;
    protected ORIENTATION mPreviousOrientation;
    protected ScaleGestureDetector mScaleDetector;

    protected GestureDetector mInternalGestureDetector;
    /**
     * Rectangles and canvas matrix reused by applyTransformations to compute the fitted matrix, so
     * nothing is allocated per change.
     */
    protected RectF mDrawableRect;
    protected RectF mCanvasRect;
    protected RectF mViewRect;
    protected Matrix mCanvasTransformMatrix;
    protected float[] mCanvasInitialMatrixValues;

    /**
     * Optional callbacks; each is skipped while null.
     */
    protected OnUpdateListener mOnUpdateListener = null;
    protected OnStartZoomListener mOnStartZoomListener = null;
    protected OnResetZoomListener mOnResetZoomListener = null;

    /**
     * Called at the end of every updateImage that gets past its zero-size check.
     */
    public interface OnUpdateListener {
        public void onUpdated();
    }
    /**
     * Called when a pinch begins and when a double tap starts zooming in.
     */
    public interface OnStartZoomListener {
        public void onStartZoom();
    }
    /**
     * Called each time updateImage rebuilds the matrix from the fitted state.
     */
    public interface OnResetZoomListener {
        public void onResetZoom();
    }

    /**
     * Creates a new instance of the {@link SliceImageView} custom view.
     *
     * @param context The Context the view is running in.
     */
    public SliceImageView(Context context) {
        this(context, null);
    }

    /**
     * Creates a new instance of the {@link SliceImageView} custom view.
     *
     * @param context      The Context the view is running in.
     * @param attributeSet The attributes of the XML tag that is inflating the
     *                     view.
     */
    public SliceImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Creates a new instance of the {@link SliceImageView} custom view.
     *
     * @param context      The Context the view is running in.
     * @param attributeSet The attributes of the XML tag that is inflating the
     *                     view.
     */
    public SliceImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mTransformMatrix = new Matrix();
        mNewValues = new float[9];
        mSliceMiddleCoordinates = new float[2];
        // No finger is tracked until the first ACTION_DOWN.
        mFirstActivePointerId = mSecondActivePointerId = -1;
        mCurrentOrientation = ORIENTATION.UP;
        mCurrentGestureHasZoomed = false;
        mIsScrollingWhileNotZoomed = false;
        mPreviousMidPointX = mPreviousMidPointY = 0;
        mPostTransformsInitialMatrix = new Matrix();
        mTempMatrix = new Matrix();
        mPreviousWidth = mPreviousHeight = mPreviousIntrinsicWidth = mPreviousIntrinsicHeight = 0;
        // Requests a fit, so the first updateImage with nonzero view and drawable sizes places the
        // image.
        mMustReset = true;
        mMinZoom = MIN_ZOOM;
        mMaxZoom = MAX_ZOOM;
        mCurrentZoom = MIN_ZOOM;
        mTemporaryMinZoom = mMinZoom;
        mTemporaryMaxZoom = mMaxZoom;
        mPreviousOrientation = ORIENTATION.UP;
        mDrawableRect = new RectF();
        mCanvasRect = new RectF();
        mViewRect = new RectF();
        mCanvasTransformMatrix = new Matrix();
        mCanvasInitialMatrixValues = new float[9];

        // MATRIX scale type is needed for setImageMatrix to control drawing; any other type would
        // let ImageView place the drawable itself.
        this.setScaleType(ScaleType.MATRIX);

        // The scale detector drives zoom; the gesture detector handles taps, scrolls and flings
        // through the inner listener classes.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mInternalGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event before the pointer bookkeeping below, so a pinch
        // step can call scaleImage before this event's midpoint is updated.
        mScaleDetector.onTouchEvent(ev);
        final int action = ev.getActionMasked();

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Save the ID of the pointer.
                mFirstActivePointerId = ev.getPointerId(ev.getActionIndex());
                // With one finger, the reference point is simply that finger's position.
                mPreviousMidPointX = ev.getX();
                mPreviousMidPointY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any second finger marks the whole gesture as a zoom until the last finger lifts;
                // this is what routes cancels to the internal detector below.
                mCurrentGestureHasZoomed = true;
                // A new second pointer is only adopted if the tracked one is no longer down, so a
                // third finger is ignored while two are tracked.
                if (ev.findPointerIndex(mSecondActivePointerId) == -1) {
                    final int firstPointerMoveIndex = ev.findPointerIndex(mFirstActivePointerId);
                    final int pointerDownIndex = ev.getActionIndex();
                    mSecondActivePointerId = ev.getPointerId(pointerDownIndex);
                    // Resetting the reference to the new midpoint keeps the pan from jumping by
                    // the distance between the fingers.
                    mPreviousMidPointX = (ev.getX(firstPointerMoveIndex) + ev.getX(pointerDownIndex)) * 0.5f;
                    mPreviousMidPointY = (ev.getY(firstPointerMoveIndex) + ev.getY(pointerDownIndex)) * 0.5f;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the first tracked finger lifts, the second takes its place and a
                // replacement for the second slot is searched below.
                final int pointerUp = ev.getPointerId(ev.getActionIndex());
                boolean foundThirdPointer = false;

                if (pointerUp == mFirstActivePointerId) {
                    mFirstActivePointerId = mSecondActivePointerId;
                    mSecondActivePointerId = -1;
                }

                // An untracked finger lifted while both slots are filled, so the tracked pair and
                // its midpoint stay as they are.
                if (mSecondActivePointerId != -1 && pointerUp != mSecondActivePointerId) {
                    break;
                }

                final int pointerCount = ev.getPointerCount();
                if (pointerCount > 1) {
                    // Picks the first remaining pointer that is neither the lifted one nor already
                    // tracked; the loop stops as soon as one is found.
                    for (int pointerIndex = 0; pointerIndex < pointerCount && !foundThirdPointer; pointerIndex++) {
                        final int currentPointerId = ev.getPointerId(pointerIndex);

                        if (pointerUp != currentPointerId && mFirstActivePointerId != currentPointerId && mSecondActivePointerId != currentPointerId) {
                            foundThirdPointer = true;
                            mSecondActivePointerId = currentPointerId;
                        }
                    }
                }

                // The reference point is recomputed for the new pointer set so the next move
                // doesn't pan by a jump.
                final int firstPointerSwipeIndex = ev.findPointerIndex(mFirstActivePointerId);

                if (foundThirdPointer) {
                    final int secondPointerSwipeIndex = ev.findPointerIndex(mSecondActivePointerId);

                    if (firstPointerSwipeIndex != -1 && secondPointerSwipeIndex != -1) {
                        mPreviousMidPointX = (ev.getX(firstPointerSwipeIndex) + ev.getX(secondPointerSwipeIndex)) * 0.5f;
                        mPreviousMidPointY = (ev.getY(firstPointerSwipeIndex) + ev.getY(secondPointerSwipeIndex)) * 0.5f;
                    } else {
                        mPreviousMidPointX = ev.getX(firstPointerSwipeIndex);
                        mPreviousMidPointY = ev.getY(firstPointerSwipeIndex);
                    }
                } else {
                    // No other finger is down, so only the first pointer is tracked and it alone
                    // sets the reference point.
                    mSecondActivePointerId = -1;
                    mPreviousMidPointX = ev.getX(firstPointerSwipeIndex);
                    mPreviousMidPointY = ev.getY(firstPointerSwipeIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // End of gesture: all tracking is cleared, and the next ACTION_DOWN starts fresh.
                mCurrentGestureHasZoomed = false;
                mFirstActivePointerId = mSecondActivePointerId = -1;
                break;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // This view pans by itself when zoomed or when more than one finger is down; a
            // single-finger drag on an unzoomed image is left to the gesture detector, which hands
            // it to the outside listener.
            if (!useExternalScrolling() || ev.getPointerCount() > 1) {
                mIsScrollingWhileNotZoomed = false;
                // Measured from the first ACTION_DOWN of the gesture, not from when a later finger
                // touched.
                final long timeSinceDown = ev.getEventTime() - ev.getDownTime();
                if (timeSinceDown > 50) {
                    // Only try to scroll after at least 50 ms of dragging.
                    final int firstPointerSwipeIndex = ev.findPointerIndex(mFirstActivePointerId);
                    final int secondPointerSwipeIndex = ev.findPointerIndex(mSecondActivePointerId);
                    if (firstPointerSwipeIndex != -1 && secondPointerSwipeIndex != -1) {
                        final float currentMidPointX = (ev.getX(firstPointerSwipeIndex) + ev.getX(secondPointerSwipeIndex)) * 0.5f;
                        final float currentMidPointY = (ev.getY(firstPointerSwipeIndex) + ev.getY(secondPointerSwipeIndex)) * 0.5f;

                        panSlice(currentMidPointX, currentMidPointY);
                    } else if(firstPointerSwipeIndex != -1) {
                        final float currentMidPointX = ev.getX(firstPointerSwipeIndex);
                        final float currentMidPointY = ev.getY(firstPointerSwipeIndex);

                        panSlice(currentMidPointX, currentMidPointY);
                    }
                }
            }
        }

        // Forward events to the internal gesture detector if not currently zooming.
        if (!mCurrentGestureHasZoomed) {
            mInternalGestureDetector.onTouchEvent(ev);
        } else {
            // There is no such thing as a "cancel" in a gesture detector; we use a copy of the event with its action modified instead.
            final MotionEvent tempEvent = MotionEvent.obtain(ev);
            tempEvent.setAction(MotionEvent.ACTION_CANCEL);
            mInternalGestureDetector.onTouchEvent(tempEvent);
            tempEvent.recycle();
            // A zooming gesture is not an outside scroll, so the end-of-gesture refresh below is
            // skipped.
            mIsScrollingWhileNotZoomed = false;
        }

        // For UP and CANCEL the raw action equals the masked one. After a gesture that was
        // scrolled from outside, the image is refreshed once here.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsScrollingWhileNotZoomed) {
                    mIsScrollingWhileNotZoomed = false;

                    updateImage();
                }
                break;
        }

        // Block all touch events from being considered by other views.
        return true;
    }

    /**
     * Returns the current orientation of the Drawable assigned to the parent
     * view.
     *
     * @return The current orientation of the Drawable assigned to the parent
     *         view.
     */
    public ORIENTATION getCurrentOrientation() {
        return mCurrentOrientation;
    }

    /**
     * Manually sets the current orientation of the Drawable assigned to the
     * parent view.
     *
     * @param orientation The new orientation of the Drawable assigned to the
     *                    parent view.
     */
    public void setCurrentOrientation(ORIENTATION orientation) {
        // applyTransformations(false) keeps the current zoom and pan: it turns the image in place
        // around its visible centre, and updateImage then shows the result.
        mCurrentOrientation = orientation;

        applyTransformations(false);
        updateImage();
    }

    /**
     * Translates the currently displayed slice by the distance between the
     * previous and the current touch mid point.
     *
     * @param currentMidPointX Current X coordinate of the touch mid point
     * @param currentMidPointY Current Y coordinate of the touch mid point
     */
    protected void panSlice(float currentMidPointX, float currentMidPointY) {
        // Get current transform matrix coordinates.
        mTransformMatrix.getValues(mNewValues);
        final float postTranslateX = mNewValues[Matrix.MTRANS_X];
        final float postTranslateY = mNewValues[Matrix.MTRANS_Y];

        // Calculate the scrolling delta.
        final float dx = mPreviousMidPointX - currentMidPointX;
        final float dy = mPreviousMidPointY - currentMidPointY;

        // Storing the current point makes each ACTION_MOVE pan only by its own step rather than
        // the total since touch down.
        mPreviousMidPointX = currentMidPointX;
        mPreviousMidPointY = currentMidPointY;

        setSliceTranslation(postTranslateX - dx, postTranslateY - dy);
    }

    /**
     * Translates the currently displayed slice to the specified x and y
     * coordinates.
     *
     * @param translationX X axis translation amount
     * @param translationY Y axis translation amount
     */
    public void setSliceTranslation(float translationX, float translationY) {
        // Keeps a 50 dp strip of the image on screen; at density 2 that is 100 px.
        final float objectMargin = 50 * getResources().getDisplayMetrics().density;
        float minLimitX = 0, minLimitY = 0, maxLimitX = 0, maxLimitY = 0;
        final float noLimit = 10000;
        int intrinsicHeight = 0;
        int intrinsicWidth = 0;
        final Drawable d = getDrawable();

        if (d != null) {
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
        }

        // The matrix translation is where the drawable's origin corner lands, and that corner
        // differs by orientation. Each case shifts the allowed range by the zoomed, possibly
        // swapped, image extent. For UP at zoom 2 with width 500 in a 1080 px view at density 2, X
        // is clamped to [-900, 980], so at either end 100 px of the image stay visible.
        switch (mCurrentOrientation) {
            case UP:
                minLimitX = -mCurrentZoom * intrinsicWidth;
                minLimitY = -mCurrentZoom * intrinsicHeight;
                maxLimitX = getWidth();
                maxLimitY = getHeight();
                break;
            case RIGHT:
                // With the RIGHT fit, drawable point (x, y) goes to (h - y, x) before scaling, so
                // the origin is the top-right corner and X may run up to the view width plus the
                // zoomed height.
                minLimitX = 0;
                minLimitY = -mCurrentZoom * intrinsicWidth;
                maxLimitX = getWidth() + mCurrentZoom * intrinsicHeight;
                maxLimitY = getHeight();
                break;
            case DOWN:
                minLimitX = 0;
                minLimitY = 0;
                maxLimitX = getWidth() + mCurrentZoom * intrinsicWidth;
                maxLimitY = getHeight() + mCurrentZoom * intrinsicHeight;
                break;
            case LEFT:
                minLimitX = -mCurrentZoom * intrinsicHeight;
                minLimitY = 0;
                maxLimitX = getWidth();
                maxLimitY = getHeight() + mCurrentZoom * intrinsicWidth;
                break;
            case UP_MIRRORED:
                minLimitX = 0;
                minLimitY = -mCurrentZoom * intrinsicHeight;
                maxLimitX = getWidth() + mCurrentZoom * intrinsicWidth;
                maxLimitY = getHeight();
                break;
            case RIGHT_MIRRORED:
                minLimitX = 0;
                minLimitY = 0;
                maxLimitX = getWidth() + mCurrentZoom * intrinsicHeight;
                maxLimitY = getHeight() + mCurrentZoom * intrinsicWidth;
                break;
            case DOWN_MIRRORED:
                minLimitX = -mCurrentZoom * intrinsicWidth;
                minLimitY = 0;
                maxLimitX = getWidth();
                maxLimitY = getHeight() + mCurrentZoom * intrinsicHeight;
                break;
            case LEFT_MIRRORED:
                minLimitX = -mCurrentZoom * intrinsicHeight;
                minLimitY = -mCurrentZoom * intrinsicWidth;
                maxLimitX = getWidth();
                maxLimitY = getHeight();
                break;
            default:
                // Every current orientation has its own case; this wide ±10000 range only applies
                // to a value with no case.
                minLimitX = -noLimit;
                minLimitY = -noLimit;
                maxLimitX = noLimit;
                maxLimitY = noLimit;
                break;
        }

        // The margin narrows the range from both sides. If the range is shorter than twice the
        // margin, min ends up above max and the clamp below always returns the min limit.
        minLimitX += objectMargin;
        minLimitY += objectMargin;

        maxLimitX -= objectMargin;
        maxLimitY -= objectMargin;

        final float fixedTranslationX = Math.max(Math.min(translationX, maxLimitX), minLimitX);
        final float fixedTranslationY = Math.max(Math.min(translationY, maxLimitY), minLimitY);

        mTransformMatrix.getValues(mNewValues);

        final float curTransX = mNewValues[Matrix.MTRANS_X];
        final float curTransY = mNewValues[Matrix.MTRANS_Y];

        // The matrix is only written and redrawn when the clamped translation differs, so moves
        // held at a limit don't call updateImage or the update listener.
        if (curTransX != fixedTranslationX || curTransY != fixedTranslationY) {
            mNewValues[Matrix.MTRANS_X] = fixedTranslationX;
            mNewValues[Matrix.MTRANS_Y] = fixedTranslationY;

            mTransformMatrix.setValues(mNewValues);

            updateImage();
        }
    }

    /**
     * Builds an animator but does not start it. The animator runs a value from 0 to 100 and moves
     * translation, scale and skew in a straight line from the matrix as it is now to the targets;
     * for example transX from 0 to 200 has a step of 2 and is 100 at value 50. The start values
     * are taken now, not at start, and the perspective entries stay as captured.
     */
    protected ValueAnimator createSliceAnimation(long duration, final float finalTransX, final float finalTransY,
                                                final float finalScaleX, final float finalScaleY, final float finalSkewX, final float finalSkewY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        // With ValueAnimator's default interpolator, the motion eases in and out rather than
        // running at an even speed.
        animator.setDuration(duration);

        final float[] startMatrixValues = new float[9];
        final float[] currentMatrixValues = new float[9];

        mTransformMatrix.getValues(startMatrixValues);
        mTransformMatrix.getValues(currentMatrixValues);

        final float transXStep = (finalTransX - startMatrixValues[Matrix.MTRANS_X]) / 100;
        final float transYStep = (finalTransY - startMatrixValues[Matrix.MTRANS_Y]) / 100;
        final float scaleXStep = (finalScaleX - startMatrixValues[Matrix.MSCALE_X]) / 100;
        final float scaleYStep = (finalScaleY - startMatrixValues[Matrix.MSCALE_Y]) / 100;
        final float skewXStep = (finalSkewX - startMatrixValues[Matrix.MSKEW_X]) / 100;
        final float skewYStep = (finalSkewY - startMatrixValues[Matrix.MSKEW_Y]) / 100;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                currentMatrixValues[Matrix.MTRANS_X] = startMatrixValues[Matrix.MTRANS_X] + transXStep * value;
                currentMatrixValues[Matrix.MTRANS_Y] = startMatrixValues[Matrix.MTRANS_Y] + transYStep * value;
                currentMatrixValues[Matrix.MSCALE_X] = startMatrixValues[Matrix.MSCALE_X] + scaleXStep * value;
                currentMatrixValues[Matrix.MSCALE_Y] = startMatrixValues[Matrix.MSCALE_Y] + scaleYStep * value;
                currentMatrixValues[Matrix.MSKEW_X] = startMatrixValues[Matrix.MSKEW_X] + skewXStep * value;
                currentMatrixValues[Matrix.MSKEW_Y] = startMatrixValues[Matrix.MSKEW_Y] + skewYStep * value;

                // Each frame overwrites mTransformMatrix and redraws; mCurrentZoom is not
                // recomputed by these frames.
                mTransformMatrix.setValues(currentMatrixValues);

                updateImage();
            }
        });

        return animator;
    }

    /**
     * Maps the touched point through the fitted matrix, so touchedX and touchedY are taken in
     * drawable coordinates. Where that point would fall outside the box from canvasX/canvasY to
     * maxWidth/maxHeight, the fitted translation is shifted so the point sits 28 dp inside the
     * nearer edge. The view then animates over 500 ms back to the fitted scale and skew at that
     * translation.
     */
    public void isolatePointInCanvas(float touchedX, float touchedY, float canvasX, float canvasY, float maxWidth, float maxHeight) {
        final float[] startMatrixValues = new float[9];
        getImageMatrix().getValues(startMatrixValues);

        final float startScaleX = startMatrixValues[Matrix.MSCALE_X];
        final float startScaleY = startMatrixValues[Matrix.MSCALE_Y];
        final float startTransX = startMatrixValues[Matrix.MTRANS_X];
        final float startTransY = startMatrixValues[Matrix.MTRANS_Y];

        final float postTransformsScaleX = mPostTransformsInitialMatrixValues[Matrix.MSCALE_X];
        final float postTransformsScaleY = mPostTransformsInitialMatrixValues[Matrix.MSCALE_Y];
        final float postTransformsTransX = mPostTransformsInitialMatrixValues[Matrix.MTRANS_X];
        final float postTransformsTransY = mPostTransformsInitialMatrixValues[Matrix.MTRANS_Y];
        final float postTransformsSkewX = mPostTransformsInitialMatrixValues[Matrix.MSKEW_X];
        final float postTransformsSkewY = mPostTransformsInitialMatrixValues[Matrix.MSKEW_Y];

        final float[] points = new float[2];
        points[0] = touchedX;
        points[1] = touchedY;

        mPostTransformsInitialMatrix.mapPoints(points);

        final float sliceX = points[0];
        final float sliceY = points[1];

        // 28 dp in pixels, for example 56 px at density 2.
        final float offsetBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());

        final float scaledTransX;
        final float scaledTransY;

        // Example at density 2 with canvasX 0: a point mapped to sliceX = -40 gives a translation
        // of the fitted value + 96, which puts the point at x = 56.
        if (sliceX < canvasX) {
            scaledTransX = postTransformsTransX + (canvasX + offsetBorder - sliceX);
        } else if (sliceX > maxWidth) {
            scaledTransX = postTransformsTransX + (maxWidth - offsetBorder - sliceX);
        } else {
            scaledTransX = postTransformsTransX;
        }

        if (sliceY < canvasY) {
            scaledTransY = postTransformsTransY + (canvasY + offsetBorder - sliceY);
        } else if (sliceY > maxHeight) {
            scaledTransY = postTransformsTransY + (maxHeight - offsetBorder - sliceY);
        } else {
            scaledTransY = postTransformsTransY;
        }

        // The animation only runs if the target differs by more than 0.1 px in translation or
        // 0.00001 in scale, so a tap on a point already inside the box at the fitted zoom does
        // nothing.
        if (Math.abs(scaledTransX - startTransX) > 0.1f || Math.abs(scaledTransY - startTransY) > 0.1f
                || Math.abs(postTransformsScaleX - startScaleX) > 0.00001f || Math.abs(postTransformsScaleY - startScaleY) > 0.00001f) {
            final ValueAnimator animator = createSliceAnimation(500, scaledTransX, scaledTransY, postTransformsScaleX, postTransformsScaleY, postTransformsSkewX, postTransformsSkewY);
            animator.start();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Size changes are found while drawing, so a new layout or drawable is fitted again before
        // this frame is drawn.
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // With no drawable, both sizes stay 0, and updateImage will return early.
        int drawableHeight = 0;
        int drawableWidth = 0;
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        }

        if (mPreviousWidth != viewWidth || mPreviousHeight != viewHeight || mPreviousIntrinsicWidth != drawableWidth || mPreviousIntrinsicHeight != drawableHeight) {
            mMustReset = true;
            mPreviousWidth = viewWidth;
            mPreviousHeight = viewHeight;
            mPreviousIntrinsicWidth = drawableWidth;
            mPreviousIntrinsicHeight = drawableHeight;
        }
        // If updateImage returned early on a zero size, mMustReset is still true and the fit is
        // tried again on the next draw.
        if (mMustReset) {
            updateImage();
        }

        super.onDraw(canvas);
    }

    /**
     * Only stored here: the new size takes effect at the next applyTransformations, such as a
     * reset or an orientation change, and no redraw is requested.
     */
    public void setCanvasSize(Integer canvasWidth, Integer canvasHeight) {
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
    }

    /**
     * Updates the transformation matrix assigned to this view to match the
     * newly updated zoom and scroll locations as well as the current
     * orientation setting.
     */
    public void updateImage() {
        int intrinsicHeight = 0;
        int intrinsicWidth = 0;
        final Drawable d = getDrawable();
        final float viewHeight = getHeight();
        final float viewWidth = getWidth();

        if (d != null) {
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
        }

        // Nothing is applied and mMustReset is kept until the view and drawable both have nonzero
        // sizes, and in that case no listener fires either.
        if (intrinsicWidth == 0 || intrinsicHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }

        if (mMustReset) {
            // A reset rebuilds the matrix from the fitted state and throws away any zoom or pan.
            applyTransformations(true);

            mMustReset = false;

            if (mOnResetZoomListener != null) {
                mOnResetZoomListener.onResetZoom();
            }
        }

        // Every change made to mTransformMatrix reaches the screen only through this call.
        setImageMatrix(mTransformMatrix);

        if(mOnUpdateListener != null) {
            mOnUpdateListener.onUpdated();
        }
    }

    /**
     * Checks if the parent view is currently being scrolled while the image is not zoomed.
     *
     * @return The scrolling status.
     */
    public boolean isScrollingWhileNotZoomed() {
        return mIsScrollingWhileNotZoomed;
    }

    /**
     * Checks if the image is currently zoomed from its initial state both in and out.
     *
     * @return The zoom status.
     */
    public boolean isZoomed() {
        // Being within 0.01 of mMinZoom counts as not zoomed; with a minimum of 0.4, a zoom of
        // 0.405 is not zoomed. After a reset, mMinZoom equals the fitted zoom.
        return !(Math.abs(mMinZoom - mCurrentZoom) < 0.01);
    }

    /**
     * Checks if the parent view should scroll instead of the current image.
     *
     * @return True if the parent view should scroll.
     */
    public boolean useExternalScrolling() {
        // While true, onTouchEvent skips its own single-finger pan, and GestureListener hands
        // scrolls and flings to the outside listener.
        return !isZoomed();
    }

    public boolean currentGestureHasZoomed() {
        return mCurrentGestureHasZoomed;
    }

    /**
     * The listener receives the events that GestureListener passes on; null stops all forwarding.
     */
    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        mGestureListener = listener;
    }

    /**
     * Resets the image and all zooming and scrolling related values to their
     * initial state.
     */
    public void resetImage() {
        // The rebuild only happens if the view and drawable already have sizes; otherwise onDraw
        // performs it later because mMustReset stays set.
        mMustReset = true;

        updateImage();
    }


    /**
     * Resets the image and all zooming and scrolling related values to their
     * initial state and sets the slice orientation back to UP.
     */
    public void resetImageToDefault() {
        // mPreviousOrientation is left as it is; the reset path skips the undo step and overwrites
        // that field at its end.
        mCurrentOrientation = ORIENTATION.UP;
        resetImage();
    }

    /**
     * Applies the current orientation to the transformation matrix, either
     * starting from the initial fitted state or from the current one.
     */
    protected void applyTransformations(final boolean usePostTransformsValues) {
        // In reset mode (true), the fitted matrix is built and copied into mTransformMatrix.
        // Otherwise zoom and pan are kept: the previous orientation is undone about the current
        // visible centre, the fitted matrix is rebuilt, and the new orientation is applied about
        // the centre. Both modes end by recomputing the zoom bounds.
        int intrinsicHeight = 0;
        int intrinsicWidth = 0;
        final Drawable d = getDrawable();

        if (d != null) {
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
        }


        if (!usePostTransformsValues) {
            mTransformMatrix.getValues(mNewValues);

            // The pivot is the drawable centre mapped through the current matrix, so turning
            // around it keeps the visible centre in place.
            mSliceMiddleCoordinates[0] = intrinsicWidth * 0.5f;
            mSliceMiddleCoordinates[1] = intrinsicHeight * 0.5f;

            mTransformMatrix.mapPoints(mSliceMiddleCoordinates);

            // Needed by the mirrored cases, whose flip in drawable space moves the image by its
            // zoomed width.
            final float realScale = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

            // Undo the transformation of the previous orientation.
            switch (mPreviousOrientation) {
                case UP:
                    break;
                case DOWN:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    // Each undo turns the opposite way from its apply block further down; DOWN
                    // applies 180 and undoes 180.
                    mTransformMatrix.postRotate(180);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case LEFT:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case RIGHT:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(-90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case UP_MIRRORED:
                    // preScale(-1, 1) flips the drawable about its own x = 0, which moves the
                    // whole image by one zoomed width; the postTranslate after it moves it back.
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(-realScale * intrinsicWidth, 0);
                    break;
                case RIGHT_MIRRORED:
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(0, -realScale * intrinsicWidth);
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(-90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case DOWN_MIRRORED:
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(realScale * intrinsicWidth, 0);
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(180);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case LEFT_MIRRORED:
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(0, realScale * intrinsicWidth);
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
            }
        }

        float centeringSourceWidth;
        float centeringSourceHeight;
        Integer adjustedCanvasWidth;
        Integer adjustedCanvasHeight;

        // Rotating by 90 or 270 degrees swaps the source dimensions; the canvas size is only used for the other orientations.
        switch (mCurrentOrientation) {
            case UP:
            case DOWN:
            case UP_MIRRORED:
            case DOWN_MIRRORED:
                centeringSourceWidth = intrinsicWidth;
                centeringSourceHeight = intrinsicHeight;
                adjustedCanvasWidth = mCanvasWidth;
                adjustedCanvasHeight = mCanvasHeight;
                break;
            case RIGHT:
            case LEFT:
            case RIGHT_MIRRORED:
            case LEFT_MIRRORED:
                centeringSourceWidth = intrinsicHeight;
                centeringSourceHeight = intrinsicWidth;
                adjustedCanvasWidth = null;
                adjustedCanvasHeight = null;
                break;
            default:
                centeringSourceWidth = intrinsicWidth;
                centeringSourceHeight = intrinsicHeight;
                adjustedCanvasWidth = mCanvasWidth;
                adjustedCanvasHeight = mCanvasHeight;
                break;
        }

        // The drawable rectangle uses the swapped dimensions for quarter turns, so the turned
        // image is fitted by its on-screen shape.
        mDrawableRect.set(0, 0, centeringSourceWidth, centeringSourceHeight);
        mViewRect.set(0, 0, getWidth(), getHeight());

        if (adjustedCanvasWidth != null && adjustedCanvasHeight != null) {
            mCanvasRect.set(0, 0, adjustedCanvasWidth, adjustedCanvasHeight);

            // Canvas case: the drawable is first fitted and centred in the canvas, then the canvas
            // in the view. For example, a 1000x500 drawable in a 500x1000 canvas and a 400x400
            // view gets scale 0.2 at (100, 150), so it is sized by the canvas and not by the view.
            mCanvasTransformMatrix.setRectToRect(mDrawableRect, mCanvasRect, Matrix.ScaleToFit.CENTER);
            mCanvasTransformMatrix.getValues(mCanvasInitialMatrixValues);

            mPostTransformsInitialMatrix.setRectToRect(mCanvasRect, mViewRect, Matrix.ScaleToFit.CENTER);
            // The pre-operations put the drawable-to-canvas step before the canvas-to-view step,
            // giving view = canvasToView(canvasTrans + canvasScale * p).
            mPostTransformsInitialMatrix.preTranslate(mCanvasInitialMatrixValues[Matrix.MTRANS_X], mCanvasInitialMatrixValues[Matrix.MTRANS_Y]);
            mPostTransformsInitialMatrix.preScale(mCanvasInitialMatrixValues[Matrix.MSCALE_X], mCanvasInitialMatrixValues[Matrix.MSCALE_Y]);
        } else {
            // Without a canvas, the drawable is fitted and centred directly in the view with its
            // aspect ratio kept.
            mPostTransformsInitialMatrix.setRectToRect(mDrawableRect, mViewRect, Matrix.ScaleToFit.CENTER);
        }

        switch (mCurrentOrientation) {
            case UP:
                break;
            case RIGHT:
                // The pre-operations turn the drawable so its turned bounds start at the origin
                // before fitting; for RIGHT, (x, y) becomes (h - y, x), which fills the h by w
                // box.
                mPostTransformsInitialMatrix.preRotate(90);
                mPostTransformsInitialMatrix.preTranslate(0, -intrinsicHeight);
                break;
            case DOWN:
                mPostTransformsInitialMatrix.preRotate(180);
                mPostTransformsInitialMatrix.preTranslate(-intrinsicWidth, -intrinsicHeight);
                break;
            case LEFT:
                mPostTransformsInitialMatrix.preRotate(-90);
                mPostTransformsInitialMatrix.preTranslate(-intrinsicWidth, 0);
                break;
            case UP_MIRRORED:
                mPostTransformsInitialMatrix.preScale(-1, 1);
                mPostTransformsInitialMatrix.preTranslate(-intrinsicWidth, 0);
                break;
            case RIGHT_MIRRORED:
                mPostTransformsInitialMatrix.preRotate(90);
                mPostTransformsInitialMatrix.preScale(-1, 1);
                mPostTransformsInitialMatrix.preTranslate(-intrinsicWidth, -intrinsicHeight);
                break;
            case DOWN_MIRRORED:
                // A vertical flip, which equals a 180-degree turn of the horizontal mirror.
                mPostTransformsInitialMatrix.preScale(1, -1);
                mPostTransformsInitialMatrix.preTranslate(0, -intrinsicHeight);
                break;
            case LEFT_MIRRORED:
                // Turning -90 after flipping x maps (x, y) to (y, x), which already lies inside
                // the h by w box, so no translate is needed.
                mPostTransformsInitialMatrix.preRotate(-90);
                mPostTransformsInitialMatrix.preScale(-1, 1);
                break;
        }

        // Stored so that double tap, isolatePointInCanvas and the zoom bounds below can read the
        // fitted state.
        mPostTransformsInitialMatrix.getValues(mPostTransformsInitialMatrixValues);

        if (usePostTransformsValues) {
            // Reset mode: the view starts exactly at the fitted matrix.
            mTransformMatrix.setValues(mPostTransformsInitialMatrixValues);
        } else {
            mTransformMatrix.getValues(mNewValues);

            // The pivot is mapped again because the undo step above may have moved the image.
            mSliceMiddleCoordinates[0] = intrinsicWidth * 0.5f;
            mSliceMiddleCoordinates[1] = intrinsicHeight * 0.5f;

            mTransformMatrix.mapPoints(mSliceMiddleCoordinates);

            final float realScale = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

            // Applies the new orientation about the visible centre, turning the other way from the
            // undo cases; mirrored cases turn first, then flip and shift back by one zoomed width.
            switch (mCurrentOrientation) {
                case UP:
                    break;
                case DOWN:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(180);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case LEFT:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(-90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case RIGHT:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    break;
                case UP_MIRRORED:
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(realScale * intrinsicWidth, 0);
                    break;
                case RIGHT_MIRRORED:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(0, realScale * intrinsicWidth);
                    break;
                case DOWN_MIRRORED:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(180);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(-realScale * intrinsicWidth, 0);
                    break;
                case LEFT_MIRRORED:
                    mTransformMatrix.postTranslate(-mSliceMiddleCoordinates[0], -mSliceMiddleCoordinates[1]);
                    mTransformMatrix.postRotate(-90);
                    mTransformMatrix.postTranslate(mSliceMiddleCoordinates[0], mSliceMiddleCoordinates[1]);
                    mTransformMatrix.preScale(-1, 1);
                    mTransformMatrix.postTranslate(0, -realScale * intrinsicWidth);
                    break;
            }
        }

        mTransformMatrix.getValues(mNewValues);

        // Example: fitted zoom 0.4 and current zoom 1.2 give min 0.4 and max 10, so zoom-out stops
        // at the fitted size unless the image is already smaller.
        mCurrentZoom = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);
        final float startingPointZoom = getRealScale(mPostTransformsInitialMatrixValues[Matrix.MSCALE_X], mPostTransformsInitialMatrixValues[Matrix.MSKEW_Y]);

        mMinZoom = Math.min(mCurrentZoom, startingPointZoom);
        mMaxZoom = Math.max(mCurrentZoom, MAX_ZOOM);
        // Any widened temporary bounds are dropped whenever the matrix is rebuilt.
        mTemporaryMinZoom = mMinZoom;
        mTemporaryMaxZoom = mMaxZoom;

        // From here on, the next call with false will undo this orientation.
        mPreviousOrientation = mCurrentOrientation;
    }

    /**
     * Zooms in or out the view from the specified focus coordinates by the
     * specified amount.
     *
     * @param scaleFactor Zooming scaling factor.
     * @param focusX      The X coordinate of the central zooming focus.
     * @param focusY      The Y coordinate of the central zooming focus.
     */
    public void scaleImage(float scaleFactor, float focusX, float focusY) {
        // The scale is tried on a copy so mTransformMatrix stays untouched if the result falls
        // outside the bounds.
        mTempMatrix.set(mTransformMatrix);

        mTempMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

        mTempMatrix.getValues(mNewValues);

        final float realTempScale = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

        final float fixedMin = Math.min(mMinZoom, mTemporaryMinZoom);
        final float fixedMax = Math.max(mMaxZoom, mTemporaryMaxZoom);

        // Outside the (possibly widened) bounds, setImageZoom clamps it. For example, zoom 9 times
        // 1.2 is 10.8, so the image is scaled to exactly 10 about the focus instead.
        if (realTempScale < fixedMin || realTempScale > fixedMax) {
            setImageZoom(realTempScale, focusX, focusY);

            return;
        }

        // An unchanged scale is ignored, which skips an updateImage and the update listener call.
        if (realTempScale == mCurrentZoom) {
            return;
        }

        mTransformMatrix.set(mTempMatrix);

        // mNewValues still holds the values of mTempMatrix here, which are now those of
        // mTransformMatrix.
        mCurrentZoom = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

        // Once the zoom is back inside the permanent bounds, each temporary bound falls back to
        // it, so a widening only lasts while it is in use.
        if (mCurrentZoom > mMinZoom) {
            mTemporaryMinZoom = mMinZoom;
        }

        if (mCurrentZoom < mMaxZoom) {
            mTemporaryMaxZoom = mMaxZoom;
        }

        updateImage();
    }

    /**
     * Sets location-specific temporary min and max zooming values while not saving the new constraints
     *
     * @param newMinZoom The new min zoom value
     */
    public void setTemporaryMinMaxZoom(float newMinZoom) {
        // A single value widens one side only. With bounds 0.4 to 10, an argument of 0.2 gives 0.2
        // to 10 and 12 gives 0.4 to 12; a value in between resets both to the permanent bounds.
        mTemporaryMinZoom = Math.min(mMinZoom, newMinZoom);
        mTemporaryMaxZoom = Math.max(mMaxZoom, newMinZoom);
    }

    /**
     * Directly zooms the view to the specified level around the specified coordinates
     *
     * @param newZoom      The new zoom level
     * @param zoomingFocusX The X coordinate of the central zooming focus.
     * @param zoomingFocusY The Y coordinate of the central zooming focus.
     */
    public void setImageZoom(float newZoom, float zoomingFocusX, float zoomingFocusY) {
        // Clamps to [min(mMinZoom, mTemporaryMinZoom), max(mMaxZoom, mTemporaryMaxZoom)], written
        // as max(lower, min(value, upper)).
        float newZoomFixed = Math.max(Math.min(mMinZoom, mTemporaryMinZoom), Math.min(newZoom, Math.max(mMaxZoom, mTemporaryMaxZoom)));

        if (newZoomFixed == mCurrentZoom) {
            return;
        }

        mTransformMatrix.getValues(mNewValues);

        // Turns the absolute target into a relative factor using the matrix's own real scale; a
        // matrix at 0.8 with target 2.4 is post-scaled by 3 about the focus.
        float deltaScale = newZoomFixed / getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

        mTransformMatrix.postScale(deltaScale, deltaScale, zoomingFocusX, zoomingFocusY);

        mTransformMatrix.getValues(mNewValues);

        mCurrentZoom = getRealScale(mNewValues[Matrix.MSCALE_X], mNewValues[Matrix.MSKEW_Y]);

        if (mCurrentZoom > mMinZoom) {
            mTemporaryMinZoom = mMinZoom;
        }

        if (mCurrentZoom < mMaxZoom) {
            mTemporaryMaxZoom = mMaxZoom;
        }

        updateImage();
    }

    /**
     * Setters for the optional callbacks; passing null turns a callback off.
     */
    public void setOnUpdateListener(OnUpdateListener listener) {
        mOnUpdateListener = listener;
    }

    public void setOnStartZoomListener(OnStartZoomListener listener) {
        mOnStartZoomListener = listener;
    }

    public void setOnResetZoomListener(OnResetZoomListener listener) {
        mOnResetZoomListener = listener;
    }

    /**
     * Mirrors the image horizontally and reflects the change in the hidden slice orientation variable.
     */
    public void switchHorizontalMirror() {
        // Pairs each state with its horizontal mirror (RIGHT with LEFT_MIRRORED, UP with
        // UP_MIRRORED), so calling twice restores the start; applyTransformations(false) keeps
        // zoom and pan.
        switch (mCurrentOrientation) {
            case UP:
                mCurrentOrientation = ORIENTATION.UP_MIRRORED;
                break;
            case RIGHT:
                mCurrentOrientation = ORIENTATION.LEFT_MIRRORED;
                break;
            case DOWN:
                mCurrentOrientation = ORIENTATION.DOWN_MIRRORED;
                break;
            case LEFT:
                mCurrentOrientation = ORIENTATION.RIGHT_MIRRORED;
                break;
            case UP_MIRRORED:
                mCurrentOrientation = ORIENTATION.UP;
                break;
            case RIGHT_MIRRORED:
                mCurrentOrientation = ORIENTATION.LEFT;
                break;
            case DOWN_MIRRORED:
                mCurrentOrientation = ORIENTATION.DOWN;
                break;
            case LEFT_MIRRORED:
                mCurrentOrientation = ORIENTATION.RIGHT;
                break;
        }

        applyTransformations(false);
        updateImage();
    }

    /**
     * Mirrors the image vertically and reflects the change in the hidden slice orientation variable.
     */
    public void switchVerticalMirror() {
        // Pairs each state with its vertical mirror (UP with DOWN_MIRRORED, RIGHT with
        // RIGHT_MIRRORED); calling twice restores the start.
        switch (mCurrentOrientation) {
            case UP:
                mCurrentOrientation = ORIENTATION.DOWN_MIRRORED;
                break;
            case RIGHT:
                mCurrentOrientation = ORIENTATION.RIGHT_MIRRORED;
                break;
            case DOWN:
                mCurrentOrientation = ORIENTATION.UP_MIRRORED;
                break;
            case LEFT:
                mCurrentOrientation = ORIENTATION.LEFT_MIRRORED;
                break;
            case UP_MIRRORED:
                mCurrentOrientation = ORIENTATION.DOWN;
                break;
            case RIGHT_MIRRORED:
                mCurrentOrientation = ORIENTATION.RIGHT;
                break;
            case DOWN_MIRRORED:
                mCurrentOrientation = ORIENTATION.UP;
                break;
            case LEFT_MIRRORED:
                mCurrentOrientation = ORIENTATION.LEFT;
                break;
        }

        applyTransformations(false);
        updateImage();
    }

    /**
     * Rotates the image 90 degree counterclockwise and reflects the change in the hidden slice orientation variable.
     */
    public void rotateLeft() {
        // Steps UP to LEFT to DOWN to RIGHT to UP, and the mirrored states through the same cycle,
        // so four calls restore the start.
        switch (mCurrentOrientation) {
            case UP:
                mCurrentOrientation = ORIENTATION.LEFT;
                break;
            case RIGHT:
                mCurrentOrientation = ORIENTATION.UP;
                break;
            case DOWN:
                mCurrentOrientation = ORIENTATION.RIGHT;
                break;
            case LEFT:
                mCurrentOrientation = ORIENTATION.DOWN;
                break;
            case UP_MIRRORED:
                mCurrentOrientation = ORIENTATION.LEFT_MIRRORED;
                break;
            case RIGHT_MIRRORED:
                mCurrentOrientation = ORIENTATION.UP_MIRRORED;
                break;
            case DOWN_MIRRORED:
                mCurrentOrientation = ORIENTATION.RIGHT_MIRRORED;
                break;
            case LEFT_MIRRORED:
                mCurrentOrientation = ORIENTATION.DOWN_MIRRORED;
                break;
        }

        applyTransformations(false);
        updateImage();
    }

    /**
     * Rotates the image 90 degree clockwise and reflects the change in the hidden slice orientation variable.
     */
    public void rotateRight() {
        // Steps UP to RIGHT to DOWN to LEFT to UP, and the mirrored states through the same cycle;
        // each step is the reverse of rotateLeft.
        switch (mCurrentOrientation) {
            case UP:
                mCurrentOrientation = ORIENTATION.RIGHT;
                break;
            case RIGHT:
                mCurrentOrientation = ORIENTATION.DOWN;
                break;
            case DOWN:
                mCurrentOrientation = ORIENTATION.LEFT;
                break;
            case LEFT:
                mCurrentOrientation = ORIENTATION.UP;
                break;
            case UP_MIRRORED:
                mCurrentOrientation = ORIENTATION.RIGHT_MIRRORED;
                break;
            case RIGHT_MIRRORED:
                mCurrentOrientation = ORIENTATION.DOWN_MIRRORED;
                break;
            case DOWN_MIRRORED:
                mCurrentOrientation = ORIENTATION.LEFT_MIRRORED;
                break;
            case LEFT_MIRRORED:
                mCurrentOrientation = ORIENTATION.UP_MIRRORED;
                break;
        }

        applyTransformations(false);
        updateImage();
    }

    /**
     * For a uniform scale s turned by t, MSCALE_X is s·cos t and MSKEW_Y is s·sin t, so this
     * returns s at any angle; at scale 2 turned 90 degrees the values are 0 and 2 and the result
     * is 2.
     */
    public static float getRealScale(float xScale, float xSkew) {
        return (float) Math.sqrt(xScale * xScale + xSkew * xSkew);
    }

    /**
     * Returning true from onScaleBegin lets the pinch go ahead. Returning true from onScale marks
     * the step as used, so each later scale factor is relative to the previous step.
     */
    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin (final ScaleGestureDetector detector) {
            if (mOnStartZoomListener != null) {
                mOnStartZoomListener.onStartZoom();
            }

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Passes gesture callbacks to mGestureListener and returns true while none is set. Scroll and
     * fling are only passed on while the image is not zoomed, and double tap is handled here.
     */
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            return (mGestureListener != null) ? mGestureListener.onDown(e) : true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return (mGestureListener != null) ? mGestureListener.onSingleTapUp(e) : true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            boolean result = true;

            if (mGestureListener != null && useExternalScrolling()) {
                // Marks the gesture as scrolled from outside, so onTouchEvent refreshes the image
                // once at ACTION_UP.
                mIsScrollingWhileNotZoomed = true;
                result = mGestureListener.onScroll(e1, e2, distanceX, distanceY);
            }

            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return (mGestureListener != null && useExternalScrolling()) ? mGestureListener.onFling(e1, e2, velocityX, velocityY) : true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return (mGestureListener != null) ? mGestureListener.onSingleTapConfirmed(e) : true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // Unzoomed: zoom in to three times the current zoom about the tap. Zoomed: animate
            // back to the fitted matrix and reset.
            if (!isZoomed()) {
                if (mOnStartZoomListener != null) {
                    mOnStartZoomListener.onStartZoom();
                }

                final float focusX = e.getX();
                final float focusY = e.getY();
                final float acceptableZoomOut = mCurrentZoom;

                // Over 500 ms, each frame calls setImageZoom with an absolute zoom, which clamps
                // it; fitted at 0.4, the image ends at 1.2.
                ValueAnimator animator = ValueAnimator.ofFloat(acceptableZoomOut, acceptableZoomOut * 3.0f);
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();

                        setImageZoom(value, focusX, focusY);
                    }
                });

                animator.start();
            } else {
                // The animation only moves the matrix values; the reset on end rebuilds the matrix
                // and the zoom fields. A cancelled animation does not reset.
                ValueAnimator animator = createSliceAnimation(500, mPostTransformsInitialMatrixValues[Matrix.MTRANS_X], mPostTransformsInitialMatrixValues[Matrix.MTRANS_Y],
                        mPostTransformsInitialMatrixValues[Matrix.MSCALE_X], mPostTransformsInitialMatrixValues[Matrix.MSCALE_Y],
                        mPostTransformsInitialMatrixValues[Matrix.MSKEW_X], mPostTransformsInitialMatrixValues[Matrix.MSKEW_Y]);

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetImage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                animator.start();
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Ignore double tap events while the image is zoomed.
            return (isZoomed() || mGestureListener == null) ? true : mGestureListener.onDoubleTapEvent(e);
        }
    }
}
