/*
 * A drawing surface with three tools: pencil and eraser strokes are drawn into an offscreen bitmap
 * as the finger moves, and the target tool shows a circle with four ticks that one finger drags
 * and a pinch scales. onTouchEvent ignores input until tool, colour and thickness have all been
 * set through their setters. The bitmap is created on the first move at the view's current size
 * and holds every stroke. onDraw paints that bitmap and then the target path on top. ScaleListener
 * shares the path and the scaling flag with the touch code.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import common.util.ui.metrics.Dimensions;

import presenter.app.core.paint.ColorTool;
import presenter.app.core.paint.PaintTool;
import presenter.app.core.paint.ThicknessTool;

import java.util.HashMap;
import java.util.Map;

public class PaintView extends View {
    /**
     * Target shape: null until the first target drag, which creates it with drawTarget(0, 0);
     * drags and pinches then transform it in place.
     */
    public Path path;
    /**
     * Sized to the view when the first stroke moves and not resized afterwards.
     */
    public Bitmap bitmap;
    public Paint currentPaint;
    public PaintTool tool;
    public ColorTool colorTool;
    public ThicknessTool thicknessTool;

    /**
     * Each ACTION_DOWN replaces the map's entry with a new Paint key (earlier strokes are already
     * in bitmap), and currentPaint selects which stroke the following moves extend.
     */
    public Map<Paint, Path> paths = new HashMap<>();
    public ScaleGestureDetector scaleDetector;
    /**
     * Created by drawTarget; setColorPaintTool recolours it once it exists.
     */
    public Paint targetPaint;
    /**
     * Previous touch point: strokes use it as the curve control point, and the target uses it as
     * the base for drag deltas.
     */
    public float lastX;
    public float lastY;
    /**
     * True between onScaleBegin and onScaleEnd, and blocks one-finger translation meanwhile.
     */
    public boolean scaling = false;
    public Paint bitmapPaint;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Used only to copy the stroke bitmap to the screen.
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // only draw the bitmap when needed properties are not null
        if (tool != null && colorTool != null && thicknessTool != null && bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }

        // Drawn after the bitmap so the target stays above strokes, and independent of the tool
        // checks above.
        if (path != null) {
            // Draw the path for target
            canvas.drawPath(path, targetPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // only draw when needed properties are not null
        if (tool == null || colorTool == null || thicknessTool == null) {
            // Returning false declines the gesture, so the view gets no further events of it.
            return false;
        }

        float curX = event.getX();
        float curY = event.getY();

        PaintTool eraser = PaintTool.ERASER;
        PaintTool pencil = PaintTool.PENCIL;
        PaintTool target = PaintTool.TARGET;

        // Is user scaling ?
        if (tool == target && event.getPointerCount() > 1) {
            // The detector only receives events that have two or more pointers while the target
            // tool is active.
            scaleDetector.onTouchEvent(event);
        }

        // getAction() carries the pointer index for secondary pointers, so their down events match
        // neither case, while ACTION_MOVE is the same for all pointers.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The previous stroke is already in the bitmap, so dropping its Path loses nothing
                // and the map holds at most one entry.
                paths.clear();
                // Allows to draw with pencil
                if (tool == pencil) {
                    Path newPath = new Path();
                    newPath.moveTo(curX, curY);

                    Paint paint = new Paint();
                    paint.setColor(getResources().getColor(colorTool.colorRes));
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // Thickness is in dp and converted to pixels when the stroke starts; a later
                    // thickness change only affects the next stroke.
                    paint.setStrokeWidth(Dimensions.dpToPx(thicknessTool.thickness, getResources()));
                    currentPaint = paint;
                    paths.put(paint, newPath);

                    lastX = curX;
                    lastY = curY;

                    invalidate();
                }

                if (tool == eraser) {
                    Path newPath = new Path();
                    newPath.moveTo(curX, curY);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // The eraser ignores the chosen thickness and uses three times T5's thickness;
                    // CLEAR makes the pixels it covers transparent in the bitmap instead of
                    // painting a colour.
                    paint.setStrokeWidth(Dimensions.dpToPx(ThicknessTool.T5.thickness * 3, getResources()));
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    paths.put(paint, newPath);


                    currentPaint = paint;
                    paths.put(paint, newPath);
                    lastX = curX;
                    lastY = curY;

                    invalidate();
                }

                if (tool == target) {
                    // Only the anchor is stored here; the target path is created on the first
                    // move.
                    lastX = curX;
                    lastY = curY;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (tool == pencil || tool == eraser) {
                    Path strokePath = paths.get(currentPaint);
                    // The previous touch is the control point and the midpoint is the end; for
                    // example, last (10,10) and now (20,30) ends the curve at (15,20), which
                    // smooths the stroke between touches.
                    strokePath.quadTo(lastX, lastY, (curX + lastX) / 2, (curY + lastY) / 2);
                    lastX = curX;
                    lastY = curY;

                    Paint paint = currentPaint;
                    if (bitmap == null)
                        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // The whole growing path is drawn again on each move, so strokes build up in
                    // the bitmap rather than in onDraw.
                    canvas.drawPath(strokePath, paint);
                    invalidate();
                }

                if (tool == target) {
                    // Delta since the last event; for example, moving from (100,50) to (110,45)
                    // shifts the target by (10,-5).
                    float dx = (curX - lastX);
                    float dy = (curY - lastY);

                    // Allow moving the target with only one finger, but not while scaling
                    if (!scaling) {
                        Matrix translateMatrix = new Matrix();
                        translateMatrix.setTranslate(dx, dy);

                        if (path == null) {
                            // The first drag creates the target centred on the view's top-left
                            // corner, and the delta below then shifts it from there.
                            drawTarget(0, 0);
                        }

                        path.transform(translateMatrix);
                    }

                    // Updated during a pinch too, so when one finger remains the drag resumes
                    // without a jump.
                    lastX = curX;
                    lastY = curY;

                    invalidate();
                }
                break;
        }

        // Every accepted event is consumed so the view keeps receiving the gesture.
        return true;
    }

    public void setColorPaintTool(ColorTool colorTool) {
        this.colorTool = colorTool;

        // Before drawTarget has run there is no targetPaint; drawTarget reads the current colour
        // itself.
        if (colorTool != null && targetPaint != null)
            targetPaint.setColor(getResources().getColor(colorTool.colorRes));

        invalidate();
    }

    public void setPaintTool(PaintTool tool) {
        this.tool = tool;
        invalidate();
    }

    public void setThicknessPaintTool(ThicknessTool thicknessPaintTool) {
        this.thicknessTool = thicknessPaintTool;
        invalidate();
    }

    /**
     * Receives pinch callbacks from scaleDetector and applies them to the target path.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Get scale factor
            float scaleFactor = detector.getScaleFactor();

            // Create Matrix
            Matrix scaleMatrix = new Matrix();
            // The pivot is the pinch focus, so the target scales around the fingers.
            scaleMatrix.setScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            // Apply scaling matrix to the path; before the first drag there is no target yet.
            if (path != null) {
                path.transform(scaleMatrix);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Now user is scaling
            scaling = true;
            // Accepting the gesture makes the detector go on to call onScale.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // User has stopped scaling
            scaling = false;
        }
    }

    /**
     * Rebuilds the target around (x, y): a 100dp circle plus 40dp ticks reaching inward from its
     * left, right, top and bottom, stroked T2 thick in the current colour. colorTool must be set
     * before this is called.
     */
    public void drawTarget(float x, float y) {
        path = new Path();

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(colorTool.colorRes));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Dimensions.dpToPx(ThicknessTool.T2.thickness, getResources()));
        targetPaint = paint;

        int r = Dimensions.dpToPx(100, getResources());
        int line = Dimensions.dpToPx(40, getResources());
        path.addCircle(x, y, r, Path.Direction.CW);

        // Each moveTo starts a separate tick so it does not join the circle or the other ticks;
        // the left tick runs from x - r to x - r + line.
        path.moveTo(x - r, y);
        path.lineTo(x - r + line, y);

        path.moveTo(x + r - line, y);
        path.lineTo(x + r, y);

        path.moveTo(x, y - r);
        path.lineTo(x, y - r + line);

        path.moveTo(x, y + r - line);
        path.lineTo(x, y + r);

        invalidate();
    }
}
