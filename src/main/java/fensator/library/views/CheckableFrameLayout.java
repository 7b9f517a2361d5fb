/*
 * A FrameLayout that implements Checkable by storing a flag and exposing it as the state_checked
 * drawable state. A list using choice mode can mark it, and state-list drawables on it change with
 * the flag.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    @SuppressWarnings("unused") private static final int[] STATE_CHECKABLE = { android.R.attr.state_checked };

    // False by default.
    protected boolean mIsChecked = false;

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so state_checked can be merged in when the flag is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.mIsChecked) {
            mergeDrawableStates(drawableState, CheckableFrameLayout.STATE_CHECKABLE);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return this.mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.mIsChecked = checked;

        // Triggers onCreateDrawableState again so drawables see the new checked state.
        this.refreshDrawableState();
    }

    @Override
    public void toggle() {
        this.setChecked(!this.mIsChecked);
    }
}
