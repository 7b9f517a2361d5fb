/*
 * Lists the image series of one module with a thumbnail, title and image count per row, and
 * reports a tapped row to the host activity. onCreate reads module_id and module_code from the
 * fragment arguments. onCreateView runs the series query once and builds SeriesItem rows, keeping
 * the first parsable background color and up to two preview thumbnails. When the row count is not
 * exactly one, it adds a header showing a stacked icon of layered previews or colored
 * placeholders. SeriesAdapter tags each row view with its series id; the click listener reads that
 * id back to build arguments for the activity if the activity implements OnSeriesSelectedListener.
 */
package fensator.library.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;
import fensator.library.database.query.SeriesQueries;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;

import java.util.ArrayList;
import java.util.List;

public class SeriesListFragment extends Fragment {

	private int moduleId;
	private String moduleCode;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	/**
	 * Survives view recreation because the fragment is retained, so onCreateView can restore the
	 * checked row.
	 */
	private int selectedPosition = ListView.INVALID_POSITION;

	public interface OnSeriesSelectedListener {
		void onSeriesSelected(Bundle args);
	}

	public void onCreate(Bundle args) {
		super.onCreate(args);
		setRetainInstance(true);

		Bundle arguments = this.getArguments();
		// Bundle.getInt returns 0 when the key is absent, so a missing id is read as module 0.
		moduleId = arguments.getInt("module_id");
		moduleCode = arguments.getString("module_code");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		listView = (ListView) inflater.inflate(R.layout.series_list, container, false);

		List<SeriesItem> seriesItems = new ArrayList<SeriesItem>();
		List<Bitmap> previewBitmaps = new ArrayList<Bitmap>(2);
		Cursor cursor = SeriesQueries.seriesForModule(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(), moduleId);
		boolean backgroundColorLoaded = false;
		// Black is used for every placeholder if no row's color string parses.
		int backgroundColor = Color.BLACK;

		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			int numberOfImages = cursor.getInt(cursor.getColumnIndex("number_of_images"));
			int startIndex = cursor.getInt(cursor.getColumnIndex("start_index"));
			// Index of the middle image. For 7 images starting at 10: floor(3.5) + 10 = 13. It
			// goes into SeriesItem.midIndex.
			int midIndex = (int)Math.floor(( (float)numberOfImages )* 0.5f) + startIndex;
			String seriesColor = cursor.getString(cursor.getColumnIndex("background_color"));
			seriesItems.add(new SeriesItem(id, value, numberOfImages, midIndex, seriesColor));

			// Only the first row whose color parses sets the header color. A parse failure is
			// logged, and the next row is tried.
			if(!backgroundColorLoaded) {
				try{
					backgroundColor = Color.parseColor("#" + seriesColor );
					backgroundColorLoaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Thumbnails are attempted row by row until two have loaded. Exceptions and null
			// results are skipped, so later rows can still fill the two slots.
			if (previewBitmaps.size() < 2) {
				Bitmap bmp = null;
				try {
					bmp = ModuleManager.loadBitmap(moduleId, moduleCode, "thumb", "#images-",midIndex, ".jpg");
				} catch (MissingStorageException e) {
				} catch (ModuleMissingException e) {
				}
				if (bmp!=null)
					previewBitmaps.add(bmp);
			}
		}
		cursor.close();

		// The header is added for zero rows as well as for two or more.
		if (seriesItems.size() != 1){
			View header = inflater.inflate(R.layout.series_header_item, listView, false);
			final ImageView icon = (ImageView) header.findViewById(R.id.icon);

			Drawable[] backgrounds = {
					null, // bottom peel, semi-transparent placeholder
					null, // middle peel
					null // main thumb, on top of the stack
			};


			// 2dp converted to pixels (6 px at density 3). It serves both as the frame added by
			// withPadding and as the placeholder outline width.
			final int paddingPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
			int peelWidth, peelHeight;
			// The first preview sets the placeholder size. Placeholders use the raw thumbnail
			// size, while padded bitmaps are 2*padding larger in each dimension.
			if (previewBitmaps.size()>0) {
				Bitmap peel = previewBitmaps.get(0);
				peelWidth = peel.getWidth();
				peelHeight = peel.getHeight();
			} else {
				// no preview images available, size the placeholders to the icon
				icon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				peelWidth = icon.getMeasuredWidth();
				peelHeight = icon.getMeasuredHeight();
			}

			// Bottom peel .. pure color
			Drawable peel2 = createPlaceholder(peelWidth, peelHeight, backgroundColor, paddingPixels);
			// Alpha 150 of 255 makes the bottom layer the most faded of the three; the middle
			// layer uses 200.
			peel2.setAlpha(150);
			backgrounds[0] = peel2;

			// Middle peel .. either the second preview image or a color placeholder
			if (previewBitmaps.size()>1) {
				Bitmap peel = previewBitmaps.get(1);
				backgrounds[1] = new BitmapDrawable(getResources(), withPadding(peel, paddingPixels));
			} else {
				backgrounds[1] = createPlaceholder(peelWidth, peelHeight, backgroundColor, paddingPixels);
			}
			backgrounds[1].setAlpha(200);

			// Top: main thumbnail either added as preview image or a color placeholder
			if (previewBitmaps.size()>0) {
				// The top layer reuses the first preview, the same bitmap that sized the
				// placeholders.
				backgrounds[2] = new BitmapDrawable(getResources(), withPadding(previewBitmaps.get(0), paddingPixels));
			} else {
				backgrounds[2] = createPlaceholder(peelWidth, peelHeight, backgroundColor, paddingPixels);
			}

			LayerDrawable drawableStack = new LayerDrawable(backgrounds);
			// Insets are in pixels. The bottom layer spans from 40 to the right edge, the middle
			// layer from 20 to the edge minus 20, and the top layer from 0 to the edge minus 40,
			// so each layer sits 20 px diagonally from the next.
			drawableStack.setLayerInset(0, 40, 40, 0, 0); // bottom peel
			drawableStack.setLayerInset(1, 20, 20, 20, 20); // middle peel
			drawableStack.setLayerInset(2, 0, 0, 40, 40); // main thumbnail on top
			
			icon.setImageDrawable(drawableStack);
			listView.addHeaderView(header);
		}

		adapter = new SeriesAdapter(seriesItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				
				// Reads the series id that getView stored as the row view's tag.
				Integer selectedSeriesId = (Integer)(view).getTag();
				// position counts the header row when one was added.
				selectedPosition = position;
				
				FragmentActivity parent = SeriesListFragment.this.getActivity();
				if(parent != null && parent instanceof OnSeriesSelectedListener){
					OnSeriesSelectedListener handler = (OnSeriesSelectedListener) parent;
					Bundle moduleArgs = ModuleBundles.moduleSeriesArgs(moduleId, moduleCode, selectedSeriesId);
					
					handler.onSeriesSelected(moduleArgs);
				}
			}
			
		});
		
