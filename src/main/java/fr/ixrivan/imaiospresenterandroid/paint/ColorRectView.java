/*
 * Fills its whole area with the colour of one ColorTool. The tool is read from the colorToolId XML
 * attribute, and setColorPaintTool replaces it and redraws.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import presenter.app.core.Styleable;
import presenter.app.core.paint.ColorTool;

public class ColorRectView extends View {
    public ColorTool colorTool;

    public ColorRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled in finally, so it is returned even if fromId throws; a
        // missing attribute reads as id 0.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.ColorBlock, 0, 0);
        try {
            colorTool = ColorTool.fromId(a.getInteger(Styleable.ColorBlock_colorToolId, 0));
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // only draw when needed properties are not null
        if (colorTool == null) {
            return;
        }

        // colorRes is a resource id and is resolved to a colour on every draw.
        canvas.drawColor(getResources().getColor(colorTool.colorRes));
    }

    public void setColorPaintTool(ColorTool colorTool) {
        this.colorTool = colorTool;
        invalidate();
    }
}
