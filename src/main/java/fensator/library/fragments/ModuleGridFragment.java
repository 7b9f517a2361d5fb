/*
 * Shows modules grouped by body region in a RecyclerView grid fed by a cursor loader, with
 * full-width header rows for regions and single-cell tiles for modules. Tapping a tile opens the
 * viewer when the user's access level allows it, and otherwise offers premium content. While drag
 * is enabled, touching a tile starts a drag that can only swap it with tiles of the same region.
 * When a drag ends, the new order is numbered per region, written to both databases, and the
 * loader is restarted to show it.
 */
package fensator.library.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;
import fensator.library.database.QueryCursorLoader;
import fensator.library.database.query.ModuleQueries;
import fensator.library.storage.tables.ModuleSaveTable;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;
import fensator.library.views.DynamicGridView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to display modules in a dynamic grid layout, and drag & drop ordering capabilities
 */
public class ModuleGridFragment extends DynamicGridFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Item view holder to describe one adapter view item and its views
     */
    public static class ModuleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled in bindItem for both headers and tiles; onMove compares it to keep drags inside
         * one region.
         */
        public String region = null;
        public ImageView iconView;
        public TextView titleView;
        public TextView statusView;

        public ModuleViewHolder(View itemView) {
            super(itemView);
            // Header rows use only titleView; bindItem sets the icon and status views only for
            // module tiles.
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            statusView = (TextView) itemView.findViewById(R.id.status);
        }
    }

    /**
     * Created anew in each onCreateView, so it always belongs to the current gridView.
     */
    private GridAdapter gridAdapter = null;
    /**
     * Maps module id to its icon. A null value means loading failed, and bindItem then shows a
     * placeholder. It is filled once per fragment instance.
     */
    private SparseArray<Bitmap> iconCache = null;
    protected ItemTouchHelper itemTouchHelper = null;

    /**
     * Shared by every module tile. It reads the argument bundle that bindItem stored as the view's
     * tag.
     */
    protected final View.OnClickListener moduleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            final Bundle args = (Bundle) view.getTag();
            // The action runs 100 ms after the tap, so the fragment may have been detached in
            // between; the isAdded check guards against that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have left its activity during the delay.
                    if (!isAdded()) {
                        return;
                    }
                    int moduleId = args.getInt("module_id");
                    Bundle bundle = ModuleBundles.sliceRangeArgs(moduleId, args.getString("module_code"));
                    UserSession.AccessLevel accessLevel = UserSession.getAccessLevel(moduleId);
                    // FREE, LEGACY and PREMIUM open the viewer and log the selection; any other
                    // access level shows the premium-content dialog instead.
                    switch (accessLevel) {
                        case FREE:
                        case LEGACY:
                        case PREMIUM:
                            Intent intent = new Intent(getActivity(), ViewerActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectModule",
                                args.getString("module_code"), null, "None", null);
                            break;
                        default:
                            PremiumContentDialogFragment.showIfNotOwned(getActivity(), getFragmentManager(), bundle);
                            break;
                    }
                }
            }, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        gridAdapter = new GridAdapter();
        ((GridLayoutManager) gridView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Headers fill the whole row and module tiles take one cell. For example, with a span
            // count of 3, a header gets span 3 and each tile gets span 1.
            @Override
            public int getSpanSize(int position) {
                int ret;
                switch (gridAdapter.getItemViewType(position)) {
                    case 1:
                        ret = ((GridLayoutManager) gridView.getLayoutManager()).getSpanCount();
                        break;
                    case 2:
                    default:
                        ret = 1;
                        break;
                }
                return ret;
            }
        });
        gridView.setAdapter(gridAdapter);

        ItemTouchHelper.Callback itemTouchHelperCallback = new DynamicGridView.DynamicGridItemTouchHelperCallback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int swipeFlags = 0;
                // Only module tiles (type 2) may be dragged, in any of the four directions;
                // headers get no drag flags, and no item can be swiped.
                int dragFlags = viewHolder.getItemViewType() == 2 ?
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press does not start a drag. Dragging starts only through startDrag, called
                // from the touch listener that bindItem sets while dragEnabled is true.
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A move is allowed only between two module tiles whose region strings match. A
                // tile with a null region never moves.
                if (viewHolder.getItemViewType() == 2 && target.getItemViewType() == 2) {
                    if (((ModuleGridFragment.ModuleViewHolder) viewHolder).region != null &&
                        ((ModuleGridFragment.ModuleViewHolder) viewHolder).region.equals(
                            ((ModuleGridFragment.ModuleViewHolder) target).region)) {
                        // The adapter performs the swap, and its return value tells
                        // ItemTouchHelper whether the move happened.
                        return gridAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Runs when a drag interaction ends and persists the order that is now visible in the
            // adapter.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final Map<String, Integer> regionSortOrderCounters = new HashMap<>();
                // Keyed by module id; its value is the 1-based position of the module within its
                // own region.
                final SparseIntArray remoteSortOrders = new SparseIntArray(gridAdapter.getItemCount());

                final DatabaseGateway primary = FensaTorApplication.getDatabase();
                final DatabaseGateway secondary = FensaTorApplication.getSecondaryDatabase();

                // Number modules in their new order, starting at 1 within each region
                for (int index = 0, count = gridAdapter.getItemCount(); index < count; index++) {
                    Cursor cursor = gridAdapter.getCursorAtExternalPosition(index);
                    int moduleId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String region = cursor.getString(cursor.getColumnIndex("region"));
                    // Header rows have negative ids and are skipped, so they never get a sort
                    // order. Example: the order HeadNeck A, HeadNeck B, Spine C gives A=1, B=2,
                    // C=1.
                    if (moduleId > 0) {
                        Integer currentSortOrder = regionSortOrderCounters.get(region);
                        currentSortOrder = currentSortOrder != null ? currentSortOrder : 0;
                        currentSortOrder++;
                        regionSortOrderCounters.put(region, currentSortOrder);
                        remoteSortOrders.put(moduleId, currentSortOrder);
                    }
                }

                // The ContentValues object is reused; each put replaces sort_order before the row
                // for that module id is updated.
                primary.runInTransaction(new DatabaseGateway.Transaction() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        for (int i = 0, count = remoteSortOrders.size(); i < count; i++) {
                            int moduleId = remoteSortOrders.keyAt(i);
                            values.put("sort_order", remoteSortOrders.get(moduleId));
                            // Each update matches exactly one module row by _id and uses the FAIL
                            // conflict policy.
                            primary.update("module", values, "_id=?",
                                new String[]{String.valueOf(moduleId)},
                                primary.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_FAIL));
                        }
                    }
                });
                // The same numbers are saved again in the secondary database, keyed by module code
                // instead of id.
                secondary.runInTransaction(new DatabaseGateway.Transaction() {
                    @Override
                    public void run() {
                        for (int i = 0, count = remoteSortOrders.size(); i < count; i++) {
                            int moduleId = remoteSortOrders.keyAt(i);
                            String ixrivanCode = FensaTorApplication.getModuleCode(moduleId);
                            int sortOrder = remoteSortOrders.get(moduleId);
                            ModuleSaveTable.insertModuleSave(secondary, ixrivanCode, sortOrder);
                        }
                    }
                });
                // Restarting the loader brings back a cursor in the saved order, which replaces
                // the positions the adapter moved by hand.
                reloadData();
            }
        };

        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(gridView);

        // A loader that exists but has been reset is restarted; otherwise initLoader reuses a live
        // loader and its data, or creates a new one.
        Loader loader = getLoaderManager().getLoader(0);
        if (loader != null && loader.isReset()) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }
        // The spinner stays until onCursorLoaded. The base class also schedules a single
        // reloadData if the spinner is still showing after 5 seconds.
        setLoading(true);

        // The icon query and every icon load run here, synchronously inside onCreateView, but only
        // the first time for this instance.
        if (iconCache == null) {
            iconCache = new SparseArray<>();
            Cursor cursor = ModuleQueries.modulesByLanguage(
                FensaTorApplication.getDatabase(),
                FensaTorApplication.getAppLanguageId());
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String code = cursor.getString(cursor.getColumnIndex("ixrivan_code"));
                Bitmap iconBitmap = null;
                try {
                    // An IOException leaves a null icon for this id, which bindItem replaces with
                    // the placeholder.
                    iconBitmap = ModuleManager.loadIcon(code);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                iconCache.put(id, iconBitmap);
            }
            cursor.close();
        }
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The regions query takes the app language id for each of its four arguments.
        String languageId = String.valueOf(FensaTorApplication.getAppLanguageId());
        return new QueryCursorLoader(
            getActivity(),
            FensaTorApplication.getDatabase(),
            ModuleQueries.buildRegionsQuery(ModuleQueries.REGIONS),
            new String[]{languageId, languageId, languageId, languageId});
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks type passes the result as an Object, so it is cast back to a
        // Cursor here.
        onCursorLoaded(loader, (Cursor) cursor);
    }

    public void onCursorLoaded(final Loader<Cursor> loader, Cursor cursor) {
        gridAdapter.changeCursor(cursor);
        // setLoading(false) also removes pending handler callbacks, which cancels the 5-second
        // reload check and any delayed spinner.
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it holds no reference to data the loader has released.
        gridAdapter.changeCursor(null);
    }

    @Override
    public void reloadData() {
        // Skipped when the fragment has no activity.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
            // The spinner is posted for 500 ms later. If the load finishes sooner,
            // setLoading(false) removes the pending post, so quick reloads never flash the
            // spinner.
            setLoadingDelayed(true, 500);
        }
    }

    /**
     * Immediately start dragging an item.
     */
    protected void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Null until onCreateView has run, in which case the call does nothing.
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Adapter for grid layout. Supported item types are
     * <ul>
     * <li>1: Region header spanning the full row</li>
     * <li>2: Module item</li>
     * </ul>
     *
     * @see {@link #getItemViewType(int)}
     */
    private class GridAdapter extends DynamicGridView.CursorRecyclerViewAdapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            bindItem((ModuleViewHolder) viewHolder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * The item type is chosen from the row's _id: a negative id marks a region header (1),
         * while zero or any positive id is a module tile (2).
         */
        @Override
        public int getItemViewType(int position) {
            int ret;
            Cursor cursor = getCursorAtExternalPosition(position);
            int moduleId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (moduleId < 0) {
                ret = 1;
            } else {
                ret = 2;
            }
            return ret;
        }

        public ModuleViewHolder createItemHolder(ViewGroup parent, int viewType) {
            ModuleViewHolder holder;
            switch (viewType) {
                case 1:
                    holder = new ModuleViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.module_region_item, parent, false));
                    break;
                case 2:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_item, parent, false);
                    // Only module tiles get the click listener; headers are also marked
                    // non-clickable when bound.
                    view.setOnClickListener(moduleClickListener);
                    holder = new ModuleViewHolder(view);
                    break;
                default:
                    // Only types 1 and 2 come from getItemViewType; any other type is rejected.
                    throw new IllegalStateException("Unknown module grid view type");
            }
            return holder;
        }

        public void bindItem(final ModuleViewHolder holder, Cursor cursor) {
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            holder.region = cursor.getString(cursor.getColumnIndex("region"));
            if (holder.getItemViewType() == 1) {
                holder.itemView.setClickable(false);
                String region = cursor.getString(cursor.getColumnIndex("region"));
                String text = "";
                // The header title comes from the region string; an unrecognized region leaves the
                // header text empty.
                if ("HeadNeck".equals(region)) {
                    text = FensaTorApplication.getAppContext().getString(R.string.region_headneck);
                } else if ("ThoraxAbdoPelvis".equals(region)) {
                    text = FensaTorApplication.getAppContext().getString(R.string.region_thoraxbadopelvis);
                } else if ("Limbs".equals(region)) {
                    text = FensaTorApplication.getAppContext().getString(R.string.region_limbs);
                } else if ("Spine".equals(region)) {
                    text = FensaTorApplication.getAppContext().getString(R.string.region_spine);
                }
                holder.titleView.setText(text);
            } else {
                final String ixrivanCode = cursor.getString(cursor.getColumnIndex("ixrivan_code"));
                holder.itemView.setClickable(true);
                // This argument bundle is what moduleClickListener reads back when the tile is
                // tapped.
                holder.itemView.setTag(ModuleBundles.moduleArgs(id, ixrivanCode));
                holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // On ACTION_DOWN with drag enabled, the drag starts immediately. The
                        // listener returns false, so the normal touch and click handling still
                        // runs.
                        if (dragEnabled && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            startDrag(holder);
                        }
                        return false;
                    }
                });
                // Ids missing from the cache, or cached as null, show the placeholder icon.
                Bitmap iconBitmap = iconCache.get(id);
                if (iconBitmap != null) {
                    holder.iconView.setImageBitmap(iconBitmap);
                } else {
                    holder.iconView.setImageResource(R.drawable.icon_place_holder);
                }
                String title = cursor.getString(cursor.getColumnIndex("value"));
                holder.titleView.setText(title);

                UserSession.AccessLevel accessLevel = UserSession.getAccessLevel(id);
                // FREE tiles show a two-line title with an accent-colored free label; LEGACY and
                // PREMIUM show a three-line title with no label. Any other level shows two lines
                // with an orange premium label.
                switch (accessLevel) {
                    case FREE:
                        holder.titleView.setLines(2);
                        holder.statusView.setText(R.string.module_item_free);
                        holder.statusView.setTextColor(ResourcesCompat.getColor(
                            holder.itemView.getResources(), R.color.color_accent, null));
                        holder.statusView.setVisibility(View.VISIBLE);
                        break;
                    case LEGACY:
                    case PREMIUM:
                        holder.titleView.setLines(3);
                        holder.statusView.setVisibility(View.GONE);
                        break;
                    default:
                        holder.titleView.setLines(2);
                        holder.statusView.setText(R.string.module_item_premium);
                        holder.statusView.setTextColor(ResourcesCompat.getColor(
                            holder.itemView.getResources(), android.R.color.holo_orange_light, null));
                        holder.statusView.setVisibility(View.VISIBLE);
                        break;
                }

            }

        }

    }

}
