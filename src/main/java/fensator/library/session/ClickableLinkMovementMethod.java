package fensator.library.session;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * This class is used to customize clickable text movements and behaviors
 */
public class ClickableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Implements a clickable span with variable styles
     */
    public static class ColoredClickableSpan extends ClickableSpan {
        /**
         * pressed switches between the two colours the next time the draw state is updated.
         */
        protected int normalColor, pressedColor;
        protected boolean pressed = false;
        protected View.OnClickListener listener;

        public ColoredClickableSpan(Resources resources, int normalColorRes, int pressedColorRes, View.OnClickListener listener) {
            this.normalColor = ResourcesCompat.getColor(resources, normalColorRes, null);
            this.pressedColor = ResourcesCompat.getColor(resources, pressedColorRes, null);
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if(listener != null)
                listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(pressed ? pressedColor : normalColor);
            ds.setUnderlineText(true);
        }

        /**
         * Only records the state; the colour changes when the span's draw state is next updated.
         */
        public void setPressed(boolean state) {
            this.pressed = state;
        }
    }

    /**
     * The current active span
     */
    protected ColoredClickableSpan activeSpan = null;

    /**
     * Handles span touch events; the default implementation is only called on release of an active span
     * @param widget target view
     * @param buffer the spannable buffer
     * @param event the touch event
     * @return always true
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // On press the span is remembered and highlighted by selecting its text range.
        if (action == MotionEvent.ACTION_DOWN) {
            activeSpan = findSpanAt(widget, buffer, event);
            if(activeSpan != null) {
                activeSpan.setPressed(true);
                Selection.setSelection(buffer,
                    buffer.getSpanStart(activeSpan),
                    buffer.getSpanEnd(activeSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moving off the pressed span cancels it, so the later release no longer triggers a
            // click.
            ColoredClickableSpan link = findSpanAt(widget, buffer, event);
            if (activeSpan != null && link != activeSpan) {
                activeSpan.setPressed(false);
                activeSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // Any other action, including cancel, ends the press. The base class is called only
            // while a span is still active, so its click handling runs only for a release on the
            // span that was pressed.
            if (activeSpan != null) {
                activeSpan.setPressed(false);
                super.onTouchEvent(widget, buffer, event);
            }
            activeSpan = null;
            Selection.removeSelection(buffer);
        }
        // The event is always reported as handled, even when no span was touched.
        return true;
    }

    /**
     * Returns a {@link ColoredClickableSpan} object that spreads on the touch coordinates.
     * @param view target view
     * @param buffer the spannable buffer
     * @param event the touch event
     * @return a {@link ColoredClickableSpan} object, or null if not found.
     */
    private ColoredClickableSpan findSpanAt(TextView view, Spannable buffer, MotionEvent event) {
        int x = (int)event.getX();
        int y = (int) event.getY();

        // Touch coordinates are converted to layout space by removing padding and adding scroll.
        // For example, x 50 with left padding 10 and scroll 0 gives 40.
        x -= view.getTotalPaddingLeft();
        y -= view.getTotalPaddingTop();

        x += view.getScrollX();
        y += view.getScrollY();

        Layout layout = view.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range picks the spans covering that character offset. If several overlap,
        // the first one wins.
        ColoredClickableSpan[] link = buffer.getSpans(off, off, ColoredClickableSpan.class);
        return link.length > 0 ? link[0] : null;
    }
}
