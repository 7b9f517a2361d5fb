/*
 * The constructor builds a vertical dark-grey LinearLayout inside a ScrollView inside a focusable
 * PopupWindow. Items reach the list through addRow, either at once or held in pendingItems until
 * finishItems runs. show drops the window below the anchor, and rows added after that still
 * appear, since they go into the same list.
 */
package net.ixrivan.fensator.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixrivan.fensator.R;

/**
 * A popup list of ActionItems shown below a view; a touch outside closes it.
 */
public class ActionPopup {
	private final View anchor;
	private final boolean addAtOnce;
	private final LinearLayout list;
	private final PopupWindow window;
	/**
	 * Only used when addAtOnce is false; finishItems empties it.
	 */
	private final ArrayList<ActionItem> pendingItems = new ArrayList<ActionItem>();

	/**
	 * @param addAtOnce true: each item shows as it is added; false: the items show once
	 *            finishItems is called
	 * @param back a back button heads the list; it calls the activity's onClickRetour(View)
	 */
	public ActionPopup(View anchor, boolean addAtOnce, boolean back) {
		this.anchor = anchor;
		this.addAtOnce = addAtOnce;
		final Context context = anchor.getContext();
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.DKGRAY);
		if (back) {
			ImageButton backButton = new ImageButton(context);
			backButton.setImageResource(R.drawable.arrow_button_back_white);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// getMethod finds only public methods on the context's runtime class. A
						// missing method, a context without one, or an exception thrown inside it
						// is logged and never rethrown, and the popup is not dismissed here.
						context.getClass().getMethod("onClickRetour", View.class).invoke(context, v);
					} catch (Exception e) {
						Log.e("ActionPopup", "onClickRetour : " + e);
					}
				}
			});
			list.addView(backButton);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Older platform versions close a PopupWindow on outside touches only when it has a
		// background drawable, so a transparent one is set.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public final void addActionItem(ActionItem item) {
		if (addAtOnce) {
			addRow(item);
		} else {
			pendingItems.add(item);
		}
	}

	/**
	 * Shows the items added so far.
	 */
	public final void finishItems() {
		// With addAtOnce true the buffer is always empty, so this does nothing; clearing it keeps
		// a second call from adding the rows twice.
		for (ActionItem item : pendingItems) {
			addRow(item);
		}
		pendingItems.clear();
	}

	private void addRow(ActionItem item) {
		View row = item.getView();
		if (row == null) {
			TextView text = new TextView(anchor.getContext());
			// Converts 10 dp to pixels for the screen: at density 3 this gives 30.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, text.getResources()
					.getDisplayMetrics());
			text.setPadding(padding, padding, padding, padding);
			text.setCompoundDrawablePadding(padding);
			text.setTextColor(Color.WHITE);
			text.setText(item.getTitle());
			text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			row = text;
		}
		// A null listener is skipped, so a custom view keeps any listener it already had.
		if (item.getOnClickListener() != null) {
			row.setOnClickListener(item.getOnClickListener());
		}
		list.addView(row);
	}

	public final void show() {
		window.showAsDropDown(anchor);
	}

	public final void dismiss() {
		window.dismiss();
	}

	public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}
}
