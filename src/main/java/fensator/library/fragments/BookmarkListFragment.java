/*
 * Shows the user's bookmarks from the secondary database as a grid of cards. Loader 0 runs
 * BookmarkTable.selectAllSql, and swapCursor hands each result to BookmarkAdapter, which binds the
 * title, the module name from the moduleNames map and a thumbnail loaded by a ThumbnailTask tagged
 * on the icon. Taps go to itemClickListener, which opens the bookmarked slice after a 100 ms
 * delay. Long presses go to startSelection, which starts a delete action mode when the host is
 * ModulesActivity. When the inherited dragEnabled flag is set, touching an item starts a drag, and
 * clearView writes every bookmark's new sort order and reloads. The dragEnabled and selectionMode
 * flags decide which of these gestures acts.
 */
package fensator.library.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fensator.library.R;
import fensator.library.activities.ModulesActivity;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;
import fensator.library.database.QueryCursorLoader;
import fensator.library.database.query.ModuleQueries;
import fensator.library.database.query.SliceQueries;
import fensator.library.storage.tables.BookmarkTable;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;
import fensator.library.views.DynamicGridView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A dynamic grid view fragment for bookmarks.
 */
@SuppressWarnings("unchecked")
public class BookmarkListFragment extends DynamicGridFragment implements LoaderManager.LoaderCallbacks {
    /** A listener for deleting bookmarks. */
    public static interface DeleteListener {
        /** Deletes the bookmarks with the given ids. */
        public void onDelete(long[] ids);
    }

