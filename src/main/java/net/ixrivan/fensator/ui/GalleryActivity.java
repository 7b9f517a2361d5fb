/*
 * Sets up a gallery screen and offers a popup menu for choosing a series. onCreate either finishes
 * at once, when IxrivanApp reports itself active, or sets the gallery layout and starts a
 * GalleryLoader for this activity. onClickSeries reads the categories from IxrivanApp and builds
 * the popup, giving each item a title with its image count, an icon loaded from the assets folder
 * and a click listener that carries the category id.
 */
package net.ixrivan.fensator.ui;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.widget.ActionItem;
import net.ixrivan.fensator.widget.ActionPopup;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Serie;

/**
 * Gallery activity used for selecting series to explore
 */
public class GalleryActivity extends IxrivanActivity {

	private final static String logTag = "GALLERY_ACTIVITY";

	GridView gridView;

	ImageView imageView; 
	TextView textView;
	ImageButton imageButton;

	ActionPopup popupMenu;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base onCreate has already called finish under this same condition; checking again
		// keeps a closing activity from inflating the layout and starting the loader.
		if (IxrivanApp.getInstance().isActive()) {
			Log.e(logTag, "Force close activity : " + getLocalClassName());
			this.finish();
		} else {


			setContentView(R.layout.gallery);

			// The loader is only created in this branch, after setContentView, so the gallery
			// layout is in place before it starts.
			GalleryLoader gl = new GalleryLoader(this);
			gl.start();
		}
	}

	/**
	 * Builds a new popup on every click, with one entry per category, so the popupMenu field always
	 * holds the popup shown last.
	 */
	public void onClickSeries(View target) {
		popupMenu = new ActionPopup(target, false, false);
		Serie categories[] = IxrivanApp.getInstance().getCategories();
		for (int idx = 0 ; idx < categories.length ; idx++) {
			BitmapDrawable image = null;
			ActionItem item = new ActionItem();
			// Exactly one image takes the singular string; any other count, including zero, goes
			// through the formatted ImageCount string.
			if (categories[idx].getImageCount() == 1)
				item.setTitle(categories[idx].getName()+"\n"+getString(R.string.ImageCount1));
			else
				item.setTitle(categories[idx].getName()+"\n"+getString(R.string.ImageCount,categories[idx].getImageCount()));
			try {
				// The asset path is icons/<bundle name>/<icon name>-icon.gif, so an icon name
				// "abc" in bundle "b1" resolves to icons/b1/abc-icon.gif.
				InputStream inputStream = getAssets().open("icons/"+IxrivanApp.getInstance().getBundleName()+"/"+categories[idx].getIconName()+"-icon.gif");
				image = new BitmapDrawable(new BufferedInputStream(inputStream, 8192));
				inputStream.close();
			} catch (IOException e) {
				// A missing or unreadable icon is only logged, and image stays null, so the item
				// is still added, just without an icon.
				Log.e(logTag, e.toString());
			}
			if (image != null)
				item.setIcon(image);
			item.setOnClickListener(new SeriesClickListener(this, categories[idx].getId()));
			popupMenu.addActionItem(item);
		}
		// finishItems runs once, after every item has been added and before show.
		popupMenu.finishItems();
		popupMenu.show();
	}

	/**
	 * Only the child views the grid currently holds are painted black.
	 */
	private void resetBackgrounds() {
		for (int idx = 0; idx < gridView.getChildCount(); idx++) {
			gridView.getChildAt(idx).setBackgroundColor(Color.BLACK);
		}
	}


}
