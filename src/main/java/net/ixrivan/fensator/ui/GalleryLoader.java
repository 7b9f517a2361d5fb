/*
 * Builds the gallery on a worker thread. Every image of the current series is decoded at reduced
 * size, then one Runnable on the UI thread wraps them in ImageViews, fills the grid through
 * GroupAdapter and listens for a pick. A picked cell stores its image number in IxrivanApp and
 * closes the gallery.
 */
package net.ixrivan.fensator.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * Reads small copies of the images of the series away from the UI thread, then shows them in the
 * gallery's grid; an image picked opens in the viewer.
 */
class GalleryLoader extends Thread {
	private final GalleryActivity activity;

	GalleryLoader(GalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		IxrivanApp app = IxrivanApp.getInstance();
		// Every image file sits in the series' bundle folder and starts with the bundle name,
		// under the storage directory.
		String bundle = app.getStorageDir() + ".ixrivan/" + app.getBundleName() + ".bundle/" + app.getBundleName();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 8 decodes one pixel in eight along each side, about 1/64 of the pixels, so
		// a whole series of thumbnails fits in memory.
		options.inSampleSize = 8;
		final ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
		// Images are numbered from 1 to getImageCount(); a count of zero gives an empty grid.
		for (int i = 1; i <= app.getImageCount(); i++) {
			// Image 12 gives "<bundle>-images-0012.jpg". Locale.US keeps the digits ASCII in any
			// phone locale. A file that cannot be decoded adds a null, which shows as an empty
			// cell.
			thumbnails.add(BitmapFactory.decodeFile(bundle + "-images-" + String.format(Locale.US, "%04d", i) + ".jpg",
					options));
		}
		// Views may only be created and attached on the UI thread, so only the decoding happens on
		// this thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<View> views = new ArrayList<View>();
				for (Bitmap thumbnail : thumbnails) {
					ImageView view = new ImageView(activity);
					view.setImageBitmap(thumbnail);
					views.add(view);
				}
				activity.gridView = (GridView) activity.findViewById(R.id.gridView);
				activity.gridView.setAdapter(new GroupAdapter(views));
				activity.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Grid positions start at 0 and images at 1, so position 0 stores image 1.
						IxrivanApp.getInstance().setZoomLevel(position + 1);
						activity.finish();
					}
				});
			}
		});
	}
}
