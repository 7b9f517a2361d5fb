/*
 * Draws a colour swatch over whatever image the base class draws: a light grey 15dp disc with a
 * 13dp disc of the selected ColorTool's colour on top, both centred in the view. The grey disc
 * shows as a 2dp ring around the colour, and setColorPaintTool changes the colour and redraws.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatImageView;

import common.util.ui.metrics.Dimensions;

import presenter.app.core.paint.ColorTool;

public class ColorWheelView extends AppCompatImageView {
    public Paint paint;
    /**
     * Defaults to RED, so a swatch shows a colour before any tool is set.
     */
    public ColorTool colorTool = ColorTool.RED;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int innerRadius = Dimensions.dpToPx(13, getResources());
        int outerRadius = Dimensions.dpToPx(15, getResources());
        int width = getWidth();
        int height = getHeight();

        paint.setColor(Color.LTGRAY);

        // Dividing by 2f keeps half-pixel centres; for example a width of 45 gives 22.5.
        float centerX = width / 2f;
        float centerY = height / 2f;
        canvas.drawCircle(centerX, centerY, outerRadius, paint);

        // With a null tool the grey disc is still drawn, without the colour disc.
        if (colorTool == null) {
            return;
        }

        paint.setColor(getResources().getColor(colorTool.colorRes));
        canvas.drawCircle(centerX, centerY, innerRadius, paint);
    }

    public void setColorPaintTool(ColorTool colorTool) {
        this.colorTool = colorTool;
        invalidate();
    }
}