    /**
     * Replaced in every onCreateView; the observer below keeps the empty-state message in step
     * with its item count.
     */
    private BookmarkAdapter adapter = null;
    private RecyclerView.AdapterDataObserver adapterObserver = null;
    /**
     * Maps module code to display name for the app language; stays null until the first
     * onCreateView and is then reused while this fragment instance lives.
     */
    private Map<String, String> moduleNames = null;
    protected ItemTouchHelper touchHelper = null;
    /**
     * True from onCreateActionMode until onDestroyActionMode; while set, taps toggle selection
     * instead of opening a bookmark, and bound items show their checkbox.
     */
    protected boolean selectionMode = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not retained, so a recreated activity gets a new fragment, and moduleNames is queried
        // again in its first onCreateView.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = super.onCreateView(inflater, parent, savedState);
        // Only the whole-data onChanged callback updates the empty state; item-level notifications
        // such as notifyItemChanged from toggleSelection do not reach this code, because no other
        // callback is overridden.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                super.onChanged();
                setEmptyState(adapter.getItemCount() == 0);
            }
        };
        adapter = new BookmarkAdapter();
        adapter.registerAdapterDataObserver(adapterObserver); // unregistered in onDestroyView

        // 300 dp is converted to pixels with the screen density and floored; for example, a
        // density of 2.0 gives a column width of 600 px.
        float itemWidthDp = 300;
        float itemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidthDp, getResources().getDisplayMetrics());
        gridView.setColumnWidth((int)Math.floor(itemWidth));
        gridView.setAdapter(adapter);
        // Feeds every grid touch to ItemGestureListener, which turns taps and long presses into
        // selection changes.
        gridView.addOnItemTouchListener(new ItemGestureListener());
        
        ItemTouchHelper.Callback touchCallback = new DynamicGridView.DynamicGridItemTouchHelperCallback() {
            @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // All four drag directions are allowed because items move in two dimensions in a
                // grid; the swipe flags are 0, so items are never swiped away.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            /**
             * Called when an item has been dragged far enough to trigger a move. This is called every time
             * an item is shifted, and not at the end of a "drop" event.
             */
            @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                // Runs for each step of a drag, so the adapter reorders its view of the cursor
                // live; nothing is stored until clearView.
                return adapter.onItemMove(viewHolder.getAdapterPosition(), viewHolder1.getAdapterPosition());
            }

            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Not used in grids.
            }

            /** Called when the view has been returned to a nonselected state. */
            @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when a dragged item is dropped, and reads the order the adapter now shows.
                final DatabaseGateway gateway = FensaTorApplication.getSecondaryDatabase();
                final SparseIntArray positions = new SparseIntArray(adapter.getItemCount());

                int itemCount = adapter.getItemCount();
                // Sort orders are 1-based and follow the displayed order; for example, bookmarks
                // with ids 7, 3 and 9 shown in that order get 1, 2 and 3.
                for (int externalPos = 0; externalPos < itemCount; externalPos++) {
                    Cursor itemCursor = adapter.getCursorAtExternalPosition(externalPos);
                    // The map is keyed by bookmark id, so each bookmark gets one entry, holding
                    // the last position written for it.
                    int bookmarkId = itemCursor.getInt(itemCursor.getColumnIndex("_id"));
                    positions.put(bookmarkId, externalPos + 1);
                }

                // All sort-order updates go through gateway.runInTransaction as one Transaction,
                // not as separate writes.
                DatabaseGateway.Transaction transaction = new DatabaseGateway.Transaction() {
                    @Override public void run() {
                        for (int i = 0; i < positions.size(); i++) {
                            int bookmarkId = positions.keyAt(i);
                            int sortOrder = positions.get(bookmarkId);
                            BookmarkTable.updateSortOrder(gateway, bookmarkId, sortOrder);
                        }
                    }
                };
                gateway.runInTransaction(transaction);
                // Restarting the loader replaces the adapter's cursor with rows in the stored
                // order.
                reloadData(); // reloads the bookmarks in their new order
            }

            /** Disables starting a drag on long press. */
            @Override public boolean isLongPressDragEnabled() {
                // Drags start only through startDrag, which the item touch listener calls on
                // ACTION_DOWN while dragEnabled is set.
                return false;
            }

            /** Indicates whether swipe is allowed for this item. */
            @Override public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(gridView);

        // The empty message is the no-bookmark string formatted with the drawer's bookmark label.
        setEmptyMessage(String.format(getString(R.string.no_bookmark_indication), getString(R.string.drawer_bookmark)));

        // A loader that exists but has been reset is restarted to get a new query. Otherwise
        // initLoader reuses the existing loader with its last result, or creates a new one through
        // onCreateLoader.
        Loader loader = getLoaderManager().getLoader(0);
        if (loader != null && loader.isReset())
            getLoaderManager().restartLoader(0, null, this);
        else
            getLoaderManager().initLoader(0, null, this);
        // The loading state stays on until swapCursor receives the first cursor.
        setLoading(true);

        // Module names are read once, on the calling thread, from the main database for the app
        // language; the cursor is closed after all rows are copied into the map.
        if (moduleNames == null) {
            moduleNames = new HashMap<>();
            Cursor cursor = ModuleQueries.modulesByLanguage(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId());
            // Column indexes are looked up once, outside the row loop.
            int codeIndex = cursor.getColumnIndex("ixrivan_code");
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                String code = cursor.getString(codeIndex);
                String name = cursor.getString(nameIndex);
                moduleNames.put(code, name);
            }
            cursor.close();
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view's adapter loses its observer
        // when that view is destroyed.
        if (adapter != null && adapterObserver != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
            adapterObserver = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader queries all bookmarks from the secondary
        // database.
        String query = BookmarkTable.selectAllSql();
        return new QueryCursorLoader(getActivity(), FensaTorApplication.getSecondaryDatabase(), query, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type delivers an Object, which is always the Cursor produced by
        // QueryCursorLoader.
        swapCursor(loader, (Cursor)data);
    }

    /* Cursor */

    public void swapCursor(Loader<Cursor> loader, Cursor c) {
        // Gives the adapter the new cursor, then ends the loading state that onCreateView or
        // reloadData turned on.
        adapter.changeCursor(c);
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A null cursor makes the adapter stop using the loader's old cursor.
        adapter.changeCursor(null);
    }

    @Override
    public void reloadData() {
        // Without a host activity there is no loader manager to restart, so the call does nothing;
        // otherwise it requeries and asks for the loading indicator with a 500 ms delay.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
            setLoadingDelayed(true, 500);
        }
    }
    
    /* Gestures */

    /** Begins dragging the item if drag-and-drop mode is enabled. */
    protected void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is null until onCreateView has run, so earlier calls are ignored.
        if (touchHelper != null)
            touchHelper.startDrag(viewHolder);
    }

    /**
     *  Toggles the item's selection state if selection mode is enabled.
     */
    protected void toggleItem(View view) {
        // A tap changes selection only when no drag mode is active and an action mode has already
        // set selectionMode.
        if (!dragEnabled && selectionMode) {
            int position = gridView.getChildAdapterPosition(view);
            adapter.toggleSelection(position);
        }
    }

    /** Toggles the item's selection state and puts the fragment into selection mode, if not already enabled. */
    protected void startSelection(View view) {
        // The action mode is started only for a ModulesActivity host. Under any other host
        // selectionMode stays false, yet the position below is still toggled in selectedItems.
        if (!dragEnabled) {
            if (!selectionMode) {
                FragmentActivity activity = getActivity();
                if (activity != null && (activity instanceof ModulesActivity)) {
                    gridView.startActionMode(new ActionMode.Callback() {
                        // The mode is handed to the activity so that toggleSelection can later
                        // fetch it and update its subtitle.
                        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.setTitle(R.string.select_items_action_title);
                            mode.setSubtitle(R.string.select_one_item_action_subtitle);
                            mode.getMenuInflater().inflate(R.menu.bookmark_action_menu, menu);
                            FragmentActivity a = getActivity();
                            if ((a != null) && (a instanceof ModulesActivity))
                                ((ModulesActivity)a).setActionMode(mode);
                            selectionMode = true;
                            return true;
                        }

                        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu did not need updating.
                            return false;
                        }

                        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            boolean handled = false;

                            // Deletion itself is left to DeleteBookmarksDialog; this code only
                            // turns the selected positions into bookmark ids read from the cursor
                            // rows at those positions.
                            if (item.getItemId() == R.id.delete) {
                                int[] positions = adapter.getSelectedPositions();
                                // With no selection, no dialog is shown, but the click still
                                // counts as handled.
                                if (positions != null && positions.length > 0) {
                                    long[] ids = new long[positions.length];
                    
                                    for (int i = 0; i < positions.length; i++) {
                                        Cursor itemCursor = adapter.getCursorAtExternalPosition(positions[i]);
                                        ids[i] = itemCursor.getLong(itemCursor.getColumnIndex("_id"));
                                    }
                    
                                    DeleteBookmarksDialog.showDialog(getFragmentManager(), ids);
                                }
                                handled = true;
                            }
                    
                            return handled;
                        }

                        @Override public void onDestroyActionMode(ActionMode mode) {
                            // Leaving the action mode resets the flag and clears the selection;
                            // the full rebind this causes hides every checkbox. The activity's
                            // reference to the mode is also cleared.
                            selectionMode = false;
                            adapter.clearSelection();
                            FragmentActivity a = getActivity();
                            if ((a != null) && (a instanceof ModulesActivity))
                                ((ModulesActivity)a).setActionMode(null);
                        }
                    });
                }
            }

            // The long-pressed item becomes or stops being part of the selection.
            int position = gridView.getChildAdapterPosition(view);
	        adapter.toggleSelection(position);
        }
    }

    /** An adapter that loads and displays bookmark information from the secondary database. */
    private class BookmarkAdapter extends DynamicGridView.CursorRecyclerViewAdapter {
        /**
         * Keys are adapter positions, not bookmark ids, so a key refers to whatever item sits at
         * that position.
         */
        protected SparseBooleanArray selectedItems = new SparseBooleanArray();

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindViewHolder((BookmarkViewHolder)holder, cursor);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public BookmarkViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
            // The shared click listener reads the Bundle tag set on the view in bindViewHolder.
            root.setOnClickListener(itemClickListener);
            return new BookmarkViewHolder(root);
        }

        public void bindViewHolder(final BookmarkViewHolder holder, Cursor cursor) {
            // id
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // slice
            final String moduleCode = cursor.getString(cursor.getColumnIndex("module_code"));
            // The slice sort order serves as the slice index both for thumbnail loading and for
            // opening the viewer.
            final int sliceSortOrder = cursor.getInt(cursor.getColumnIndex("slice_sort_order"));

            // title
            String title = cursor.getString(cursor.getColumnIndex("title"));
            // A null or blank title falls back to the bookmark_number string formatted with the
            // id, so bookmark 12 gets that label with 12 filled in.
            title = title == null || title.trim().equals("") ? String.format(FensaTorApplication.getAppContext().getString(R.string.bookmark_number), id) : title;
            holder.titleView.setText(title);

            // module title
            String moduleTitle = moduleNames.get(moduleCode);
            // A module code with no entry in moduleNames shows an empty module title.
            if (moduleTitle == null)
                moduleTitle = "";
            holder.moduleTitleView.setText(moduleTitle);

            // bookmark data
            String data = cursor.getString(cursor.getColumnIndex("data"));
            // This Bundle is both the view's tag, read by itemClickListener, and the
            // ThumbnailTask's input; its bookmark_id lets needsReload recognise the same bookmark.
            Bundle args = new Bundle();
            args.putLong("bookmark_id", id);
            args.putString("module_code", moduleCode);
            args.putInt("slice_index", sliceSortOrder);
            args.putString("bookmark_json_data", data);
            holder.itemView.setClickable(true);
            holder.itemView.setTag(args);

            // gestures
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                // Only ACTION_DOWN starts a drag, and only while dragEnabled is set. Returning
                // false lets the event continue to the click listener and the gesture detector.
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if (dragEnabled) {
                        int action = MotionEventCompat.getActionMasked(event);
                        if (action == MotionEvent.ACTION_DOWN)
                            startDrag(holder);
                    }

                    return false;
                }
            });

            // selection
            if (selectionMode) {
                // Outside selection mode the checkbox is always hidden; inside it, the box is
                // shown, and checked, only for positions found in selectedItems.
                boolean selected = selectedItems.get(holder.getAdapterPosition(), false);
                holder.selectedCheckBox.setChecked(selected);
                holder.selectedCheckBox.setVisibility(selected ? View.VISIBLE : View.GONE);
            } else
                holder.selectedCheckBox.setVisibility(View.GONE);

            // loads the thumbnail unless it is already being loaded for this bookmark
            if (needsReload(args, holder.icon)) {
                // The spinner's two animated layers run until applyBitmap replaces them. The task
                // becomes the icon's tag so that later binds and the task itself can tell which
                // task owns the view.
                ThumbnailTask task = new ThumbnailTask(holder.icon);
                LayerDrawable progessDrawable = (LayerDrawable)ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.rotate_spinner_progress, null);
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
                holder.icon.setImageDrawable(progessDrawable);
                // ResourcesCompat.getDrawable can return null, and the layers are started only
                // when it does not.
                if (progessDrawable != null) {
                    ((Animatable)progessDrawable.getDrawable(0)).start();
                    ((Animatable)progessDrawable.getDrawable(1)).start();
                }
                holder.icon.setTag(task);
                task.execute(args);
            }
        }

        public void toggleSelection(int position) {
            // notifyItemChanged rebinds only this item, so only its checkbox is redrawn.
            if (selectedItems.get(position, false))
                selectedItems.delete(position);
            else
                selectedItems.put(position, true);
            notifyItemChanged(position);

            FragmentActivity a = getActivity();
            if ((a != null) && (a instanceof ModulesActivity)) {
                ActionMode mode = ((ModulesActivity) a).getActionMode();
                if (mode != null) {
                    int selectedCount = adapter.getSelectedCount();
                    // A count of 1 uses the singular subtitle; any other count, including 0, uses
                    // the plural subtitle formatted with the count, for example 3.
                    switch (selectedCount) {
                        case 1:
                            mode.setSubtitle(R.string.select_one_item_action_subtitle);
                            break;
                        default:
                            mode.setSubtitle(String.format(getString(R.string.select_items_action_subtitle), selectedCount));
                            break;
                    }
                }
            }
        }

        /**
         * Requires a full rebind because every visible checkbox may need hiding.
         */
        public void clearSelection() {
            selectedItems.clear();
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        public int[] getSelectedPositions() {
            // SparseBooleanArray keys come back in ascending order, so positions are listed from
            // first to last in the grid.
            int[] items = new int[selectedItems.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = selectedItems.keyAt(i);
            return items;
        }
    }

    /** A view holder that caches the view widgets displaying information about a bookmark. */
    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView titleView;
        public TextView moduleTitleView;
        public CheckBox selectedCheckBox;

        /**
         * Child views are looked up once per inflated item view and reused on every bind.
         */
        public BookmarkViewHolder(View view) {
            super(view);
            icon = (ImageView)view.findViewById(R.id.icon);
            titleView = (TextView)view.findViewById(R.id.title);
            moduleTitleView = (TextView)view.findViewById(R.id.module_title);
            selectedCheckBox = (CheckBox)view.findViewById(R.id.selected);
        }
    }

    /**
     * A cancelable background task which loads a bookmark thumbnail for a component given a set of data.
     */
    static class ThumbnailTask extends AsyncTask<Bundle, Void, Bitmap> {
        /** The arguments for the task. */
        public Bundle args = null;
        /**
         * Black stays the color unless a slice color is read and parsed in loadThumbnail.
         */
        public int backgroundColor = Color.BLACK;
        /**
         * A weak reference, so a pending task does not keep the ImageView alive after its view is
         * gone.
         */
        private final WeakReference<ImageView> imageViewRef;

        public ThumbnailTask(ImageView imageView) {
            super();
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override protected Bitmap doInBackground(Bundle... data) {
            // Runs on AsyncTask's worker thread; onPostExecute then applies the result on the main
            // thread.
            return loadThumbnail(data);
        }

        @Override protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        /**
         * Loads a thumbnail from the given data. The following data keys must be provided:
         * bookmark_id - the bookmark id
         * module_code - the module
         * slice_index - the slice
         * 
         * @return The thumbnail
         */
        protected Bitmap loadThumbnail(Bundle... data) {
            // Stored for needsReload. Because it is only set once the worker starts, a task that
            // has not yet run has null args and is treated as belonging to another bookmark.
            args = data[0];

            String moduleCode = args.getString("module_code");
            int sliceIndex = args.getInt("slice_index");
            Bitmap result = null;

            try {
                Integer moduleId = ModuleQueries.findModuleId(FensaTorApplication.getDatabase(), moduleCode);
                if (moduleId != null) {
                    // The bitmap comes from ModuleManager, built from the module id and code, the
                    // "thumb", "#images-" and ".jpg" parts and the slice index.
                    result = ModuleManager.loadBitmap(moduleId, moduleCode, "thumb", "#images-", sliceIndex, ".jpg");

                    // loads the slice background color
                    Cursor cursor = SliceQueries.slicesAtSortOrder(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(), moduleId, sliceIndex);
                    // Only the first matching slice row is used. A "#" is put before the stored
                    // color, for example "ff0000" becomes "#ff0000"; if parsing fails, the
                    // previous color is kept.
                    if (cursor.moveToNext()) {
                        int colorIndex = cursor.getColumnIndex("background_color");
                        String color = "#" + cursor.getString(colorIndex);
                        try {
                            backgroundColor = Color.parseColor(color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    cursor.close();
                }
            } catch (MissingStorageException | ModuleMissingException e) {
            }

            // Null when the module id is unknown or a MissingStorageException or
            // ModuleMissingException was caught; the color then stays black.
            return result;
        }

        /** 
         * Applies a thumbnail bitmap and color to the image.
         *
         * @param bitmap The bitmap to apply.
         */
        protected void applyBitmap(Bitmap bitmap) {
            // A cancelled task applies a null bitmap.
            if (isCancelled())
                bitmap = null;

            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // Only the task still tagged on the view sets the bitmap, so a recycled view keeps
                // a newer bookmark's image; the background color is set either way.
                ThumbnailTask thumbTask = getThumbnailTask(imageView);
                if (this == thumbTask)
                    imageView.setImageBitmap(bitmap);
                imageView.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Returns true when the view has no task, or when its task is for another bookmark, in which
     * case that task is cancelled. For example, a view rebound from bookmark 4 to bookmark 9
     * cancels 4's task and returns true, while rebinding bookmark 9 again returns false.
     */
    static boolean needsReload(Bundle args, ImageView imageView) {
        boolean reload = true;

        ThumbnailTask thumbnailTask = getThumbnailTask(imageView);
        if (thumbnailTask != null) {
            Bundle thumbnailArgs = thumbnailTask.args;
            if (thumbnailArgs != null && thumbnailArgs.getLong("bookmark_id") == args.getLong("bookmark_id"))
                reload = false;
            else
                thumbnailTask.cancel(true);
        }

        return reload;
    }

    /**
     * Null for a null view or a tag that is not a ThumbnailTask; the tag is kept after loading, so
     * a loaded view still reports its task.
     */
    static ThumbnailTask getThumbnailTask(ImageView imageView) {
        if (imageView != null) {
            Object tag = imageView.getTag();
            if (tag instanceof ThumbnailTask)
                return ((ThumbnailTask)tag);
        }
        return null;
    }

    /* Item listeners */
    
    /** The listener for item clicks. Opens the bookmarked slice in the viewer, or the premium content dialog. */
    protected final View.OnClickListener itemClickListener = new View.OnClickListener() {
        // Clicks are ignored while dragging is enabled or a selection is active.
        @Override public void onClick(View view) {
	        if (!dragEnabled && !selectionMode) {
	            final Bundle tagBundle = (Bundle)view.getTag();
			    // runs the selection after a short delay
			    new Handler().postDelayed(new Runnable() {
			        // Runs 100 ms after the click on the main thread; the module id and its first
			        // and last slice indexes are read from the main database.
			        public void run() {
			            String moduleCode = tagBundle.getString("module_code");
                        int sliceIndex = tagBundle.getInt("slice_index");
                        String bookmarkData = tagBundle.getString("bookmark_json_data");

			            Integer moduleId = ModuleQueries.findModuleId(FensaTorApplication.getDatabase(), moduleCode);
			            if (moduleId != null) {
                            Cursor cPos = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(), moduleId.intValue());
                            cPos.moveToNext();
                            int firstSlice = cPos.getInt(cPos.getColumnIndex("start_index"));
                            int lastSlice = cPos.getInt(cPos.getColumnIndex("end_index"));
                            cPos.close();
		                    // The viewer arguments also carry the stored bookmark JSON, so the
		                    // viewer receives the bookmarked state.
		                    Bundle args = ModuleBundles.sliceArgs(moduleId.intValue(), moduleCode, null, sliceIndex, firstSlice, lastSlice, null, null);
			                args.putString("bookmark_json_data", bookmarkData);
			                String slice = moduleCode + " (" + sliceIndex + ")";
			                FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectBookmark", slice, null, "None", null);

				            // FREE, LEGACY and PREMIUM levels open the viewer directly; any other
				            // level goes to PremiumContentDialogFragment.showIfNotOwned with the
				            // same arguments.
				            UserSession.AccessLevel accessLevel = UserSession.getAccessLevel(moduleId);

				            switch (accessLevel) {
					            case FREE:
                            	case LEGACY:
                            	case PREMIUM:
					                Intent intent = new Intent(getActivity(), ViewerActivity.class);
					                intent.putExtras(args);
					                startActivity(intent);
                                    FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectModule", moduleCode, null, "None", null);
				                    break;
				                default:
				                    PremiumContentDialogFragment.showIfNotOwned(getActivity(), 
                                        getFragmentManager(), args);
					                break;
				            }
			            } else
			            	Toast.makeText(getActivity(), R.string.invalid_bookmark, Toast.LENGTH_LONG).show();
					}
			    }, 100);
			}
        }
    };
    
    /** A gesture handler for items. */
    public class ItemGestureListener extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener {
        /**
         * Needs gridView to be set already, which holds once super.onCreateView has run.
         */
        private GestureDetector gestureDetector = new GestureDetector(gridView.getContext(), this);

        /** Feeds motion events to the gesture detector. */
        @Override public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // The detector only watches; returning false leaves every event to the children and
            // other listeners.
            gestureDetector.onTouchEvent(e);
            return false;
        }

        @Override public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // Not used
        }

        @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Not used
        }

        /** Consumes tap events */
        @Override public boolean onSingleTapUp(MotionEvent e) {
            // A tap that misses every item returns false; a tap on an item toggles it through
            // toggleItem.
            View view = findItemView(e);
            if (view == null)
                return false;

            toggleItem(view);
            return true;
        }

        /** Consumes long touch events. */
        @Override public void onLongPress(MotionEvent e) {
            // A long press on empty space does nothing.
            View view = findItemView(e);

            if (view != null)
                startSelection(view);
        }

        private View findItemView(MotionEvent e) {
            return gridView.findChildViewUnder(e.getX(), e.getY());
        }
    }
}