		// Reapplies the stored selection to the new ListView; with INVALID_POSITION this only
		// unchecks.
		setSelectedPosition(selectedPosition);
		return listView;
	}

	private Bitmap withPadding(final Bitmap bitmap, final int paddingPixels) {
		// Builds a bitmap 2*padding larger in each dimension, fills it with the divider color and
		// draws the original at the padding offset, which leaves a frame. For example, 100x80 with
		// 6 px padding becomes 112x92.
		Bitmap res = Bitmap.createBitmap(bitmap.getWidth() + 2 * paddingPixels,
			bitmap.getHeight() + 2 * paddingPixels,
			bitmap.getConfig());
		Canvas canvas = new Canvas(res);
		final int dividerColor = ResourcesCompat.getColor(this.getResources(), R.color.divider_color, null);
		canvas.drawColor(dividerColor);
		canvas.drawBitmap(bitmap, paddingPixels, paddingPixels, null);
		return res;
	}

	private Drawable createPlaceholder(final int width, final int height, final int color, final int outlineWidth) {
		Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawColor(color);

		Paint outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(outlineWidth);
		final int dividerColor = ResourcesCompat.getColor(this.getResources(), R.color.divider_color, null);
		outlinePaint.setColor(dividerColor);
		// A stroke is centered on its path, so insetting the rectangle by half the stroke width
		// keeps the whole outline inside the bitmap. A 6 px stroke runs from 3 to width-3.
		final float halfOutlineWidth = 0.5f * outlineWidth;
		canvas.drawRect(halfOutlineWidth, halfOutlineWidth, width - halfOutlineWidth, height - halfOutlineWidth, outlinePaint);

		return new BitmapDrawable(getResources(), resultBitmap);
	}
	
	private class SeriesAdapter extends BaseAdapter {

		List<SeriesItem> items = null;
		
		public SeriesAdapter(List<SeriesItem> items){
			this.items = items;
		}		
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View reusedView, ViewGroup parent) {
			
			// Recycled views are reused as they are, so every field below is set again on each
			// call.
			if (reusedView == null)
				reusedView = SeriesListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.series_item, parent, false);

			SeriesItem item = items.get(position);
			reusedView.setTag(item.id);

			ImageView icon = (ImageView) reusedView.findViewById(R.id.icon);

			// Loaded synchronously on every getView call. setImageBitmap with null also clears an
			// image left on a recycled view.
			Bitmap thumb = null;
			try {
				// midIndex is the middle image index. A failed load leaves the icon showing
				// only its background color.
				thumb = ModuleManager.loadBitmap(moduleId, moduleCode, "thumb", "#images-",item.midIndex, ".jpg");
			} catch (MissingStorageException e) {
			} catch (ModuleMissingException e) {
			}
			icon.setImageBitmap(thumb);
			
			int backgroundColor = Color.BLACK;
			try{
				backgroundColor = Color.parseColor("#" + item.backgroundColor );
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			icon.setBackgroundColor( backgroundColor );
			
			final TextView title = (TextView) reusedView.findViewById(R.id.title);
			// Null or blank titles fall back to a numbered default built from position+1, so the
			// first row shows 1.
			if (item.value == null || item.value.trim().equals(""))  {
				title.setText(String.format(getString(R.string.default_series_title), (position + 1)) );
			} else {
				title.setText(item.value);
			}

			final TextView description = (TextView) reusedView.findViewById(R.id.description);
			// A single image gets its own string; every other count, including zero, goes through
			// the numeric format.
			if (item.numberOfImages == 1) {
				description.setText(getString(R.string.one_image));
			} else {
				description.setText(String.format(getString(R.string.nb_of_images), item.numberOfImages));
			}

			return reusedView;
		}
	}

	/**
	 * Holds one query row. midIndex is the image index that getView loads as the thumbnail, and
	 * backgroundColor is the hex string without its leading '#'.
	 */
	public static class SeriesItem {
		public int id = 0;
		public String value = null;
		public int numberOfImages = 0;
		public int midIndex = 0;
		public String backgroundColor = null;

		public SeriesItem(int id, String value, int numberOfImages, int midIndex, String backgroundColor) {
			this.id = id;
			this.value = value;
			this.numberOfImages = numberOfImages;
			this.midIndex = midIndex;
			this.backgroundColor = backgroundColor;
		}

	}

	/**
	 * With INVALID_POSITION it unchecks the stored position; otherwise it checks the given one.
	 * Either way the argument then becomes the stored position.
	 */
	private void setSelectedPosition(int position){
		if(position == ListView.INVALID_POSITION)
			listView.setItemChecked(selectedPosition, false);
		else
			listView.setItemChecked(position, true);
		
		selectedPosition = position;
	}
}
