/*
 * A WebView that calls an optional listener each time its no-argument invalidate() runs, after the
 * framework's own invalidation; the other invalidate overloads do not notify it.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewWithInvalidateListener extends WebView {
    OnInvalidate mOnInvalidateListener = null;

    public WebViewWithInvalidateListener(Context context) {
        super(context);
    }

    public WebViewWithInvalidateListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewWithInvalidateListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mOnInvalidateListener != null) {
            mOnInvalidateListener.onInvalidate();
        }
    }

    /**
     * Holds one listener at a time, replacing any earlier one; pass null to stop notifications.
     */
    public void setOnInvalidateListener(OnInvalidate onInvalidateListener) {
        mOnInvalidateListener = onInvalidateListener;
    }

    public interface OnInvalidate {
        public void onInvalidate();
    }
}
