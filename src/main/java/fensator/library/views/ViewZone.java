/*
 * A movable, resizable selection frame drawn as an outline inset by mRectPadding, with eight
 * gradient-filled anchor dots on its corners and edge midpoints and a close button in the
 * top-right padding. On ACTION_DOWN a touch listener picks whichever of nine points is nearest to
 * the touch: the centre or one of eight edge points. The centre means drag-to-move, and any other
 * point resizes along the axes its UserResizableViewAnchorPoint marks. Moves and resizes change
 * the view's X/Y and layout params in parent coordinates and store the size in
 * mDesiredWidth/mDesiredHeight, which onMeasure then forces. onSizeChanged rebuilds the outline
 * and anchor geometry that onDraw paints.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fensator.library.R;

public class ViewZone extends ViewGroup {
    /**
     * Each anchor holds signed factors (adjustsX, adjustsY, adjustsW, adjustsH). adjustsW and
     * adjustsH set which drag direction grows the width or height. When adjustsX or adjustsY is 1,
     * the left or top edge moves by the opposite of that growth, so the far edge stays put.
     * NO_RESIZE is all zero, which isResizing reads as a move.
     */
    protected static final UserResizableViewAnchorPoint NO_RESIZE = new UserResizableViewAnchorPoint(0, 0, 0, 0);
    /**
     * Example: dragging from (100,100) to (90,95) gives dW = 10, dX = -10, dH = 5 and dY = -5, so
     * the zone grows up and left while its lower-right corner stays fixed.
     */
    protected static final UserResizableViewAnchorPoint UPPER_LEFT = new UserResizableViewAnchorPoint(1, 1, 1, -1);
    protected static final UserResizableViewAnchorPoint UPPER_MIDDLE = new UserResizableViewAnchorPoint(0, 1, 0, -1);
    protected static final UserResizableViewAnchorPoint UPPER_RIGHT = new UserResizableViewAnchorPoint(0, 1, -1, -1);
    protected static final UserResizableViewAnchorPoint MIDDLE_LEFT = new UserResizableViewAnchorPoint(1, 0, 1, 0);
    /**
     * A width factor of -1 makes dW = current.x - previous.x, so dragging right widens the zone
     * while X is left alone.
     */
    protected static final UserResizableViewAnchorPoint MIDDLE_RIGHT = new UserResizableViewAnchorPoint(0, 0, -1, 0);
    protected static final UserResizableViewAnchorPoint LOWER_LEFT = new UserResizableViewAnchorPoint(1, 0, 1, 1);
    protected static final UserResizableViewAnchorPoint LOWER_MIDDLE = new UserResizableViewAnchorPoint(0, 0, 0, 1);
    protected static final UserResizableViewAnchorPoint LOWER_RIGHT = new UserResizableViewAnchorPoint(0, 0, -1, 1);

    /**
     * The size resetSize applies: 150dp on each side, rounded to whole pixels.
     */
    protected int mDefaultWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            150, getResources().getDisplayMetrics()));
    protected int mDefaultHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            150, getResources().getDisplayMetrics()));

    protected int mRectPadding;
    protected int mAnchorSize;
    /**
     * Stays at -1 (any non-positive value) until the user resizes or resetSize runs; until then
     * onMeasure uses the parent's spec, and afterwards it forces this exact pixel size.
     */
    protected int mDesiredWidth = -1;
    protected int mDesiredHeight = -1;
    /**
     * Lower bound for a resize, set in initView to three paddings (72dp at 24dp padding), so the
     * outline keeps at least one padding's width inside.
     */
    protected float mMinWidth;
    protected float mMinHeight;

    protected int mAnchorStartGradientColor;
    protected int mAnchorEndGradientColor;

    protected Paint mViewZoneRectDrawPaint = new Paint();
    protected Paint mViewZoneAnchorDrawPaint = new Paint();

    protected Rect mViewZoneRect = new Rect();
    /**
     * Filled in onSizeChanged in this order: upper-left, upper-middle, upper-right, middle-left,
     * middle-right, lower-left, lower-middle, lower-right.
     */
    protected AnchorData[] mAnchorsData = new AnchorData[8];
    /**
     * Scratch rect reused on every draw so onDraw allocates nothing.
     */
    protected RectF mAnchorBoundsAfterInset = new RectF();

    protected ImageView mCloseButton;
    protected OnEndGestureListener mOnEndGestureListener;

    public ViewZone(Context context) {
        super(context);
        initView(context);
    }

    public ViewZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void initView(Context context) {
        // A software layer is used because the anchor paint has a shadow layer, which
        // hardware-accelerated canvases draw only for text before API 28.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A ViewGroup skips onDraw by default; the zone draws its outline and anchors there.
        setWillNotDraw(false);

        mRectPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getResources().getDisplayMetrics()));
        mAnchorSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics()));
        mAnchorStartGradientColor = 0xFF66ccff;
        mAnchorEndGradientColor = Color.BLUE;
        mMinWidth = mRectPadding * 3;
        mMinHeight = mRectPadding * 3;

        mViewZoneRectDrawPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.color_accent, null));
        mViewZoneRectDrawPaint.setStyle(Paint.Style.STROKE);
        mViewZoneRectDrawPaint.setAntiAlias(true);
        mViewZoneRectDrawPaint.setStrokeWidth(Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics())));

        mViewZoneAnchorDrawPaint.setColor(ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        mViewZoneAnchorDrawPaint.setStyle(Paint.Style.STROKE);
        mViewZoneAnchorDrawPaint.setAntiAlias(true);
        mViewZoneAnchorDrawPaint.setStrokeWidth(Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics())));
        mViewZoneAnchorDrawPaint.setShadowLayer(1, .5f, .5f, Color.BLACK);

        for(int i = 0; i < mAnchorsData.length; i++) {
            mAnchorsData[i] = new AnchorData();
        }

        mCloseButton = new ImageView(context);
        // If the new ImageView has no layout params yet, a 24dp square set is created; otherwise
        // the existing ones are resized in place. onLayout still positions the button by
        // mRectPadding.
        LayoutParams layoutParams = mCloseButton.getLayoutParams();
        int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getResources().getDisplayMetrics()));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getResources().getDisplayMetrics()));

        if (layoutParams == null) {
            layoutParams = new LayoutParams(width, height);
            mCloseButton.setLayoutParams(layoutParams);
        }

        else {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        mCloseButton.setBackgroundResource(R.drawable.btn_close_viewzone);
        addView(mCloseButton);

        // The listener is set on this view itself, so v is the zone. Its fields carry state across
        // one gesture: the anchor chosen at ACTION_DOWN and the last touch point in parent
        // coordinates.
        setOnTouchListener(new OnTouchListener() {
            Point mTouchEventLocationInView = new Point();
            Point mTouchStart = new Point();
            UserResizableViewAnchorPoint mCurrentAnchorPoint = NO_RESIZE;
            Point mAnchorPointToTest = new Point();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down, move, up and cancel are consumed; other actions, such as secondary
                // pointers, return false.
                boolean toReturn = false;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // The end listener fires whether the gesture ends by lifting or by
                    // cancellation.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        toReturn = true;
                        if (mOnEndGestureListener != null) {
                            mOnEndGestureListener.onEndGesture();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_DOWN: {
                        toReturn = true;
                        // Anchor choice uses view-local coordinates, since the test points are
                        // measured from the view's own corners.
                        mTouchEventLocationInView.set(Math.round(event.getX()), Math.round(event.getY()));
                        mCurrentAnchorPoint = updateAnchorPointWithTouchLocation(mTouchEventLocationInView);
                        // The start point is stored in parent coordinates (view position plus
                        // local offset), because local coordinates would shift under the finger as
                        // the view moves, skewing every delta.
                        mTouchStart.set(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY()));
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        toReturn = true;
                        // Move points are also in parent coordinates so they match the baseline
                        // stored at ACTION_DOWN.
                        mTouchEventLocationInView.set(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY()));

                        if (isResizing()) {
                            resizeUsingTouchLocation(mTouchEventLocationInView, mTouchStart);
                            // Only the delta since the previous event is applied, then the current
                            // point becomes the baseline. resizeUsingTouchLocation clamps that
                            // point in place, so the clamped position is what gets stored.
                            mTouchStart.set(mTouchEventLocationInView.x, mTouchEventLocationInView.y);
                        }

                        else {
                            translateUsingTouchLocation(mTouchEventLocationInView, mTouchStart);
                            mTouchStart.set(mTouchEventLocationInView.x, mTouchEventLocationInView.y);
                        }

                        break;
                    }
                }

                return toReturn;
            }

            // True whenever any factor is non-zero; of the constants, only NO_RESIZE gives false.
            protected boolean isResizing() {
                return mCurrentAnchorPoint.adjustsH != 0 || mCurrentAnchorPoint.adjustsW != 0 ||
                        mCurrentAnchorPoint.adjustsX != 0 || mCurrentAnchorPoint.adjustsY != 0;
            }

            // Nearest-point search over nine candidates, centre first. Only a strictly shorter
            // distance replaces the best, so ties go to the earlier candidate, and a touch equally
            // far from the centre and an edge point moves the zone. The points are the view's own
            // corners and midpoints, not the drawn anchors. Example on a 200x200 zone: a touch at
            // (30,20) is 11300 from the centre, 5300 from (100,0) and 1300 from (0,0), so
            // UPPER_LEFT wins.
            protected UserResizableViewAnchorPoint updateAnchorPointWithTouchLocation(Point touchLocation) {
                int w = ViewZone.this.getWidth(), h = ViewZone.this.getHeight();
                UserResizableViewAnchorPoint toReturn = NO_RESIZE;

                /*
                 * Test against the touch-point being a press against the view in general. We consider there to be no resize in this case.
                 */
                mAnchorPointToTest.set(w / 2, h / 2);
                float shortestDistanceSq = squareDistance(touchLocation, mAnchorPointToTest);

                /*
                 * Test against the upper-left point
                 */
                mAnchorPointToTest.set(0, 0);
                float dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = UPPER_LEFT;
                }

                /*
                 * Test against the upper-middle point
                 */
                mAnchorPointToTest.set(w / 2, 0);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = UPPER_MIDDLE;
                }

                /*
                 * Test against the upper-right point
                 */
                mAnchorPointToTest.set(w, 0);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = UPPER_RIGHT;
                }

                /*
                 * Test against the middle-left point
                 */
                mAnchorPointToTest.set(0, h / 2);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = MIDDLE_LEFT;
                }

                /*
                 * Test against the middle-right point
                 */
                mAnchorPointToTest.set(w, h / 2);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = MIDDLE_RIGHT;
                }

                /*
                 * Test against the lower-left point
                 */
                mAnchorPointToTest.set(0, h);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = LOWER_LEFT;
                }

                /*
                 * Test against the lower-middle point
                 */
                mAnchorPointToTest.set(w / 2, h);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    shortestDistanceSq = dist;
                    toReturn = LOWER_MIDDLE;
                }

                /*
                 * Test against the lower-right point
                 */
                mAnchorPointToTest.set(w, h);
                dist = squareDistance(touchLocation, mAnchorPointToTest);
                if (shortestDistanceSq > dist) {
                    toReturn = LOWER_RIGHT;
                }

                return toReturn;
            }

            // Squared distance is enough for comparing, so no square root is taken; the int result
            // is widened to float.
            protected float squareDistance(Point a, Point b) {
                return ((a.x - b.x) * (a.x - b.x)) + ((a.y - b.y) * (a.y - b.y));
            }

            // Does nothing unless the parent is a View, since the parent's size sets the clamps.
            // border = mRectPadding - mAnchorSize lets the zone hang that far past each parent
            // edge. With 24dp padding and 8dp anchors it may sit 16dp outside, which keeps the
            // outline 8dp inside and the anchors wholly visible.
            protected void resizeUsingTouchLocation(Point currentTouchLocation, Point previousTouchLocation) {
                if (ViewZone.this.getParent() instanceof View) {
                    View parent = (View) ViewZone.this.getParent();
                    int border = mRectPadding - mAnchorSize;

                    // Clamps the touch point to the parent in place; the caller then keeps this
                    // clamped point as the next baseline.
                    currentTouchLocation.x = Math.max(Math.min(currentTouchLocation.x, parent.getWidth()), 0);
                    currentTouchLocation.y = Math.max(Math.min(currentTouchLocation.y, parent.getHeight()), 0);

                    // Signs come from the anchor's factors: width grows when the x-delta runs away
                    // from the fixed edge, and X shifts by -dW only when adjustsX is 1; the same
                    // holds for height and Y.
                    float dW = mCurrentAnchorPoint.adjustsW * (previousTouchLocation.x - currentTouchLocation.x);
                    float dX = mCurrentAnchorPoint.adjustsX * (-1) * dW;
                    float dH = mCurrentAnchorPoint.adjustsH * (currentTouchLocation.y - previousTouchLocation.y);
                    float dY = mCurrentAnchorPoint.adjustsY * (-1) * dH;

                    float newX = ViewZone.this.getX() + dX;
                    float newY = ViewZone.this.getY() + dY;
                    float newW = ViewZone.this.getWidth() + dW;
                    float newH = ViewZone.this.getHeight() + dH;

                    // Below the minimum, X and width are both reverted, so that axis does not
                    // change at all and the opposite edge cannot drift.
                    if (newW < mMinWidth) {
                        newW = ViewZone.this.getWidth();
                        newX = ViewZone.this.getX();
                    }

                    if (newH < mMinHeight) {
                        newH = ViewZone.this.getHeight();
                        newY = ViewZone.this.getY();
                    }

                    // Pinning X at -border recomputes the width from the old right edge. Example:
                    // old X 10, width 200, border 16 gives X -16 and width 226, so the right edge
                    // stays at 210.
                    if (newX < 0 - border) {
                        newX = 0 - border;
                        newW = ViewZone.this.getX() - newX + ViewZone.this.getWidth();
                    }

                    // Right overflow trims only the width, keeping X.
                    if (newX + newW > parent.getWidth() + border) {
                        newW = parent.getWidth() + border - newX;
                    }

                    if (newY < 0 - border) {
                        newY = 0 - border;
                        newH = ViewZone.this.getY() - newY + ViewZone.this.getHeight();
                    }

                    if (newY + newH > parent.getHeight() + border) {
                        newH = parent.getHeight() + border - newY;
                    }

                    // Position goes through setX/setY (translation), while size goes through the
                    // layout params and mDesired*, which onMeasure forces on the next layout pass.
                    ViewZone.this.setX(newX);
                    ViewZone.this.setY(newY);

                    // The zone must already have layout params from its parent here.
                    LayoutParams layoutParams = ViewZone.this.getLayoutParams();

                    layoutParams.width = Math.round(newW);
                    layoutParams.height = Math.round(newH);

                    mDesiredWidth = Math.round(newW);
                    mDesiredHeight = Math.round(newH);

                    ViewZone.this.requestLayout();
                }
            }

            // Moves by the touch delta with size unchanged, clamping X between -border and
            // parentWidth - width + border, and Y likewise.
            protected void translateUsingTouchLocation(Point currentTouchLocation, Point previousTouchLocation) {
                if (ViewZone.this.getParent() instanceof View) {
                    View parent = (View) ViewZone.this.getParent();
                    int border = mRectPadding - mAnchorSize;

                    ViewZone.this.setX(Math.max(Math.min(ViewZone.this.getX() + currentTouchLocation.x - previousTouchLocation.x, parent.getWidth() - ViewZone.this.getWidth() + border), -border));
                    ViewZone.this.setY(Math.max(Math.min(ViewZone.this.getY() + currentTouchLocation.y - previousTouchLocation.y, parent.getHeight() - ViewZone.this.getHeight() + border), -border));
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first so the anchors sit on top of its corners and midpoints.
        canvas.drawRect(mViewZoneRect, mViewZoneRectDrawPaint);

        for (AnchorData data : mAnchorsData) {
            // One paint serves both passes, so its shader and style are set and reset for each
            // anchor. The gradient fill is shrunk by half the stroke width so it meets the
            // stroke's inner edge, then a plain outline is drawn over the full bounds.
            mViewZoneAnchorDrawPaint.setShader(data.mGradient);
            mViewZoneAnchorDrawPaint.setStyle(Paint.Style.FILL);
            final float inset = mViewZoneAnchorDrawPaint.getStrokeWidth() / 2;
            mAnchorBoundsAfterInset.set(data.mBounds.left + inset, data.mBounds.top + inset, data.mBounds.right - inset, data.mBounds.bottom - inset);
            canvas.drawOval(mAnchorBoundsAfterInset, mViewZoneAnchorDrawPaint);

            mViewZoneAnchorDrawPaint.setStyle(Paint.Style.STROKE);
            mViewZoneAnchorDrawPaint.setShader(null);
            canvas.drawOval(data.mBounds, mViewZoneAnchorDrawPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The outline is the view inset by mRectPadding on every side.
        mViewZoneRect.set(mRectPadding, mRectPadding, w - mRectPadding, h - mRectPadding);
        float fullSize = mAnchorSize;
        // Each anchor box is placed against the view edge, then shifted inward by offset so its
        // centre lands on the outline. With 24px padding and 8px anchors, offset is 20 and the
        // upper-left box spans 20..28, centred on 24, the outline corner.
        float offset = mRectPadding - fullSize / 2;

        mAnchorsData[0].mBounds.set(0, 0, fullSize, fullSize);
        mAnchorsData[0].mBounds.offset(offset, offset);

        // Middle anchors are first centred on the width or height, then given the same inward
        // shift on the other axis.
        mAnchorsData[1].mBounds.set((getWidth() - fullSize) / 2, 0, (getWidth() - fullSize) / 2 + fullSize, fullSize);
        mAnchorsData[1].mBounds.offset(0, offset);

        mAnchorsData[2].mBounds.set(getWidth() - fullSize, 0, getWidth(), fullSize);
        mAnchorsData[2].mBounds.offset(-offset, offset);

        mAnchorsData[3].mBounds.set(0, (getHeight() - fullSize) / 2, fullSize, (getHeight() - fullSize) / 2 + fullSize);
        mAnchorsData[3].mBounds.offset(offset, 0);

        mAnchorsData[4].mBounds.set(getWidth() - fullSize, (getHeight() - fullSize) / 2, getWidth(), (getHeight() - fullSize) / 2 + fullSize);
        mAnchorsData[4].mBounds.offset(-offset, 0);

        mAnchorsData[5].mBounds.set(0, getHeight() - fullSize, fullSize, getHeight());
        mAnchorsData[5].mBounds.offset(offset, -offset);

        mAnchorsData[6].mBounds.set((getWidth() - fullSize) / 2, getHeight() - fullSize, (getWidth() - fullSize) / 2 + fullSize, getHeight());
        mAnchorsData[6].mBounds.offset(0, -offset);

        mAnchorsData[7].mBounds.set(getWidth() - fullSize, getHeight() - fullSize, getWidth(), getHeight());
        mAnchorsData[7].mBounds.offset(-offset, -offset);

        // Gradients use absolute view coordinates, so they are rebuilt whenever the anchors move;
        // each runs from the top to the bottom of its own anchor.
        for (AnchorData data : mAnchorsData) {
            data.mGradient = new LinearGradient(data.mBounds.centerX(), data.mBounds.top, data.mBounds.centerX(), data.mBounds.bottom, mAnchorStartGradientColor, mAnchorEndGradientColor, Shader.TileMode.MIRROR);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive desired size replaces the parent's spec with EXACTLY. Measuring the close
        // button with 0 passes an UNSPECIFIED spec.
        super.onMeasure(mDesiredWidth > 0 ? MeasureSpec.makeMeasureSpec(mDesiredWidth, MeasureSpec.EXACTLY) : widthMeasureSpec, mDesiredHeight > 0 ? MeasureSpec.makeMeasureSpec(mDesiredHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
        mCloseButton.measure(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The close button fills the top-right square of side mRectPadding, inside the padding
        // band beyond the outline, whatever its measured size.
        int width = r - l;
        int size = mRectPadding;
        mCloseButton.layout(width - size, 0, width, size);
    }

    /**
     * Restores the 150dp default size. measure(0,0) still yields exactly that size because
     * onMeasure replaces both specs when the desired size is positive; the zone's own layout
     * params are left as they were.
     */
    public void resetSize() {
        mDesiredWidth = mDefaultWidth;
        mDesiredHeight = mDefaultHeight;

        measure(0, 0);
        // Laid out at once too, so the zone's rect has the new size before the next render
        // reads it.
        layout(getLeft(), getTop(), getLeft() + getMeasuredWidth(), getTop() + getMeasuredHeight());
        requestLayout();
    }

    public void setOnClickCloseButton(View.OnClickListener listener) {
        mCloseButton.setOnClickListener(listener);
    }

    public void setOnEndGestureListener(OnEndGestureListener listener) {
        mOnEndGestureListener = listener;
    }

    /**
     * Returns the live rect in this view's coordinates that onSizeChanged rewrites, so callers see
     * later updates, and any change they make alters what onDraw paints.
     */
    public Rect getViewZoneRectBounds() {
        return mViewZoneRect;
    }

    /**
     * Per-anchor drawing state: bounds in view coordinates and the gradient built for them, which
     * stays null until the first onSizeChanged.
     */
    static class AnchorData {
        RectF mBounds = new RectF();
        LinearGradient mGradient = null;

        AnchorData() {
        }
    }

    static class UserResizableViewAnchorPoint {
        int adjustsX = 0;
        int adjustsY = 0;
        int adjustsW = 0;
        int adjustsH = 0;

        UserResizableViewAnchorPoint(int adjustsX, int adjustsY, int adjustsW, int adjustsH) {
            this.adjustsX = adjustsX;
            this.adjustsY = adjustsY;
            this.adjustsW = adjustsW;
            this.adjustsH = adjustsH;
        }
    }

    /**
     * Called on ACTION_UP or ACTION_CANCEL of a gesture handled by the zone's touch listener.
     */
    public interface OnEndGestureListener {
        public void onEndGesture();
    }
}
