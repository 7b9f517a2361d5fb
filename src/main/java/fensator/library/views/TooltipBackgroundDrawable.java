/*
 * Draws a tooltip bubble from values collected by a Builder, which build passes to a private
 * constructor. The constructor sets up a fill paint and a stroke paint and traces the outline once
 * into a Path. draw paints that path twice, while setAlpha and setColorFilter change both paints
 * together.
 */
package fensator.library.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Tooltip bubble: a filled and stroked rounded rectangle with a triangular arrow on one edge. The
 * rect is the whole shape, arrow included; the arrow takes arrowWidth (left, right) or arrowHeight
 * (top, bottom) from that edge. The arrow position is the coordinate where the arrow's base starts
 * along its edge, and the angle is the corner radius.
 */
public class TooltipBackgroundDrawable extends Drawable {

    public enum ArrowLocation {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Built only in the constructor and drawn unchanged, so the shape stays in the builder rect's
     * coordinates whatever bounds are set later.
     */
    private final Path mPath = new Path();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TooltipBackgroundDrawable(Builder builder) {
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(builder.mFillColor);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(builder.mStrokeColor);
        mStrokePaint.setStrokeWidth(builder.mStrokeWidth);

        buildPath(builder);
    }

    /**
     * Goes clockwise round the body from its top-left corner, putting the arrow in its edge.
     */
    private void buildPath(Builder b) {
        final RectF rect = b.mRect;
        final float aw = b.mArrowWidth;
        final float ah = b.mArrowHeight;
        final float pos = b.mArrowPosition;
        final float r = b.mAngle;

        // The body is the rect minus the arrow's depth on the chosen side; with no location set,
        // none of these match and the shape is a plain rounded rectangle.
        final float left = rect.left + (b.mArrowLocation == ArrowLocation.LEFT ? aw : 0);
        final float right = rect.right - (b.mArrowLocation == ArrowLocation.RIGHT ? aw : 0);
        final float top = rect.top + (b.mArrowLocation == ArrowLocation.TOP ? ah : 0);
        final float bottom = rect.bottom - (b.mArrowLocation == ArrowLocation.BOTTOM ? ah : 0);

        // Each side begins after one corner's radius and runs to the next corner's arc; the arc
        // boxes are 2r square, so an r over half a side makes them overlap.
        mPath.moveTo(left + r, top);
        if (b.mArrowLocation == ArrowLocation.TOP) {
            // On a horizontal edge pos is an x coordinate: the base spans pos to pos + arrowWidth,
            // and the tip reaches the outer rect edge at its middle.
            mPath.lineTo(pos, top);
            mPath.lineTo(pos + aw / 2, rect.top);
            mPath.lineTo(pos + aw, top);
        }
        mPath.lineTo(right - r, top);
        // Start 270 with sweep 90 turns the top-right corner; the later starts of 0, 90 and 180
        // turn the other three corners in clockwise order.
        mPath.arcTo(new RectF(right - 2 * r, top, right, top + 2 * r), 270, 90);

        if (b.mArrowLocation == ArrowLocation.RIGHT) {
            // On a vertical edge pos is a y coordinate, and the base spans arrowHeight.
            mPath.lineTo(right, pos);
            mPath.lineTo(rect.right, pos + ah / 2);
            mPath.lineTo(right, pos + ah);
        }
        mPath.lineTo(right, bottom - r);
        mPath.arcTo(new RectF(right - 2 * r, bottom - 2 * r, right, bottom), 0, 90);

        if (b.mArrowLocation == ArrowLocation.BOTTOM) {
            // The bottom is traced right to left. For example, with rect 0,0,200,100, arrowHeight
            // 10, arrowWidth 20 and pos 50, the body ends at y 90 and the path passes (70,90),
            // (60,100) and (50,90).
            mPath.lineTo(pos + aw, bottom);
            mPath.lineTo(pos + aw / 2, rect.bottom);
            mPath.lineTo(pos, bottom);
        }
        mPath.lineTo(left + r, bottom);
        mPath.arcTo(new RectF(left, bottom - 2 * r, left + 2 * r, bottom), 90, 90);

        if (b.mArrowLocation == ArrowLocation.LEFT) {
            mPath.lineTo(left, pos + ah);
            mPath.lineTo(rect.left, pos + ah / 2);
            mPath.lineTo(left, pos);
        }
        mPath.lineTo(left, top + r);
        mPath.arcTo(new RectF(left, top, left + 2 * r, top + 2 * r), 180, 90);
        mPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill goes first and the stroke on top; the stroke is centred on the path, so half
        // its width lies outside the shape.
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mStrokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha channel of each paint's color, overriding any alpha
        // given in the builder colors.
        mFillPaint.setAlpha(alpha);
        mStrokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners and the arrow leave pixels uncovered, so this always reports
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private RectF mRect;
        private ArrowLocation mArrowLocation;
        private float mAngle;
        private float mArrowWidth;
        private float mArrowHeight;
        private float mArrowPosition;
        private int mFillColor;
        private int mStrokeColor;
        private float mStrokeWidth;

        public Builder rect(RectF rect) {
            mRect = rect;
            return this;
        }

        public Builder arrowLocation(ArrowLocation arrowLocation) {
            mArrowLocation = arrowLocation;
            return this;
        }

        public Builder angle(float angle) {
            mAngle = angle;
            return this;
        }

        public Builder arrowWidth(float arrowWidth) {
            mArrowWidth = arrowWidth;
            return this;
        }

        public Builder arrowHeight(float arrowHeight) {
            mArrowHeight = arrowHeight;
            return this;
        }

        public Builder arrowPosition(float arrowPosition) {
            mArrowPosition = arrowPosition;
            return this;
        }

        public Builder fillColor(int fillColor) {
            mFillColor = fillColor;
            return this;
        }

        public Builder strokeColor(int strokeColor) {
            mStrokeColor = strokeColor;
            return this;
        }

        public Builder strokeWidth(float strokeWidth) {
            mStrokeWidth = strokeWidth;
            return this;
        }

        /**
         * rect must be set first, since buildPath reads its sides. Unset floats stay 0, and an
         * unset location draws no arrow.
         */
        public TooltipBackgroundDrawable build() {
            return new TooltipBackgroundDrawable(this);
        }
    }
}
