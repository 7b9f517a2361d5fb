/*
 * An ImageView that fits its drawable inside the view with the aspect ratio kept and can draw one
 * straight line over it in the drawable's own pixel coordinates. onMeasure sizes the view to the
 * fitted image. onDraw recomputes a centering matrix, lets ImageView draw the image through it,
 * and then maps the line's endpoints with the same scale and translation. setCrossReferenceLine
 * stores the line and asks for a redraw.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import fensator.library.R;

public class CrossReferenceImageView extends ImageView {

    protected final Paint mLinePaint = new Paint();

    /**
     * Its left/top and right/bottom corners are the two endpoints of a line in drawable pixels,
     * not a rectangle to outline; null draws no line.
     */
    protected Rect mCrossReferenceLine = null;

    protected final Matrix mTransformMatrix = new Matrix();
    protected final RectF mDrawableRect = new RectF();
    protected final RectF mViewRect = new RectF();

    public CrossReferenceImageView (Context context) {
        this(context, null);
    }

    public CrossReferenceImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossReferenceImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setScaleType(ScaleType.MATRIX);

        this.mLinePaint.setAntiAlias(true);
        this.mLinePaint.setColor(ResourcesCompat.getColor(this.getResources(), R.color.ixrivan_blue, null));
        this.mLinePaint.setStyle(Paint.Style.STROKE);
        this.mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        this.mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics()));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used as upper bounds whatever the spec mode, overriding the size
        // super.onMeasure set.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0, height = 0;

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();

            if (intrinsicWidth != 0 && intrinsicHeight != 0) {
                float xScale = (float)maxWidth / intrinsicWidth;
                float yScale = (float)maxHeight / intrinsicHeight;
                // The smaller ratio keeps the whole image inside the bounds: a 400x200 drawable in
                // 300x300 gives scales 0.75 and 1.5, so the view measures 300x150. With no
                // drawable or a zero intrinsic size it measures 0x0.
                float scale = Math.min(xScale, yScale);

                width = (int)Math.floor(intrinsicWidth * scale);
                height = (int)Math.floor(intrinsicHeight * scale);
            }
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int intrinsicWidth = 0, intrinsicHeight = 0;
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicHeight = drawable.getIntrinsicHeight();
        }

        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();

        if (intrinsicWidth != 0 && intrinsicHeight != 0 && viewWidth != 0f && viewHeight != 0f) {
            this.mDrawableRect.set(0f, 0f, intrinsicWidth, intrinsicHeight);
            this.mViewRect.set(0f, 0f, viewWidth, viewHeight);

            // CENTER scales uniformly and centers the image; when there is no drawable or the view
            // has zero size, the matrix from the previous draw is kept.
            this.mTransformMatrix.setRectToRect(this.mDrawableRect, this.mViewRect, Matrix.ScaleToFit.CENTER);
        }

        this.setImageMatrix(this.mTransformMatrix);
        super.onDraw(canvas);

        if (this.getDrawable() != null && this.mCrossReferenceLine != null) {
            // The matrix holds only scale and translation, so each endpoint maps as coordinate
            // times scale plus offset. Example: a 400x200 drawable in a 300x300 view gives scale
            // 0.75 and transY 75, so point (100,100) lands at (75,150).
            float [] v = new float[9];
            this.getImageMatrix().getValues(v);
            float scaleX = v[Matrix.MSCALE_X];
            float scaleY = v[Matrix.MSCALE_Y];
            float transX = v[Matrix.MTRANS_X];
            float transY = v[Matrix.MTRANS_Y];

            canvas.drawLine(
                    this.mCrossReferenceLine.left * scaleX + transX,
                    this.mCrossReferenceLine.top * scaleY + transY,
                    this.mCrossReferenceLine.right * scaleX + transX,
                    this.mCrossReferenceLine.bottom * scaleY + transY,
                    this.mLinePaint);
        }
    }


    public void setCrossReferenceLine(Rect line) {
        this.mCrossReferenceLine = line;
        // Redraws so the new line, or its removal when null, shows at once.
        this.invalidate();
    }

}
