/*
 * Screen listing the series returned by IxrivanApp.getCategories, one inflated row each with icon,
 * name and image count, tagged with the series id for SerieClickListener. When IxrivanApp reports
 * itself active, onCreate finishes at once and builds no view. reloadSeries and refreshSeries
 * rebuild the screen by setting the layout again and repopulating it. The home button finishes the
 * screen and resets the ready flag and the selected indices in IxrivanApp.
 */
package net.ixrivan.fensator.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Serie;

/**
 * Ecran de la liste des séries.
 */
public class SerieMobileActivity extends IxrivanActivity {
	private static String TAG = "SERIE_MOBILE_ACTIVITY";
	private LinearLayout serieLayout;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// When this is true the activity closes without setting a layout.
		if (IxrivanApp.getInstance().isActive()) {
			Log.e(TAG, "Force close activity : " + getLocalClassName());
			finish();
		} else {
			int currentapiVersion = Build.VERSION.SDK_INT;
			// The title bar text comes from the module title in IxrivanApp.
			setContentView(R.layout.serie_mobile);
			((TextView) findViewById(R.id.titleBarText)).setText(IxrivanApp.getInstance().getModuleTitle());
			// serieLayout must be set before populateSeries, which adds every row to it.
			serieLayout = (LinearLayout) findViewById(R.id.serie_LinearLayout);
			populateSeries();
		}
	}

	/**
	 * Recharge la liste des séries.
	 */
	private void reloadSeries() {
		// Setting the layout again gives a new, empty serieLayout, so populateSeries does not
		// append to old rows.
		setContentView(R.layout.serie_mobile);
		((TextView) findViewById(R.id.titleBarText)).setText(IxrivanApp.getInstance().getModuleTitle());
		serieLayout = (LinearLayout) findViewById(R.id.serie_LinearLayout);
		populateSeries();
	}

	/**
	 * Rafraichit la liste des séries.
	 */
	private void refreshSeries() {
		// Same rebuild as reloadSeries: new layout, title and rows.
		setContentView(R.layout.serie_mobile);
		((TextView) findViewById(R.id.titleBarText)).setText(IxrivanApp.getInstance().getModuleTitle());
		serieLayout = (LinearLayout) findViewById(R.id.serie_LinearLayout);
		populateSeries();
	}

	/**
	 * Peuple la liste des séries.
	 */
	private void populateSeries() {
		RelativeLayout layout = null;
		Bitmap bm = null;
		LayoutInflater mInflater = LayoutInflater.from(this);
		Serie[] series = IxrivanApp.getInstance().getCategories();

		for (int i = 0; i < series.length; i++) {
			Serie s = series[i];
			// The row's children are expected as 0 icon, 1 name, 2 image count.
			layout = (RelativeLayout) mInflater.inflate(R.layout.list_element, serieLayout, false);
			ImageView icon = (ImageView) layout.getChildAt(0);
			TextView text = (TextView) layout.getChildAt(1);
			TextView countText = (TextView) layout.getChildAt(2);
			// Reset per row so a missing icon does not reuse the previous series' bitmap.
			bm = null;
			try {
				// For bundle "atlas" and icon name "brain" the asset read is
				// "icons/atlas/brain-icon.gif", through an 8 KB buffer.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(getAssets().open(
						"icons/" + IxrivanApp.getInstance().getBundleName() + "/" + s.getIconName() + "-icon.gif"),
						8 * 1024);
				bm = BitmapFactory.decodeStream(bufferedInputStream);
				bufferedInputStream.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			if (icon != null && bm != null) {
				icon.setImageBitmap(bm);

			}
			text.setText(s.getName());
			// Exactly one image uses the singular string; any other count, zero included, is
			// formatted into the plural string.
			if (s.getImageCount() == 1) {
				countText.setText(R.string.ImageCount1);
			} else {
				countText.setText(getString(R.string.ImageCount, s.getImageCount()));
			}

			// Identifiant de la serie pour le clic
			layout.setTag(s.getId());
			layout.setOnClickListener(new SerieClickListener(this));
			// Ajout d'un separateur
			if (i != 0) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setImageResource(R.drawable.trait_de_separation);
				RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				serieLayout.addView(iv, theParams);
			}
			// Ajout du bloc serie
			serieLayout.addView(layout);
		}
	}

	/**
	 * Applies the same separator rule as populateSeries: pIndex 0 gets no separator and later rows
	 * get one above them.
	 */
	private void addSeriesRow(RelativeLayout seriesRow, int pIndex) {
		// Ajout d'un separateur
		if (pIndex != 0) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.trait_de_separation);
			RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			serieLayout.addView(iv, theParams);
		}

		// Ajout du bloc serie
		serieLayout.addView(seriesRow);
	}

	/**
	 * Bouton Home. Ferme l'écran et réinitialise la sélection.
	 * 
	 * @param v
	 */
	@Override
	public void onHomeClick(View v) {
		// After finishing, the ready flag is cleared and the selected indices are reset to null.
		finish();
		IxrivanApp.getInstance().setReady(false);
		IxrivanApp.getInstance().setSelectedIndices(null);
	}
}
