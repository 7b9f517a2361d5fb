/*
 * Shows a module's or series' slices as a grid of thumbnails with two-line titles, and opens
 * ViewerActivity at the slice that is tapped. The fragment reads its module, code and optional
 * series from its arguments in onCreate. A cursor loader runs the matching slice query, and its
 * cursor goes to SliceAdapter, which binds every cell by hand in getView. Each cell's ImageView is
 * tagged with a ThumbnailTask that loads the bitmap in the background. needsReload and
 * displayBitmap use that tag so a recycled cell never shows another slice's image. Clicks read the
 * slice index from the cell's tag and the index range from the database before starting the
 * viewer.
 */
package fensator.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.QueryCursorLoader;
import fensator.library.database.query.SliceQueries;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;

import java.lang.ref.WeakReference;

public class SliceGridFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private GridView gridView = null;
    private SimpleCursorAdapter adapter = null;
    /**
     * Pixel width read once in onCreate; the title-fitting code in SliceAdapter measures each
     * title against it.
     */
    private int columnWidth;
    private Integer moduleId = null;
    private String moduleCode = null;
    /**
     * Stays null unless the arguments carry series_id; when set, both the grid query and the
     * start/end lookup on click are scoped to the series instead of the whole module.
     */
    private Integer seriesId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields across activity recreation, so onCreate runs once
        // while onCreateView runs again for each new view.
        this.setRetainInstance(true);

        this.columnWidth = (int)this.getResources().getDimension(R.dimen.slice_grid_column_width);

        Bundle args = this.getArguments();
        // Bundle.getInt returns 0 for a missing key, so moduleId is not null after this line even
        // though the field is an Integer.
        this.moduleId = args.getInt("module_id");
        this.moduleCode = args.getString("module_code");
        if (args.containsKey("series_id")) {
            this.seriesId = args.getInt("series_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.gridView = (GridView)inflater.inflate(R.layout.slice_grid, container, false);

        this.adapter = new SliceAdapter(this.getActivity(), R.layout.slice_item);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor;
                // The index range is re-read from the database on every click, and only the first
                // row of the result is used.
                if (SliceGridFragment.this.seriesId != null) {
                    cursor = SliceQueries.seriesStartEnd(FensaTorApplication.getDatabase(), SliceGridFragment.this.seriesId);
                } else {
                    cursor = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(), SliceGridFragment.this.moduleId);
                }
                cursor.moveToNext();
                int startIndex = cursor.getInt(cursor.getColumnIndex("start_index"));
                int endIndex = cursor.getInt(cursor.getColumnIndex("end_index"));
                cursor.close();

                // Start ViewerActivity for the selected slice
                int sliceIndex = (Integer)view.getTag(R.id.slice_index);
                // Passes the cursor's start and end indexes so the viewer knows the range the
                // selected slice belongs to; the last two arguments are left null here.
                Bundle args = ModuleBundles.sliceArgs(SliceGridFragment.this.moduleId, SliceGridFragment.this.moduleCode, SliceGridFragment.this.seriesId, sliceIndex, startIndex, endIndex, null, null);
                Intent intent = new Intent(SliceGridFragment.this.getActivity(), ViewerActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing ViewerActivity in the task is brought
                // forward with the new extras instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(args);
                SliceGridFragment.this.startActivity(intent);
                FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectSlice", String.valueOf(sliceIndex), null, SliceGridFragment.this.moduleCode, null);
            }
        });


        // A retained fragment can come back with loader 0 already present; a reset loader is
        // restarted, otherwise initLoader reconnects and delivers any cursor it already holds.
        Loader loader = this.getLoaderManager().getLoader(0);
        if (loader != null && loader.isReset()) {
            this.getLoaderManager().restartLoader(0, null, this);
        } else {
            this.getLoaderManager().initLoader(0, null, this);
        }

        return this.gridView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int languageId = FensaTorApplication.getAppLanguageId();
        QueryCursorLoader loader = null;
        if (this.seriesId != null) {
            String query = SliceQueries.getSliceSeriesQuery();
            // The app language id fills the first three query placeholders and the series id the
            // fourth, so this order must match the placeholders in the query text.
            String [] queryArgs = { String.valueOf(languageId), String.valueOf(languageId), String.valueOf(languageId), String.valueOf(this.seriesId) };
            loader = new QueryCursorLoader(this.getActivity(), FensaTorApplication.getDatabase(), query, queryArgs);
        } else {
            String query = SliceQueries.getSlicesInModuleQuery();
            // Same argument layout as the series branch, with the module id last.
            String [] queryArgs = { String.valueOf(languageId), String.valueOf(languageId), String.valueOf(languageId), String.valueOf(this.moduleId) };
            loader = new QueryCursorLoader(this.getActivity(), FensaTorApplication.getDatabase(), query, queryArgs);
        }
        return loader;
    }

    public void setCursor(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the cursor it replaces, so each cursor the loader delivers is owned
        // by the adapter until the next one arrives.
        this.adapter.changeCursor(data);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        this.setCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor it handed out.
        this.adapter.changeCursor(null);
    }


    /**
     * Binds nothing through SimpleCursorAdapter's column mapping; getView reads every column
     * itself and fills the thumbnail, background color and title.
     */
    private class SliceAdapter extends SimpleCursorAdapter {

        public SliceAdapter(Context context, int layout) {
            // Empty from and to arrays leave binding to getView, and the null cursor is supplied
            // later by onLoadFinished.
            super(context, layout, null, new String[]{}, new int[]{}, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Cursor cursor = (Cursor)this.getItem(position);
            // The row id goes in the view's plain tag, which is separate from the keyed
            // R.id.slice_index tag read by the click listener.
            view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));

            // Load thumbnail
            int sliceIndex = cursor.getInt(cursor.getColumnIndex("sort_order"));
            view.setTag(R.id.slice_index, sliceIndex);
            ImageView imageView = (ImageView)view.findViewById(R.id.icon);

            // These keys are what ThumbnailTask reads; needsReload compares only module_id and
            // slice_index to decide whether the running task still fits this cell.
            Bundle args = new Bundle();
            args.putInt("module_id", SliceGridFragment.this.moduleId);
            args.putString("module_code", SliceGridFragment.this.moduleCode);
            args.putInt("slice_index", sliceIndex);
            if (SliceGridFragment.needsReload(args, imageView)) {
                ThumbnailTask task = new ThumbnailTask(imageView);
                // The spinner drawable has two animatable layers, and both are started; it stays
                // until the task's result replaces it.
                LayerDrawable spinner = (LayerDrawable)ResourcesCompat.getDrawable(SliceGridFragment.this.getResources(), R.drawable.rotate_spinner_progress, null);
                imageView.setImageDrawable(spinner);
                ((Animatable)spinner.getDrawable(0)).start();
                ((Animatable)spinner.getDrawable(1)).start();
                // Tagging the view with its task lets needsReload cancel a stale load and lets
                // displayBitmap ignore results from tasks that no longer own the view.
                imageView.setTag(task);
                task.execute(args);
            }

            // Set background color
            int backgroundColor = Color.BLACK;
            // The database stores the color without its leading hash; a value Color.parseColor
            // cannot read is logged and leaves the background black.
            String colorValue = "#" + cursor.getString(cursor.getColumnIndex("background_color"));
            try {
                backgroundColor = Color.parseColor(colorValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageView.setBackgroundColor(backgroundColor);

            // Build and set title
            TextView titleText = (TextView)view.findViewById(R.id.title);
            String title1 = cursor.getString(cursor.getColumnIndex("title1"));
            String title2 = cursor.getString(cursor.getColumnIndex("title2"));
            // Example: title1 "Heart" and title2 "Axial" give "Heart - Axial"; a null title1 falls
            // back to title2 alone.
            if (title1 != null) title1 += title2 != null ? (" - " + title2) : "";
            else title1 = title2;
            if (title1 == null) {
                // With both titles null, the title is the series title and the slice's one-based
                // position in the series: sort_order 12 and series_start_index 10 give "<series> -
                // 3".
                title1 = cursor.getString(cursor.getColumnIndex("series_title")) + " - " + (sliceIndex - cursor.getInt(cursor.getColumnIndex("series_start_index")) + 1);
            }
            titleText.setText(title1);
            titleText.setLines(2);
            // Measuring at the exact column width makes the line count match the grid cell.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(SliceGridFragment.this.columnWidth, View.MeasureSpec.EXACTLY);
            titleText.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            int numLines = titleText.getLineCount();
            Layout layout = titleText.getLayout();
            // Shorten the title with an ellipsis until it fits in two lines
            if (numLines > 2) {
                // Example: if the second line ends at character 40, cropTitle starts as the first
                // 39 characters; each pass drops two more and appends an ellipsis until the text
                // measures at two lines or one character is left.
                String cropTitle = title1.substring(0, layout.getLineVisibleEnd(1) - 1);
                while (numLines > 2 && cropTitle.length() > 1) {
                    cropTitle = cropTitle.substring(0, cropTitle.length() - 2);
                    titleText.setText(cropTitle + "\u2026");
                    titleText.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    numLines = titleText.getLineCount();
                }
            }

            return view;
        }
    }

    /**
     * Returns true when the view has no task or a task for another module or slice, cancelling
     * that task; it returns false only when the attached task already targets the same slice.
     * Because a task's args are set only once it runs, a task that has not started yet counts as
     * stale.
     */
    static boolean needsReload(Bundle bundle, ImageView imageView) {
        boolean reload = true;
        ThumbnailTask task = getTaskFromView(imageView);
        if (task != null) {
            Bundle taskArgs = task.args;
            if (taskArgs == null || (taskArgs.getInt("module_id") != bundle.getInt("module_id") || taskArgs.getInt("slice_index") != bundle.getInt("slice_index"))) {
                task.cancel(true);
            } else {
                reload = false;
            }
        }
        return reload;
    }

    /**
     * Returns the view's tag only if it is a ThumbnailTask; a null view or any other tag gives
     * null.
     */
    static ThumbnailTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            Object result = imageView.getTag();
            if (result instanceof ThumbnailTask) {
                return (ThumbnailTask) result;
            }
        }
        return null;
    }

    /**
     * Holds the ImageView weakly so a pending load does not keep a discarded cell alive; args
     * records which slice the task is loading for needsReload.
     */
    static class ThumbnailTask extends AsyncTask<Bundle, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        public Bundle args = null;

        public ThumbnailTask(ImageView imageView) {
            this.imageViewRef = new WeakReference<ImageView>(imageView);
        }

        protected Bitmap doInBackground(Bundle... params) {
            return this.loadThumbnail(params);
        }

        protected Bitmap loadThumbnail(Bundle... params) {
            // Set on the background thread when the task starts, which is why args is still null
            // for a queued task.
            this.args = params[0];
            int moduleId = this.args.getInt("module_id");
            String moduleCode = this.args.getString("module_code");
            int sliceIndex = this.args.getInt("slice_index");
            try {
                // A missing storage or missing module gives a null bitmap, which displayBitmap
                // shows as an empty image.
                return ModuleManager.loadBitmap(moduleId, moduleCode, "thumb", "#images-", sliceIndex, ".jpg");
            } catch (MissingStorageException e) {} catch (ModuleMissingException e) {}
            return null;
        }

        protected void onPostExecute(Bitmap bitmap) {
            this.displayBitmap(bitmap);
        }

        /**
         * A cancelled task's result is dropped as null, and any result is dropped if the view now
         * tags another task. This keeps a recycled view from showing another slice's thumbnail.
         */
        protected void displayBitmap(Bitmap bitmap) {
            if (this.isCancelled()) {
                bitmap = null;
            }
            ImageView imageView = this.imageViewRef.get();
            if (imageView != null) {
                ThumbnailTask bitmapTask = getTaskFromView(imageView);
                // If this task is still attached to the imageView, set the bitmap. A null one
                // (no thumbnail) replaces the spinner with no image.
                if (this == bitmapTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }
}
