/*
 * Draws a list of text overlays, each as a wrapped StaticLayout with its own position, width, size
 * and color, inside one shared transformed space. setChildTransformationMatrix supplies the
 * matrix, zoom and orientation, setTextOverlays supplies the overlays, and both trigger a redraw.
 * In onDraw the orientation decides whether each overlay is mirrored horizontally, vertically or
 * both. Under a horizontal mirror, left and right alignment are swapped so the text stays on the
 * requested side of its box.
 */
package fensator.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import fensator.library.database.query.AlignmentCache;
import fensator.library.database.query.TextOverlayInfo;

import java.util.List;

public class TextOverlaysLayout extends View
{
    /**
     * The layout's own copy of the caller's matrix with the zoom already applied; onDraw
     * concatenates it once for all overlays.
     */
    protected final Matrix mChildTransformationMatrix = new Matrix();
    protected SliceImageView.ORIENTATION mOrientation = SliceImageView.ORIENTATION.UP;

    /**
     * Held by reference; null draws nothing.
     */
    protected List<TextOverlayInfo.TextOverlay> mTextOverlays = null;

    protected TextPaint mTextPaint = new TextPaint();

    public TextOverlaysLayout(Context context)
    {
        super(context);
        initView();
    }

    public TextOverlaysLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public TextOverlaysLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    protected void initView()
    {
        mTextPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        int saveCount = canvas.save();

        boolean flipVertically = false;
        boolean flipHorizontallyInRTLMode = false;

        // DOWN flips both ways and DOWN_MIRRORED flips only vertically. The other three mirrored
        // values flip only horizontally, and LEFT, UP and RIGHT draw as is.
        switch (mOrientation)
        {
            case LEFT:
                break;
            case UP:
                break;
            case DOWN:
                flipVertically = true;
                flipHorizontallyInRTLMode = true;
                break;
            case RIGHT:
                break;
            case LEFT_MIRRORED:
                flipHorizontallyInRTLMode = true;
                break;
            case UP_MIRRORED:
                flipHorizontallyInRTLMode = true;
                break;
            case DOWN_MIRRORED:
                flipVertically = true;
                break;
            case RIGHT_MIRRORED:
                flipHorizontallyInRTLMode = true;
                break;
            default:
                break;
        }

        canvas.concat(mChildTransformationMatrix);
        if (mTextOverlays != null)
        {
            for (final TextOverlayInfo.TextOverlay t : mTextOverlays)
            {
                mTextPaint.setTextSize(t.textSize);
                mTextPaint.setColor(t.color);

                final Paint.Align align = AlignmentCache.alignmentFor(t.alignment);

                final Layout.Alignment layoutAlignment;

                // The horizontal mirror scales x by -1, so the layout's opposite side lands on
                // screen where its normal side would; swapping LEFT and RIGHT keeps the text on
                // the requested side.
                switch (align)
                {
                    case LEFT:
                    {
                        layoutAlignment = (flipHorizontallyInRTLMode ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL);
                        break;
                    }
                    case RIGHT:
                    {
                        layoutAlignment = (flipHorizontallyInRTLMode ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                    }
                    case CENTER:
                    {
                        layoutAlignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    }
                    default:
                    {
                        layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    }
                }

                // The StaticLayout does the alignment within t.width, so the paint itself stays
                // left-aligned.
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                float left = t.x;
                float bottom = t.y;

                // A new layout is built for each overlay on every draw, wrapping to t.width with
                // normal line spacing.
                final StaticLayout layout = new StaticLayout(t.text, mTextPaint, t.width,
                        layoutAlignment, 1.f, 0.f, true);

                // The inner save and restore drop this overlay's translate and scale before the
                // next overlay; the outer restoreToCount drops the matrix.
                canvas.save();

                // With a -1 x scale, layout x = 0 maps to the origin and x = width to origin minus
                // width, so shifting the origin right by the width keeps the box on t.x to t.x +
                // width; t.x 50 and width 200 give an origin of 250.
                if (flipHorizontallyInRTLMode)
                {
                    left += t.width;
                }

                // Likewise, the vertical flip moves the origin down by the layout's height so the
                // flipped text still covers t.y to t.y + height.
                if (flipVertically)
                {
                    bottom += layout.getHeight();
                }

                canvas.translate(left, bottom);
                canvas.scale(flipHorizontallyInRTLMode ? -1 : 1, flipVertically ? -1 : 1);

                // draw to canvas
                layout.draw(canvas);

                canvas.restore();
            }
        }
        canvas.restoreToCount(saveCount);
    }

    public void setTextOverlays(List<TextOverlayInfo.TextOverlay> textOverlays)
    {
        mTextOverlays = textOverlays;

        invalidate();
    }

    /**
     * A null matrix means identity. The values are copied, so later changes to the caller's matrix
     * have no effect until the next call. preScale applies the zoom to overlay coordinates before
     * the matrix, so a zoom of 2 doubles positions, widths and text sizes.
     */
    public void setChildTransformationMatrix(Matrix transformationMatrix, float zoomScale,
                                             SliceImageView.ORIENTATION orientation)
    {
        if (transformationMatrix == null)
        {
            transformationMatrix = new Matrix();
        }
        mChildTransformationMatrix.set(transformationMatrix);
        mChildTransformationMatrix.preScale(zoomScale, zoomScale);

        mOrientation = orientation;

        invalidate();
    }
}
