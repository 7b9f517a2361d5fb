/*
 * Shows one thickness option as a horizontal bar as tall as the ThicknessTool's thickness, centred
 * vertically in a 40dp band and inset 8dp from each side of a 100dp width. The background is
 * white, or the primary colour while the view is selected. The tool is read from an XML attribute
 * and can be replaced with setThicknessPaintTool.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import common.util.ui.metrics.Dimensions;

import presenter.app.core.Colors;
import presenter.app.core.Styleable;
import presenter.app.core.paint.ThicknessTool;

public class ThicknessRectView extends View {
    public ThicknessTool thicknessTool;
    public Paint paint;
    public int fillColor;

    public ThicknessRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Color.BLACK);
        fillColor = Color.WHITE;

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.ThicknessBlock, 0, 0);
        try {
            // The TypedArray is recycled in finally even if fromId throws; a missing attribute
            // reads as id 0.
            thicknessTool = ThicknessTool.fromId(a.getInteger(Styleable.ThicknessBlock_thicknessPaintToolId, 0));
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // only draw when needed properties are not null
        if (thicknessTool == null) {
            return;
        }

        int inset = Dimensions.dpToPx(8, getResources());
        int height = Dimensions.dpToPx(40, getResources());
        // Sizes are fixed in dp and do not depend on the view's measured size.
        int width = Dimensions.dpToPx(100, getResources());
        int thickness = Dimensions.dpToPx(thicknessTool.thickness, getResources());
        // Centres the bar in a fixed 40dp band: a 4dp thickness gives barTop = 18dp, in pixels after
        // conversion.
        int barTop = (height - thickness) / 2;

        // The whole view is filled first, so the bar sits on the selection colour.
        canvas.drawColor(fillColor);
        canvas.drawRect(inset, barTop, width - inset, barTop + thickness, paint);
    }

    public void setSelectView(boolean selected) {
        // Selection changes only the background; the bar is drawn the same way either way.
        if (selected)
            fillColor = getResources().getColor(Colors.colorPrimary);
        else
            fillColor = Color.WHITE;

        invalidate();
    }

    public void setThicknessPaintTool(ThicknessTool thicknessPaintTool) {
        this.thicknessTool = thicknessPaintTool;
        invalidate();
    }
}
