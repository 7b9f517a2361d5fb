/*
 * A FrameLayout list item that keeps its own checked flag, exposes it as the state_checked
 * drawable state, and shows a child CheckBox with id selected only while checked. The CheckBox is
 * made non-clickable and non-focusable, so taps reach the item and the list's selection alone
 * drives it.
 */
package fensator.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;

import fensator.library.R;

public class CheckableBookmarkItem extends FrameLayout implements Checkable {
    @SuppressWarnings("unused") private static final int[] STATE_CHECKABLE = { android.R.attr.state_checked };

    // False by default.
    protected boolean mIsChecked = false;

    public CheckableBookmarkItem(Context context) {
        super(context);
    }

    public CheckableBookmarkItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableBookmarkItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so state_checked can be merged in when the item is checked;
        // state-list backgrounds then draw the checked look.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.mIsChecked) {
            mergeDrawableStates(drawableState, CheckableBookmarkItem.STATE_CHECKABLE);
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

        // The CheckBox is looked up on every call; an item with no such child still tracks the
        // flag and drawable state.
        CheckBox cb = (CheckBox)this.findViewById(R.id.selected);
        if (cb != null) {
            // Keeping the box from taking clicks or focus leaves taps and focus with the item
            // itself.
            cb.setClickable(false);
            cb.setFocusable(false);
            if (checked) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(true);
            } else {
                cb.setVisibility(View.GONE);
                cb.setChecked(false);
            }
        }

        // Rebuilds the drawable state through onCreateDrawableState so the background follows the
        // new flag.
        this.refreshDrawableState();
    }

    @Override
    public void toggle() {
        this.setChecked(!this.mIsChecked);
    }
}
