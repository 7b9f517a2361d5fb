/*
 * Makes links inside a TextView react to touch. Each event is handed to the listener's
 * ClickableLinkMovementMethod with a spannable form of the text, and the view is redrawn
 * afterwards.
 */
package app.core.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fensator.library.session.ClickableLinkMovementMethod;

/**
 * Touch listener of a hierarchy child's TextView: presses and clicks the clickable span under the
 * finger through {@link ClickableLinkMovementMethod}, without making the TextView itself scroll or
 * take focus as a movement method would.
 */
public class ChildTouchListener implements View.OnTouchListener {

    protected final ClickableLinkMovementMethod movementMethod = new ClickableLinkMovementMethod();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The cast means this listener may only be set on TextViews.
        TextView textView = (TextView) view;
        CharSequence text = textView.getText();
        // A TextView without a movement method keeps its text unspannable; a spannable copy holds
        // the same span objects, so presses and clicks reach them.
        Spannable buffer = (text instanceof Spannable) ? (Spannable) text : new SpannableString(text);
        boolean handled = movementMethod.onTouchEvent(textView, buffer, event);
        // Redraws the text in the span's pressed or normal colour.
        textView.invalidate();
        // Returning false lets a touch that hit no link go on to the TextView's own touch
        // handling.
        return handled;
    }
}
