/*
 * Displays a module's slice images with pin or label overlays, and lets the user step, scroll or
 * swipe through slices, switch series, contrast and orientation, toggle filters, isolate a
 * structure and save a bookmark. Navigation code edits sliceIndex, startIndex, endIndex and
 * filteredIndexes, then calls updateSlice, which clamps the index and loads slice metadata and the
 * bitmap. scheduleOverlayRedraw then starts a LabelRenderTask or PinRenderTask, which builds
 * overlays on a worker thread while reading activity fields such as activeFilterIds, layerCounts
 * and highlightedIds. Each new render cancels the previous one. The right-hand drawer is rebuilt
 * from scratch whenever its level changes.
 */
package fensator.library.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;
import fensator.library.database.query.ContrastQueries;
import fensator.library.database.query.CrossReferenceLineQueries;
import fensator.library.database.query.CrossReferenceTitleQueries;
import fensator.library.database.query.FilterQueries;
import fensator.library.database.query.LanguageQueries;
import fensator.library.database.query.ModuleQueries;
import fensator.library.database.query.PointQueries;
import fensator.library.database.query.SeriesQueries;
import fensator.library.database.query.SliceQueries;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.database.query.TextOverlayInfo;
import fensator.library.storage.tables.BookmarkTable.Bookmark;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;
import fensator.library.fragments.BookmarkDialog;
import fensator.library.fragments.MissingModuleDialogFragment;
import fensator.library.fragments.PremiumContentDialogFragment;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;
import fensator.library.views.CrossReferenceLayout;
import fensator.library.views.RepeatListener;
import fensator.library.views.SegmentedControlsLayout;
import fensator.library.views.SliceImageView;
import fensator.library.views.TextOverlaysLayout;
import fensator.library.views.ThumbsGalleryView;
import fensator.library.views.ViewZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Fields such as moduleId, licenseLevel, menu, searchView, searchItem and getScreenName are not
 * declared here, so they come from AbstractMenuActivity. Nearly every handler below ends in
 * updateSlice, reloadSlice or scheduleOverlayRedraw, and those three share the state fields
 * declared next.
 */
public class ViewerActivity extends AbstractMenuActivity {

    /**
     * Fragment tag for the reset confirmation dialog. The reset row looks it up before showing a
     * new one, so repeated taps never stack dialogs.
     */
    private static final String RESET_CONFIRM_TAG = "fragment_confirm_reset_tag";

    /**
     * Pin template decoded once in onCreate. PinRenderTask copies it onto every pin bitmap, and
     * pinWidth and pinHeight hold its size for anchoring pins at their tip.
     */
    protected Bitmap pinBitmap;
    protected int pinWidth;
    protected int pinHeight;
    /**
     * Diameter in pixels of the round label-mode point. It is derived from pointSizeDp in onCreate
     * and never falls below the dp value.
     */
    protected int pointSize;
    /**
     * Half of pointSize. It is subtracted from a point's mapped screen position so that the point
     * view is centered on it.
     */
    protected float pointRadius;
    /**
     * Ring thickness of a label point. The inner fill is drawn with a stroke of pointSize minus
     * this value.
     */
    protected int pointBorder;
    protected TextOverlaysLayout textOverlaysLayout;
    /**
     * Holds one ImageView per pin or point. Each child's tag is its Marker, and handlePinTap,
     * handleLabelTap and the positioning methods rely on that tag.
     */
    protected RelativeLayout pointsLayout;
    protected ImageView labelLinesImage;
    /**
     * In pins mode this holds the pin popups; in labels mode it holds the label cards.
     * clearLabelViews treats the two cases differently.
     */
    protected RelativeLayout popupsLayout;
    protected ViewZone viewZone;
    /**
     * Starts as MODE_PINS. onCreate then applies the stored viewer mode, and setViewMode acts only
     * when that mode differs.
     */
    protected ViewMode mode = ViewMode.MODE_PINS;
    /**
     * While true, scrolling between slices, flinging and the series swipe are disabled, and the
     * label task shows every point inside the zone.
     */
    protected boolean viewZoneVisible = false;
    protected CrossReferenceLayout crossRefLayout = null;
    protected RelativeLayout centralCanvas = null;
    protected SliceImageView sliceView = null;
    protected ImageView layersImage = null;
    protected TextView sliceIndexText = null;
    protected RepeatListener prevRepeat = null;
    protected ImageButton previousButton = null;
    protected ImageButton fullScreenButton = null;
    protected RepeatListener nextRepeat = null;
    protected ImageButton nextButton = null;
    protected ThumbsGalleryView gallery = null;
    protected View galleryCursor = null;
    protected ImageView previewImage = null;
    protected DrawerLayout drawerLayout = null;
    protected ScrollView drawerScroller = null;
    protected LinearLayout drawerContent = null;
    protected View viewZoneRow = null;
    protected SwitchCompat viewZoneToggle = null;
    protected SegmentedControlsLayout contrastControls = null;
    protected View contrastAlternativeRow = null;
    protected TextView contrastAlternativeTitle = null;
    protected TextView contrastTitle = null;
    protected ImageView bookmarkIcon = null;
    protected TextView bookmarkTitle = null;
    /**
     * Contrast code passed as the image folder argument to ModuleManager. The value "contraste_"
     * is the default and is the fallback when an image for the selected code is missing.
     */
    protected String contrast = "contraste_";
    protected String contrastName = null;
    /**
     * Contrasts available per series, keyed by series id. rebuildDrawer scans it to decide whether
     * a contrast selector is needed at all.
     */
    protected SparseArray<List<ContrastQueries.Contrast>> contrastsBySeries = null;
    /**
     * Concurrent set because the render tasks read it on their worker thread while filter toggles
     * on the UI thread add and remove ids.
     */
    protected Set<Integer> activeFilterIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Maps a layer name to the number of active filters that reference it. composeContrasts draws
     * only layers with a count above zero, and loadLabelOverlays keeps the text of any layer
     * present as a key.
     */
    protected Map<String, Integer> layerCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * Label point size in dp, scaled by display density in onCreate.
     */
    protected final int pointSizeDp;
    protected final int pointBorderDp;
    protected final int colorBlack;
    protected final int colorTranslucentBlack;
    protected final int colorRedRgb;
    protected final int colorRgbMask;
    /**
     * Module code from the launch arguments, used in image paths, analytics screen names and the
     * per-module opacity preference.
     */
    protected String moduleCode;
    /**
     * Null means the range covers the whole module (the "All series" row), otherwise it is the id
     * of the series the range was taken from.
     */
    protected Integer seriesId;
    /**
     * Inclusive lower bound for sliceIndex. In filter mode it is 0, because sliceIndex is then a
     * position in filteredIndexes rather than a sort order.
     */
    protected int startIndex;
    /**
     * Inclusive upper bound for sliceIndex. In filter mode it is filteredIndexes.length - 1.
     */
    protected int endIndex;
    /**
     * Number of slices in the current range, kept at least 1 when it is computed from a range. It
     * drives the gallery count, the "n/count" text and the scroll threshold.
     */
    protected int imageCount;
    /**
     * Position the user navigates with. updateSlice clamps it to startIndex..endIndex before use.
     */
    protected int sliceIndex;
    /**
     * Real sort order of the shown slice: sliceIndex itself, or filteredIndexes[sliceIndex] in
     * filter mode.
     */
    protected int currentImageIndex;
    /**
     * Sorted sort orders of the slices that contain the isolated structure. When it is non-null,
     * the gallery, the slice counter and updateSlice work on positions within it.
     */
    protected int[] filteredIndexes;
    /**
     * Id of the isolated (searched) structure. Its pins and points are drawn even when their
     * filter is off, and everything else is faded.
     */
    protected Integer structureFilterId;
    protected final Set<Integer> highlightedIds;
    /**
     * Name of the isolated structure, written back into the search field by resetSearch and saved
     * with the search state.
     */
    protected String filteredStructureName;
    /**
     * Database id of the shown slice, used by point, text overlay and cross-reference queries.
     * updateSlice updates it.
     */
    protected int currentImageId;
    /**
     * Background color of the current slice as "#RRGGBB", parsed in updateSlice to paint the
     * canvas and derive overlayColor.
     */
    protected String backgroundColorHex;
    /**
     * Background RGB with alpha 0xbf. It paints the side bands of labels mode, where the label
     * cards sit.
     */
    protected int overlayColor;
    /**
     * Modality of the current slice. When it is 1, point coordinates and canvas size are doubled
     * and point colors are drawn differently.
     */
    protected int modalityId;
    /**
     * Structure that focusIsolatedStructure has already centered. Setting it to null lets the next
     * call center again.
     */
    protected Integer renderedStructureId;
    /**
     * All series of the module, in the order the query returns them. currentSeriesPosition indexes
     * this list to find the neighbours for the swipe-to-series gesture.
     */
    protected List<SeriesQueries.SeriesInfo> seriesList;
    protected boolean scrollStarted;
    /**
     * True when overlays must be rebuilt from the database. False means pins or points only need
     * to follow the current image matrix.
     */
    protected boolean overlaysDirty;
    /**
     * Running pin render; cancelled before a new one starts and in onPause.
     */
    protected PinRenderTask pinsTask;
    protected ImageView bordersImage;
    /**
     * Size the borders bitmap was last built for. A size change forces that bitmap to be redrawn.
     */
    protected int cachedOverlayWidth;
    protected int cachedOverlayHeight;
    /**
     * Left edge of the central band in view pixels. In labels mode this is 20% of the width; in
     * pins mode it is 0.
     */
    protected float labelMinX;
    /**
     * Right edge of the central band: 80% of the width in labels mode, the full width in pins
     * mode.
     */
    protected float labelMaxX;
    /**
     * Running label render; replaced on every scheduleOverlayRedraw in labels mode.
     */
    protected LabelRenderTask labelsTask;
    /**
     * Once true, the label task shows only the points in selectedLabelIds instead of every visible
     * point.
     */
    protected boolean hasSelectedLabels;
    /**
     * Point id mapped to structure id. It is filled from the labels drawn when there is no
     * selection, and taps toggle entries in it.
     */
    protected final Map<Integer, Integer> selectedLabelIds;
    /**
     * Markers whose labels were last drawn. The bookmark row saves their structure ids when
     * nothing is selected.
     */
    protected final List<Marker> labelList;
    // Postpone bookmark loading until slice is loaded
    protected String pendingBookmarkJson;
    /**
     * Reusable label views, capped at 200 entries by clearLabelViews.
     */
    protected final Queue<TextView> labelViewPool;
    /**
     * Reusable pin and point ImageViews, capped at 200 entries by clearPinViews.
     */
    protected final Queue<ImageView> pinViewPool;
    /**
     * Vertical scroll distance not yet turned into slice steps. It resets on touch down and after
     * each step.
     */
    protected float scrollAccumulator;
    /**
     * Set while the user drags past the first slice toward the previous series.
     */
    protected boolean prevSwipeActive;
    /**
     * Set while the user drags past the last slice toward the next series.
     */
    protected boolean nextSwipeActive;
    /**
     * Finger y where the previous-series drag began; the translation is measured from it.
     */
    protected float prevSwipeStartY;
    protected float nextSwipeStartY;
    /**
     * Offset of the last translation applied to sliceView. createTranslation writes it, and the
     * release test compares it with half the preview height.
     */
    protected float swipeTranslation;
    /**
     * One span shared by every label card; it is applied only while a label is pressed.
     */
    protected final UnderlineSpan labelUnderline;
    protected View.OnClickListener labelClickListener;
    protected View.OnLongClickListener labelLongClickListener;
    /**
     * Number of digits in imageCount, from 1 to 4. formatIndex pads the slice number to this
     * width.
     */
    protected int indexDigits;
    /**
     * True while a drawer level is being built, so the initial setChecked calls on its switches do
     * not log analytics events.
     */
    protected boolean buildingDrawer;
    protected SegmentedControlsLayout.OnSelectSegmentedControl contrastSelectedListener;
    protected final View.OnClickListener advancedClickListener;
    protected final View.OnClickListener resetClickListener;
    protected View.OnTouchListener sliderTouchListener;
    protected final View.OnClickListener backClickListener;
    protected final View.OnClickListener seriesClickListener;
    protected final List<View> seriesViews;
    protected View.OnClickListener rowToggleListener;
    /**
     * Filter switch listeners act only while this is true. Code sets it false around setChecked
     * calls it makes itself, so those calls do not write to the database again.
     */
    protected boolean ignoreToggleEvents;
    /**
     * Last slice bitmap that loaded, passed back to ModuleManager.loadBitmapInternal as a reuse
     * candidate.
     */
    protected Bitmap sliceBitmap;
    /**
     * Sort order of the image updateSlice last displayed. Setting it to -1 forces a reload.
     */
    protected int displayedImageIndex;
    protected ViewMode displayedMode;
    protected String displayedContrast;
    /**
     * Cross-reference setting at the last reload. It is null at first, so the first updateSlice
     * always reloads.
     */
    protected Boolean displayedCrossRef;
    /**
     * Series id of the shown slice, -1 before any slice is shown. It keys contrastsBySeries.
     */
    protected int currentSeriesKey;
    /**
     * Index of the shown slice's series in seriesList; the neighbours are this position - 1 and +
     * 1.
     */
    protected int currentSeriesPosition;
    /**
     * seriesId at the last highlightRows call, so rows are re-highlighted only when it changes.
     */
    protected Integer highlightedSeriesId;
    protected Paint borderPaint;
    protected Canvas borderCanvas;
    /**
     * Two-float scratch for Matrix.mapPoints on the UI thread. The render tasks keep their own
     * buffers.
     */
    protected final float[] pointBuffer;
    protected Matrix layerMatrix;
    protected Canvas layerCanvas;
    protected BaseAdapter galleryAdapter;
    /**
     * Scratch buffers for dispatchTouchEvent, reused so that a touch does not allocate.
     */
    protected final int[] screenLocation;
    protected final Rect galleryRect;
    protected boolean galleryTouched;
    /**
     * Slice index of the preview image now loaded. It is -1 when a swipe starts, so the preview
     * loads again.
     */
    protected int lastPreviewIndex;
    protected String lastPreviewContrast;
    /**
     * True while the slice image follows a finger toward another series. scheduleOverlayRedraw
     * does nothing during that time.
     */
    protected boolean swiping;
    /**
     * True while the release animation of a series swipe runs. It blocks onScroll and handleSwipe
     * until the animation ends.
     */
    protected boolean animating;

    /**
     * Sets the defaults and builds the shared listeners. The listeners read fields through
     * ViewerActivity.this when they fire, so they always see the current state.
     */
    public ViewerActivity() {
        pointSizeDp = 6;
        pointBorderDp = 2;
        colorBlack = Color.BLACK;
        // Black with alpha 0x66, about 40% opacity.
        colorTranslucentBlack = 0x66000000;
        colorRedRgb = 0x00ff0000;
        colorRgbMask = 0x00ffffff;
        moduleCode = null;
        seriesId = null;
        // Sort orders start at 1, so the initial range is the single slice 1 until onCreate reads
        // the real range.
        startIndex = 1;
        endIndex = 1;
        imageCount = 1;
        sliceIndex = 1;
        currentImageIndex = 1;
        filteredIndexes = null;
        structureFilterId = null;
        // Filled and read by the label task's worker thread while the UI thread clears it.
        highlightedIds = new CopyOnWriteArraySet<Integer>();
        filteredStructureName = null;
        currentImageId = 0;
        backgroundColorHex = "#000000";
        // Black with alpha 0xbf until updateSlice takes the RGB from the slice background.
        overlayColor = 0xbf000000;
        modalityId = 0;
        renderedStructureId = null;
        seriesList = new ArrayList<SeriesQueries.SeriesInfo>();
        scrollStarted = false;
        // Starts dirty so that the first redraw builds overlays instead of moving nonexistent
        // views.
        overlaysDirty = true;
        pinsTask = null;
        bordersImage = null;
        cachedOverlayWidth = 0;
        cachedOverlayHeight = 0;
        labelMinX = 0;
        labelMaxX = 0;
        labelsTask = null;
        hasSelectedLabels = false;
        selectedLabelIds = new HashMap<Integer, Integer>();
        labelList = new ArrayList<Marker>();
        pendingBookmarkJson = null;
        labelViewPool = new LinkedList<TextView>();
        pinViewPool = new LinkedList<ImageView>();
        scrollAccumulator = 0;
        prevSwipeActive = false;
        nextSwipeActive = false;
        prevSwipeStartY = 0;
        nextSwipeStartY = 0;
        swipeTranslation = 0;
        labelUnderline = new UnderlineSpan();

        // Set on each label's TextView. findViewById on that view returns the view itself, whose
        // tag is the Marker set in LabelRenderTask.onPostExecute.
        labelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v.findViewById(R.id.label_text);
                int structureId = ((Marker) textView.getTag()).structureId;

                // Go to structure
                ViewerActivity.this.openStructure(structureId);

                // Track newly selected structure
                String screenName = SuggestionQueries.getStructureName(FensaTorApplication.getDatabase(), structureId);
                // The structure name is looked up again for the event label, and the id is sent as
                // the event value.
                FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectStructure", screenName,
                        null, ViewerActivity.this.getScreenName(), Integer.valueOf(structureId));
            }
        };

        labelLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Isolating from a label requires FREE or PREMIUM; every other license level falls
                // to the default branch and is offered premium content.
                switch (ViewerActivity.this.licenseLevel) {
                    case FREE:
                    case PREMIUM: {
                        TextView textView = (TextView) v.findViewById(R.id.label_text);
                        int structureId = ((Marker) textView.getTag()).structureId;

                        // Isolate structure
                        ViewerActivity.this.isolateStructure(structureId, textView.getText().toString(), null, null);
                        break;
                    }

                    default:
                        PremiumContentDialogFragment.showIfNotOwned(ViewerActivity.this,
                                ViewerActivity.this.getSupportFragmentManager(), null);
                        break;
                }
                // Returning true consumes the long press, so the label's click listener does not
                // also open the structure.
                return true;
            }
        };

        indexDigits = 1;
        buildingDrawer = false;

        contrastSelectedListener = new SegmentedControlsLayout.OnSelectSegmentedControl() {
            @Override
            public void onSelectSegmentedControl(View view, Object tag) {
                // A null tag or a tap on the current contrast changes nothing, so the slice is not
                // reloaded for no reason.
                if (tag != null && !tag.equals(ViewerActivity.this.contrast)) {
                    ViewerActivity.this.contrast = (String) tag;

                    // Update view
                    ViewerActivity.this.updateSlice();
                    // updateSlice sees a different contrast code, loads the new image and
                    // recomputes the subtitle; the overlays are then redrawn for it.
                    ViewerActivity.this.scheduleOverlayRedraw();

                    // Track selected contrast
                    String screenName = ViewerActivity.this.moduleCode + " " + ViewerActivity.this.contrast;
                    FensaTorApplication.getAnalytics().trackEvent("Configuration", "SelectContrast", screenName,
                            null, ViewerActivity.this.getScreenName(), null);
                }
            }
        };

        advancedClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.showAdvancedSettings();
            }
        };

        resetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findFragmentByTag returns null only when no reset dialog is showing, which keeps
                // it to one instance.
                if (ViewerActivity.this.getSupportFragmentManager().findFragmentByTag(RESET_CONFIRM_TAG) == null) {
                    new ResetConfirmDialog().show(ViewerActivity.this.getSupportFragmentManager(), RESET_CONFIRM_TAG);
                }
            }
        };

        // Given to drawer seek bars. It claims the gesture from the scroll view and the drawer so
        // that horizontal drags move the slider instead of scrolling or closing the drawer.
        sliderTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Disable scrolling by parent views
                    case MotionEvent.ACTION_DOWN:
                        // Each ancestor that could intercept is told not to, from touch down until
                        // the finger lifts.
                        ViewerActivity.this.drawerScroller.requestDisallowInterceptTouchEvent(true);
                        ViewerActivity.this.drawerLayout.requestDisallowInterceptTouchEvent(true);
                        ViewerActivity.this.drawerContent.requestDisallowInterceptTouchEvent(true);
                        break;

                    // Re-enable scrolling by parent views
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ViewerActivity.this.drawerScroller.requestDisallowInterceptTouchEvent(false);
                        ViewerActivity.this.drawerLayout.requestDisallowInterceptTouchEvent(false);
                        ViewerActivity.this.drawerContent.requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        break;
                }

                // Dispatch event to progress bar
                v.onTouchEvent(event);
                // Returns true after feeding the event to the seek bar manually, so the seek bar's
                // own listener chain does not run a second time.
                return true;
            }
        };

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to top level
                ViewerActivity.this.rebuildDrawer();
            }
        };

        // Tag of each series row is a SeriesInfo. The "All series" row carries id -1, which maps
        // to a null seriesId.
        seriesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get selected series
                SeriesQueries.SeriesInfo seriesInfo = (SeriesQueries.SeriesInfo) v.getTag();

                // Disable filters
                ViewerActivity.this.filteredIndexes = null;

                // Set up series range
                ViewerActivity.this.seriesId = seriesInfo.id != -1 ? Integer.valueOf(seriesInfo.id) : null;
                ViewerActivity.this.startIndex = seriesInfo.startIndex;
                ViewerActivity.this.endIndex = seriesInfo.endIndex;
                // Clamped to 1 so a series row with no images still yields a valid range and
                // divisor.
                ViewerActivity.this.imageCount = Math.max(seriesInfo.numberOfImages, 1);
                ViewerActivity.this.updateIndexDigits();

                // Disable search
                ViewerActivity.this.structureFilterId = null;
                // Clearing the search here means the new range is a plain series range, not
                // filtered positions.
                ViewerActivity.this.renderedStructureId = null;
                ViewerActivity.this.highlightedIds.clear();
                // Empties the query without submitting it.
                ViewerActivity.this.searchView.setQuery("", false);

                // Update view
                ViewerActivity.this.reloadSlice();
            }
        };
        seriesViews = new ArrayList<View>();

        rowToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check corresponding toggle
                SwitchCompat toggleView = (SwitchCompat) v.findViewById(R.id.toggle);
                // Flipping the switch fires that switch's own OnCheckedChangeListener, so clicking
                // the row and clicking the switch act the same.
                toggleView.setChecked(!toggleView.isChecked());
            }
        };

        // Toggle listeners are active by default.
        ignoreToggleEvents = true;
        sliceBitmap = null;
        // No image has been shown yet, so the first updateSlice always loads one.
        displayedImageIndex = -1;
        displayedMode = ViewMode.MODE_PINS;
        displayedContrast = null;
        displayedCrossRef = null;
        currentSeriesKey = -1;
        currentSeriesPosition = 0;
        highlightedSeriesId = null;
        borderPaint = new Paint();
        borderCanvas = new Canvas();
        pointBuffer = new float[2];
        layerMatrix = new Matrix();
        layerCanvas = new Canvas();

        // Gallery items are positions 0..imageCount-1. getItem returns the position, not the
        // slice, and the click handler adds startIndex to turn it into sliceIndex.
        galleryAdapter = new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return indexAt(position);
            }

            @Override
            public int getCount() {
                return ViewerActivity.this.imageCount;
            }

            public Integer indexAt(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                // All items report id 0; the click handler works with the position only.
                return 0L;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // In filter mode, get filtered slice number
                int index;
                // For example, startIndex 40 and position 3 give thumbnail 43. In filter mode,
                // position 3 gives the fourth isolated slice.
                if (ViewerActivity.this.filteredIndexes == null) {
                    index = ViewerActivity.this.startIndex + position;
                } else {
                    index = ViewerActivity.this.filteredIndexes[position];
                }

                // Initialize view and image
                ImageView imageView;
                Drawable drawable;
                // A recycled view hands its drawable to ModuleManager as a reuse candidate for the
                // new thumbnail.
                if (convertView != null && convertView instanceof ImageView) {
                    imageView = (ImageView) convertView;
                    drawable = imageView.getDrawable();
                } else {
                    imageView = (ImageView) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.viewer_gallery_item, parent, false);
                    drawable = null;
                }

                // Update image
                Bitmap bitmap;
                // A missing storage or module leaves a blank thumbnail instead of failing the
                // whole gallery.
                try {
                    bitmap = ModuleManager.loadBitmapFromDrawable(drawable,
                            ViewerActivity.this.moduleId.intValue(), ViewerActivity.this.moduleCode,
                            "thumb", "#images-", index, ".jpg");
                } catch (MissingStorageException | ModuleMissingException e) {
                    bitmap = null;
                }
                imageView.setImageBitmap(bitmap);

                // Store image index corresponding to this view
                imageView.setTag(Integer.valueOf(index));
                return imageView;
            }
        };

        screenLocation = new int[2];
        galleryRect = new Rect();
        galleryTouched = false;
        lastPreviewIndex = -1;
        lastPreviewContrast = null;
        swiping = false;
        animating = false;
    }

    /**
     * Counts the digits of imageCount: 9 gives 1, 250 gives 3, and 1000 or more gives 4.
     */
    protected void updateIndexDigits() {
        if (imageCount < 10) {
            indexDigits = 1;
        } else if (imageCount < 100) {
            indexDigits = 2;
        } else if (imageCount < 1000) {
            indexDigits = 3;
        } else {
            indexDigits = 4;
        }
    }

    /**
     * Left-pads index with spaces to indexDigits characters so the "n/count" text keeps its width.
     * With indexDigits 3, index 7 has 1 digit, the difference is 2, and the result is "  7".
     */
    protected String formatIndex(int index) {
        String output;
        int digits;

        // Measure input length
        if (index < 10) {
            digits = 1;
        } else if (index < 100) {
            digits = 2;
        } else if (index < 1000) {
            digits = 3;
        } else {
            digits = 4;
        }
        // Now holds the number of spaces to add; zero or less means none.
        digits = indexDigits - digits;

        // Prefix with spaces
        if (digits < 1) {
            output = "" + index;
        } else if (digits < 2) {
            output = " " + index;
        } else if (digits < 3) {
            output = "  " + index;
        } else {
            // The padding never exceeds three spaces, matching the four-digit cap of
            // updateIndexDigits.
            output = "   " + index;
        }

        // Indexes of 10000 and above are treated as four digits, so they print without padding.
        return output;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later getIntent calls, for example in the full-screen button, see this new intent.
        setIntent(intent);

        // Reset filters
        resetFilters(false);

        // Pager state
        Bundle args = getIntent().getExtras();
        // A series_id of -1, or none at all, means the range spans every series.
        if (args.containsKey("series_id") && args.getInt("series_id") != -1) {
            seriesId = args.getInt("series_id");
        } else {
            seriesId = null;
        }
        sliceIndex = args.getInt("slice_index", 1);
        filteredIndexes = null;

        // Set up series range
        startIndex = args.getInt("start_index", 1);
        endIndex = args.getInt("end_index", 1);
        // The range from the extras is inclusive, so 1..120 gives 120 images; a reversed range
        // still gives 1.
        imageCount = Math.max(endIndex - startIndex + 1, 1);
        updateIndexDigits();

        // Search state
        structureFilterId = null;
        // Search state is dropped, because a new intent always opens a plain range.
        renderedStructureId = null;
        highlightedIds.clear();
        filteredStructureName = null;

        // Restore image transform
        SliceImageView.ORIENTATION orientation = SliceImageView.ORIENTATION.fromValue(args.getInt(
                "slice_orientation", -1));
        sliceView.setCurrentOrientation(orientation);

        // resetFilters above already reloaded once with the previous range; this reload shows the
        // range read from the intent.
        this.reloadSlice();
    }

    /**
     * Reads the same keys from the saved state as from the launch extras, so after rotation the
     * slice, range, filter and orientation come back from onSaveInstanceState.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pager state
        Bundle args;
        // A saved state takes precedence over the intent extras.
        if (savedInstanceState == null) {
            args = getIntent().getExtras();
        } else {
            args = savedInstanceState;
        }
        setModuleId(Integer.valueOf(args.getInt("module_id")));
        moduleCode = args.getString("module_code");
        if (args.containsKey("series_id") && args.getInt("series_id") != -1) {
            seriesId = args.getInt("series_id");
        } else {
            seriesId = null;
        }
        sliceIndex = args.getInt("slice_index", 1);
        // Present only for a saved search or a search launch. Its presence selects the filtered
        // branch below.
        filteredIndexes = args.getIntArray("filtered_indexes");
        if (filteredIndexes == null) {
            // Set up series range
            startIndex = args.getInt("start_index", 1);
            // Plain range with no isolated structure.
            endIndex = args.getInt("end_index", 1);
            imageCount = Math.max(endIndex - startIndex + 1, 1);
            updateIndexDigits();

            // Search state
            structureFilterId = null;
            renderedStructureId = null;
            highlightedIds.clear();
            filteredStructureName = null;
        } else {
            // Trim range to filtered indexes
            startIndex = 0;
            // Positions into filteredIndexes; with 12 matching slices the range becomes 0..11.
            endIndex = filteredIndexes.length - 1;
            imageCount = filteredIndexes.length;
            updateIndexDigits();

            // Search state
            if (args.containsKey("filtered_structure_id")) {
                // Restored without renderedStructureId, so focusIsolatedStructure centers the
                // structure again once the views have a size.
                structureFilterId = args.getInt("filtered_structure_id");
                renderedStructureId = null;
            }
            filteredStructureName = args.getString("filtered_structure_name");
        }
        SliceImageView.ORIENTATION orientation = SliceImageView.ORIENTATION.fromValue(args.getInt(
                "slice_orientation", -1));

        // Pin template and point sizes
        this.pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_place_holder);
        // pinBitmap was just decoded from the pin_place_holder resource.
        this.pinWidth = this.pinBitmap.getWidth();
        this.pinHeight = this.pinBitmap.getHeight();

        // Point sizes scale with density but never drop below their dp value. At density 2.0,
        // pointSize is 12 px, pointBorder 4 px and pointRadius 6. At density 0.75, 6 dp rounds to
        // 5 px and is raised back to 6.
        float density = getResources().getDisplayMetrics().density;
        this.pointSize = Math.max(pointSizeDp, Math.round(pointSizeDp * density));
        this.pointBorder = Math.max(pointBorderDp, Math.round(density * pointBorderDp));
        this.pointRadius = this.pointSize * 0.5F;

        // Get available contrasts
        this.contrastsBySeries = ContrastQueries.contrastsBySeries(FensaTorApplication.getDatabase(),
                FensaTorApplication.getAppLanguageId(), moduleId);

        // Contrast
        contrast = args.getString("selected_contrast");
        // A missing contrast falls back to the default code.
        if (contrast == null) {
            contrast = "contraste_";
        }

        // Set up listener for repeat buttons
        RepeatListener.OnUpdateListener repeatUpdateListener = new RepeatListener.OnUpdateListener() {
            @Override
            public void onUpdated() {
                // scheduleOverlayRedraw returns early while either RepeatListener reports
                // isClicking. The slice steps below therefore only call updateSlice, and overlays
                // are redrawn through this callback.
                ViewerActivity.this.scheduleOverlayRedraw();
            }
        };

        // Scroll to previous slice
        this.prevRepeat = new RepeatListener(200L, 50L, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each repeat steps one slice back; updateSlice clamps it, so holding the button
                // on the first slice stays there.
                ViewerActivity.this.sliceIndex--;
                ViewerActivity.this.updateSlice();
            }
        });
        // Both repeat listeners share the same update callback.
        this.prevRepeat.setOnUpdateListener(repeatUpdateListener);
        previousButton = (ImageButton) findViewById(R.id.previous_slice);
        tintButton(previousButton);
        previousButton.setOnTouchListener(this.prevRepeat);

        // Scroll to next slice
        this.nextRepeat = new RepeatListener(200L, 50L, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.sliceIndex++;
                ViewerActivity.this.updateSlice();
            }
        });
        this.nextRepeat.setOnUpdateListener(repeatUpdateListener);
        nextButton = (ImageButton) findViewById(R.id.next_slice);
        tintButton(nextButton);
        nextButton.setOnTouchListener(this.nextRepeat);

        // Full screen gallery button
        fullScreenButton = (ImageButton) findViewById(R.id.full_screen_gallery_button);
        // tintButton mutates the drawable first, so tinting one button does not recolor others
        // sharing the same resource.
        tintButton(fullScreenButton);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the current intent's extras as they are, not the slice the user has
                // since moved to.
                Bundle fullScreenArgs = ViewerActivity.this.getIntent().getExtras();
                Intent intent = new Intent(ViewerActivity.this, SeriesActivity.class);
                intent.putExtras(fullScreenArgs);
                ViewerActivity.this.startActivity(intent);
            }
        });

        // Series gallery
        gallery = (ThumbsGalleryView) findViewById(R.id.gallery);
        // The adapter reads imageCount, startIndex and filteredIndexes live, so
        // notifyDataSetInvalidated in reloadSlice is enough to refresh it after a range change.
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object indexObject = parent.getAdapter().getItem(position);

                // Jump to selected image
                if (indexObject != null && indexObject instanceof Integer) {
                    // getItem returns the gallery position. Adding startIndex turns it into a
                    // sliceIndex: position 5 with startIndex 101 gives 106. In filter mode
                    // startIndex is 0, so the position is used as is.
                    ViewerActivity.this.sliceIndex = ((Integer) indexObject).intValue() + ViewerActivity.this.startIndex;
                    ViewerActivity.this.updateSlice();
                }
            }
        });
        // Redraws overlays when the gallery reports an update. scheduleOverlayRedraw skips
        // redrawing while the gallery is still scrolling.
        gallery.setOnUpdateListener(new ThumbsGalleryView.OnUpdateListener() {
            @Override
            public void onUpdated() {
                ViewerActivity.this.scheduleOverlayRedraw();
            }
        });
        // Re-places the cursor after the gallery lays out, because the cursor position depends on
        // the item positions.
        gallery.setOnLayoutListener(new ThumbsGalleryView.OnLayoutListener() {
            @Override
            public void onGalleryLayout() {
                ViewerActivity.this.updateCursorPosition();
            }
        });
        galleryCursor = findViewById(R.id.gallery_cursor);

        // Central canvas
        this.centralCanvas = (RelativeLayout) findViewById(R.id.central_canvas);
        // These views are stacked on the same canvas; the overlay views follow sliceView's image
        // matrix.
        this.sliceView = (SliceImageView) findViewById(R.id.slice_image_view);
        this.layersImage = (ImageView) findViewById(R.id.layers_image_view);
        this.textOverlaysLayout = (TextOverlaysLayout) findViewById(R.id.text_overlays_layout);
        this.pointsLayout = (RelativeLayout) findViewById(R.id.points_layout);
        this.labelLinesImage = (ImageView) findViewById(R.id.labels_lines_image_view);
        this.popupsLayout = (RelativeLayout) findViewById(R.id.popups_layout);
        this.bordersImage = (ImageView) findViewById(R.id.borders_image_view);

        // Series preview
        previewImage = (ImageView) findViewById(R.id.preview_series);
        // MATRIX scale type lets previewSeries place the neighbour series image with a matrix
        // derived from sliceView.
        previewImage.setScaleType(ImageView.ScaleType.MATRIX);

        // Cross reference
        crossRefLayout = (CrossReferenceLayout) findViewById(R.id.cross_ref_layout);
        // destination is a series sort order. A click clears any search and moves to that series.
        crossRefLayout.setOnClickCrossRefListener(new CrossReferenceLayout.OnClickCrossRefListener() {
            @Override
            public void onClickCrossRef(View view, int destination) {
                // Disable filters and search
                ViewerActivity.this.filteredIndexes = null;
                // Leaves filter mode so the indexes below are real sort orders.
                ViewerActivity.this.structureFilterId = null;
                ViewerActivity.this.renderedStructureId = null;
                ViewerActivity.this.highlightedIds.clear();
                ViewerActivity.this.searchView.setQuery("", false);

                // Make sure we have a full range of slices
                if (ViewerActivity.this.seriesId == null) {
                    // With no series chosen, the range becomes the whole module so that the
                    // destination series start lies inside it.
                    Cursor c = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(),
                            ViewerActivity.this.moduleId.intValue());
                    // Reads the first row without checking it, so the module must have a start/end
                    // row.
                    c.moveToNext();
                    ViewerActivity.this.startIndex = c.getInt(c.getColumnIndex("start_index"));
                    ViewerActivity.this.endIndex = c.getInt(c.getColumnIndex("end_index"));
                    ViewerActivity.this.imageCount = Math.max(
                            ViewerActivity.this.endIndex - ViewerActivity.this.startIndex + 1, 1);
                    ViewerActivity.this.updateIndexDigits();
                    c.close();
                }

                // Go to destination image and series
                Cursor cursor = SeriesQueries.seriesByModuleAndSortOrder(FensaTorApplication.getDatabase(),
                        ViewerActivity.this.moduleId, destination);
                // In all-series mode only sliceIndex moves to the destination series start.
                // Otherwise the range itself becomes that series.
                try {
                    if (cursor.moveToFirst()) {
                        if (ViewerActivity.this.seriesId == null) {
                            // Move to the beginning of series
                            ViewerActivity.this.sliceIndex = cursor.getInt(cursor.getColumnIndex("start_index"));
                        } else {
                            // Move to corresponding series
                            int oldSeries = ViewerActivity.this.seriesId;
                            ViewerActivity.this.seriesId = cursor.getInt(cursor.getColumnIndex("_id"));
                            ViewerActivity.this.startIndex = cursor.getInt(cursor.getColumnIndex("start_index"));
                            // oldSeries is unboxed, so this compares values. Returning to the same
                            // series keeps the current slice, and a different series starts at its
                            // first slice.
                            if (oldSeries != ViewerActivity.this.seriesId.intValue()) {
                                ViewerActivity.this.sliceIndex = ViewerActivity.this.startIndex;
                            }
                            ViewerActivity.this.imageCount = cursor.getInt(cursor.getColumnIndex("number_of_images"));
                            // Inclusive end: a series starting at 101 with 50 images ends at 150.
                            ViewerActivity.this.endIndex = ViewerActivity.this.startIndex
                                    + ViewerActivity.this.imageCount - 1;
                            ViewerActivity.this.updateIndexDigits();
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a column throws; a failure while
                    // closing is only printed.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Forces a full reload because the range changed even if the image index did not.
                ViewerActivity.this.reloadSlice();
            }
        });

        // Swipe gestures on cross reference container
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Claiming the down event is required for GestureDetector to receive the
                        // rest of the gesture.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Forward tap to first touched button
                        int count = ViewerActivity.this.crossRefLayout.getChildCount();
                        // The layout consumes every touch for gesture detection, so taps are
                        // routed to child buttons by hit-testing their rectangles.
                        Rect buttonRect = new Rect();
                        for (int i = 0; i < count; i++) {
                            final View button = ViewerActivity.this.crossRefLayout.getChildAt(i);
                            if (button != null && button.getVisibility() == View.VISIBLE) {
                                button.getHitRect(buttonRect);
                                if (buttonRect.contains(Math.round(e.getX()), Math.round(e.getY()))) {
                                    // Simulate click on button
                                    Object tag = button.getTag();
                                    // A button whose tag is null or Integer 0 is not clicked, but
                                    // the tap is still consumed.
                                    if (tag != null && !tag.equals(0)) {
                                        button.performClick();
                                        button.setPressed(true);
                                        // The pressed state is shown for 100 ms because the button
                                        // never received a real touch.
                                        button.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                button.setPressed(false);
                                            }
                                        }, 100L);
                                    }
                                    return true;
                                }
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                        // Hide cross-reference the same way as sidebar item
                        if (ViewerActivity.this.crossRefLayout.getOrientation() == LinearLayout.VERTICAL) {
                            // A vertical strip hides on a mostly horizontal fling to the left
                            // (negative velocityX).
                            if (velocityX < 0.0F && Math.abs(velocityX) > Math.abs(velocityY)) {
                                FensaTorApplication.setDisplayCrossReference(false);
                                ViewerActivity.this.crossRefLayout.setVisibility(View.GONE);
                                ViewerActivity.this.rebuildDrawer();
                            }
                        } else if (velocityY > 0.0F && Math.abs(velocityX) < Math.abs(velocityY)) {
                            // A horizontal strip hides on a mostly vertical fling downward. The
                            // preference is saved and the drawer rebuilt so that its switch shows
                            // off.
                            FensaTorApplication.setDisplayCrossReference(false);
                            ViewerActivity.this.crossRefLayout.setVisibility(View.GONE);
                            ViewerActivity.this.rebuildDrawer();
                        }
                        // Every fling is consumed, whether or not it hid the strip.
                        return true;
                    }
                });
        crossRefLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // View zone rectangle
        viewZone = (ViewZone) findViewById(R.id.view_zone);
        // Hidden until showViewZone. INVISIBLE still takes part in layout, unlike GONE.
        this.viewZone.setVisibility(View.INVISIBLE);
        this.viewZone.setOnClickCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.hideViewZone();
            }
        });
        // A finished move or resize of the view zone changes which points are inside, so labels
        // are laid out again.
        this.viewZone.setOnEndGestureListener(new ViewZone.OnEndGestureListener() {
            @Override
            public void onEndGesture() {
                ViewerActivity.this.scheduleOverlayRedraw();
            }
        });

        // Gallery
        this.sliceIndexText = (TextView) findViewById(R.id.slice_index);

        // Set up initial layers opacity
        layersImage.setAlpha(FensaTorApplication.getLayersOpacity(moduleCode));
        // MATRIX scale type lets positionPins and the render tasks copy sliceView's image matrix
        // so that these overlays line up with the slice.
        this.layersImage.setScaleType(ImageView.ScaleType.MATRIX);
        this.labelLinesImage.setScaleType(ImageView.ScaleType.MATRIX);

        // Touch listener on image view
        this.sliceView.setOnTouchListener(new View.OnTouchListener() {
            // Observes touches only. Returning false lets SliceImageView and its gesture listener
            // handle the same events.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Update scrolling status
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Scroll steps are counted per gesture.
                        ViewerActivity.this.scrollAccumulator = 0.0F;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (ViewerActivity.this.scrollStarted) {
                            ViewerActivity.this.scrollStarted = false;
                        }
                        // Lifting the finger during a series swipe releases it. With no series
                        // passed, handleSwipe animates the image back to rest.
                        if (ViewerActivity.this.swiping) {
                            ViewerActivity.this.handleSwipe(false, null, 0.0F, null, true);
                        }
                        break;

                    default:
                        break;
                }

                // Required to get view zone working
                return false;
            }
        });
        this.sliceView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            // Scratch buffer for reading sliceView's image matrix during scrolling.
            protected float[] matrixValues = new float[9];

            // Vertical single-finger scrolls move between slices. At either end of the range they
            // continue into a drag that previews the neighbouring series.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only handle single finger vertical scrolling
                if (!ViewerActivity.this.viewZoneVisible && !ViewerActivity.this.animating
                        && e1.getPointerCount() < 2 && e2.getPointerCount() < 2
                        && Math.abs(distanceX) < Math.abs(distanceY)) {
                    // Height of the slice view, used both for the scroll threshold and as a
                    // fallback preview height.
                    int imageHeight = ViewerActivity.this.sliceView.getHeight();

                    // While a series swipe is active, scrolling does not change slices.
                    if (!ViewerActivity.this.prevSwipeActive && !ViewerActivity.this.nextSwipeActive) {
                        // Handle image navigation
                        int scrollThreshold = imageHeight / ViewerActivity.this.imageCount;
                        // The threshold is two slice heights' worth of pixels, at least 1 and at
                        // most 20 dp. With a 1000 px view and 200 images, 1000/200 = 5, doubled to
                        // 10. With 5 images it would be 400, capped at 60 px on a density-3
                        // screen.
                        int scrollMax = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F,
                                ViewerActivity.this.getResources().getDisplayMetrics()));
                        int threshold = Math.min(Math.max(scrollThreshold * 2, 1), scrollMax);

                        // Direction is ignored here; distances in both directions add up until the
                        // threshold is reached.
                        ViewerActivity.this.scrollAccumulator += Math.abs(distanceY);
                        if (ViewerActivity.this.scrollAccumulator >= threshold) {
                            if (distanceY > 0.0F) {
                                // distanceY is the previous y minus the current y, so a positive
                                // value means the finger moved up and slices go backward. An
                                // accumulated 25 px with threshold 10 gives Math.round(2.5) = 3
                                // slices.
                                ViewerActivity.this.sliceIndex -= Math.round(ViewerActivity.this.scrollAccumulator / threshold);
                            } else {
                                ViewerActivity.this.sliceIndex += Math.round(ViewerActivity.this.scrollAccumulator / threshold);
                            }
                            ViewerActivity.this.scrollAccumulator = 0.0F;
                        }

                        // Update view
                        ViewerActivity.this.updateSlice();
                    } else {
                        // Reset scrolling accumulator (used between slices)
                        ViewerActivity.this.scrollAccumulator = 0.0F;
                    }

                    // Series swiping is available only outside filter mode, because filtered
                    // positions do not map to series boundaries.
                    float y = e2.getY();
                    if (ViewerActivity.this.filteredIndexes == null) {
                        // Check previous series
                        SeriesQueries.SeriesInfo prevSeries = null;
                        // Bounds-checked, so the first series has no previous one and the last has
                        // no next one.
                        int prevIndex = ViewerActivity.this.currentSeriesPosition - 1;
                        if (prevIndex >= 0 && prevIndex < ViewerActivity.this.seriesList.size()) {
                            prevSeries = ViewerActivity.this.seriesList.get(prevIndex);
                        }

                        // Check next series
                        SeriesQueries.SeriesInfo nextSeries;
                        int nextIndex = ViewerActivity.this.currentSeriesPosition + 1;
                        if (nextIndex >= 0 && nextIndex < ViewerActivity.this.seriesList.size()) {
                            nextSeries = ViewerActivity.this.seriesList.get(nextIndex);
                        } else {
                            nextSeries = null;
                        }

                        // When no preview is loaded yet, the slice view height stands in for the
                        // preview's height.
                        Drawable previewDrawable = ViewerActivity.this.previewImage.getDrawable();
                        int previewHeight = previewDrawable != null ? previewDrawable.getIntrinsicHeight() : imageHeight;
                        ViewerActivity.this.sliceView.getImageMatrix().getValues(this.matrixValues);
                        // Half of the preview image's on-screen height. Dragging further than
                        // this, after the series scale ratio is applied, commits the swipe.
                        float previewOffset = previewHeight
                                * SliceImageView.getRealScale(this.matrixValues[0], this.matrixValues[3]) / 2.0F;

                        // A previous-series drag can start only on the first slice of the range,
                        // while no next-series drag is running.
                        if (!ViewerActivity.this.nextSwipeActive && prevSeries != null
                                && ViewerActivity.this.sliceIndex <= ViewerActivity.this.startIndex) {
                            if (!ViewerActivity.this.prevSwipeActive) {
                                // Only an upward finger movement (positive distanceY) starts the
                                // drag. The preview then loads the previous series' last slice.
                                if (distanceY > 0.0F) {
                                    ViewerActivity.this.prevSwipeActive = true;
                                    ViewerActivity.this.prevSwipeStartY = y;
                                    ViewerActivity.this.previewSeries(prevSeries);
                                    ViewerActivity.this.lastPreviewIndex = -1;
                                    ViewerActivity.this.lastPreviewContrast = null;
                                    ViewerActivity.this.handleSwipe(true, SwipeDirection.PREVIOUS, y, prevSeries, false);
                                }
                            } else if (y <= ViewerActivity.this.prevSwipeStartY) {
                                // While the finger stays above its start point, the image follows
                                // it. Once the negative translation passes the offset, the swipe
                                // is released and animates into the previous series.
                                float offset = Math.abs(ViewerActivity.this.previewScaleFor(prevSeries) * previewOffset);
                                if (ViewerActivity.this.swipeTranslation < -offset) {
                                    ViewerActivity.this.handleSwipe(false, SwipeDirection.PREVIOUS, y, prevSeries, true);
                                } else {
                                    ViewerActivity.this.handleSwipe(true, SwipeDirection.PREVIOUS, y, prevSeries, false);
                                }
                            } else {
                                // The finger went back below its start point, so the drag is
                                // cancelled and finishSwipe restores the current series.
                                ViewerActivity.this.prevSwipeActive = false;
                                ViewerActivity.this.handleSwipe(false, SwipeDirection.PREVIOUS, y, null, false);
                            }
                        } else {
                            // Leaving the first slice ends any previous-series state.
                            ViewerActivity.this.prevSwipeActive = false;
                        }

                        // Mirror of the previous-series case: it starts on the last slice with a
                        // downward movement, and the translation is positive.
                        if (!ViewerActivity.this.prevSwipeActive && nextSeries != null
                                && ViewerActivity.this.sliceIndex >= ViewerActivity.this.endIndex) {
                            if (!ViewerActivity.this.nextSwipeActive) {
                                if (distanceY < 0.0F) {
                                    ViewerActivity.this.nextSwipeActive = true;
                                    ViewerActivity.this.nextSwipeStartY = y;
                                    ViewerActivity.this.previewSeries(nextSeries);
                                    ViewerActivity.this.lastPreviewIndex = -1;
                                    ViewerActivity.this.lastPreviewContrast = null;
                                    ViewerActivity.this.handleSwipe(true, SwipeDirection.NEXT, y, nextSeries, false);
                                }
                            } else if (y >= ViewerActivity.this.nextSwipeStartY) {
                                float offset = Math.abs(ViewerActivity.this.previewScaleFor(nextSeries) * previewOffset);
                                // Commits when the downward translation exceeds the preview
                                // offset.
                                if (ViewerActivity.this.swipeTranslation > offset) {
                                    ViewerActivity.this.handleSwipe(false, SwipeDirection.NEXT, y, nextSeries, true);
                                } else {
                                    ViewerActivity.this.handleSwipe(true, SwipeDirection.NEXT, y, nextSeries, false);
                                }
                            } else {
                                // The finger moved back above its start point, so the next-series
                                // drag is cancelled.
                                ViewerActivity.this.nextSwipeActive = false;
                                ViewerActivity.this.handleSwipe(false, SwipeDirection.NEXT, y, null, false);
                            }
                        } else {
                            ViewerActivity.this.nextSwipeActive = false;
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Consumes double taps without acting on them.
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // A new touch starts with no scroll in progress.
                ViewerActivity.this.scrollStarted = false;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Taps that were part of a zoom, or that use more than one finger, are ignored.
                if (!ViewerActivity.this.sliceView.currentGestureHasZoomed() && event.getPointerCount() == 1) {
                    if (ViewMode.MODE_PINS.equals(ViewerActivity.this.mode)) {
                        // Handle pin tap
                        ViewerActivity.this.handlePinTap(event);
                    } else if (ViewMode.MODE_LABELS.equals(ViewerActivity.this.mode)
                            && !ViewerActivity.this.viewZoneVisible) {
                        // Label taps are ignored while the view zone is visible.
                        ViewerActivity.this.handleLabelTap(event);
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!ViewerActivity.this.viewZoneVisible) {
                    // Increase or decrease slice index based on fling direction
                    float deltaX = e1.getX() - e2.getX();
                    // Horizontal flings step one slice. A fling to the left (positive deltaX) goes
                    // forward, a fling to the right goes back, and travel of 0.5 px or less is
                    // ignored.
                    float deltaY = e1.getY() - e2.getY();
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (deltaX > 0.5) {
                            ViewerActivity.this.sliceIndex++;
                            ViewerActivity.this.updateSlice();
                            ViewerActivity.this.scheduleOverlayRedraw();
                        } else if (deltaX < -0.5) {
                            // A fling is a discrete step, so both updateSlice and the overlay
                            // redraw run at once.
                            ViewerActivity.this.sliceIndex--;
                            ViewerActivity.this.updateSlice();
                            ViewerActivity.this.scheduleOverlayRedraw();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Long presses are allowed by default; the borders check below can veto them.
                boolean allowed = true;

                // Ignore long presses on the label borders
                Drawable bordersDrawable = ViewerActivity.this.bordersImage.getDrawable();
                // Samples the border bitmap at the touch point. Only a fully transparent pixel,
                // inside the central band, lets a long press open the view zone.
                if (ViewerActivity.this.bordersImage.getVisibility() == View.VISIBLE && bordersDrawable != null
                        && bordersDrawable instanceof BitmapDrawable) {
                    // The borders bitmap is created at the view's own size, so touch coordinates
                    // index it directly.
                    int colour = ((BitmapDrawable) bordersDrawable).getBitmap()
                            .getPixel(Math.round(event.getX()), Math.round(event.getY()));
                    allowed = Color.alpha(colour) == 0;
                }

                if (allowed && !ViewerActivity.this.viewZoneVisible
                        && ViewMode.MODE_LABELS.equals(ViewerActivity.this.mode)
                        && !ViewerActivity.this.sliceView.currentGestureHasZoomed()) {
                    // The view zone opens only in labels mode and only for a press that did not
                    // zoom.
                    ViewerActivity.this.showViewZone(event);
                }
            }
        });
        this.sliceView.setOnUpdateListener(new SliceImageView.OnUpdateListener() {
            @Override
            public void onUpdated() {
                // Any transform change may now allow the isolated structure to be centered, for
                // instance once the view first has a size.
                ViewerActivity.this.focusIsolatedStructure();
                ViewerActivity.this.scheduleOverlayRedraw();
                // Text overlays get the same doubling that updateSlice applies to the canvas size
                // when modalityId is 1.
                float transformationScale = ViewerActivity.this.modalityId == 1 ? 2.0F : 1.0F;
                ViewerActivity.this.textOverlaysLayout.setChildTransformationMatrix(
                        ViewerActivity.this.sliceView.getImageMatrix(), transformationScale,
                        ViewerActivity.this.sliceView.getCurrentOrientation());
            }
        });

        // Drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Drawer opens from the right; the same gravity is used by every open, close and back
        // check.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.RIGHT);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_SETTLING is reached while the drawer animates open or closed, so the
                // bookmark row is refreshed before it is seen.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // Update bookmark row if necessary
                    ViewerActivity.this.updateBookmarkRow();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {}

            @Override
            public void onDrawerClosed(View drawerView) {}
        });
        // Back in the drawer first goes up one drawer level, then closes it, before the activity
        // handles it.
        drawerLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Make the back button close the drawer if opened
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && ViewerActivity.this.handleDrawerBack();
            }
        });

        // Drawer scrolling and contents
        drawerScroller = (ScrollView) findViewById(R.id.viewer_drawer_scroller);
        // All drawer levels are built into drawerContent; its tag records which level is shown.
        drawerContent = (LinearLayout) findViewById(R.id.viewer_drawer);

        // Get series information
        this.seriesList.clear();
        // Loads every series once. The end index is derived as start + count - 1, the same rule
        // updateSlice and the swipe use.
        Cursor cursor = SeriesQueries.seriesForModule(FensaTorApplication.getDatabase(),
                FensaTorApplication.getAppLanguageId(), moduleId.intValue());
        int idIndex = cursor.getColumnIndex("_id");
        int startIndexIndex = cursor.getColumnIndex("start_index");
        int imageCountIndex = cursor.getColumnIndex("number_of_images");
        int valueIndex = cursor.getColumnIndex("value");
        int modalityIdIndex = cursor.getColumnIndex("modality_id");
        int backgroundColorIndex = cursor.getColumnIndex("background_color");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(idIndex);
            int seriesStartIndex = cursor.getInt(startIndexIndex);
            int seriesImageCount = cursor.getInt(imageCountIndex);
            String value = cursor.getString(valueIndex);
            int seriesModalityId = cursor.getInt(modalityIdIndex);
            String colorHex = cursor.getString(backgroundColorIndex);

            SeriesQueries.SeriesInfo series = new SeriesQueries.SeriesInfo();
            series.id = id;
            series.startIndex = seriesStartIndex;
            // A series starting at 1 with 40 images ends at 40.
            series.endIndex = seriesStartIndex + seriesImageCount - 1;
            series.numberOfImages = seriesImageCount;
            series.title = value;
            series.modalityId = seriesModalityId;
            series.backgroundColor = colorHex;
            this.seriesList.add(series);
        }
        cursor.close();

        // Get view mode
        setViewMode(FensaTorApplication.getViewerMode());

        // Restore image transform
        sliceView.setCurrentOrientation(orientation);

        // Load bookmark
        pendingBookmarkJson = args.getString("bookmark_json_data", null);

        // Shows the first slice. If setViewMode above changed the mode it has already run
        // updateSlice, and this call finds nothing new unless a value changed.
        this.updateSlice();

        // Display sidebar
        this.rebuildDrawer();

        // The toast appears on each creation until the application records that the scroll hint
        // was shown.
        if (!FensaTorApplication.hasShownScrollInfoPopup().booleanValue()) {
            Toast.makeText(this, R.string.scroll_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer_menu, menu);
        // Kept so the menu-dependent code in the base activity can reach it.
        this.menu = menu;

        // SearchView
        initSearch(menu);

        // Specific events
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            // Expanding the search needs no action.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view ends an isolation and restores the full module range.
                if (ViewerActivity.this.structureFilterId != null) {
                    ViewerActivity.this.resetFilters(true);
                }
                return true;
            }
        });
        // Picking a search suggestion isolates that structure instead of opening it.
        setStructureOpenListener(new StructureOpenListener() {
            @Override
            public boolean onStructureOpen(int index) {
                // Uses the standard search suggestion columns: suggest_text_1 holds the display
                // name and suggest_intent_data holds the structure id.
                Cursor cursor = (Cursor) ViewerActivity.this.searchView.getSuggestionsAdapter().getItem(index);
                String structureName = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
                int structureId = cursor.getInt(cursor.getColumnIndex("suggest_intent_data"));

                // Isolate structure
                ViewerActivity.this.isolateStructure(structureId, structureName, null, null);
                return true;
            }
        });

        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
            // The clear button ends an active isolation with a full reset. Otherwise it only
            // empties the typed text.
            @Override
            public void onClick(View v) {
                if (ViewerActivity.this.structureFilterId != null) {
                    // Reset filters if some are active
                    ViewerActivity.this.resetFilters(true);
                } else {
                    ViewerActivity.this.searchView.setQuery("", false);
                }
            }
        });

        // Restore search state after rotation
        if (structureFilterId != null) {
            // The menu and search view exist only now, so an isolation restored in onCreate is
            // shown in the search field here.
            resetSearch();
        }

        return true;
    }

    /**
     * Builds the state bundle for both onSaveInstanceState and the full-screen button. Only filter
     * mode with an isolated structure saves the filtered indexes and name; any other state saves
     * the plain range.
     */
    protected Bundle createStateBundle() {
        return filteredIndexes != null && structureFilterId != null
                ? ModuleBundles.searchArgs(moduleId.intValue(), moduleCode, seriesId, sliceIndex, filteredIndexes,
                structureFilterId.intValue(), filteredStructureName, contrast, true, null,
                sliceView.getCurrentOrientation())
                : ModuleBundles.sliceArgs(moduleId.intValue(), moduleCode, seriesId, sliceIndex, startIndex, endIndex,
                contrast, sliceView.getCurrentOrientation());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled below go to the base activity.
        boolean handled = true;
        int selectedId = item.getItemId();

        if (selectedId == android.R.id.home) {
            // Reset task to Modules
            Intent intent = new Intent(FensaTorApplication.getAppContext(), ModulesActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings back an existing ModulesActivity and finishes the
            // activities above it instead of starting a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (selectedId == R.id.right_drawer) {
            // The drawer menu item toggles the right drawer.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys onCreate reads, so a recreated activity returns to the same slice,
        // range, search and orientation.
        outState.putAll(createStateBundle());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update bookmark row
        updateBookmarkRow();
    }

    @Override
    protected void onPause() {
        // Pending renders are cancelled so their results never touch views after the activity
        // pauses.
        super.onPause();

        // Cancel running renderers
        if (this.labelsTask != null) {
            // cancelRender also sets the task's own cancelled flag, which its onPostExecute
            // checks.
            this.labelsTask.cancelRender(true);
        }
        this.labelsTask = null;
        if (this.pinsTask != null) {
            // AsyncTask.cancel makes the task's onCancelled run instead of onPostExecute.
            this.pinsTask.cancel(true);
        }
        this.pinsTask = null;
    }

    @Override
    public void onBackPressed() {
        // The activity's normal back handling runs only when the drawer did not use the press.
        if (!handleDrawerBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the drawer consumed back: a sub-level returns to the top level, and the
     * top level closes the drawer.
     */
    public boolean handleDrawerBack() {
        boolean handled;

        // Go back to drawer top level or close it
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // Sub-levels set a different DrawerLevel tag, so any tag other than TOP_LEVEL means go
            // up.
            if (!DrawerLevel.TOP_LEVEL.equals(drawerContent.getTag())) {
                rebuildDrawer();
            } else {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void updateViews() {
        // External changes only need the overlays redrawn; the slice itself stays.
        scheduleOverlayRedraw();
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Intents with ACTION_VIEW started from here carry the current module id, so the
            // receiver knows which module they came from.
            intent.putExtra("module_id", moduleId);
        }
        super.startActivity(intent);
    }

    /**
     * Restores a bookmarked zoom. The saved rectangle is in unrotated image coordinates; it is
     * mapped through the orientation transform, then the reset image matrix, and fitted into the
     * visible band to obtain zoom and translation.
     */
    public void zoomToRegion(int translationX, int translationY, int translationWidth, int translationHeight,
                             int orientationValue) {
        // The orientation is applied before the reset, so the base matrix read below already
        // includes it.
        SliceImageView.ORIENTATION orientation = SliceImageView.ORIENTATION.fromValue(orientationValue);

        // Reset transform
        sliceView.setCurrentOrientation(orientation);
        // Starts from the default fit, so the matrix read below is the base that the zoom builds
        // on.
        sliceView.resetImage();

        // Compute image dimensions
        Drawable drawable = sliceView.getDrawable();
        int width;
        int height;
        // Without a drawable the size is 0, and the orientation translations below collapse to
        // zero.
        if (drawable != null) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        } else {
            height = 0;
            width = 0;
        }

        // Get transformation applied to image view by orientation
        Matrix imageOrientationTransform = new Matrix();
        // Must match the switch in the bookmark click handler exactly; one maps forward and this
        // one maps back. preRotate after preTranslate means points are translated first. For
        // RIGHT, a point (x, y) becomes (h - y, x), so the top-left corner (0, 0) lands at (h, 0).
        switch (orientation) {
            case RIGHT:
                imageOrientationTransform.preRotate(90.0F);
                imageOrientationTransform.preTranslate(0.0F, -height);
                break;
            case DOWN:
                imageOrientationTransform.preRotate(180.0F);
                imageOrientationTransform.preTranslate(-width, -height);
                break;
            case LEFT:
                imageOrientationTransform.preRotate(-90.0F);
                imageOrientationTransform.preTranslate(-width, 0.0F);
                break;
            case UP_MIRRORED:
                imageOrientationTransform.preScale(-1.0F, 1.0F);
                imageOrientationTransform.preTranslate(-width, 0.0F);
                break;
            case RIGHT_MIRRORED:
                imageOrientationTransform.preRotate(90.0F);
                imageOrientationTransform.preScale(-1.0F, 1.0F);
                imageOrientationTransform.preTranslate(-width, -height);
                break;
            case DOWN_MIRRORED:
                imageOrientationTransform.preScale(1.0F, -1.0F);
                imageOrientationTransform.preTranslate(0.0F, -height);
                break;
            // The translation for LEFT_MIRRORED is zero, because rotating -90° after mirroring
            // already keeps the image in positive coordinates.
            case LEFT_MIRRORED:
                imageOrientationTransform.preRotate(-90.0F);
                imageOrientationTransform.preScale(-1.0F, 1.0F);
                break;
            default:
                break;
        }

        // Transform view zone to original image coordinates (without rounding)
        imageOrientationTransform.invert(imageOrientationTransform);
        // Inverting turns the forward transform into the one that maps saved coordinates into
        // oriented image coordinates. Floats are kept unrounded.
        RectF imageRect = new RectF(translationX, translationY, translationX + translationWidth,
                translationY + translationHeight);
        imageOrientationTransform.mapRect(imageRect);

        // Compute scale from original image to zoom layout
        float[] matrixValues = new float[9];
        // Reads the base matrix once; both its scale and its translation feed the zoom math below.
        sliceView.getImageMatrix().getValues(matrixValues);
        // Scale is read through SliceImageView.getRealScale from the MSCALE_X and MSKEW_Y entries.
        float transformationScale = SliceImageView.getRealScale(matrixValues[0], matrixValues[3]);

        // Get rect for image view where image will be fitted
        sliceView.getImageMatrix().mapRect(imageRect);
        // Target area is the central band, the same area the bookmark was saved from.
        RectF zoomRect = new RectF(labelMinX, 0.0F, labelMaxX, pointsLayout.getHeight());

        // Compute transform to resize view zone to image view
        Matrix viewportTransform = new Matrix();
        // CENTER keeps the aspect ratio, so the saved region fits inside the band and is centered
        // on its free axis.
        viewportTransform.setRectToRect(imageRect, zoomRect, Matrix.ScaleToFit.CENTER);
        float[] viewportMatrix = new float[9];
        viewportTransform.getValues(viewportMatrix);

        // Compute scale and translation for zoom
        float zoomScale = Math.abs(transformationScale * viewportMatrix[Matrix.MSCALE_X]);
        // Composes the viewport transform with the base matrix on the translation part: an old
        // translation of 10 with viewport scale 2 and viewport offset 5 becomes 25. The absolute
        // zoom is used because under 180° rotation or mirroring the matrix entries turn negative.
        float translationXPx = viewportMatrix[Matrix.MSCALE_X] * matrixValues[Matrix.MTRANS_X]
                + viewportMatrix[Matrix.MTRANS_X];
        float translationYPx = matrixValues[Matrix.MTRANS_Y] * viewportMatrix[Matrix.MSCALE_Y]
                + viewportMatrix[Matrix.MTRANS_Y];

        // Zoom to region
        sliceView.setTemporaryMinMaxZoom(zoomScale);
        // The min/max zoom is widened first, so this zoom is not clamped away.
        sliceView.setImageZoom(zoomScale, 0.0F, 0.0F);
        sliceView.setSliceTranslation(translationXPx, translationYPx);
    }

    /**
     * Rebuilds a bookmarked view in dependency order: slice and contrast, then filters, then label
     * selection on the reloaded slice, and last the zoom, which needs the loaded drawable. Parsing
     * errors surface as JSONException.
     */
    public void restoreBookmark(String json) throws JSONException {
        // Extract bookmark information
        Bookmark bookmark = new Bookmark(json, null);

        // Update view state
        currentImageIndex = bookmark.getSliceSortOrder();
        // Set before resetFilters, which copies currentImageIndex into sliceIndex.
        contrast = bookmark.getContrastCode();
        // Resets search and the series range and reloads the bookmarked slice across the whole
        // module.
        resetFilters(true);

        // Update active filters
        FilterQueries.setActiveCategories(FensaTorApplication.getDatabase(), moduleId.intValue(),
                bookmark.getFilters());
        // The drawer switches show the new filter states only after a rebuild.
        rebuildDrawer();
        // Reloads so that currentImageId is the bookmarked slice before its points are queried
        // below.
        reloadSlice();

        // Highlight selected labels
        if (bookmark.getPoints().size() > 0) {
            // The bookmark stores structure ids. Each point of this slice whose structure is in
            // that list becomes selected, so the labels match the saved ones.
            hasSelectedLabels = true;
            selectedLabelIds.clear();
            // Points are looked up for the slice just loaded.
            Cursor cursor = PointQueries.pointStructures(FensaTorApplication.getDatabase(), currentImageId);
            try {
                int idIndex = cursor.getColumnIndex("_id");
                int structureIdIndex = cursor.getColumnIndex("structure_id");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);
                    int structureId = cursor.getInt(structureIdIndex);
                    // Several points of one structure are all selected.
                    if (bookmark.getPoints().contains(structureId)) {
                        selectedLabelIds.put(id, structureId);
                    }
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        } else {
            // A bookmark without points shows every visible label again.
            hasSelectedLabels = false;
            selectedLabelIds.clear();
        }

        // Apply bookmarked zoom
        zoomToRegion(bookmark.getTranslationX(), bookmark.getTranslationY(), bookmark.getTranslationWidth(),
                bookmark.getTranslationHeight(), bookmark.getOrientation());
    }

    /**
     * Builds the top drawer level from scratch: bookmark, contrast, filters, series, transforms,
     * mode switches, language, advanced settings and reset. It removes whatever level was shown
     * before.
     */
    protected void rebuildDrawer() {
        drawerContent.removeAllViews();
        // handleDrawerBack reads this tag to know it is at the top.
        drawerContent.setTag(DrawerLevel.TOP_LEVEL);

        // Start by disabling listener
        this.buildingDrawer = true;
        LayoutInflater inflater = getLayoutInflater();

        // Inflate bookmark item
        View bookmarkRow = inflater.inflate(R.layout.viewer_drawer_bookmark, drawerContent, false);
        // Kept as fields so updateBookmarkRow can refresh them later.
        bookmarkTitle = (TextView) bookmarkRow.findViewById(R.id.title);
        bookmarkIcon = (ImageView) bookmarkRow.findViewById(R.id.icon);
        updateBookmarkRow();
        // Captures the current view as a bookmark: active filter categories, the module title, the
        // shown structures, and the visible band converted back to unrotated image coordinates.
        bookmarkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compute active categories as string to keep order
                List<String> categories = FilterQueries.activeCategories(FensaTorApplication.getDatabase(),
                        ViewerActivity.this.moduleId.intValue());

                // Compute module title
                String title = ViewerActivity.this.getSupportActionBar().getTitle().toString();

                // Compute active points
                Set<Integer> structures = new HashSet<Integer>();
                // With a selection only the selected structures are saved; otherwise every
                // structure that has a drawn label is saved.
                if (ViewerActivity.this.hasSelectedLabels) {
                    for (Map.Entry<Integer, Integer> entry : ViewerActivity.this.selectedLabelIds.entrySet()) {
                        structures.add(entry.getValue());
                    }
                } else {
                    for (Marker marker : ViewerActivity.this.labelList) {
                        structures.add(marker.structureId);
                    }
                }

                // Kept alongside the orientation; only the orientation value is stored in the
                // bookmark.
                float[] valuesMatrix = new float[9];
                ViewerActivity.this.sliceView.getImageMatrix().getValues(valuesMatrix);
                SliceImageView.ORIENTATION orientation = ViewerActivity.this.sliceView.getCurrentOrientation();

                // Compute visible canvas coordinates
                float left = ViewerActivity.this.labelMinX;
                // In pins mode the band is the full width, so the whole visible image is saved.
                float right = ViewerActivity.this.labelMaxX;
                float bottom = ViewerActivity.this.pointsLayout.getHeight();

                // Get image size to clip translation rect
                Matrix matrix = new Matrix();
                // The inverse matrix maps view coordinates back to oriented image pixels.
                ViewerActivity.this.sliceView.getImageMatrix().invert(matrix);
                Drawable imageDrawable = ViewerActivity.this.sliceView.getDrawable();
                int width;
                int height;
                // No drawable gives a zero-size clip, and hence an empty region.
                if (imageDrawable != null) {
                    width = imageDrawable.getIntrinsicWidth();
                    height = imageDrawable.getIntrinsicHeight();
                } else {
                    width = 0;
                    height = 0;
                }

                // Transform canvas coordinates
                RectF canvasRect = new RectF(left, 0.0F, right, bottom);
                // mapRect returns the bounding box, so a rotated band stays an axis-aligned
                // rectangle.
                matrix.mapRect(canvasRect);
                int roundedLeft = Math.round(canvasRect.left);
                int roundedTop = Math.round(canvasRect.top);
                int roundedRight = Math.round(canvasRect.right);
                int roundedBottom = Math.round(canvasRect.bottom);

                // Limit rect to image size
                int clippedLeft = Math.max(roundedLeft, 0);
                // Clipping keeps the saved region inside the image when the view shows margins
                // around it.
                int clippedTop = Math.max(roundedTop, 0);
                int clippedRight = Math.min(roundedRight, width);
                int clippedBottom = Math.min(roundedBottom, height);
                RectF translationRect = new RectF(clippedLeft, clippedTop, clippedRight, clippedBottom);

                // Roll back orientation
                Matrix imageOrientationTransform = new Matrix();
                // Same transform as zoomToRegion builds and inverts, applied here in the forward
                // direction to undo the display orientation. Both switches must stay identical.
                switch (orientation) {
                    case RIGHT:
                        imageOrientationTransform.preRotate(90.0F);
                        imageOrientationTransform.preTranslate(0.0F, -height);
                        break;
                    case DOWN:
                        imageOrientationTransform.preRotate(180.0F);
                        imageOrientationTransform.preTranslate(-width, -height);
                        break;
                    case LEFT:
                        imageOrientationTransform.preRotate(-90.0F);
                        imageOrientationTransform.preTranslate(-width, 0.0F);
                        break;
                    case UP_MIRRORED:
                        imageOrientationTransform.preScale(-1.0F, 1.0F);
                        imageOrientationTransform.preTranslate(-width, 0.0F);
                        break;
                    case RIGHT_MIRRORED:
                        imageOrientationTransform.preRotate(90.0F);
                        imageOrientationTransform.preScale(-1.0F, 1.0F);
                        imageOrientationTransform.preTranslate(-width, -height);
                        break;
                    case DOWN_MIRRORED:
                        imageOrientationTransform.preScale(1.0F, -1.0F);
                        imageOrientationTransform.preTranslate(0.0F, -height);
                        break;
                    case LEFT_MIRRORED:
                        imageOrientationTransform.preRotate(-90.0F);
                        imageOrientationTransform.preScale(-1.0F, 1.0F);
                        break;
                    default:
                        break;
                }
                // After this the rectangle is in the unrotated image's coordinates.
                imageOrientationTransform.mapRect(translationRect);

                // Round translation rect
                int translationLeft = Math.round(translationRect.left);
                // The rectangle is stored as integer origin, width and height.
                int translationTop = Math.round(translationRect.top);
                int translationWidth = Math.round(translationRect.right - translationRect.left);
                int translationHeight = Math.round(translationRect.bottom - translationRect.top);

                // Create bookmark and prompt dialog
                try {
                    // The user id is unboxed here, so a missing session fails inside this try and
                    // is reported below.
                    Bookmark bookmark = new Bookmark(null, title,
                            UserSession.getInstance().getUserId().intValue(), ViewerActivity.this.moduleCode,
                            ViewerActivity.this.currentImageIndex, ViewerActivity.this.contrast,
                            translationLeft, translationTop, translationWidth, translationHeight,
                            orientation.ordinal(), 0, categories, new ArrayList<Integer>(structures));
                    BookmarkDialog.show(ViewerActivity.this.getSupportFragmentManager(), bookmark, title);
                } catch (Exception e) {
                    // Any failure while building or showing the bookmark is logged, sent to
                    // analytics and shown as a short toast.
                    e.printStackTrace();
                    FensaTorApplication.getAnalytics().logException(ViewerActivity.this, e, "Couldn't save bookmark",
                            false, ViewerActivity.this.moduleCode);
                    Toast.makeText(FensaTorApplication.getAppContext(), "Invalid bookmark!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        drawerContent.addView(bookmarkRow);

        // Determine if contrasts are available in any series
        int maxAvailableContrast;
        // Finds the largest number of contrasts in any series. The selector appears only if some
        // series offers more than one, even if the current series has none.
        if (contrastsBySeries != null) {
            maxAvailableContrast = 0;
            for (int i = 0; i < contrastsBySeries.size(); i++) {
                List<ContrastQueries.Contrast> contrasts = contrastsBySeries.valueAt(i);
                if (contrasts != null) {
                    maxAvailableContrast = Math.max(maxAvailableContrast, contrasts.size());
                }
            }
        } else {
            maxAvailableContrast = 0;
        }

        // Display contrast selector if needed
        if (maxAvailableContrast > 1) {
            // Contrast widget title
            View titleRow = inflater.inflate(R.layout.viewer_drawer_title, drawerContent, false);
            contrastTitle = (TextView) titleRow.findViewById(R.id.title);
            drawerContent.addView(titleRow);

            // Segmented control to change contrasts
            contrastControls = new SegmentedControlsLayout(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contrastControls.setLayoutParams(params);
            drawerContent.addView(contrastControls);

            // Control to display when no contrast available
            contrastAlternativeRow = inflater.inflate(R.layout.viewer_drawer_contrasts_alternative, drawerContent,
                    false);
            contrastAlternativeTitle = (TextView) contrastAlternativeRow.findViewById(R.id.title);
            contrastAlternativeTitle.setText(R.string.no_contrast_for_this_series);
            drawerContent.addView(contrastAlternativeRow);

            // Fills the new controls for the series shown now. Later series changes call this
            // again from updateSlice.
            updateContrastControls(currentSeriesKey);
        } else {
            // Cleared so updateContrastControls skips controls that are no longer in the drawer.
            contrastControls = null;
            contrastAlternativeRow = null;
        }

        // Add navigation widgets
        buildFilterList(inflater, null, null, drawerContent);
        // The limited series list shows at most three series rows plus a "show all" row.
        buildSeriesList(drawerContent, true);
        buildTransformControls(drawerContent);

        // Triggers to change view mode
        View viewerTitleRow = inflater.inflate(R.layout.viewer_drawer_title, drawerContent, false);
        ((TextView) viewerTitleRow.findViewById(R.id.title)).setText(R.string.drawer_viewer_mode_title);
        drawerContent.addView(viewerTitleRow);

        // Show pins
        View pinsRow = inflater.inflate(R.layout.viewer_drawer_switch, drawerContent, false);
        // Checked means pins and unchecked means labels. MODE_PROF is never chosen from this
        // switch.
        pinsRow.setOnClickListener(rowToggleListener);
        ((ImageView) pinsRow.findViewById(R.id.icon)).setImageResource(R.drawable.ic_pin);
        ((TextView) pinsRow.findViewById(R.id.title)).setText(R.string.switch_pins);
        SwitchCompat pinsToggle = (SwitchCompat) pinsRow.findViewById(R.id.toggle);
        // setViewMode changes nothing when the mode is unchanged, so the initial setChecked below
        // only logs while the drawer is not being built.
        pinsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Update view mode
                if (isChecked) {
                    ViewerActivity.this.setViewMode(ViewMode.MODE_PINS);
                } else {
                    ViewerActivity.this.setViewMode(ViewMode.MODE_LABELS);
                }

                // Log event
                if (!ViewerActivity.this.buildingDrawer) {
                    String screenName = ViewerActivity.this.moduleCode + " " + isChecked;
                    FensaTorApplication.getAnalytics().trackEvent("Configuration", "TogglePins", screenName, null,
                            ViewerActivity.this.getScreenName(), null);
                }
            }
        });
        // Set while buildingDrawer is true, so restoring the state does not log an event.
        pinsToggle.setChecked(mode == ViewMode.MODE_PINS);
        drawerContent.addView(pinsRow);

        // View zone switch
        viewZoneRow = inflater.inflate(R.layout.viewer_drawer_switch, drawerContent, false);
        // The view zone works only in labels mode, so its switch is hidden otherwise; setViewMode
        // toggles the same row later.
        if (!ViewMode.MODE_LABELS.equals(mode)) {
            viewZoneRow.setVisibility(View.GONE);
        } else {
            viewZoneRow.setVisibility(View.VISIBLE);
        }
        // Tapping the row flips the switch, which shows or hides the zone.
        viewZoneRow.setOnClickListener(rowToggleListener);
        ((ImageView) viewZoneRow.findViewById(R.id.icon)).setImageResource(R.drawable.icon_viewzone);
        ((TextView) viewZoneRow.findViewById(R.id.title)).setText(R.string.switch_viewzone);
        viewZoneToggle = (SwitchCompat) viewZoneRow.findViewById(R.id.toggle);
        viewZoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggle view zone
                if (isChecked) {
                    // showViewZone ignores its argument, so null is passed.
                    ViewerActivity.this.showViewZone((MotionEvent) null);
                } else {
                    ViewerActivity.this.hideViewZone();
                }

                // Log event
                if (!ViewerActivity.this.buildingDrawer) {
                    String screenName = ViewerActivity.this.moduleCode + " " + isChecked;
                    FensaTorApplication.getAnalytics().trackEvent("Configuration", "ToggleViewZone", screenName, null,
                            ViewerActivity.this.getScreenName(), null);
                }
            }
        });
        // If this changes the switch, the listener calls showViewZone or hideViewZone, which
        // return at once because viewZoneVisible already matches.
        viewZoneToggle.setChecked(viewZoneVisible);
        drawerContent.addView(viewZoneRow);

        // Add cross-reference switch if titles are available
        if (CrossReferenceTitleQueries.hasCrossReferenceTitles(FensaTorApplication.getDatabase(), moduleId.intValue())) {
            // Only modules that have cross-reference titles get this switch.
            View crossReferenceRow = inflater.inflate(R.layout.viewer_drawer_switch, drawerContent, false);
            crossReferenceRow.setOnClickListener(rowToggleListener);
            ((ImageView) crossReferenceRow.findViewById(R.id.icon)).setImageResource(R.drawable.ic_cross_ref);
            ((TextView) crossReferenceRow.findViewById(R.id.title)).setText(R.string.switch_cross_reference);
            SwitchCompat crossReferenceToggle = (SwitchCompat) crossReferenceRow.findViewById(R.id.toggle);
            crossReferenceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FensaTorApplication.setDisplayCrossReference(isChecked);
                    // updateSlice runs before the layout is shown. It sees the new setting differ
                    // from displayedCrossRef, so it reloads titles and lines for the current
                    // slice.
                    if (isChecked) {
                        // Make sure the correct line is displayed
                        ViewerActivity.this.updateSlice();
                        ViewerActivity.this.crossRefLayout.setVisibility(View.VISIBLE);
                    } else {
                        ViewerActivity.this.crossRefLayout.setVisibility(View.GONE);
                    }

                    // Log event
                    if (!ViewerActivity.this.buildingDrawer) {
                        String screenName = ViewerActivity.this.moduleCode + " " + isChecked;
                        FensaTorApplication.getAnalytics().trackEvent("Configuration", "ToggleCrossReference",
                                screenName, null, ViewerActivity.this.getScreenName(), null);
                    }
                }
            });
            crossReferenceToggle.setChecked(FensaTorApplication.getDisplayCrossReference());
            drawerContent.addView(crossReferenceRow);
        }

        // Language selector
        View languageTitleRow = inflater.inflate(R.layout.viewer_drawer_title, drawerContent, false);
        ((TextView) languageTitleRow.findViewById(R.id.title)).setText(R.string.drawer_language_title);
        drawerContent.addView(languageTitleRow);

        // The spinner selects the anatomy language used for labels; the app language used for the
        // drawer texts stays unchanged.
        Spinner languagesSpinner = (Spinner) inflater.inflate(R.layout.viewer_drawer_spinner, drawerContent, false);
        ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                FensaTorApplication.getLanguages());
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languagesSpinner.setAdapter(languagesAdapter);

        // The spinner's tag holds the last chosen position, so reselecting the same language logs
        // no event.
        String languageName = LanguageQueries.findLanguageName(FensaTorApplication.getAnatomyLanguageId());
        if (languageName != null) {
            int count = languagesAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (languageName.equals(languagesAdapter.getItem(i))) {
                    // setSelection with animate false sets the initial entry; the tag records the
                    // position for later comparison.
                    languagesSpinner.setSelection(i, false);
                    languagesSpinner.setTag(Integer.valueOf(i));
                    break;
                }
            }
        }

        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Persist selected language
                String language = (String) parent.getItemAtPosition(pos);
                // The name is mapped back to a language id and saved as the anatomy language.
                FensaTorApplication.setAnatomyLanguageId(LanguageQueries.findLanguageId(language));

                // Refresh overlay
                ViewerActivity.this.overlaysDirty = true;
                // Overlays are marked dirty so that labels and text overlays reload in the new
                // language.
                ViewerActivity.this.scheduleOverlayRedraw();

                // Log event
                if (!ViewerActivity.this.buildingDrawer && ((Integer) parent.getTag()).intValue() != pos) {
                    String screenName = ViewerActivity.this.moduleCode + " " + language.toUpperCase();
                    FensaTorApplication.getAnalytics().trackEvent("Configuration", "SelectLang", screenName, null,
                            ViewerActivity.this.getScreenName(), null);
                }

                // Remembered for the comparison on the next selection.
                parent.setTag(Integer.valueOf(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        drawerContent.addView(languagesSpinner);

        // Advanced settings
        View advancedSettingsTitleRow = inflater.inflate(R.layout.viewer_drawer_title, drawerContent, false);
        ((TextView) advancedSettingsTitleRow.findViewById(R.id.title)).setText(R.string.advanced_settings);
        drawerContent.addView(advancedSettingsTitleRow);

        // Advanced settings and reset use the same row layout with different titles and listeners.
        View advancedSettingsRow = inflater.inflate(R.layout.viewer_drawer_advanced_settings, drawerContent, false);
        ((TextView) advancedSettingsRow.findViewById(R.id.title)).setText(R.string.configure);
        advancedSettingsRow.setOnClickListener(advancedClickListener);
        drawerContent.addView(advancedSettingsRow);

        // Reset settings
        View resetSettingsRow = inflater.inflate(R.layout.viewer_drawer_advanced_settings, drawerContent, false);
        ((TextView) resetSettingsRow.findViewById(R.id.title)).setText(R.string.reset);
        resetSettingsRow.setOnClickListener(resetClickListener);
        drawerContent.addView(resetSettingsRow);

        // Space at the bottom
        View bottomSpace = inflater.inflate(R.layout.viewer_drawer_bottom_space, drawerContent, false);
        drawerContent.addView(bottomSpace);

        // Start enabling listener now
        this.buildingDrawer = false;
    }

    /**
     * Refreshes the contrast title and the segmented control for one series. The control has a
     * segment for each of that series' contrasts; with fewer than two contrasts, a single name or
     * a "none" message is shown instead.
     */
    protected void updateContrastControls(int seriesKey) {
        // Set contrast/weighting/window title based on modality
        if (contrastTitle != null) {
            // Modality ids 4 and 3 each pick their own title string; every other modality uses the
            // generic one.
            if (modalityId == 4) {
                contrastTitle.setText(R.string.drawer_contrast_title_mri);
            } else if (modalityId == 3) {
                contrastTitle.setText(R.string.drawer_contrast_title_ct);
            } else {
                contrastTitle.setText(R.string.drawer_contrast_title_);
            }
        }

        // Null when rebuildDrawer decided that no series needs a selector.
        if (contrastControls != null) {
            List<SegmentedControlsLayout.SegmentedControlInfo> infos =
                    new ArrayList<SegmentedControlsLayout.SegmentedControlInfo>();
            // A key with no entry, such as -1 before the first slice, returns null and yields the
            // "none" message.
            List<ContrastQueries.Contrast> contrasts = contrastsBySeries.get(seriesKey);
            int selectedContrast;
            if (contrasts != null && contrasts.size() > 0) {
                // With a single contrast the segment has no listener, since there is nothing else
                // to select.
                SegmentedControlsLayout.OnSelectSegmentedControl listener =
                        contrasts.size() > 1 ? contrastSelectedListener : null;

                // Use series contrasts
                int contrastIndex = 0;
                selectedContrast = 0;
                for (ContrastQueries.Contrast seriesContrast : contrasts) {
                    // The segment matching the current code is selected. With no match the first
                    // segment is selected, without changing the contrast field.
                    if (contrast.equals(seriesContrast.code)) {
                        selectedContrast = contrastIndex;
                    }
                    infos.add(new SegmentedControlsLayout.SegmentedControlInfo(seriesContrast.name, listener,
                            seriesContrast.code));
                    contrastIndex++;
                }
            } else {
                selectedContrast = 0;
            }

            // Rebuilds the segments each time; setSelectedControl is passed false as its second
            // argument.
            contrastControls.setSegmentedControlsInfo(infos);
            contrastControls.setSelectedControl(selectedContrast, false);

            // Show segmented control or message depending on available contrasts
            if (infos.size() > 1) {
                contrastControls.setVisibility(View.VISIBLE);
                contrastAlternativeRow.setVisibility(View.GONE);
            } else {
                // Zero contrasts show a message chosen by modality; exactly one shows that
                // contrast's name.
                if (infos.size() == 0) {
                    // Message for no contrasts
                    if (modalityId == 4) {
                        contrastAlternativeTitle.setText(R.string.no_weighting_for_this_series);
                    } else if (modalityId == 3) {
                        contrastAlternativeTitle.setText(R.string.no_window_for_this_series);
                    } else {
                        contrastAlternativeTitle.setText(R.string.no_contrast_for_this_series);
                    }
                } else {
                    // Display single available contrast
                    contrastAlternativeTitle.setText(infos.get(0).mText);
                }
                // Only one of the segmented control and the message row is visible at a time.
                contrastControls.setVisibility(View.GONE);
                contrastAlternativeRow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds rotation, mirror and reset buttons. Each marks overlays dirty before transforming,
     * because pins depend on orientation (PinRenderTask picks its sort order from it).
     */
    protected void buildTransformControls(ViewGroup membersContainer) {
        LayoutInflater inflater = getLayoutInflater();
        View titleRow = inflater.inflate(R.layout.viewer_drawer_title, membersContainer, false);
        ((TextView) titleRow.findViewById(R.id.title)).setText(R.string.drawer_transformation_title);
        membersContainer.addView(titleRow);

        View transformsView = inflater.inflate(R.layout.viewer_drawer_transforms, membersContainer, false);
        membersContainer.addView(transformsView);

        transformsView.findViewById(R.id.left_rotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.overlaysDirty = true;
                ViewerActivity.this.sliceView.rotateLeft();
            }
        });
        transformsView.findViewById(R.id.right_rotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.overlaysDirty = true;
                ViewerActivity.this.sliceView.rotateRight();
            }
        });
        transformsView.findViewById(R.id.vertical_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.overlaysDirty = true;
                ViewerActivity.this.sliceView.switchVerticalMirror();
            }
        });
        transformsView.findViewById(R.id.horizontal_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.overlaysDirty = true;
                ViewerActivity.this.sliceView.switchHorizontalMirror();
            }
        });
        transformsView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.this.overlaysDirty = true;
                ViewerActivity.this.sliceView.resetImageToDefault();
            }
        });
    }

    protected void setOverlayOpacity(float opacity) {
        // Applies at once and is stored per module, so the next onCreate starts with the same
        // opacity.
        layersImage.setAlpha(opacity);
        FensaTorApplication.setLayersOpacity(moduleCode, opacity);
    }

    /**
     * Replaces the drawer with the advanced settings level: overlay opacity and minimum label font
     * size, each on a seek bar guarded by sliderTouchListener.
     */
    protected void showAdvancedSettings() {
        LayoutInflater inflater = getLayoutInflater();
        // Scrolls to the top so that the new level starts at its back row.
        drawerScroller.fullScroll(View.FOCUS_UP);
        drawerContent.removeAllViews();
        drawerContent.setTag(DrawerLevel.SUB_ADVANCED_SETTINGS_LEVEL);

        // Back button and title
        RelativeLayout backRow = (RelativeLayout) inflater.inflate(R.layout.viewer_drawer_back_title, drawerContent,
                false);
        drawerContent.addView(backRow);
        ((Button) backRow.findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to top level
                ViewerActivity.this.rebuildDrawer();
            }
        });
        ((TextView) backRow.findViewById(R.id.title)).setText(R.string.advanced_settings);

        // Overlay opacity
        View opacityRow = inflater.inflate(R.layout.viewer_drawer_seekbar_item, drawerContent, false);
        ((TextView) opacityRow.findViewById(R.id.title)).setText(R.string.overlay_opacity);
        final SeekBar opacitySeek = (SeekBar) opacityRow.findViewById(R.id.seek);
        // A range of 0 to 255 gives 256 opacity steps.
        opacitySeek.setMax(255);
        // Stored opacity 0.5 shows as progress 128 (127.5 rounded).
        opacitySeek.setProgress(Math.round(FensaTorApplication.getLayersOpacity(moduleCode) * opacitySeek.getMax()));
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 128 of 255 gives an opacity of about 0.502.
                float opacity = (float) progress / opacitySeek.getMax();
                ViewerActivity.this.setOverlayOpacity(opacity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        opacitySeek.setOnTouchListener(sliderTouchListener);
        drawerContent.addView(opacityRow);

        // Minimum labels font size
        View fontRow = inflater.inflate(R.layout.viewer_drawer_seekbar_item, drawerContent, false);
        ((TextView) fontRow.findViewById(R.id.title)).setText(R.string.min_font_size);
        SeekBar fontSeek = (SeekBar) fontRow.findViewById(R.id.seek);
        // Progress 0 to 19 stands for 1 to 20 dp, so the stored size minus 1 is the progress.
        fontSeek.setMax(19);
        fontSeek.setProgress(FensaTorApplication.getMinLabelsFontSizeDp() - 1);
        fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves and redraws only on a real change, since label layout work is costly.
                if (FensaTorApplication.getMinLabelsFontSizeDp() != progress + 1) {
                    FensaTorApplication.setMinLabelsFontSizeDp(progress + 1);
                    ViewerActivity.this.scheduleOverlayRedraw();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        fontSeek.setOnTouchListener(sliderTouchListener);
        drawerContent.addView(fontRow);
    }

    /**
     * Replaces the drawer with the child filters of one category. buildingDrawer suppresses
     * analytics while the toggles take their stored states.
     */
    protected void showFilterLevel(int filterId, int sortOrder, String categoryName) {
        this.buildingDrawer = true;
        LayoutInflater inflater = getLayoutInflater();
        drawerScroller.fullScroll(View.FOCUS_UP);
        drawerContent.removeAllViews();
        // Marks a sub-level, so back returns to the top level.
        drawerContent.setTag(DrawerLevel.SUB_FILTER_LEVEL);

        // Back button and category title
        RelativeLayout backRow = (RelativeLayout) inflater.inflate(R.layout.viewer_drawer_back_title, drawerContent,
                false);
        drawerContent.addView(backRow);
        ((Button) backRow.findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to top level
                ViewerActivity.this.rebuildDrawer();
            }
        });
        ((TextView) backRow.findViewById(R.id.title)).setText(categoryName);

        // Display child filters
        buildFilterList(inflater, Integer.valueOf(filterId), Integer.valueOf(sortOrder), drawerContent);
        // Listeners log changes again from here on.
        this.buildingDrawer = false;
    }

    /**
     * Highlights the series row matching seriesId: the "All series" row, with id -1, when seriesId
     * is null, otherwise the row with that id. Backgrounds come from the theme.
     */
    protected void highlightRows() {
        TypedValue normalBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, normalBackground, true);
        TypedValue highlightedBackground = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorControlHighlight, highlightedBackground, true);
        for (View view : seriesViews) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof SeriesQueries.SeriesInfo) {
                int rowSeriesId = ((SeriesQueries.SeriesInfo) tag).id;
                // && binds tighter than ||, so this reads as (null and -1) or (non-null and
                // equal).
                if (seriesId == null && rowSeriesId == -1 || seriesId != null && seriesId.equals(rowSeriesId)) {
                    view.setBackgroundResource(highlightedBackground.resourceId);
                    continue;
                }
                view.setBackgroundResource(normalBackground.resourceId);
            }
        }
    }

    /**
     * Adds the series section when the module has more than one series. Limited, it shows "All
     * series", at most three series and a "show all" row. Unlimited, it replaces the drawer with
     * the full list under a back row.
     */
    protected void buildSeriesList(ViewGroup membersContainer, boolean limitList) {
        // Rows are collected again each time, so highlightRows only sees the rows now shown.
        seriesViews.clear();
        if (seriesList.size() > 1) {
            LayoutInflater inflater = getLayoutInflater();
            if (!limitList) {
                // Full-list mode takes over the whole drawer as its own level.
                drawerScroller.fullScroll(View.FOCUS_UP);
                membersContainer.removeAllViews();
                membersContainer.setTag(DrawerLevel.SUB_SERIES_LEVEL);

                // Back button and category title
                RelativeLayout backRow = (RelativeLayout) inflater.inflate(R.layout.viewer_drawer_back_title,
                        membersContainer, false);
                membersContainer.addView(backRow);
                ((Button) backRow.findViewById(R.id.back_button)).setOnClickListener(backClickListener);
                TextView backTitleText = (TextView) backRow.findViewById(R.id.title);
                backTitleText.setText(R.string.drawer_series_title);
                // The back row's title is hidden because a series title row follows directly below
                // it.
                backTitleText.setVisibility(View.GONE);
            }

            // Get last index
            Cursor cursor = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(), moduleId.intValue());
            // Reads the first row without checking it; only end_index is used.
            cursor.moveToNext();
            int lastIndex = cursor.getInt(cursor.getColumnIndex("end_index"));
            cursor.close();

            // Series selector title
            View titleRow = inflater.inflate(R.layout.viewer_drawer_title, membersContainer, false);
            ((TextView) titleRow.findViewById(R.id.title)).setText(R.string.drawer_series_title);
            membersContainer.addView(titleRow);

            // Add entry for viewing all series
            SeriesQueries.SeriesInfo allSeries = new SeriesQueries.SeriesInfo();
            // id -1 marks this row as "All series"; seriesClickListener turns it into a null
            // seriesId.
            allSeries.id = -1;
            allSeries.startIndex = 1;
            // Covers sort orders 1 through the module's last index.
            allSeries.endIndex = lastIndex;
            allSeries.numberOfImages = lastIndex;
            View allSeriesView = inflater.inflate(R.layout.viewer_drawer_series_item, membersContainer, false);
            ((ImageView) allSeriesView.findViewById(R.id.icon)).setVisibility(View.GONE);
            ((TextView) allSeriesView.findViewById(R.id.title)).setText(R.string.all_series);
            allSeriesView.setTag(allSeries);
            allSeriesView.setOnClickListener(seriesClickListener);
            membersContainer.addView(allSeriesView);
            seriesViews.add(allSeriesView);

            // Add entries for other series
            int itemCount = 1;
            for (SeriesQueries.SeriesInfo series : seriesList) {
                // itemCount starts at 1. Series 1, 2 and 3 raise it to 2, 3 and 4; series 4 fails
                // the test, so the "show all" row replaces it and the loop ends.
                if (!limitList || itemCount <= 3) {
                    itemCount++;
                    View row = inflater.inflate(R.layout.viewer_drawer_series_item, membersContainer, false);

                    // Set icon to thumbnail
                    ImageView icon = (ImageView) row.findViewById(R.id.icon);
                    // The middle image of the series is its thumbnail: start 101 with 50 images
                    // gives 101 + 25 = 126.
                    int thumbnailIndex = series.startIndex + (int) Math.floor(series.numberOfImages * 0.5F);
                    Bitmap thumbnail;
                    // A missing module leaves the icon empty; the row is still added.
                    try {
                        thumbnail = ModuleManager.loadBitmap(moduleId.intValue(), moduleCode, "thumb", "#images-",
                                thumbnailIndex, ".jpg");
                    } catch (MissingStorageException | ModuleMissingException e) {
                        thumbnail = null;
                    }
                    icon.setImageBitmap(thumbnail);

                    // Set image background
                    int color = Color.BLACK;
                    try {
                        // A malformed background color keeps black behind the thumbnail.
                        color = Color.parseColor("#" + series.backgroundColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    icon.setBackgroundColor(color);

                    // Set title
                    ((TextView) row.findViewById(R.id.title)).setText(series.title);

                    // Go to series on click
                    row.setTag(series);
                    // Series rows share the click listener that switches ranges.
                    row.setOnClickListener(seriesClickListener);
                    membersContainer.addView(row);
                    seriesViews.add(row);
                    continue;
                }

                // Add entry to display all series
                View row = inflater.inflate(R.layout.viewer_drawer_series_item, membersContainer, false);
                ((ImageView) row.findViewById(R.id.icon)).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.title)).setText(R.string.show_all);
                // Rebuilds with limitList false, which turns the drawer into the full series list.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show complete series list
                        ViewerActivity.this.buildSeriesList(ViewerActivity.this.drawerContent, false);
                    }
                });
                membersContainer.addView(row);
                // Only one "show all" row is added.
                break;
            }

            // Highlight series rows
            highlightRows();
        }
    }

    /**
     * Resets the bookmark row's title and accent-tinted star icon. It does nothing until
     * rebuildDrawer has created that row.
     */
    public void updateBookmarkRow() {
        if (bookmarkIcon != null && bookmarkTitle != null) {
            bookmarkTitle.setText(R.string.drawer_bookmark);
            bookmarkIcon.setImageResource(R.drawable.ic_star);
            FensaTorApplication.tintDrawable(bookmarkIcon.getDrawable(), R.color.color_accent);
        }
    }

    /**
     * With categoryId null it lists the top-level filters of the module; otherwise it lists the
     * children of that category. An "All" switch on top turns every row on or off with a single
     * database update.
     */
    protected void buildFilterList(LayoutInflater inflater, final Integer categoryId, final Integer categorySortOrder,
                                   ViewGroup membersContainer) {
        // Display category title
        View titleRow = inflater.inflate(R.layout.viewer_drawer_title, membersContainer, false);
        ((TextView) titleRow.findViewById(R.id.title)).setText(R.string.drawer_filters_title);
        // The title row comes before the rows so the header stays at the top of the list.
        membersContainer.addView(titleRow);

        // Refresh set of active filters
        FilterQueries.loadLayerCounts(FensaTorApplication.getDatabase(), moduleId.intValue(), activeFilterIds,
                layerCounts);

        // Create view container for filter rows
        final LinearLayout filterContainer = new LinearLayout(this);
        // A separate container lets the "All" switch walk through the filter rows only.
        filterContainer.setOrientation(LinearLayout.VERTICAL);
        filterContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // "All" toggle
        View headerRow = inflater.inflate(R.layout.viewer_drawer_all_filters, membersContainer, false);
        // Tapping the row flips the "All" switch, as the other rows do.
        headerRow.setOnClickListener(rowToggleListener);
        ((TextView) headerRow.findViewById(R.id.filter_name)).setText(R.string.all_filters);
        final SwitchCompat headerToggle = (SwitchCompat) headerRow.findViewById(R.id.toggle);
        // Set before the listener is attached, so the initial state causes no database write.
        updateTitleToggle(headerToggle, categoryId);
        headerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored while code sets the switch itself, which happens when a row is
                // unchecked.
                if (ViewerActivity.this.ignoreToggleEvents) {
                    int rowsCount = filterContainer.getChildCount();
                    // Events are suspended while rows follow the header, so each row does not
                    // write its own update or change the counts one by one.
                    ViewerActivity.this.ignoreToggleEvents = false;

                    // Update other filter rows
                    for (int i = 0; i < rowsCount; i++) {
                        SwitchCompat rowToggle = (SwitchCompat) filterContainer.getChildAt(i).findViewById(R.id.toggle);
                        // Category rows have an invisible switch and are skipped. Only rows whose
                        // state differs are flipped.
                        if (rowToggle.getVisibility() == View.VISIBLE && rowToggle.isChecked() != isChecked) {
                            rowToggle.setChecked(isChecked);
                        }
                    }

                    // Restore listener
                    ViewerActivity.this.ignoreToggleEvents = true;

                    // Persist selection to database
                    DatabaseGateway db = FensaTorApplication.getDatabase();
                    ContentValues values = new ContentValues();
                    values.put("active", Boolean.valueOf(isChecked));
                    // The same conflict handling is used for every filter update in this class.
                    int conflict = db.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_FAIL);

                    // Update relevant filters
                    String whereClause;
                    String[] whereArgs;
                    // At the top level every filter of the module is set. In a category, its
                    // children are set by parent_id, and when they are turned on the category
                    // itself is turned on too.
                    if (categoryId == null) {
                        whereClause = "module_id=?";
                        whereArgs = new String[]{String.valueOf(ViewerActivity.this.moduleId)};
                    } else {
                        String parentId = String.valueOf(categoryId);
                        whereArgs = new String[]{parentId};

                        // Persist parent selection as well if needed
                        if (isChecked) {
                            ContentValues parentValues = new ContentValues();
                            parentValues.put("active", Boolean.valueOf(true));
                            db.update("filter", parentValues, "_id=?", new String[]{parentId}, conflict);
                        }
                        whereClause = "parent_id=?";
                    }
                    // A single update replaces the per-row writes that were suppressed above.
                    db.update("filter", values, whereClause, whereArgs, conflict);

                    // Refresh set of active filters
                    FilterQueries.loadLayerCounts(FensaTorApplication.getDatabase(),
                            ViewerActivity.this.moduleId.intValue(), ViewerActivity.this.activeFilterIds,
                            ViewerActivity.this.layerCounts);

                    // Refresh view
                    ViewerActivity.this.overlaysDirty = true;
                    // Overlays are rebuilt with the new filter set.
                    ViewerActivity.this.scheduleOverlayRedraw();

                    // Log event
                    if (!ViewerActivity.this.buildingDrawer) {
                        // The event label names the scope: "all" at the top level, or "all of" the
                        // category's sort order.
                        String screenName = ViewerActivity.this.moduleCode
                                + (categorySortOrder == null ? " all " : " all of " + String.valueOf(categorySortOrder) + " ")
                                + isChecked;
                        FensaTorApplication.getAnalytics().trackEvent("Configuration", "ToggleFilter", screenName,
                                null, ViewerActivity.this.getScreenName(), null);
                    }
                }
            }
        });
        membersContainer.addView(headerRow);

        // Create a single toggle listener for the whole category
        CompoundButton.OnCheckedChangeListener filterToggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton dataView, boolean isChecked) {
                // Skipped while code sets switches, so only user changes reach the database.
                if (ViewerActivity.this.ignoreToggleEvents) {
                    // Update database
                    int filterId = (Integer) dataView.getTag();
                    // The id, sort order and layer list were put on the switch's tags when its row
                    // was built.
                    int sortOrder = (Integer) dataView.getTag(R.id.TAG_FILTER_SORT_ORDER);
                    String layer = (String) dataView.getTag(R.id.TAG_FILTER_LAYER);
                    String filterIdString = String.valueOf(filterId);

                    DatabaseGateway db = FensaTorApplication.getDatabase();
                    ContentValues values = new ContentValues();
                    values.put("active", Boolean.valueOf(isChecked));
                    int conflict = db.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_FAIL);
                    // Persists just this filter.
                    db.update("filter", values, "_id=?", new String[]{filterIdString}, conflict);

                    // Update active filters
                    if (isChecked) {
                        // The set and the counts are updated in place rather than reloaded, so a
                        // single toggle needs no query.
                        ViewerActivity.this.activeFilterIds.add(filterId);

                        // Update layer counts
                        if (layer != null) {
                            // layer holds a comma-separated list of layer names. Turning on a
                            // filter with "a,b" while a has count 1 leaves a at 2 and b at 1.
                            for (String segment : layer.split(",")) {
                                Integer currentCount = ViewerActivity.this.layerCounts.get(segment);
                                // A missing or negative count starts again at 1.
                                Integer newCount = currentCount != null && currentCount.intValue() >= 0
                                        ? Integer.valueOf(currentCount.intValue() + 1) : Integer.valueOf(1);
                                ViewerActivity.this.layerCounts.put(segment, newCount);
                            }
                        }

                        // Select header toggle if appropriate
                        ViewerActivity.this.updateTitleToggle(headerToggle, categoryId);
                    } else {
                        // A filter turned off takes its layers' counts down; a count of 0 stops
                        // composeContrasts from drawing that layer.
                        ViewerActivity.this.activeFilterIds.remove(filterId);

                        // Update layer counts
                        if (layer != null) {
                            for (String segment : layer.split(",")) {
                                Integer currentCount = ViewerActivity.this.layerCounts.get(segment);
                                // Counts never go below 0; a missing count is stored as 0.
                                Integer newCount = currentCount != null && currentCount.intValue() >= 1
                                        ? Integer.valueOf(currentCount.intValue() - 1) : Integer.valueOf(0);
                                ViewerActivity.this.layerCounts.put(segment, newCount);
                            }
                        }

                        // Uncheck associated header
                        ViewerActivity.this.ignoreToggleEvents = false;
                        // The header is unchecked with events off, so its listener does not turn
                        // off the other rows.
                        headerToggle.setChecked(false);
                        ViewerActivity.this.ignoreToggleEvents = true;
                    }

                    // Refresh view
                    ViewerActivity.this.overlaysDirty = true;
                    // Overlays are rebuilt with the changed filter set.
                    ViewerActivity.this.scheduleOverlayRedraw();

                    // Log event
                    if (!ViewerActivity.this.buildingDrawer) {
                        String screenName = ViewerActivity.this.moduleCode + " " + sortOrder + " " + isChecked;
                        FensaTorApplication.getAnalytics().trackEvent("Configuration", "ToggleFilter", screenName,
                                null, ViewerActivity.this.getScreenName(), null);
                    }
                }
            }
        };

        // Display filters under this category
        List<FilterQueries.Filter> filters;
        View.OnClickListener filterRowClickListener;
        // Top-level rows with the selected flag open their children. Child levels have no category
        // rows, so no row listener is needed.
        if (categoryId == null) {
            filterRowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tags carry the category id, sort order and name for the sub-level.
                    int childCategoryId = (Integer) v.getTag();
                    int childSortOrder = (Integer) v.getTag(R.id.TAG_FILTER_SORT_ORDER);
                    String categoryName = (String) v.getTag(R.id.TAG_FILTER_NAME);

                    // Show child filters
                    ViewerActivity.this.showFilterLevel(childCategoryId, childSortOrder, categoryName);
                }
            };

            // Load available filter categories
            filters = FilterQueries.loadFilters(FensaTorApplication.getDatabase(),
                    FensaTorApplication.getAppLanguageId(), moduleId.intValue());
        } else {
            // Load available child filters
            filters = FilterQueries.loadChildFilters(FensaTorApplication.getDatabase(),
                    FensaTorApplication.getAppLanguageId(), categoryId.intValue());
            // Child filters are leaf rows with switches, so no sub-level listener is needed.
            filterRowClickListener = null;
        }

        // Add entries for each filter or category
        for (FilterQueries.Filter filter : filters) {
            // Rows are added to filterContainer, not to the drawer itself, so the header loop sees
            // only them.
            View filterRow = inflater.inflate(R.layout.viewer_drawer_filter, filterContainer, false);
            ((ImageView) filterRow.findViewById(R.id.icon)).setImageBitmap(ModuleManager.loadCategoryIcon(filter.icon));
            ((TextView) filterRow.findViewById(R.id.filter_name)).setText(filter.name);
            SwitchCompat toggle = (SwitchCompat) filterRow.findViewById(R.id.toggle);

            // Rows with the selected flag hide their switch and act as links to a sub-level.
            if (filter.selected) {
                // Store filter id on click
                toggle.setVisibility(View.INVISIBLE);
                // Set on the row, while leaf filters put the same tags on their switch.
                filterRow.setTag(Integer.valueOf(filter.id));
                filterRow.setTag(R.id.TAG_FILTER_SORT_ORDER, Integer.valueOf(filter.sortOrder));
                filterRow.setTag(R.id.TAG_FILTER_NAME, filter.name);
                filterRow.setOnClickListener(filterRowClickListener);
            } else {
                // Set toggle state without triggering toggle events
                toggle.setTag(Integer.valueOf(filter.id));
                // The sort order and layer go on the switch so the shared listener finds them on
                // its CompoundButton argument.
                toggle.setTag(R.id.TAG_FILTER_SORT_ORDER, Integer.valueOf(filter.sortOrder));
                if (filter.layer != null) {
                    toggle.setTag(R.id.TAG_FILTER_LAYER, filter.layer);
                }
                toggle.setOnCheckedChangeListener(filterToggleListener);
                // Events are off while the stored state is applied, so loading a row writes
                // nothing back.
                ignoreToggleEvents = false;
                toggle.setChecked(filter.active);
                ignoreToggleEvents = true;

                // Use row to check associated toggle
                filterRow.setOnClickListener(rowToggleListener);
            }

            // Each row is added in query order.
            filterContainer.addView(filterRow);
        }

        // Display rows container
        membersContainer.addView(filterContainer);
    }

    /**
     * Sets the "All" switch from the database: checked only when no filter in scope is inactive.
     * For a category with no inactive children, it also marks the category itself active.
     */
    protected void updateTitleToggle(CompoundButton headerToggle, Integer categoryId) {
        DatabaseGateway db = FensaTorApplication.getDatabase();

        // Get appropriate number of inactive filters
        int inactiveFilters;
        if (categoryId == null) {
            // At the top level every filter of the module is counted.
            inactiveFilters = FilterQueries.countInactiveFilters(db, moduleId.intValue());
        } else {
            inactiveFilters = FilterQueries.countInactiveChildFilters(db, categoryId.intValue());

            // Reactivate parent if needed
            if (inactiveFilters == 0) {
                // Keeps the category active in the database once all of its children are active.
                ContentValues values = new ContentValues();
                values.put("active", Boolean.valueOf(true));
                int conflict = db.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_FAIL);
                db.update("filter", values, "_id=?", new String[]{String.valueOf(categoryId)}, conflict);
            }
        }

        // Update title toggle
        if (inactiveFilters == 0) {
            // Whether this fires the header listener depends on ignoreToggleEvents and on whether
            // a listener is attached yet.
            headerToggle.setChecked(true);
        } else {
            headerToggle.setChecked(false);
        }
    }

    /**
     * Forces updateSlice to reload even when the slice number is unchanged, and refreshes the
     * gallery, whose range may have changed.
     */
    protected void reloadSlice() {
        // Force a complete reload of slice
        galleryAdapter.notifyDataSetInvalidated();
        // displayedImageIndex never equals -1 once a slice was loaded, so the change check in
        // updateSlice always passes.
        displayedImageIndex = -1;
        updateSlice();
        scheduleOverlayRedraw();
    }

    /**
     * Shows the slice at sliceIndex. The heavy reload (metadata, title, image, canvas size, cross
     * references) runs only when the image, contrast, mode or cross-reference setting differs from
     * what is shown. The gallery cursor and the series highlight are updated every time.
     */
    protected void updateSlice() {
        // Validate current position
        sliceIndex = Math.min(Math.max(sliceIndex, startIndex), endIndex);

        // Get real image index
        if (filteredIndexes != null) {
            // In filter mode sliceIndex was clamped to 0..length-1 above, so it is a valid
            // position. Otherwise the range 1..120 turns sliceIndex 0 into 1 and 130 into 120.
            currentImageIndex = filteredIndexes[sliceIndex];
        } else {
            currentImageIndex = sliceIndex;
        }

        // Update image if needed
        Boolean showCrossRef = FensaTorApplication.getDisplayCrossReference();
        // A change of series alone, with the same image, does not reload.
        if (displayedImageIndex != currentImageIndex || !contrast.equals(displayedContrast)
                || !mode.equals(displayedMode) || !showCrossRef.equals(displayedCrossRef)) {
            // Clear all selected labels if slice changed
            if (displayedImageIndex != currentImageIndex || !mode.equals(displayedMode)) {
                // Selections belong to one image and one mode; a contrast change keeps them.
                hasSelectedLabels = false;
                selectedLabelIds.clear();
            }

            // Clear pins and previous image
            overlaysDirty = true;
            // The previous slice's overlays are removed at once, so they never show over the new
            // image.
            clearPinViews();
            clearLabelViews();
            layersImage.setImageBitmap(null);
            textOverlaysLayout.setTextOverlays(null);
            labelLinesImage.setImageBitmap(null);
            bordersImage.setImageDrawable(null);

            // Compute image name and relevant title
            Cursor cursor = SliceQueries.slicesAtSortOrder(FensaTorApplication.getDatabase(),
                    FensaTorApplication.getAppLanguageId(), moduleId.intValue(), currentImageIndex);
            // The first row describes the slice; it is read without checking that one exists.
            cursor.moveToNext();
            currentImageId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Stored with a leading '#', ready for Color.parseColor.
            backgroundColorHex = "#" + cursor.getString(cursor.getColumnIndex("background_color"));
            modalityId = cursor.getInt(cursor.getColumnIndex("modality_id"));
            // Canvas dimensions are used below only in labels mode.
            int sliceHeight = cursor.getInt(cursor.getColumnIndex("canvas_height"));
            int sliceWidth = cursor.getInt(cursor.getColumnIndex("canvas_width"));

            StringBuilder firstRow = new StringBuilder();
            int title1Index = cursor.getColumnIndex("title1");
            int title2Index = cursor.getColumnIndex("title2");
            int seriesNameIndex = cursor.getColumnIndex("series_name");
            int seriesStartIndexIndex = cursor.getColumnIndex("series_start_index");
            // Both titles give "A - B", and one title is used alone. Without titles the series
            // name and the slice's 1-based number within its series are shown: series start 101
            // and image 103 give "Name 3".
            if (!cursor.isNull(title1Index) && !cursor.isNull(title2Index)) {
                // Merge image titles
                firstRow.append(cursor.getString(title1Index));
                firstRow.append(" - ");
                firstRow.append(cursor.getString(title2Index));
            } else if (!cursor.isNull(title1Index)) {
                firstRow.append(cursor.getString(title1Index));
            } else if (!cursor.isNull(title2Index)) {
                firstRow.append(cursor.getString(title2Index));
            } else if (!cursor.isNull(seriesNameIndex)) {
                // The number is counted from the series start, not from the module.
                int seriesStart = cursor.getInt(seriesStartIndexIndex);
                firstRow.append(cursor.getString(seriesNameIndex)).append(" ")
                        .append(currentImageIndex - seriesStart + 1);
            }

            StringBuilder secondRow = new StringBuilder();
            int orientationIndex = cursor.getColumnIndex("orientation");
            // The orientation text starts the subtitle; the contrast name may follow it.
            if (!cursor.isNull(orientationIndex)) {
                secondRow.append(cursor.getString(orientationIndex));
            }

            // Update series if active series changed
            int currentSeriesId = cursor.getInt(cursor.getColumnIndex("series_id"));
            // Read before the cursor is closed; it is only used for the cross-reference layout.
            int seriesSortOrder = cursor.getInt(cursor.getColumnIndex("series_sort_order"));
            cursor.close();
            // Compares the displayed series key with the slice's series to detect a series change.
            boolean updateSeries = currentSeriesKey != currentSeriesId;
            // A change of the cross-reference setting also rereads the series position and
            // cross-reference titles.
            if (updateSeries || !showCrossRef.equals(displayedCrossRef)) {
                // If the series is not in seriesList, the position falls back to 0 and
                // currentSeriesKey keeps its previous value.
                currentSeriesPosition = 0;
                for (int i = 0; i < seriesList.size(); i++) {
                    if (seriesList.get(i).id == currentSeriesId) {
                        currentSeriesKey = currentSeriesId;
                        currentSeriesPosition = i;
                        break;
                    }
                }

                // Update contrast control
                updateContrastControls(currentSeriesKey);

                // Update cross reference layout
                if (showCrossRef) {
                    // Loads titles only when the series changed, then loads the lines for this
                    // slice.
                    showSeries(currentSeriesId, seriesSortOrder, currentImageId);
                }
            }
            // Recorded here, so the next call only repeats this branch if the setting changes
            // again.
            displayedCrossRef = showCrossRef;

            // Get contrast title
            if (updateSeries || !contrast.equals(displayedContrast)) {
                // Recomputed only on a series or contrast change; otherwise the previous name is
                // kept.
                contrastName = null;
                if (contrastsBySeries != null) {
                    List<ContrastQueries.Contrast> contrasts = contrastsBySeries.get(currentSeriesKey);
                    if (contrasts != null && contrasts.size() > 0) {
                        String defaultName = null;
                        for (ContrastQueries.Contrast seriesContrast : contrasts) {
                            // Get default contrast name
                            if ("contraste_".equals(seriesContrast.code)) {
                                // Name of the default contrast, used when the selected code has no
                                // entry for this series.
                                defaultName = seriesContrast.name;
                            }

                            // Get selected contrast name
                            if (contrast.equals(seriesContrast.code)) {
                                contrastName = seriesContrast.name;
                            }
                        }

                        // Display default contrast name if specific is not available
                        if (contrastName == null) {
                            // The selected code may exist in another series only, so the default
                            // name is shown in its place.
                            contrastName = defaultName;
                        }
                    }
                }
            }

            // Add selected contrast to second row
            if (contrastName != null) {
                // Joins orientation and contrast as "orientation - contrast".
                if (secondRow.length() != 0) {
                    secondRow.append(" - ");
                }
                secondRow.append(contrastName);
            }

            // Update background colors
            int parsedBackgroundColor = Color.BLACK;
            // A malformed color leaves the background black.
            try {
                parsedBackgroundColor = Color.parseColor(backgroundColorHex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Keeps the background's RGB with alpha 0xbf: #203040 becomes 0xbf203040, for the side
            // bands in labels mode.
            overlayColor = 0xbf000000 | 0xffffff & parsedBackgroundColor;
            centralCanvas.setBackgroundColor(parsedBackgroundColor);
            crossRefLayout.setBackgroundColor(parsedBackgroundColor);

            // Recorded before the image loads, so a failed load is not retried on every call.
            displayedImageIndex = currentImageIndex;
            displayedContrast = contrast;

            // Update action bar title
            getSupportActionBar().setTitle(firstRow.toString());
            // An empty subtitle is passed as null, which removes the second row.
            String secondRowText = secondRow.toString();
            getSupportActionBar().setSubtitle(secondRowText.length() == 0 ? null : secondRowText);

            // Update slice index text
            String sliceIndexString = formatIndex(sliceIndex - startIndex + 1) + "/" + imageCount;
            // The number is 1-based within the range and padded by formatIndex. In the range
            // 101..150 with sliceIndex 105, indexDigits is 2 and the text reads " 5/50".
            sliceIndexText.setText(sliceIndexString);

            // Update image
            Bitmap scaledBitmap;
            // The previous bitmap is offered for reuse while loading the next one.
            try {
                scaledBitmap = ModuleManager.loadBitmapInternal(sliceBitmap, moduleId.intValue(), moduleCode,
                        contrast, "#images-", currentImageIndex, ".jpg");
            } catch (MissingStorageException | ModuleMissingException e) {
                // Alert user
                MissingModuleDialogFragment.showMissingModuleDialog(this,
                        ModuleQueries.moduleName(FensaTorApplication.getDatabase(),
                                FensaTorApplication.getAppLanguageId(), moduleId.intValue()), moduleCode);
                // A missing module or storage shows the dialog; the default-contrast attempt below
                // may then show it again.
                scaledBitmap = null;
            }

            // Load default contrast if selected one is missing
            if (scaledBitmap == null && !"contraste_".equals(contrast)) {
                // Falls back to the default contrast image when the selected contrast's file is
                // missing.
                try {
                    scaledBitmap = ModuleManager.loadBitmapInternal(sliceBitmap, moduleId.intValue(), moduleCode,
                            "contraste_", "#images-", currentImageIndex, ".jpg");
                } catch (MissingStorageException e) {
                    // Alert user
                    MissingModuleDialogFragment.showMissingModuleDialog(this,
                            ModuleQueries.moduleName(FensaTorApplication.getDatabase(),
                                    FensaTorApplication.getAppLanguageId(), moduleId.intValue()), moduleCode);
                } catch (ModuleMissingException e) {
                    scaledBitmap = null;
                }
            }

            // Notify user
            if (scaledBitmap == null) {
                // If no image loaded, the previous sliceBitmap stays as the reuse candidate.
                MissingModuleDialogFragment.showMissingModuleDialog(this,
                        ModuleQueries.moduleName(FensaTorApplication.getDatabase(),
                                FensaTorApplication.getAppLanguageId(), moduleId.intValue()), moduleCode);
            } else {
                sliceBitmap = scaledBitmap;
            }

            // Adapt canvas size from file dimensions
            if (ViewMode.MODE_LABELS.equals(mode)) {
                // Labels mode gives the view the slice's canvas size, doubled for modalityId 1 to
                // match the doubled point coordinates; pins mode clears it.
                if (modalityId == 1) {
                    sliceHeight *= 2;
                    sliceWidth *= 2;
                }
                // The arguments are passed height first, as setCanvasSize takes them.
                sliceView.setCanvasSize(sliceHeight, sliceWidth);
            } else {
                sliceView.setCanvasSize(null, null);
            }

            // A null bitmap clears the view when nothing could be loaded.
            sliceView.setImageBitmap(scaledBitmap);
            // The transform is reset only on a mode change, so zoom and orientation carry over
            // from slice to slice.
            if (!mode.equals(displayedMode)) {
                displayedMode = mode;
                sliceView.resetImage();
            }

            // Load cross reference lines
            if (showCrossRef) {
                // Lines change with every slice, even within one series.
                loadCrossRefLines(currentImageId);
            }
        }

        // Update cursor position if needed
        updateCursorPosition();

        // Highlight series
        if (highlightedSeriesId == null && seriesId != null
                || highlightedSeriesId != null && !highlightedSeriesId.equals(seriesId)) {
            // The rows are repainted only when seriesId differs from the last highlighted value.
            highlightedSeriesId = seriesId;
            highlightRows();
        }
    }

    /**
     * Centers the cursor marker over the gallery item of the current slice, or hides it when the
     * gallery reports no position.
     */
    protected void updateCursorPosition() {
        if (galleryCursor != null) {
            // The gallery position is relative to startIndex, the same numbering the adapter uses.
            float cursorX = gallery.getCursorPosition(sliceIndex - startIndex);
            // A negative position means the item is not laid out or is off screen.
            if (cursorX < 0.0F) {
                // Hide cursor if rect null
                galleryCursor.setVisibility(View.INVISIBLE);
            } else {
                // The cursor's left edge is the item position plus the gallery's x and the
                // cursor's left padding, minus half the cursor width. Item x 100, gallery x 0,
                // padding 8 and width 20 give 98.
                galleryCursor.setVisibility(View.VISIBLE);

                // Compute size if not available
                int cursorWidth = galleryCursor.getWidth();
                // Before the first layout the width is 0, so the cursor is measured unconstrained.
                if (cursorWidth == 0) {
                    galleryCursor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    cursorWidth = galleryCursor.getMeasuredWidth();
                }

                // Position cursor
                galleryCursor.setX(cursorX + (gallery.getX() + galleryCursor.getPaddingLeft()) - cursorWidth * 0.5F);
            }
        }
    }

    /**
     * Rebuilds or repositions the overlays for the current mode. It does nothing while the slice
     * is scrolled without zoom, a repeat button is held, the gallery scrolls or a series swipe
     * runs; each of those ends with another call.
     */
    protected void scheduleOverlayRedraw() {
        if (!sliceView.isScrollingWhileNotZoomed() && !prevRepeat.isClicking() && !nextRepeat.isClicking()
                && !gallery.isScrolling() && !swiping) {
            // Cleared at the start; the label task fills it again when it finishes.
            labelList.clear();

            // Compute actual layout parameters
            int imageWidth = sliceView.getWidth();
            // Labels mode keeps the middle 60% for the image: a 1000 px view gives a band from 200
            // to 800.
            float scrollViewMinX = imageWidth * 0.2F;
            float scrollViewMaxX = imageWidth * 0.8F;

            // Load bookmark if needed
            if (imageWidth > 0 && this.pendingBookmarkJson != null) {
                // A pending bookmark is restored only once sliceView has a width, since its zoom
                // maps into the band.
                try {
                    String bookmarkJson = this.pendingBookmarkJson;
                    // Cleared before restoring, because restoreBookmark calls reloadSlice, which
                    // comes back into this method; a bookmark that fails is not retried.
                    this.pendingBookmarkJson = null;
                    restoreBookmark(bookmarkJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    FensaTorApplication.getAnalytics().logException(this, e, "Couldn't load bookmark", false, moduleCode);
                    Toast.makeText(FensaTorApplication.getAppContext(), "Invalid bookmark!", Toast.LENGTH_SHORT).show();
                }
            }

            // Labels mode always starts a new label task, while pins mode can just move the
            // existing pins.
            if (mode == ViewMode.MODE_LABELS) {
                // Draw label borders
                int width = bordersImage.getWidth();
                int height = bordersImage.getHeight();
                // The borders bitmap is rebuilt only when it is missing, or when the view size or
                // band changed.
                if (bordersImage.getDrawable() == null || cachedOverlayWidth != width || cachedOverlayHeight != height
                        || labelMinX != scrollViewMinX || labelMaxX != scrollViewMaxX) {
                    cachedOverlayWidth = width;
                    cachedOverlayHeight = height;
                    labelMinX = scrollViewMinX;
                    labelMaxX = scrollViewMaxX;
                    // A view not yet laid out gets no borders bitmap.
                    if (cachedOverlayWidth > 0 && cachedOverlayHeight > 0) {
                        Bitmap borders = Bitmap.createBitmap(cachedOverlayWidth, cachedOverlayHeight,
                                Bitmap.Config.ARGB_8888);
                        borderCanvas.setBitmap(borders);
                        borderPaint.setColor(overlayColor);
                        // Only the two side strips are painted; the central band stays
                        // transparent, which the long-press check relies on.
                        borderCanvas.drawRect(0.0F, 0.0F, labelMinX, cachedOverlayHeight, borderPaint);
                        borderCanvas.drawRect(labelMaxX, 0.0F, cachedOverlayWidth, cachedOverlayHeight, borderPaint);
                        bordersImage.setImageBitmap(borders);
                    } else {
                        bordersImage.setImageBitmap(null);
                    }
                }

                // Render labels
                if (labelsTask != null) {
                    // A running label task is cancelled, because each task builds a complete
                    // result from the state read at its start.
                    labelsTask.cancelRender(true);
                }
                // The dirty flag decides whether the task rebuilds points and layers or only lines
                // and labels.
                labelsTask = new LabelRenderTask(overlaysDirty);
                labelsTask.execute();
            } else if (mode == ViewMode.MODE_PINS) {
                // Pins mode has no side bands, so the band is the full width for tap and bookmark
                // code.
                labelMinX = 0.0F;
                labelMaxX = pointsLayout.getWidth();

                // Update pins
                if (overlaysDirty) {
                    // A full rebuild queries the points again and starts a new PinRenderTask.
                    if (pinsTask != null) {
                        pinsTask.cancel(true);
                    }
                    pinsTask = new PinRenderTask();
                    pinsTask.execute();
                } else {
                    // Nothing changed except the transform, so the existing pins are moved.
                    positionPins();
                }
            }
        }
    }

    /**
     * Switches between pins and labels. It clears all overlays, cancels running renders, stores
     * the mode, updates the view zone row and reloads the slice. A null or unchanged mode does
     * nothing.
     */
    protected void setViewMode(ViewMode newMode) {
        if (newMode != null && !newMode.equals(this.mode)) {
            // Clear memory
            clearPinViews();
            // Overlay bitmaps and views of the old mode are dropped, because the new mode draws
            // different ones.
            labelLinesImage.setImageBitmap(null);
            clearLabelViews();
            hasSelectedLabels = false;
            selectedLabelIds.clear();
            bordersImage.setImageDrawable(null);

            // Force borders refresh
            overlaysDirty = true;
            // Running renders are cancelled so they do not post results for the old mode.
            if (pinsTask != null) {
                pinsTask.cancel(true);
                pinsTask = null;
            }
            // Zero cached sizes and band force the borders bitmap to be redrawn in labels mode.
            cachedOverlayWidth = 0;
            cachedOverlayHeight = 0;
            labelMinX = 0.0F;
            labelMaxX = 0.0F;
            if (labelsTask != null) {
                labelsTask.cancelRender(true);
                labelsTask = null;
            }

            // Update mode
            this.mode = newMode;
            // Saved, so onCreate restores this mode next time.
            FensaTorApplication.setViewerMode(this.mode);

            // Leaving labels mode closes the view zone and hides its switch.
            if (!ViewMode.MODE_LABELS.equals(this.mode)) {
                // Hide view zone switch
                if (viewZoneVisible) {
                    // Only the zone is closed; the switch is hidden below.
                    hideViewZone();
                }
                if (viewZoneRow != null) {
                    viewZoneRow.setVisibility(View.GONE);
                }
            } else if (viewZoneRow != null) {
                // Show view zone switch
                viewZoneRow.setVisibility(View.VISIBLE);
            }

            // mode now differs from displayedMode, so updateSlice reloads the image, sets the
            // canvas size and resets the transform.
            updateSlice();
        }
    }

    /**
     * Opens the view zone centered in the canvas at its reset size and redraws labels for it. The
     * event argument is not used.
     */
    protected void showViewZone(MotionEvent event) {
        if (!viewZoneVisible) {
            viewZoneVisible = true;
            viewZone.resetSize();
            // Centering uses the measured size, which the zone has even while INVISIBLE.
            viewZone.setX(centralCanvas.getWidth() * 0.5F - viewZone.getMeasuredWidth() * 0.5F);
            viewZone.setY(centralCanvas.getHeight() * 0.5F - viewZone.getMeasuredHeight() * 0.5F);
            viewZone.setVisibility(View.VISIBLE);
            // Labels are rebuilt so that points inside the zone get labels whatever their filter.
            overlaysDirty = true;
            scheduleOverlayRedraw();

            // Toggle control if created
            if (viewZoneToggle != null) {
                // Setting the switch calls back into this method, which returns at once because
                // the flag is already true.
                viewZoneToggle.setChecked(viewZoneVisible);
            }
        }
    }

    /**
     * Hides the view zone and redraws labels for the full band; it does nothing when the zone is
     * already hidden.
     */
    protected void hideViewZone() {
        if (viewZoneVisible) {
            viewZoneVisible = false;
            viewZone.setVisibility(View.INVISIBLE);
            overlaysDirty = true;
            scheduleOverlayRedraw();

            // Toggle control if created
            if (viewZoneToggle != null) {
                // Calls back into this method, which stops at the flag check.
                viewZoneToggle.setChecked(viewZoneVisible);
            }
        }
    }

    /**
     * Pins mode: moves every pin so that its bottom-center tip sits on its image point under the
     * current matrix. Then it re-places each popup above its pin and syncs the layers image.
     */
    protected void positionPins() {
        // This is the live matrix, so pins follow zoom and pan without a database query.
        Matrix matrix = sliceView.getImageMatrix();

        // Position pins
        int childCount = pointsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pinView = pointsLayout.getChildAt(i);
            Marker marker = (Marker) pinView.getTag();

            // Transform point coordinates to position pin
            pointBuffer[0] = marker.x;
            // Marker x and y are image pixels; mapPoints turns them into view pixels.
            pointBuffer[1] = marker.y;
            matrix.mapPoints(pointBuffer);
            // A point mapped to (300, 400) with a 40 x 60 pin puts the pin's top-left at (280,
            // 340).
            marker.screenX = pointBuffer[0] - pinWidth * 0.5F;
            marker.screenY = pointBuffer[1] - pinHeight;
            pinView.setX(marker.screenX);
            pinView.setY(marker.screenY);
        }

        // Set up popups
        int layoutWidth = pointsLayout.getWidth();
        // Layout bounds decide whether a popup's pin is on screen.
        int layoutHeight = pointsLayout.getHeight();
        int popupCount = popupsLayout.getChildCount();
        for (int i = 0; i < popupCount; i++) {
            View popupView = popupsLayout.getChildAt(i);
            int viewWidth = popupView.getMeasuredWidth();
            int viewHeight = popupView.getMeasuredHeight();
            // Each popup's tag is the pin view it belongs to, set in showPinPopup.
            View currentPinView = (View) popupView.getTag();
            float x = currentPinView.getX();
            float y = currentPinView.getY();
            float width = currentPinView.getWidth();

            // Resize arrow to match pin icon
            ImageView arrow = (ImageView) popupView.findViewById(R.id.arrow_down);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            // The arrow is as wide as the pin, so it points at the pin's center.
            layoutParams.width = Math.round(width);

            // Position popover above pin icon
            int layoutLeft = Math.round(0.5F * width + x - viewWidth * 0.5F);
            // The popup sits directly above the pin's top edge and is centered on the pin.
            int layoutTop = Math.round(y) - viewHeight;
            int layoutRight = layoutLeft + viewWidth;

            // Snap to visible area
            if (layoutLeft < 0) {
                // The popup is kept within the left and right edges of the layout.
                layoutLeft = 0;
            } else if (layoutRight > pointsLayout.getRight()) {
                layoutLeft = pointsLayout.getRight() - viewWidth;
            }

            // Position arrow properly
            int inPopupArrowX = Math.round(x) - layoutLeft;
            // The arrow sits at the pin's x relative to the popup, clamped so that it stays inside
            // the popup.
            int maxMarginX = viewWidth - arrow.getMeasuredWidth();
            layoutParams.leftMargin = Math.min(Math.max(inPopupArrowX, 0), maxMarginX);

            // Update parent position
            ((RelativeLayout.LayoutParams) popupView.getLayoutParams()).setMargins(layoutLeft, layoutTop, 0, 0);
            // New margins take effect on the next layout pass.
            arrow.setLayoutParams(layoutParams);

            // Change visibility
            float pinCenterX = 0.5F * width + x;
            // Popups are hidden, not removed, while their pin is off screen, so they come back
            // when the pin does.
            if (!(pinCenterX < 0) && !(pinCenterX > layoutWidth) && !(y < 0) && !(y > layoutHeight)) {
                popupView.setVisibility(View.VISIBLE);
            } else {
                popupView.setVisibility(View.INVISIBLE);
            }
        }

        // Set image matrix
        layersImage.setImageMatrix(sliceView.getImageMatrix());
    }

    /**
     * Labels mode: centers each point view on its mapped image point, then syncs the layers image.
     * It is used when overlays are not dirty and only the transform changed.
     */
    protected void updatePinPositions() {
        Matrix matrix = sliceView.getImageMatrix();

        // Position label points
        int childCount = pointsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pinView = pointsLayout.getChildAt(i);
            Marker marker = (Marker) pinView.getTag();

            // Transform point coordinates
            pointBuffer[0] = marker.x;
            pointBuffer[1] = marker.y;
            // The result is stored back on the marker, since the label task reads screen
            // coordinates.
            matrix.mapPoints(pointBuffer);
            marker.screenX = pointBuffer[0];
            marker.screenY = pointBuffer[1];
            // Subtracting the radius centers the pointSize-wide view on the point.
            int x = Math.round(marker.screenX - pointRadius);
            int y = Math.round(marker.screenY - pointRadius);
            pinView.setX(x);
            pinView.setY(y);
        }

        // Set image matrix
        layersImage.setImageMatrix(sliceView.getImageMatrix());
    }

    /**
     * Finds the pin under the tap and toggles its popup. A tap that hits no pin closes every popup
     * and returns false.
     */
    public boolean handlePinTap(MotionEvent event) {
        // Position and width of the hit pin are passed on to showPinPopup.
        float iconWidth = 0.0F;
        float tappedX = event.getX();
        float tappedY = event.getY();
        int pinsCount = pointsLayout.getChildCount();
        Rect hitRect = new Rect();
        float y = 0.0F;
        float x = 0.0F;
        ImageView tappedView = null;

        // Find top most tapped pin
        for (int i = pinsCount - 1; i >= 0; i--) {
            // The search runs from the last child, which is drawn on top, so overlapping pins
            // resolve to the visible one.
            View currentView = pointsLayout.getChildAt(i);
            // Only tagged ImageViews are pins.
            if (currentView instanceof ImageView && currentView.getTag() != null) {
                x = currentView.getX();
                y = currentView.getY();
                iconWidth = currentView.getWidth();
                float iconHeight = currentView.getHeight();
                hitRect.set(Math.round(x), Math.round(y), Math.round(x + iconWidth), Math.round(iconHeight + y));
                if (hitRect.contains(Math.round(tappedX), Math.round(tappedY))) {
                    tappedView = (ImageView) currentView;
                    break;
                }
            }
        }

        boolean handled;
        if (tappedView == null) {
            // A tap on empty space dismisses all open popups.
            popupsLayout.removeAllViews();
            handled = false;
        } else {
            handled = showPinPopup(tappedView, x, y, iconWidth);
        }
        return handled;
    }

    /**
     * Opens a popup with the structure's icon and name above a pin, or removes it if that pin
     * already has one. License levels other than FREE, PREMIUM and LEGACY get the premium dialog
     * instead.
     */
    public boolean showPinPopup(View tappedView, float x, float y, float iconWidth) {
        boolean handled = false;
        switch (licenseLevel) {
            case FREE:
            case PREMIUM:
            case LEGACY: {
                // A pin view without a Marker is not a real pin; nothing happens and false is
                // returned.
                final Marker tappedMarker = (Marker) tappedView.getTag();
                if (tappedMarker != null) {
                    // The popup takes its pin's id, which is the marker id, so this lookup finds
                    // an open popup for the same pin.
                    View existingPopup = popupsLayout.findViewById(tappedView.getId());
                    if (existingPopup != null) {
                        // Hide popup if it exists
                        popupsLayout.removeView(existingPopup);
                        // Removing an open popup counts as handled.
                        handled = true;
                        break;
                    }

                    // Create popup if it does not exist
                    final RelativeLayout popup = (RelativeLayout) LayoutInflater.from(this)
                            .inflate(R.layout.pin_popup, popupsLayout, false);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popup.getLayoutParams();

                    // Associate with pin
                    popup.setId(tappedView.getId());
                    // positionPins later reads this tag to re-place the popup when the pin moves.
                    popup.setTag(tappedView);

                    // Lighten popup while touched
                    popup.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Pressing lightens the popup with translucent white over every child;
                            // lifting or cancelling removes the tint.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    // SRC_ATOP blends white at alpha 200 only over each drawable's
                                    // existing pixels.
                                    PorterDuffColorFilter filter = new PorterDuffColorFilter(
                                            Color.argb(200, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                                    tintChildren(popup, filter);
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_OUTSIDE:
                                    tintChildren(popup, null);
                                    break;
                                default:
                                    break;
                            }
                            // Returning false lets the click listener fire after the tint.
                            return false;
                        }

                        // Walks the popup tree: every child background and every ImageView
                        // drawable gets the filter, and a null filter clears it.
                        protected void tintChildren(ViewGroup viewGroup, PorterDuffColorFilter tint) {
                            int childCount = viewGroup.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = viewGroup.getChildAt(i);

                                // Tint background
                                Drawable background = child.getBackground();
                                if (background != null) {
                                    background.setColorFilter(tint);
                                }

                                // Recursive call if ViewGroup
                                if (child instanceof ViewGroup) {
                                    tintChildren((ViewGroup) child, tint);
                                } else if (child instanceof ImageView) {
                                    ((ImageView) child).getDrawable().setColorFilter(tint);
                                }
                            }
                        }
                    });

                    // Clicking a popup opens its structure, as tapping a label does.
                    popup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Go to structure
                            ViewerActivity.this.openStructure(tappedMarker.structureId);

                            // Track newly selected structure
                            String screenName = SuggestionQueries.getStructureName(FensaTorApplication.getDatabase(),
                                    tappedMarker.structureId);
                            FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectStructure", screenName,
                                    null, ViewerActivity.this.getScreenName(), Integer.valueOf(tappedMarker.structureId));
                        }
                    });

                    // Set up children
                    ((ImageView) popup.findViewById(R.id.pin_icon)).setImageBitmap(ModuleManager.loadCategoryIcon(tappedMarker.icon));
                    ((TextView) popup.findViewById(R.id.pin_text)).setText(tappedMarker.label);

                    // Resize arrow to match pin icon
                    ImageView arrow = (ImageView) popup.findViewById(R.id.arrow_down);
                    RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
                    // The arrow is as wide as the pin icon, so its tip lines up with the pin's
                    // center.
                    arrowParams.width = Math.round(iconWidth);

                    // Position popover above pin icon
                    popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // Measured unconstrained, so its natural size is known before it has ever been
                    // laid out.
                    int layoutWidth = popup.getMeasuredWidth();
                    int layoutHeight = popup.getMeasuredHeight();
                    // Centered on the pin's middle: pin x 100 and width 40 with a 160-wide popup
                    // give left 100 + 20 - 80 = 40.
                    int layoutLeft = Math.round(iconWidth * 0.5F + x - layoutWidth * 0.5F);
                    int layoutTop = Math.round(y) - layoutHeight;
                    int layoutRight = layoutLeft + layoutWidth;

                    // Snap to visible area
                    if (layoutLeft < 0) {
                        // Kept within the popups layout's left and right edges.
                        layoutLeft = 0;
                    } else if (layoutRight > popupsLayout.getRight()) {
                        layoutLeft = popupsLayout.getRight() - layoutWidth;
                    }

                    // Position arrow properly
                    int inPopupX = Math.round(x) - layoutLeft;
                    // The arrow margin is the pin's x relative to the popup, clamped so that the
                    // arrow stays inside.
                    int maxMarginX = layoutWidth - arrow.getMeasuredWidth();
                    arrowParams.leftMargin = Math.min(Math.max(inPopupX, 0), maxMarginX);

                    // Update parent position
                    layoutParams.setMargins(layoutLeft, layoutTop, 0, 0);
                    arrow.setLayoutParams(arrowParams);
                    // Added with the same params object whose margins were just set.
                    popupsLayout.addView(popup, layoutParams);
                    handled = true;
                }
                break;
            }

            default:
                // A tap by a user without the required license still counts as handled.
                PremiumContentDialogFragment.showIfNotOwned(this, getSupportFragmentManager(), null);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Labels mode: finds the point nearest a tap inside the band and within 48 dp, pulses it, and
     * toggles its selection when the pulse ends. Taps outside the band return false.
     */
    public boolean handleLabelTap(MotionEvent event) {
        float tappedX = event.getX();
        float tappedY = event.getY();
        boolean handled;
        // Only taps inside the central band and the layout's height are considered.
        if (tappedX > labelMinX && tappedX < labelMaxX && tappedY > 0.0F && tappedY < pointsLayout.getHeight()) {
            // Find nearest label point
            double nearestDistance = -1.0;
            // The distance is measured to each point view's top-left corner.
            ImageView nearestView = null;
            int childCount = pointsLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = pointsLayout.getChildAt(i);
                if (child instanceof ImageView && child.getTag() != null) {
                    // Squared distance avoids a square root per point; a single sqrt is taken for
                    // the nearest one.
                    double distance = Math.pow(child.getY() - tappedY, 2.0) + Math.pow(child.getX() - tappedX, 2.0);
                    // The first candidate is always taken, because the start value of -1 is only a
                    // placeholder.
                    if (distance < nearestDistance || nearestView == null) {
                        nearestView = (ImageView) child;
                        nearestDistance = distance;
                    }
                }
            }

            // 48 dp is 96 px at density 2; a tap farther from every point does nothing.
            if (nearestView != null && !(Math.sqrt(nearestDistance)
                    > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, getResources().getDisplayMetrics()))) {
                final Marker marker = (Marker) nearestView.getTag();
                if (marker == null) {
                    handled = false;
                } else {
                    // Captured as a final local for use inside the animation listener.
                    final int pointId = marker.id;

                    // Cancel running animation
                    Object previousAnimator = nearestView.getTag(R.id.TAG_LABEL_POINT_ANIMATOR);
                    // A running pulse on the same point is cancelled first. Animator.cancel still
                    // delivers onAnimationEnd, so that pulse's toggle runs before the new pulse
                    // starts.
                    if (previousAnimator != null && previousAnimator instanceof Animator) {
                        ((Animator) previousAnimator).cancel();
                    }

                    // Pulse point then toggle its selection
                    ObjectAnimator growAnimator = ObjectAnimator.ofPropertyValuesHolder(nearestView,
                            PropertyValuesHolder.ofFloat("scaleX", 1.5F), PropertyValuesHolder.ofFloat("scaleY", 1.5F));
                    // The point grows to 1.5 times its size in 50 ms and shrinks back in another
                    // 50 ms.
                    growAnimator.setDuration(50L);
                    ObjectAnimator shrinkAnimator = ObjectAnimator.ofPropertyValuesHolder(nearestView,
                            PropertyValuesHolder.ofFloat("scaleX", 1.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F));
                    shrinkAnimator.setDuration(50L);
                    AnimatorSet set = new AnimatorSet();
                    set.play(growAnimator).before(shrinkAnimator);
                    // The selection toggles only when the pulse finishes, so the label redraw does
                    // not cut off the animation.
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Turning this on makes the label task show only the selected points.
                            // When there was no selection, onPostExecute had filled
                            // selectedLabelIds with every drawn label, so the first tap on a
                            // labelled point removes that label and keeps the others.
                            ViewerActivity.this.hasSelectedLabels = true;
                            if (ViewerActivity.this.selectedLabelIds.containsKey(pointId)) {
                                ViewerActivity.this.selectedLabelIds.remove(Integer.valueOf(pointId));
                            } else {
                                ViewerActivity.this.selectedLabelIds.put(pointId, marker.structureId);
                            }
                            ViewerActivity.this.scheduleOverlayRedraw();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {}

                        @Override
                        public void onAnimationRepeat(Animator animator) {}
                    });
                    // Remembered on the view so a later tap can cancel this pulse.
                    nearestView.setTag(R.id.TAG_LABEL_POINT_ANIMATOR, set);
                    set.start();
                    handled = true;
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Enters filter mode on the slices that contain a structure: filteredIndexes becomes their
     * sorted sort orders, and the position shown is targetIndex if present, else the slice nearest
     * to the current one. It then refreshes the search field and reloads.
     */
    public void isolateStructure(int structureId, String structureName, Integer seriesFilterId, Integer targetIndex) {
        // Collect slices containing the structure
        TreeSet<Integer> sliceIndexes = new TreeSet<Integer>();
        // With seriesFilterId the search is limited to one series; otherwise it covers the whole
        // module.
        Cursor cursor;
        if (seriesFilterId == null) {
            cursor = SuggestionQueries.getStructureSliceIndexes(FensaTorApplication.getDatabase(), structureId,
                    moduleId.intValue());
        } else {
            cursor = SuggestionQueries.getStructureSliceIndexesForSeries(FensaTorApplication.getDatabase(), structureId,
                    seriesFilterId);
        }
        int sliceIndexColumn = cursor.getColumnIndex("slice_index");
        // A TreeSet sorts the indexes ascending and drops duplicates, so positions follow slice
        // order.
        while (cursor.moveToNext()) {
            sliceIndexes.add(cursor.getInt(sliceIndexColumn));
        }
        cursor.close();

        // Move to requested slice or the nearest one
        int previousImageIndex = this.currentImageIndex;
        // Sized from the set, one entry per distinct slice.
        filteredIndexes = new int[sliceIndexes.size()];
        boolean searchNearest = true;
        int nearestDistance = -1;
        int position = 0;
        for (Integer index : sliceIndexes) {
            filteredIndexes[position] = index;
            // Integer.equals compares values, so a matching target wins over the nearest-slice
            // search.
            if (targetIndex != null && targetIndex.equals(index)) {
                sliceIndex = position;
                this.currentImageIndex = index;
                searchNearest = false;
            }
            // Once the target is found, later entries no longer change the position.
            if (searchNearest) {
                // For a previous image of 50 and indexes {40, 55, 60}, the distances are 10, 5 and
                // 10, so position 1 (slice 55) is chosen. A tie keeps the earlier, lower index.
                int distance = Math.abs(index.intValue() - previousImageIndex);
                if (distance < nearestDistance || nearestDistance < 0) {
                    sliceIndex = position;
                    this.currentImageIndex = index;
                    nearestDistance = distance;
                }
            }
            position++;
        }
        // The range becomes positions 0..length-1, matching the filter-mode convention of
        // updateSlice.
        startIndex = 0;
        endIndex = filteredIndexes.length - 1;
        imageCount = filteredIndexes.length;
        updateIndexDigits();
        structureFilterId = structureId;
        // Cleared so focusIsolatedStructure centers the newly isolated structure.
        renderedStructureId = null;
        this.filteredStructureName = structureName;
        hasSelectedLabels = false;
        selectedLabelIds.clear();
        // resetSearch reloads the slice, so currentImageId is the chosen slice by the time the
        // point is centered.
        resetSearch();
        focusIsolatedStructure();
        FensaTorApplication.getAnalytics().trackEvent("Configuration", "IsolateStructure",
                String.valueOf(structureFilterId), null, getScreenName(), structureFilterId);
    }

    /**
     * Shows the isolated structure's name in an expanded search view without submitting it, hides
     * the keyboard and reloads the slice.
     */
    protected void resetSearch() {
        searchItem.expandActionView();
        // The second argument false puts the name in the field without running a new search.
        searchView.setQuery(filteredStructureName, false);
        ((EditText) searchView.findViewById(R.id.search_src_text)).setSelection(0);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        // Clearing focus keeps the keyboard from reopening.
        searchView.clearFocus();
        reloadSlice();
    }

    /**
     * Centers the first point of the isolated structure within the visible area. This needs a
     * laid-out view, a known band in labels mode, and a structure that has not been centered yet.
     */
    protected void focusIsolatedStructure() {
        if (sliceView.getWidth() != 0 && sliceView.getHeight() != 0
                && (!ViewMode.MODE_LABELS.equals(mode) || this.labelMinX < this.labelMaxX)
                && structureFilterId != null && !structureFilterId.equals(renderedStructureId)) {
            // Marked before the query, so each isolation is centered at most once until something
            // sets this back to null.
            renderedStructureId = structureFilterId;
            Cursor cursor = PointQueries.pointsForStructure(FensaTorApplication.getDatabase(), currentImageId,
                    structureFilterId.intValue());
            int xIndex = cursor.getColumnIndex("x_pixel");
            int yIndex = cursor.getColumnIndex("y_pixel");
            // Only the first point of the structure on this slice is used.
            if (cursor.moveToNext()) {
                int x = cursor.getInt(xIndex);
                int y = cursor.getInt(yIndex);
                // Doubled for modalityId 1, like the canvas size and the points.
                if (modalityId == 1) {
                    x *= 2;
                    y *= 2;
                }

                // Center point in visible area
                float left;
                float right;
                float bottom;
                // Labels mode centers within the band; pins mode uses the full layout.
                if (ViewMode.MODE_LABELS.equals(mode)) {
                    left = this.labelMinX;
                    right = this.labelMaxX;
                    bottom = pointsLayout.getHeight();
                } else {
                    right = pointsLayout.getWidth();
                    bottom = pointsLayout.getHeight();
                    left = 0.0F;
                }
                sliceView.isolatePointInCanvas(x, y, left, 0.0F, right, bottom);
            }
            cursor.close();
        }
    }

    /**
     * Leaves filter and search mode and stays on the current real slice. sliceIndex takes
     * currentImageIndex, which is a valid sort order again once filteredIndexes is null;
     * updateSlice clamps it if the range does not contain it.
     */
    protected void resetFilters(boolean resetSeries) {
        filteredIndexes = null;
        sliceIndex = currentImageIndex;
        // With resetSeries set, the range becomes the whole module.
        if (resetSeries) {
            resetSeriesRange();
        }
        structureFilterId = null;
        renderedStructureId = null;
        highlightedIds.clear();
        // May run before the menu exists, for example from onNewIntent.
        if (searchView != null) {
            searchView.setQuery("", false);
        }
        reloadSlice();
    }

    /**
     * Switches to the whole module range, taken from the first start/end row for the module.
     */
    protected void resetSeriesRange() {
        seriesId = null;
        Cursor cursor = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(), moduleId.intValue());
        cursor.moveToNext();
        startIndex = cursor.getInt(cursor.getColumnIndex("start_index"));
        endIndex = cursor.getInt(cursor.getColumnIndex("end_index"));
        imageCount = Math.max(endIndex - startIndex + 1, 1);
        updateIndexDigits();
        cursor.close();
    }

    /**
     * Runs on a render task's worker thread. It draws every layer PNG with a positive count onto a
     * transparent bitmap the size of the slice drawable. It returns null when there are no layers,
     * the drawable has no size, or the task is cancelled.
     */
    protected Bitmap composeContrasts(AsyncTask<?, ?, ?> task) {
        Bitmap result = null;
        // With no layers known, nothing is drawn and layersImage is left empty.
        if (layerCounts.size() != 0) {
            Drawable drawable = sliceView.getDrawable();
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // A drawable without size yields no layer bitmap.
            if (width > 0 && height > 0) {
                Bitmap composition = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                layerCanvas.setBitmap(composition);
                // Each loaded layer becomes the reuse candidate for the next one, so it must be
                // drawn before the next load.
                Bitmap reusableLayer = null;
                for (Map.Entry<String, Integer> entry : layerCounts.entrySet()) {
                    // Cancellation returns null, and the partly drawn composition is discarded.
                    if (task.isCancelled()) {
                        return result;
                    }
                    // A layer whose filters are all off keeps its key with count 0 and is skipped.
                    if (entry.getValue().intValue() > 0) {
                        Bitmap layer;
                        try {
                            layer = ModuleManager.loadBitmapInternal(reusableLayer, moduleId.intValue(), moduleCode,
                                    entry.getKey(), "#images-", currentImageIndex, ".png");
                        } catch (MissingStorageException | ModuleMissingException e) {
                            layer = null;
                        }
                        if (layer != null) {
                            // layerMatrix is never changed, so layers are drawn at identity and
                            // align pixel for pixel with the slice.
                            layerCanvas.drawBitmap(layer, layerMatrix, null);
                            reusableLayer = layer;
                        }
                    }
                }
                if (reusableLayer != null) {
                    // The last layer bitmap is recycled once the composition is complete.
                    reusableLayer.recycle();
                }
                return composition;
            }
        }
        return result;
    }

    /**
     * Loads the text overlays of the current slice in the anatomy language, keeping rows whose
     * layer is "NO_MASK" or is a key of layerCounts. It returns null if the task is cancelled.
     */
    protected List<TextOverlayInfo.TextOverlay> loadLabelOverlays(AsyncTask<?, ?, ?> task) {
        ArrayList<TextOverlayInfo.TextOverlay> overlays = new ArrayList<TextOverlayInfo.TextOverlay>();
        Cursor cursor = TextOverlayInfo.sliceTextOverlays(FensaTorApplication.getDatabase(), currentImageId,
                FensaTorApplication.getAnatomyLanguageId());
        try {
            int idIndex = cursor.getColumnIndex("_id");
            int sliceIdIndex = cursor.getColumnIndex("slice_id");
            int layerIndex = cursor.getColumnIndex("layer");
            int valueIndex = cursor.getColumnIndex("value");
            int xIndex = cursor.getColumnIndex("x");
            int yIndex = cursor.getColumnIndex("y");
            int widthIndex = cursor.getColumnIndex("w");
            int heightIndex = cursor.getColumnIndex("h");
            int colorIndex = cursor.getColumnIndex("color");
            int fontSizeIndex = cursor.getColumnIndex("font_size");
            int alignIndex = cursor.getColumnIndex("align_id");
            while (cursor.moveToNext()) {
                // Checked on every row, so a cancelled render stops early.
                if (task.isCancelled()) {
                    return null;
                }

                // Only keep overlays of unmasked or displayed layers
                String layer = cursor.getString(layerIndex);
                // A layer is kept as long as it appears in layerCounts, even with count 0.
                if (!"NO_MASK".equals(layer) && !layerCounts.containsKey(layer)) {
                    continue;
                }
                int id = cursor.getInt(idIndex);
                int sliceId = cursor.getInt(sliceIdIndex);
                String value = cursor.getString(valueIndex);
                int x = cursor.getInt(xIndex);
                int y = cursor.getInt(yIndex);
                int width = cursor.getInt(widthIndex);
                int height = cursor.getInt(heightIndex);
                // Colors are stored without '#', which is added for parsing.
                int color = Color.parseColor("#" + cursor.getString(colorIndex));
                int fontSize = cursor.getInt(fontSizeIndex);
                int alignId = cursor.getInt(alignIndex);
                overlays.add(new TextOverlayInfo.TextOverlay(id, sliceId, layer, value, x, y, width, height, color,
                        fontSize, alignId));
            }
            return overlays;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every overlay view and bitmap; used when a series swipe begins.
     */
    protected void clearOverlays() {
        clearLabelViews();
        clearPinViews();
        layersImage.setImageBitmap(null);
        textOverlaysLayout.setTextOverlays(null);
        labelLinesImage.setImageBitmap(null);
    }

    /**
     * Empties popupsLayout. In labels mode, children that are TextView instances go to
     * labelViewPool, up to 200; in any other mode they are simply removed.
     */
    protected void clearLabelViews() {
        if (ViewMode.MODE_LABELS.equals(mode)) {
            // Keep label views for reuse
            for (View child = popupsLayout.getChildAt(0); child != null; child = popupsLayout.getChildAt(0)) {
                // The pool is capped at 200 views so it cannot grow without bound.
                if (labelViewPool.size() < 200 && child instanceof TextView) {
                    labelViewPool.offer((TextView) child);
                }
                popupsLayout.removeView(child);
            }
        } else {
            // Pin popups are not reused.
            popupsLayout.removeAllViews();
        }
    }

    /**
     * Empties pointsLayout and keeps up to 200 ImageViews for the next render.
     */
    protected void clearPinViews() {
        // Keep pin views for reuse
        for (View child = pointsLayout.getChildAt(0); child != null; child = pointsLayout.getChildAt(0)) {
            // Always reads child 0 until none remains, since each removal shifts the rest.
            if (pinViewPool.size() < 200 && child instanceof ImageView) {
                pinViewPool.offer((ImageView) child);
            }
            pointsLayout.removeView(child);
        }
    }

    /**
     * Lets a drag that starts up to 48 dp from the gallery's top edge, and is handled by no view,
     * scroll the gallery once the finger enters it. Single-pointer events inside the gallery are
     * then forwarded to it until the gesture ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean dispatched = super.dispatchTouchEvent(event);
        int action = event.getAction();

        // Start forwarding touches that begin just outside the gallery
        if (!dispatched && action == MotionEvent.ACTION_DOWN) {
            // Screen coordinates are compared with getRawX and getRawY, which are screen-based.
            gallery.getLocationOnScreen(screenLocation);
            int left = screenLocation[0];
            int right = gallery.getWidth() + left;
            int top = screenLocation[1];
            int bottom = gallery.getHeight() + top;
            galleryRect.set(left, top, right, bottom);
            // 48 dp is 144 px at density 3. With the gallery top at 1500, an unhandled down at y
            // 1400 starts forwarding.
            float touchMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F,
                    getResources().getDisplayMetrics());
            if (!galleryRect.contains((int) event.getRawX(), (int) event.getRawY())
                    && Math.abs((int) event.getRawY() - top) < touchMargin) {
                // Stays set until up or cancel.
                galleryTouched = true;
            }
        }

        if (event.getPointerCount() == 1 && galleryTouched) {
            gallery.getLocationOnScreen(screenLocation);
            int left = screenLocation[0];
            int right = gallery.getWidth() + left;
            int top = screenLocation[1];
            int bottom = gallery.getHeight() + top;
            galleryRect.set(left, top, right, bottom);
            if (galleryRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                // The event counts as dispatched if either the normal path or the gallery consumed
                // it.
                if (!gallery.dispatchTouchEvent(event) && !dispatched) {
                    dispatched = false;
                } else {
                    dispatched = true;
                }
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The gallery is told the gesture ended even if it never received the up event.
            gallery.signalStopScrolling();
            galleryTouched = false;
        }
        return dispatched;
    }

    /**
     * Loads up to three cross-reference titles and destinations for a series when the layout shows
     * a different series, then loads this slice's lines.
     */
    protected void showSeries(int currentSeriesId, int seriesSortOrder, int sliceId) {
        String thirdTitle = null;
        int thirdDestination = 0;
        DatabaseGateway db = FensaTorApplication.getDatabase();
        // Titles are reread only on a series change; the lines below change with every slice.
        if (crossRefLayout.getCurrentSeriesId() == null || !crossRefLayout.getCurrentSeriesId().equals(currentSeriesId)) {
            Cursor cursor = CrossReferenceTitleQueries.crossReferenceTitles(db, FensaTorApplication.getAppLanguageId(),
                    currentSeriesId);
            int secondDestination = 0;
            int firstDestination = 0;
            String secondTitle = null;
            String firstTitle = null;
            while (cursor.moveToNext()) {
                int sortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                int destination = cursor.getInt(cursor.getColumnIndex("destination"));
                // Sort orders 1 to 3 fill the three slots, and other values are ignored. An empty
                // slot keeps a null title and destination 0.
                switch (sortOrder) {
                    case 1:
                        firstDestination = destination;
                        firstTitle = value;
                        continue;
                    case 2:
                        secondDestination = destination;
                        secondTitle = value;
                        continue;
                    case 3:
                        thirdDestination = destination;
                        thirdTitle = value;
                        continue;
                    default:
                        continue;
                }
            }
            cursor.close();
            // The module and series sort order are passed on with the three titles.
            crossRefLayout.setCurrentSeries(moduleId, moduleCode, currentSeriesId, seriesSortOrder, firstTitle,
                    secondTitle, thirdTitle, firstDestination, secondDestination, thirdDestination);
        }
        loadCrossRefLines(sliceId);
    }

    /**
     * Reads up to three cross-reference lines for a slice into the layout. It does nothing until a
     * series has been set on the layout.
     */
    protected void loadCrossRefLines(int sliceId) {
        Rect thirdLine = null;
        if (crossRefLayout.getCurrentSeriesId() != null) {
            Cursor cursor = CrossReferenceLineQueries.crossReferenceLines(FensaTorApplication.getDatabase(), sliceId);
            Rect secondLine = null;
            Rect firstLine = null;
            while (cursor.moveToNext()) {
                int sortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
                int pt1x = cursor.getInt(cursor.getColumnIndex("pt1x"));
                int pt1y = cursor.getInt(cursor.getColumnIndex("pt1y"));
                int pt2x = cursor.getInt(cursor.getColumnIndex("pt2x"));
                int pt2y = cursor.getInt(cursor.getColumnIndex("pt2y"));
                // Each line is stored as a Rect whose left/top is pt1 and right/bottom is pt2. The
                // values are the two endpoints, not a normalized rectangle.
                switch (sortOrder) {
                    case 1:
                        firstLine = new Rect(pt1x, pt1y, pt2x, pt2y);
                        continue;
                    case 2:
                        secondLine = new Rect(pt1x, pt1y, pt2x, pt2y);
                        continue;
                    case 3:
                        thirdLine = new Rect(pt1x, pt1y, pt2x, pt2y);
                        continue;
                    default:
                        continue;
                }
            }
            cursor.close();
            // Slots with no row are passed as null.
            crossRefLayout.setCurrentLines(firstLine, secondLine, thirdLine);
        }
    }

    /**
     * Places the neighbour series preview with the slice's own matrix, scaled by the ratio between
     * the two series' coordinate scales.
     */
    protected void previewSeries(SeriesQueries.SeriesInfo series) {
        Matrix matrix = new Matrix(sliceView.getImageMatrix());
        float scale = previewScaleFor(series);
        // preScale applies the ratio in image space before the slice transform.
        matrix.preScale(scale, scale);
        previewImage.setImageMatrix(matrix);
    }

    /**
     * Returns 2 when the current series has modalityId 1 and the target does not, 0.5 in the
     * reverse case, and 1 otherwise. This matches the doubling applied to modality-1 canvases.
     */
    protected float previewScaleFor(SeriesQueries.SeriesInfo series) {
        return modalityId == 1 && series.modalityId != 1 ? 2.0F
                : modalityId != 1 && series.modalityId == 1 ? 0.5F : 1.0F;
    }

    /**
     * Drives the series swipe in three modes: active with a series makes the slice follow the
     * finger and shows a preview; inactive without release finishes at once; release animates to
     * the next series or back to rest and finishes afterwards. Nothing happens while a release
     * animation runs.
     */
    protected void handleSwipe(boolean active, final SwipeDirection direction, float y,
                               final SeriesQueries.SeriesInfo series, boolean release) {
        if (!animating) {
            if (active && series != null) {
                // Overlays would not follow the moving image, so they are cleared while it moves.
                clearOverlays();
                // Blocks scheduleOverlayRedraw until finishSwipe.
                swiping = true;

                // Follow finger with slice image
                float translation;
                int previewIndex;
                if (SwipeDirection.NEXT.equals(direction)) {
                    // Finger travel is scaled from slice-view height to canvas height: a 100 px
                    // drag in a 1000 px view with a 1200 px canvas gives 120. A previous-series
                    // drag is negative, so the image moves up.
                    translation = Math.abs(nextSwipeStartY - y) / sliceView.getHeight() * centralCanvas.getHeight();
                    // The next series is previewed at its first slice and the previous series at
                    // its last slice, where the swipe will land.
                    previewIndex = series.startIndex;
                } else {
                    translation = -(Math.abs(prevSwipeStartY - y) / sliceView.getHeight() * centralCanvas.getHeight());
                    previewIndex = series.endIndex;
                }
                // A zero-length translation with fill-after holds the image at the new offset.
                // createTranslation also records it in swipeTranslation.
                sliceView.startAnimation(createTranslation(translation, translation));

                // Load preview image of adjacent series
                if (lastPreviewIndex != previewIndex && (lastPreviewContrast == null || !lastPreviewContrast.equals(contrast))) {
                    // The preview image is reloaded only when the slice or contrast differs from
                    // the last preview.
                    try {
                        Drawable drawable = previewImage.getDrawable();
                        Bitmap reusable;
                        if (drawable != null && drawable instanceof BitmapDrawable) {
                            reusable = ((BitmapDrawable) drawable).getBitmap();
                        } else {
                            reusable = null;
                        }
                        Bitmap contrastBitmap;
                        try {
                            contrastBitmap = ModuleManager.loadBitmapInternal(reusable, moduleId.intValue(),
                                    moduleCode, contrast, "#images-", previewIndex, ".jpg");
                        } catch (Exception e) {
                            contrastBitmap = null;
                        }
                        Bitmap previewBitmap;
                        // The preview falls back to the default contrast, as updateSlice does.
                        if (contrastBitmap == null && !"contraste_".equals(contrast)) {
                            try {
                                previewBitmap = ModuleManager.loadBitmapInternal(reusable, moduleId.intValue(),
                                        moduleCode, "contraste_", "#images-", previewIndex, ".jpg");
                            } catch (Exception e) {
                                e.printStackTrace();
                                previewBitmap = null;
                            }
                        } else {
                            previewBitmap = contrastBitmap;
                        }
                        previewImage.setImageBitmap(previewBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Remembered so the next scroll steps of the same drag do not reload the
                    // preview.
                    lastPreviewIndex = previewIndex;
                    lastPreviewContrast = contrast;
                }
                // The preview is shown once the image has started moving.
                previewImage.setVisibility(View.VISIBLE);
            } else if (!release) {
                // A cancelled drag returns at once without animating.
                finishSwipe(direction, series);
            } else {
                // Animate to adjacent series or back to current one
                float target = SwipeDirection.NEXT.equals(direction) ? (float) sliceView.getHeight() : -sliceView.getHeight();
                // Blocks scrolling and further swipe calls until the animation's end listener
                // runs.
                animating = true;
                Animation animation;
                // A committed swipe slides fully off in 500 ms; a drag without a series slides
                // back to 0 in 200 ms.
                if (series != null) {
                    animation = createTranslation(swipeTranslation, target);
                    animation.setDuration(500L);
                } else {
                    animation = createTranslation(swipeTranslation, 0.0F);
                    animation.setDuration(200L);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Finishing in the end callback switches the series only after the image
                        // has left the screen.
                        ViewerActivity.this.finishSwipe(direction, series);
                        ViewerActivity.this.animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                sliceView.startAnimation(animation);
            }
        }
    }

    /**
     * Ends a swipe: the image returns to rest, and with a series it switches the range to that
     * series and lands on its first slice (NEXT) or last slice (PREVIOUS). The preview is cleared
     * and both drag flags reset.
     */
    protected void finishSwipe(SwipeDirection direction, SeriesQueries.SeriesInfo series) {
        swiping = false;
        // The zero translation replaces the held offset from the swipe.
        sliceView.startAnimation(createTranslation(0.0F, 0.0F));
        // Overlays were cleared when the swipe started, so they must be rebuilt.
        overlaysDirty = true;
        if (series != null) {
            // Switch to new series
            seriesId = series.id;
            // The new range comes straight from the SeriesInfo built in onCreate.
            startIndex = series.startIndex;
            endIndex = series.endIndex;
            imageCount = series.numberOfImages;
            updateIndexDigits();
            if (SwipeDirection.NEXT.equals(direction)) {
                sliceIndex = startIndex;
            } else {
                sliceIndex = endIndex;
            }
            // reloadSlice forces the reload even if the index happens to match the previous one.
            reloadSlice();
        } else {
            // Same series, so only the overlays cleared during the drag are redrawn.
            scheduleOverlayRedraw();
        }
        // Resets the preview cache, so the next swipe loads its own preview.
        lastPreviewIndex = -1;
        lastPreviewContrast = null;
        previewImage.setVisibility(View.GONE);
        previewImage.setImageBitmap(null);
        prevSwipeActive = false;
        nextSwipeActive = false;
    }

    /**
     * Builds a vertical-only translation that holds its end position, and stores toY in
     * swipeTranslation as a side effect.
     */
    protected Animation createTranslation(float fromY, float toY) {
        Animation animation = new TranslateAnimation(0.0F, 0.0F, fromY, toY);
        animation.setFillAfter(true);
        // Release decisions in onScroll compare against this last applied offset.
        this.swipeTranslation = toY;
        return animation;
    }

    protected static void tintButton(ImageButton button) {
        // Mutate the drawable so the tint does not affect other buttons
        Drawable icon = button.getDrawable();
        if (icon != null) {
            icon.mutate();
            // SRC_ATOP recolors only the opaque pixels of the icon.
            icon.setColorFilter(ContextCompat.getColor(button.getContext(), R.color.toolbar_text_primary_color),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tells handleSwipe and finishSwipe which end of the current range the drag started from.
     */
    protected enum SwipeDirection {
        PREVIOUS,
        NEXT
    }

    /**
     * Builds labels mode on a worker thread. onPreExecute captures view sizes, the matrix and the
     * view zone on the UI thread. doInBackground queries and filters points, draws point bitmaps
     * and leader lines, and lays out label cards. onPostExecute adds the views. With redrawPins
     * false, existing point views are only moved, and layers and text overlays are kept.
     */
    public class LabelRenderTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Starts at 20 dp and shrinks in layoutLabels. The left side's final size is where the
         * right side starts, and every label uses the last value.
         */
        float textSize;
        int viewWidth;
        int viewHeight;
        List<TextOverlayInfo.TextOverlay> labelsResult;
        float viewZoneLeft;
        float viewZoneTop;
        float viewZoneWidth;
        float viewZoneHeight;
        /**
         * Set by cancelRender; onPostExecute does nothing once it is true.
         */
        boolean cancelled = false;
        /**
         * Transparent full-view bitmap receiving the leader lines; it becomes the labelLinesImage
         * content.
         */
        Bitmap bitmap = null;
        Canvas canvas = null;
        /**
         * Filled only when redrawPins is true; onPostExecute turns each entry into a point view.
         */
        List<PinItem> pinLayouts = new ArrayList<PinItem>();
        List<LabelLayout> labelLayouts = new ArrayList<LabelLayout>();
        /**
         * Markers that received a label, in placement order; they become labelList.
         */
        List<Marker> markers = new ArrayList<Marker>();
        /**
         * Copy of the slice matrix taken on the UI thread, so the worker never reads the live
         * view.
         */
        Matrix matrix = new Matrix();
        float[] pointBuffer = new float[2];
        TextPaint textPaint = null;
        Paint strokePaint = null;
        Path path = null;
        /**
         * False keeps the existing point views, layers image and text overlays and only redoes
         * lines and labels.
         */
        boolean redrawPins = true;

        /**
         * Receives overlaysDirty at creation time.
         */
        public LabelRenderTask(boolean redrawPins) {
            this.redrawPins = redrawPins;
        }

        @Override
        protected void onPreExecute() {
            // Free memory
            if (redrawPins) {
                // A full rebuild clears the old points and layers at once, so stale overlays never
                // show during the render.
                ViewerActivity.this.clearPinViews();
                ViewerActivity.this.layersImage.setImageBitmap(null);
                ViewerActivity.this.textOverlaysLayout.setTextOverlays(null);
            } else {
                // Otherwise existing points are moved to match the current matrix before labels
                // are recomputed.
                ViewerActivity.this.updatePinPositions();
            }
            ViewerActivity.this.labelLinesImage.setImageBitmap(null);
            // Labels are always rebuilt, so the old cards are removed now.
            ViewerActivity.this.clearLabelViews();

            // Get live canvas values
            viewWidth = ViewerActivity.this.pointsLayout.getWidth();
            // Read here on the UI thread; the worker uses these copies.
            viewHeight = ViewerActivity.this.pointsLayout.getHeight();
            matrix.set(ViewerActivity.this.sliceView.getImageMatrix());
            // The zone's outer position plus its inner rectangle's offset gives the rectangle in
            // canvas coordinates.
            viewZoneLeft = ViewerActivity.this.viewZone.getX() + ViewerActivity.this.viewZone.getViewZoneRectBounds().left;
            viewZoneTop = ViewerActivity.this.viewZone.getY() + ViewerActivity.this.viewZone.getViewZoneRectBounds().top;
            viewZoneWidth = ViewerActivity.this.viewZone.getViewZoneRectBounds().width();
            viewZoneHeight = ViewerActivity.this.viewZone.getViewZoneRectBounds().height();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Free memory
            System.gc();
            // Null means no layers bitmap; onPostExecute then clears layersImage in a full
            // rebuild.
            Bitmap overlay;
            // A view not laid out yet has nothing to draw on, so the task cancels itself.
            if (viewWidth >= 1 && viewHeight >= 1) {
                if (isCancelled()) {
                    overlay = null;
                } else {
                    float density = ViewerActivity.this.getResources().getDisplayMetrics().density;
                    // Midpoint of the band. Points left of it get left labels when there is room
                    // on the left.
                    float centerPointX = ViewerActivity.this.labelMinX
                            + (ViewerActivity.this.labelMaxX - ViewerActivity.this.labelMinX) / 2.0F;
                    // 5 dp of clearance between label cards and the band. A 1000 px view at
                    // density 2 gives a band from 200 to 800, a margin of 10, and 190 px available
                    // on each side.
                    int textMargin = Math.round(5.0F * density);
                    int labelLeftMax = Math.round(ViewerActivity.this.labelMinX) - textMargin;
                    int labelRightMax = viewWidth - Math.round(ViewerActivity.this.labelMaxX) - textMargin;

                    // Allocate drawing buffer
                    bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    // The canvas draws the leader lines into bitmap.
                    canvas = new Canvas(bitmap);
                    strokePaint = new Paint();
                    strokePaint.setAntiAlias(true);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    path = new Path();

                    // Point dots are drawn as round-capped points of stroke width pointSize,
                    // giving circles.
                    Paint pinPaint = new Paint();
                    pinPaint.setAntiAlias(true);
                    pinPaint.setStyle(Paint.Style.STROKE);
                    pinPaint.setStrokeCap(Paint.Cap.ROUND);
                    pinPaint.setStrokeWidth(ViewerActivity.this.pointSize);

                    // Prepare for text computation
                    textPaint = new TextPaint();
                    // Density is set so the paint measures text as the TextView will render it.
                    textPaint.density = density;
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F,
                            ViewerActivity.this.getResources().getDisplayMetrics());
                    // A band that reaches an edge leaves no label column on that side.
                    boolean leftLabels = ViewerActivity.this.labelMinX > 0.0F;
                    boolean rightLabels = ViewerActivity.this.labelMaxX < viewWidth;

                    // Compute points and their corresponding labels
                    List<Integer> pointIdList = new ArrayList<Integer>();
                    SparseArray<Marker> pointLabels = new SparseArray<Marker>();
                    Canvas pinCanvas = new Canvas();
                    int languageId = FensaTorApplication.getAnatomyLanguageId();
                    // Points come in priority order, so when space runs out the first ones keep
                    // their labels.
                    Cursor pointsCursor = PointQueries.pointsByPriority(FensaTorApplication.getDatabase(),
                            languageId, ViewerActivity.this.currentImageId, null);
                    try {
                        int idIndex = pointsCursor.getColumnIndex("_id");
                        int xPixelIndex = pointsCursor.getColumnIndex("x_pixel");
                        int yPixelIndex = pointsCursor.getColumnIndex("y_pixel");
                        int colorIndex = pointsCursor.getColumnIndex("color");
                        int filterIndex = pointsCursor.getColumnIndex("filter_id");
                        int structureIndex = pointsCursor.getColumnIndex("structure_id");
                        int labelIndex = pointsCursor.getColumnIndex("value");
                        int iconIndex = pointsCursor.getColumnIndex("icon");
                        while (pointsCursor.moveToNext()) {
                            // Checked for every point, so a new redraw stops this one early.
                            if (isCancelled()) {
                                return null;
                            }

                            int filterId = pointsCursor.getInt(filterIndex);
                            int structureId = pointsCursor.getInt(structureIndex);
                            // A point is kept if the view zone is open, its filter is active, or
                            // it belongs to the isolated structure.
                            if (!ViewerActivity.this.viewZoneVisible
                                    && !ViewerActivity.this.activeFilterIds.contains(filterId)
                                    && (ViewerActivity.this.structureFilterId == null
                                    || !ViewerActivity.this.structureFilterId.equals(structureId))) {
                                // Filter point
                                continue;
                            }

                            int pointId = pointsCursor.getInt(idIndex);
                            int x = pointsCursor.getInt(xPixelIndex);
                            int y = pointsCursor.getInt(yPixelIndex);
                            String color = pointsCursor.getString(colorIndex);
                            String label = pointsCursor.getString(labelIndex);
                            String icon = pointsCursor.getString(iconIndex);

                            int parsedColor = 0;
                            int fillColor;
                            int outlineColor;
                            // For modalityId 1, coordinates are doubled and points are drawn as a
                            // black fill inside an opaque ring of the point's color. Otherwise the
                            // fill takes the color and the ring is black at alpha 0x66.
                            if (ViewerActivity.this.modalityId == 1) {
                                x *= 2;
                                y *= 2;
                                try {
                                    parsedColor = Color.parseColor("#" + color);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fillColor = Color.BLACK;
                                // Forces full opacity while keeping the parsed RGB.
                                outlineColor = parsedColor & 0xffffff | 0xff000000;
                            } else {
                                int pointColor;
                                try {
                                    pointColor = Color.parseColor("#" + color);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    pointColor = 0;
                                }
                                // A malformed color leaves RGB 0, which is an opaque black fill.
                                fillColor = 0xff000000 | pointColor & 0xffffff;
                                outlineColor = 0x66000000;
                            }

                            // Highlight search result and fade other points
                            if (ViewerActivity.this.structureFilterId != null) {
                                if (ViewerActivity.this.structureFilterId.equals(structureId)) {
                                    // The isolated structure keeps its fill but gets an opaque red
                                    // ring.
                                    outlineColor = Color.RED;
                                } else {
                                    // Other points are faded to alpha 0x66 in both fill and ring.
                                    fillColor = fillColor & 0xffffff | 0x66000000;
                                    outlineColor = outlineColor & 0xffffff | 0x66000000;
                                }
                            }

                            // Create point bitmap
                            Bitmap pinBitmap = Bitmap.createBitmap(ViewerActivity.this.pointSize,
                                    ViewerActivity.this.pointSize, Bitmap.Config.ARGB_8888);
                            pinCanvas.setBitmap(pinBitmap);
                            // The ring is drawn first at full size and the fill over it with a
                            // narrower stroke. pointSize 12 and border 4 give a 12 px ring dot
                            // under an 8 px fill, which leaves a 2 px ring.
                            pinPaint.setStrokeWidth(ViewerActivity.this.pointSize);
                            pinPaint.setColor(outlineColor);
                            pinCanvas.drawPoint(ViewerActivity.this.pointRadius, ViewerActivity.this.pointRadius, pinPaint);
                            pinPaint.setStrokeWidth(ViewerActivity.this.pointSize - ViewerActivity.this.pointBorder);
                            pinPaint.setColor(fillColor);
                            pinCanvas.drawPoint(ViewerActivity.this.pointRadius, ViewerActivity.this.pointRadius, pinPaint);

                            // x and y stay in image pixels (doubled for modality 1); the screen
                            // fields receive the mapped position.
                            Marker marker = new Marker(pointId, fillColor, label, icon, filterId, structureId, x, y);
                            pointBuffer[0] = x;
                            pointBuffer[1] = y;
                            matrix.mapPoints(pointBuffer);
                            marker.screenX = pointBuffer[0];
                            marker.screenY = pointBuffer[1];
                            // pointIdList keeps query order, and pointLabels allows lookup by id.
                            pointIdList.add(Integer.valueOf(marker.id));
                            pointLabels.put(marker.id, marker);

                            // Add to highlight list if point is a search result
                            if (ViewerActivity.this.structureFilterId != null
                                    && ViewerActivity.this.structureFilterId.equals(marker.structureId)) {
                                // Added from the worker thread to the activity's concurrent set.
                                ViewerActivity.this.highlightedIds.add(marker.id);
                            }

                            // Point views are created only for a full rebuild; otherwise
                            // updatePinPositions already moved them.
                            if (redrawPins) {
                                PinItem pinItem = new PinItem(marker, new RelativeLayout.LayoutParams(
                                        ViewerActivity.this.pointSize, ViewerActivity.this.pointSize), pinBitmap);
                                pinLayouts.add(pinItem);
                            }
                        }
                    } finally {
                        pointsCursor.close();
                    }

                    // Nothing further is computed when a newer render replaced this one.
                    if (isCancelled()) {
                        overlay = null;
                    } else {
                        // Compute the place in canvas where to put the labels
                        List<Marker> activePinsLeft = new ArrayList<Marker>();
                        List<Marker> activePinsRight = new ArrayList<Marker>();
                        float minVisibleX = ViewerActivity.this.labelMinX;
                        float maxVisibleX = ViewerActivity.this.labelMaxX;
                        float maxVisibleY = viewHeight;
                        float minVisibleY;
                        // An open view zone narrows the visible area to its intersection with the
                        // band and recenters the left/right split on it.
                        if (ViewerActivity.this.viewZoneVisible) {
                            minVisibleX = Math.max(minVisibleX, viewZoneLeft);
                            minVisibleY = Math.max(0.0F, viewZoneTop);
                            maxVisibleX = Math.min(maxVisibleX, viewZoneLeft + viewZoneWidth);
                            maxVisibleY = Math.min(maxVisibleY, viewZoneTop + viewZoneHeight);
                            centerPointX = (maxVisibleX - minVisibleX) * 0.5F + minVisibleX;
                        } else {
                            minVisibleY = 0.0F;
                        }

                        // Add highlighted points
                        if (ViewerActivity.this.structureFilterId != null && ViewerActivity.this.highlightedIds.size() > 0) {
                            // Search results are added first, so they are among the labels kept
                            // when space is short.
                            for (Integer id : ViewerActivity.this.highlightedIds) {
                                // With a selection outside the view zone, search results appear
                                // only if they are selected.
                                if (!ViewerActivity.this.viewZoneVisible && ViewerActivity.this.hasSelectedLabels
                                        && !ViewerActivity.this.selectedLabelIds.containsKey(id)) {
                                    continue;
                                }
                                Marker pinData = pointLabels.get(id.intValue());
                                // Only points strictly inside the visible area get a label.
                                if (pinData != null && pinData.screenX > minVisibleX && pinData.screenX < maxVisibleX
                                        && pinData.screenY > minVisibleY && pinData.screenY < maxVisibleY) {
                                    // && binds tighter than ||. The point goes left when it is
                                    // left of center and left labels exist, or when there is no
                                    // right column at all.
                                    if (pinData.screenX < centerPointX && leftLabels || !rightLabels) {
                                        activePinsLeft.add(pinData);
                                        continue;
                                    }
                                    // Points right of center go right only if the right column
                                    // exists.
                                    if (rightLabels) {
                                        activePinsRight.add(pinData);
                                    }
                                }
                            }
                        }

                        // With a selection and no view zone, only selected points are labelled;
                        // otherwise every visible point is.
                        if (ViewerActivity.this.hasSelectedLabels && !ViewerActivity.this.viewZoneVisible) {
                            // Iterate in reverse order to draw most recently added rows first
                            Iterator<Integer> reverseIterator = new LinkedList<Integer>(
                                    ViewerActivity.this.selectedLabelIds.keySet()).descendingIterator();
                            // Points of other slices, or points filtered out above, are not in
                            // pointLabels and are skipped.
                            while (reverseIterator.hasNext()) {
                                if (isCancelled()) {
                                    return null;
                                }
                                Marker pinData = pointLabels.get(reverseIterator.next().intValue());
                                // Search results are skipped here because they were added above.
                                if (pinData != null
                                        && (ViewerActivity.this.structureFilterId == null
                                        || !ViewerActivity.this.structureFilterId.equals(pinData.structureId))
                                        && pinData.screenX > minVisibleX && pinData.screenX < maxVisibleX
                                        && pinData.screenY > minVisibleY && pinData.screenY < maxVisibleY) {
                                    if (pinData.screenX < centerPointX && leftLabels || !rightLabels) {
                                        activePinsLeft.add(pinData);
                                        continue;
                                    }
                                    if (rightLabels) {
                                        activePinsRight.add(pinData);
                                    }
                                }
                            }
                        } else {
                            // Build list of markers on appropriate side
                            for (Integer id : pointIdList) {
                                // Checked per point, so a replaced render stops early.
                                if (isCancelled()) {
                                    return null;
                                }
                                Marker pinData = pointLabels.get(id.intValue());
                                // Search results are excluded because they were added above.
                                if (!ViewerActivity.this.highlightedIds.contains(id) && pinData != null
                                        && pinData.screenX > minVisibleX && pinData.screenX < maxVisibleX
                                        && pinData.screenY > minVisibleY && pinData.screenY < maxVisibleY) {
                                    if (pinData.screenX < centerPointX && leftLabels || !rightLabels) {
                                        activePinsLeft.add(pinData);
                                        continue;
                                    }
                                    if (rightLabels) {
                                        activePinsRight.add(pinData);
                                    }
                                }
                            }
                        }

                        if (isCancelled()) {
                            overlay = null;
                        } else {
                            // Display labels
                            layoutLabels(true, activePinsLeft, labelLeftMax, textMargin);
                            // Each side is laid out independently with its own column width.
                            layoutLabels(false, activePinsRight, labelRightMax, textMargin);
                            // Text overlays and the layer composite are built only for a full
                            // rebuild.
                            if (redrawPins) {
                                labelsResult = ViewerActivity.this.loadLabelOverlays(this);
                                overlay = ViewerActivity.this.composeContrasts(this);
                            } else {
                                overlay = null;
                            }
                        }
                    }
                }
            } else {
                // Marks the task cancelled, so onPostExecute does nothing.
                cancelRender(true);
                overlay = null;
            }
            return overlay;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Skips every view change when cancelRender was called.
            if (!this.cancelled) {
                if (redrawPins) {
                    // Add points on top of background
                    ViewerActivity.this.clearPinViews();
                    // The old layer bitmap is dropped before the new points are added.
                    ViewerActivity.this.layersImage.setImageBitmap(null);
                    Context context = FensaTorApplication.getAppContext();
                    if (pinLayouts.size() > 0) {
                        // Borders show only when there are points. A hidden border bitmap also
                        // makes onLongPress allow the view zone anywhere.
                        ViewerActivity.this.bordersImage.setVisibility(View.VISIBLE);
                    } else {
                        ViewerActivity.this.bordersImage.setVisibility(View.INVISIBLE);
                    }
                    for (PinItem pinItem : pinLayouts) {
                        // Pooled views are reused before any new ImageView is created.
                        ImageView pinIcon = ViewerActivity.this.pinViewPool.poll();
                        if (pinIcon == null) {
                            pinIcon = new ImageView(context);
                        }
                        pinIcon.setImageBitmap(pinItem.bitmap);
                        pinIcon.setLayoutParams(pinItem.layoutParams);

                        // Position point based on data rather than view size in case scaling is still in progress
                        int x = Math.round(pinItem.marker.screenX - ViewerActivity.this.pointRadius);
                        // Centers the view on the point by subtracting the radius from the mapped
                        // position.
                        int y = Math.round(pinItem.marker.screenY - ViewerActivity.this.pointRadius);
                        pinIcon.setX(x);
                        pinIcon.setY(y);
                        pinIcon.setId(pinItem.marker.id);
                        pinIcon.setTag(pinItem.marker);
                        ViewerActivity.this.pointsLayout.addView(pinIcon);
                    }
                    // Cleared once all point views are added.
                    pinLayouts.clear();

                    // Assign bitmaps
                    ViewerActivity.this.layersImage.setImageMatrix(ViewerActivity.this.sliceView.getImageMatrix());
                    // Set after the matrix, so the composite appears aligned with the slice.
                    ViewerActivity.this.layersImage.setImageBitmap(result);
                    ViewerActivity.this.textOverlaysLayout.setTextOverlays(labelsResult);
                }

                // Application context for the inflater, so views do not depend on this task's
                // lifetime.
                Context context = FensaTorApplication.getAppContext();

                // Add label lines on top
                ViewerActivity.this.labelLinesImage.setImageBitmap(bitmap);
                // Label cards are inflated into popupsLayout through this inflater.
                LayoutInflater inflater = LayoutInflater.from(context);
                // Removes cards a previous render may have added since onPreExecute.
                ViewerActivity.this.clearLabelViews();

                // Initialize set if no highlighted point
                if (!ViewerActivity.this.hasSelectedLabels) {
                    // Without a selection, the map is rebuilt below as exactly the labels drawn
                    // now, so the first tap toggles relative to what is shown.
                    ViewerActivity.this.selectedLabelIds.clear();
                }

                // Set up labels
                int labelCount = labelLayouts.size();
                // A render with no labels adds no cards.
                if (labelCount > 0) {
                    for (int i = 0; i < labelCount; i++) {
                        LabelLayout labelLayout = labelLayouts.get(i);
                        String label = labelLayout.marker.label;

                        // Mark label point as selected
                        if (!ViewerActivity.this.hasSelectedLabels) {
                            // Records each drawn label as selected while no user selection exists.
                            ViewerActivity.this.selectedLabelIds.put(labelLayout.marker.id, labelLayout.marker.structureId);
                        }

                        // Get or inflate label view
                        View labelView = ViewerActivity.this.labelViewPool.poll();
                        TextView labelText;
                        // A new view gets its click and long-click listeners once; pooled views
                        // keep theirs.
                        if (labelView == null) {
                            labelView = inflater.inflate(R.layout.viewer_label_item, ViewerActivity.this.popupsLayout, false);
                            labelText = (TextView) labelView.findViewById(R.id.label_text);
                            labelText.setOnClickListener(ViewerActivity.this.labelClickListener);
                            labelText.setOnLongClickListener(ViewerActivity.this.labelLongClickListener);
                        } else {
                            labelText = (TextView) labelView.findViewById(R.id.label_text);
                        }

                        // Set position and size
                        labelView.setId(labelLayout.marker.id);
                        // Cards are placed absolutely at the coordinates chosen by layoutLabels.
                        labelView.setX(labelLayout.x);
                        labelView.setY(labelLayout.y);
                        // Card size is the column width by the card height.
                        labelView.setLayoutParams(new RelativeLayout.LayoutParams(labelLayout.width, labelLayout.height));

                        // Update gravity
                        labelText.setGravity(labelLayout.gravity);
                        ((FrameLayout.LayoutParams) labelText.getLayoutParams()).gravity = labelLayout.gravity;
                        // The click listeners read this Marker to know which structure to open.
                        labelText.setTag(labelLayout.marker);
                        labelText.setText(label);

                        // Underline label while touched
                        final SpannableString spannable = new SpannableString(label);
                        // The span covers the whole label; it is applied on press and removed on
                        // release.
                        spannable.setSpan(ViewerActivity.this.labelUnderline, 0, spannable.toString().length(), 0);
                        labelText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            @SuppressLint("ClickableViewAccessibility")
                            public boolean onTouch(View v, MotionEvent event) {
                                TextView view = (TextView) v;
                                // The text is underlined on press and plain on release. Returning
                                // false keeps click and long click working.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    view.setText(spannable);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    view.setText(spannable.toString());
                                }
                                return false;
                            }
                        });

                        // Fade labels of points not matching the search
                        if (ViewerActivity.this.structureFilterId != null
                                && !ViewerActivity.this.structureFilterId.equals(labelLayout.marker.structureId)) {
                            // Labels of other structures are drawn at alpha 0x66 during a search.
                            labelText.setTextColor(0x66000000 | labelLayout.marker.color & 0xffffff);
                        } else {
                            labelText.setTextColor(labelLayout.marker.color);
                        }

                        // Set font size and padding
                        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        // Each card gets the horizontal padding set by layoutLabels.
                        labelText.setPadding(labelLayout.paddingLeft, labelLayout.paddingTop, labelLayout.paddingRight,
                                labelLayout.paddingBottom);
                        labelText.setLineSpacing(0.0F, 1.0F);
                        // Labels are limited to three lines.
                        labelText.setMaxLines(3);

                        // Truncate labels longer than three lines
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(labelLayout.width, View.MeasureSpec.EXACTLY);
                        // The card is measured at its exact size to find how many lines the text
                        // takes.
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(labelLayout.height, View.MeasureSpec.EXACTLY);
                        labelText.measure(widthSpec, heightSpec);
                        int lineCount = labelText.getLineCount();
                        Layout layout = labelText.getLayout();
                        if (lineCount > 3) {
                            // Cut at the visible end of the third line, minus one character.
                            String truncatedLabelText = label.substring(0, layout.getLineVisibleEnd(2) - 1);
                            while (lineCount > 3 && truncatedLabelText.length() > 1) {
                                // While the text still needs more than three lines, two more
                                // characters are dropped and an ellipsis is added.
                                truncatedLabelText = truncatedLabelText.substring(0, truncatedLabelText.length() - 2);
                                labelText.setText(truncatedLabelText + "\u2026");
                                labelText.measure(widthSpec, heightSpec);
                                lineCount = labelText.getLineCount();
                            }
                        }

                        // The card is added after its text has been truncated.
                        ViewerActivity.this.popupsLayout.addView(labelView);
                    }
                }

                // Update label list
                ViewerActivity.this.labelList.clear();
                // labelList becomes the markers that received labels in this render.
                ViewerActivity.this.labelList.addAll(markers);
                // The next redraw can reuse these points unless something marks overlays dirty
                // again.
                ViewerActivity.this.overlaysDirty = false;

                // Free memory
                bitmap = null;
                // Large buffers are released once they have been handed to views.
                canvas = null;
                pinLayouts = null;
                labelLayouts = null;
                strokePaint = null;
                path = null;
                markers = null;
            }
        }

        @Override
        protected void onCancelled(Bitmap result) {
            // A cancelled render drops its buffers without touching any view.
            releaseBuffers(result);
        }

        /**
         * Drops the references to the drawing buffers so they can be garbage collected.
         */
        protected void releaseBuffers(Bitmap result) {
            bitmap = null;
            canvas = null;
            pinLayouts = null;
            labelLayouts = null;
            strokePaint = null;
            path = null;
        }

        public void cancelRender(boolean mayInterruptIfRunning) {
            // AsyncTask.cancel stops the work where isCancelled is checked; the flag guards
            // onPostExecute as well.
            cancel(mayInterruptIfRunning);
            this.cancelled = true;
        }

        /**
         * Bottom of the third line, or of the last line if there are fewer, so a card is never
         * taller than three lines.
         */
        protected int measureBottom(StaticLayout layout) {
            Rect bounds = new Rect();
            layout.getLineBounds(layout.getLineCount() > 3 ? 2 : layout.getLineCount() - 1, bounds);
            return bounds.bottom;
        }

        /**
         * Places up to one card per marker in one side column. It sizes the text so that all cards
         * fit, spreads them vertically, matches each card to the marker whose leader line fits its
         * position, and draws the lines. Markers that do not fit are dropped in priority order.
         */
        protected void layoutLabels(boolean leftSide, List<Marker> sideMarkers, int maxWidth, int arrowMargin) {
            // Hide label texts if not premium
            switch (ViewerActivity.this.licenseLevel) {
                case FREE:
                case PREMIUM:
                case LEGACY:
                    // These license levels keep the real label text.
                    break;
                default: {
                    String nonPremiumLabel = ViewerActivity.this.getString(R.string.non_premium_label);
                    Iterator<Marker> iterator = sideMarkers.iterator();
                    while (iterator.hasNext()) {
                        // Every other level sees the same placeholder text for every label.
                        iterator.next().label = nonPremiumLabel;
                    }
                    break;
                }
            }

            // Define padding for label
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F,
                    ViewerActivity.this.getResources().getDisplayMetrics());
            // Text width is the column width minus padding on both sides.
            int textWidth = maxWidth - padding * 2;
            int markerCount = sideMarkers.size();
            if (markerCount > 0) {
                float arrowKneeX;
                float labelEdgeX;
                float labelX;
                int gravity;
                if (leftSide) {
                    // A left card spans 0..maxWidth. Its line leaves at maxWidth and bends at the
                    // knee arrowMargin further right, which is labelMinX because labelLeftMax
                    // subtracted that margin.
                    labelEdgeX = 0.0F + maxWidth;
                    arrowKneeX = arrowMargin + labelEdgeX;
                    labelX = 0.0F;
                    gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                } else {
                    // A right card starts arrowMargin past labelMaxX, and its knee lies at
                    // labelMaxX.
                    labelEdgeX = arrowMargin + ViewerActivity.this.labelMaxX;
                    arrowKneeX = labelEdgeX - arrowMargin;
                    labelX = labelEdgeX;
                    gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
                // The full height of the label area is shared by the cards.
                float textMaxHeight = ViewerActivity.this.popupsLayout.getHeight();
                float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        FensaTorApplication.getMinLabelsFontSizeDp(),
                        ViewerActivity.this.getResources().getDisplayMetrics());
                // Measuring starts from the current size, which the other side may already have
                // reduced.
                textPaint.setTextSize(textSize);

                // Always use the biggest label
                String textValue = "";
                // The longest label sets the size, so every shorter label also fits.
                float longestTextWidth = 0.0F;
                for (Marker marker : sideMarkers) {
                    float measuredWidth = textPaint.measureText(marker.label);
                    if (measuredWidth > longestTextWidth) {
                        textValue = marker.label;
                        longestTextWidth = measuredWidth;
                    }
                }
                // The longest label is laid out at the column's text width to get its height.
                StaticLayout staticLayout = new StaticLayout(textValue, textPaint, textWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                // The number of cards of this height that fit: 1000 px of height with 80 px cards
                // gives 12.
                int maxLabelCount = (int) Math.floor(textMaxHeight / staticLayout.getHeight());

                // Reduce text size until labels fit, down to the minimum size
                while ((maxLabelCount < markerCount || staticLayout.getLineCount() > 3) && textSize > minTextSize) {
                    // Text shrinks by 1 px until all markers fit and the longest label needs at
                    // most three lines, but not below the minimum font size from the settings.
                    textSize -= 1.0F;
                    textPaint.setTextSize(textSize);
                    staticLayout = new StaticLayout(textValue, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                            1.0F, 0.0F, true);
                    maxLabelCount = (int) Math.floor(textMaxHeight / staticLayout.getHeight());
                }

                // Selected points must all be displayed, even below the minimum size
                if ((ViewerActivity.this.viewZoneVisible || ViewerActivity.this.hasSelectedLabels)
                        && maxLabelCount < markerCount) {
                    // Selected points and points in the view zone must all be labelled, so the
                    // text keeps shrinking below the minimum, this time measured by measureBottom.
                    while (maxLabelCount < markerCount && textSize > 0.0F) {
                        textSize -= 1.0F;
                        textPaint.setTextSize(textSize);
                        staticLayout = new StaticLayout(textValue, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0F, 0.0F, true);
                        maxLabelCount = (int) Math.floor(textMaxHeight / measureBottom(staticLayout));
                    }
                }

                // The card height is measured to the bottom of at most three lines.
                int labelHeight = measureBottom(staticLayout);
                int labelsToPlace = (int) Math.floor(textMaxHeight / labelHeight);
                float cardHeight;
                float topMargin;
                // When every marker fits, the cards are stacked around the vertical center of
                // their markers. Otherwise the first markers fill the whole height evenly.
                if (labelsToPlace >= markerCount) {
                    // Center labels around the points
                    float maxY = 0.0F;
                    // Starts the scan from opposite extremes, so the first marker sets both.
                    float minY = textMaxHeight;
                    for (Marker marker : sideMarkers) {
                        minY = Math.min(marker.screenY, minY);
                        maxY = Math.max(marker.screenY, maxY);
                    }
                    // The gap starts at two label heights and shrinks in 10% steps until all cards
                    // fit. With height 1000, label 40 and 5 markers, the first step gives 5 * 120
                    // = 600, which fits, so the gap stays 80.
                    float markerDistance = labelHeight * 2;
                    float margin = markerDistance;
                    for (float factor = 1.0F; factor > 0.0F; factor = (float) (factor - 0.1)) {
                        margin = factor * markerDistance;
                        if (markerCount * (labelHeight + margin) < textMaxHeight) {
                            break;
                        }
                    }
                    // A card is the label plus its gap, capped at an equal share of the height.
                    // The example gives min(200, 120) = 120.
                    cardHeight = Math.min(textMaxHeight / markerCount,
                            (markerCount * (labelHeight + margin) >= textMaxHeight ? 0.0F : margin) + labelHeight);
                    float cardsHeight = markerCount * cardHeight;
                    // The block is centered on the markers' span: markers between 300 and 500 with
                    // a 600 px block give 400 - 300 = 100. It is then kept on screen.
                    topMargin = Math.max((maxY - minY) * 0.5F + minY - 0.5F * cardsHeight, 0.0F);
                    if (topMargin + cardsHeight > textMaxHeight) {
                        topMargin = textMaxHeight - cardsHeight;
                    }
                    // Every marker gets a card.
                    labelsToPlace = markerCount;
                } else {
                    // Markers are kept in priority order; the rest get no label.
                    sideMarkers = sideMarkers.subList(0, labelsToPlace);
                    cardHeight = textMaxHeight / labelsToPlace;
                    topMargin = 0.0F;
                }

                // The card height is rounded up for the view, while card tops keep the exact float
                // spacing.
                int cardHeightCeil = (int) Math.ceil(cardHeight);
                float halfCardHeight = cardHeightCeil * 0.5F;

                // Position labels and attach arrows
                for (int i = 0; i < labelsToPlace && !isCancelled(); i++) {
                    // Card i's line leaves at its vertical middle.
                    float cardTop = i * cardHeight + topMargin;
                    float arrowY = cardTop + halfCardHeight;

                    // Find the point best matching the label position
                    int candidateIndex = 0;
                    int remaining = sideMarkers.size();
                    Marker firstPin = sideMarkers.get(0);
                    // Slope from the knee to each marker. The left column takes the lowest slope
                    // and the right column the highest, which is the marker lying most upward from
                    // the knee, so cards filled from the top take the highest markers first and
                    // their lines stay in order.
                    float candidateSlope = (firstPin.screenY - arrowY) / (firstPin.screenX - arrowKneeX);
                    for (int j = 1; j < remaining; j++) {
                        if (isCancelled()) {
                            return;
                        }
                        Marker pin = sideMarkers.get(j);
                        float slope = (pin.screenY - arrowY) / (pin.screenX - arrowKneeX);
                        // On the left, markers lie right of the knee (positive dx); on the right
                        // they lie left of it, which flips the sign of the comparison.
                        if (leftSide) {
                            if (slope < candidateSlope) {
                                candidateIndex = j;
                                candidateSlope = slope;
                            }
                        } else if (slope > candidateSlope) {
                            candidateIndex = j;
                            candidateSlope = slope;
                        }
                    }
                    // Removing the chosen marker means each marker gets exactly one card.
                    Marker marker = sideMarkers.remove(candidateIndex);
                    // Padding is horizontal only, matching the text width used when measuring.
                    labelLayouts.add(new LabelLayout(gravity, marker, maxWidth, cardHeightCeil, labelX, cardTop,
                            padding, 0, padding, 0));

                    // Create arrow
                    path.reset();
                    // The line runs horizontally from the card edge to the knee, then straight to
                    // the point.
                    path.moveTo(labelEdgeX, arrowY);
                    path.lineTo(arrowKneeX, arrowY);
                    path.lineTo(marker.screenX, marker.screenY);

                    // Is this point highlighted for search?
                    if (ViewerActivity.this.structureFilterId != null) {
                        // During a search, other structures' lines are thin and faded to alpha
                        // 0x66, and the searched structure's lines are 3 px and opaque.
                        if (!ViewerActivity.this.structureFilterId.equals(marker.structureId)) {
                            // Use translucent style
                            strokePaint.setColor(0x66000000 | marker.color & 0xffffff);
                            strokePaint.setStrokeWidth(2.0F);
                        } else {
                            // Highlight search result
                            strokePaint.setColor(marker.color);
                            strokePaint.setStrokeWidth(3.0F);
                        }
                    } else {
                        strokePaint.setColor(marker.color);
                        strokePaint.setStrokeWidth(2.0F);
                    }
                    canvas.drawPath(path, strokePaint);
                    // Remembers the labelled markers for labelList.
                    markers.add(marker);
                }
            }
        }
    }

    /**
     * Position and style of one label card, computed on the worker thread and applied to a view in
     * onPostExecute.
     */
    public static class LabelLayout {
        public int gravity;
        public Marker marker;
        public int width;
        public int height;
        public float x;
        public float y;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;

        LabelLayout(int gravity, Marker marker, int width, int height, float x, float y, int paddingLeft,
                    int paddingTop, int paddingRight, int paddingBottom) {
            this.gravity = gravity;
            this.marker = marker;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }
    }

    /**
     * Builds pins mode on a worker thread. It queries the points in the on-screen top-to-bottom
     * order for the current orientation, draws a colored pin per kept point, and loads text
     * overlays and the layer composite. onPostExecute adds the pins and opens the popup of an
     * isolated structure.
     */
    public class PinRenderTask extends AsyncTask<Void, Void, Bitmap> {
        protected List<TextOverlayInfo.TextOverlay> textOverlays;
        List<PinItem> pinItems = new ArrayList<PinItem>();
        /**
         * Captured in onPreExecute; it picks the query sort order.
         */
        protected SliceImageView.ORIENTATION orientation = SliceImageView.ORIENTATION.UP;
        Matrix matrix = new Matrix();
        float[] pointBuffer = new float[2];

        @Override
        protected void onPreExecute() {
            ViewerActivity.this.clearPinViews();
            ViewerActivity.this.clearLabelViews();
            ViewerActivity.this.layersImage.setImageBitmap(null);
            ViewerActivity.this.textOverlaysLayout.setTextOverlays(null);
            // Orientation and matrix are read on the UI thread; the worker uses the copies.
            orientation = ViewerActivity.this.sliceView.getCurrentOrientation();
            matrix.set(ViewerActivity.this.sliceView.getImageMatrix());
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            Matrix templateMatrix = new Matrix();
            // The colored disc sits in the top of the pin: a 40 px wide pin gets a disc centered
            // at (20, 10) with radius 10.
            float pinCenterX = ViewerActivity.this.pinWidth * 0.5F;
            float pinRadius = ViewerActivity.this.pinWidth * 0.25F;
            Canvas pinCanvas = new Canvas();
            int languageId = FensaTorApplication.getAnatomyLanguageId();

            // Load pins according to image orientation
            PointQueries.PointSortOrder sortOrder;
            // The sort order makes pins appear top to bottom on screen, so lower pins are drawn
            // over higher ones. For RIGHT, an image point (x, y) shows at screen y = x, hence
            // X_ASC; for LEFT and RIGHT_MIRRORED the screen y is width - x, hence X_DESC.
            switch (orientation) {
                case RIGHT:
                case LEFT_MIRRORED:
                    sortOrder = PointQueries.PointSortOrder.X_ASC;
                    break;
                case DOWN:
                case DOWN_MIRRORED:
                    sortOrder = PointQueries.PointSortOrder.Y_DESC;
                    break;
                case LEFT:
                case RIGHT_MIRRORED:
                    sortOrder = PointQueries.PointSortOrder.X_DESC;
                    break;
                default:
                    sortOrder = PointQueries.PointSortOrder.Y_ASC;
                    break;
            }
            Cursor cursor = PointQueries.pointsBySortOrder(FensaTorApplication.getDatabase(), languageId,
                    ViewerActivity.this.currentImageId, null, sortOrder);
            try {
                int idIndex = cursor.getColumnIndex("_id");
                int xPixelIndex = cursor.getColumnIndex("x_pixel");
                int yPixelIndex = cursor.getColumnIndex("y_pixel");
                int colorIndex = cursor.getColumnIndex("color");
                int filterIndex = cursor.getColumnIndex("filter_id");
                int structureIndex = cursor.getColumnIndex("structure_id");
                int labelIndex = cursor.getColumnIndex("value");
                int iconIndex = cursor.getColumnIndex("icon");
                while (cursor.moveToNext()) {
                    // Checked per row, so a newer render stops this one early.
                    if (isCancelled()) {
                        return null;
                    }
                    int markerId = cursor.getInt(idIndex);
                    int x = cursor.getInt(xPixelIndex);
                    int y = cursor.getInt(yPixelIndex);
                    String colorHex = cursor.getString(colorIndex);
                    String label = cursor.getString(labelIndex);
                    int filterId = cursor.getInt(filterIndex);
                    int structureId = cursor.getInt(structureIndex);
                    String iconPath = cursor.getString(iconIndex);
                    // Doubled for modalityId 1, like the canvas and the label points.
                    if (ViewerActivity.this.modalityId == 1) {
                        x *= 2;
                        y *= 2;
                    }
                    // A pin is kept when its filter is active or it belongs to the isolated
                    // structure. The view zone plays no part in pins mode.
                    if (!ViewerActivity.this.activeFilterIds.contains(filterId)
                            && (ViewerActivity.this.structureFilterId == null
                            || !ViewerActivity.this.structureFilterId.equals(structureId))) {
                        continue;
                    }

                    // Create pin bitmap
                    Bitmap pinBitmap = Bitmap.createBitmap(ViewerActivity.this.pinWidth, ViewerActivity.this.pinHeight,
                            Bitmap.Config.ARGB_8888);
                    // Each pin gets its own bitmap; the pin template is drawn over the colored
                    // disc.
                    pinCanvas.setBitmap(pinBitmap);

                    int circleColor;
                    // The isolated structure gets the fixed color 0xffff9000. A stored "000000"
                    // becomes 0xff666666 for modalityId 1. Any other value is parsed, and a
                    // malformed value keeps black.
                    if (ViewerActivity.this.structureFilterId != null
                            && ViewerActivity.this.structureFilterId.equals(structureId)) {
                        // Highlighted pin
                        circleColor = 0xffff9000;
                    } else {
                        circleColor = Color.BLACK;
                        if (ViewerActivity.this.modalityId == 1 && "000000".equals(colorHex)) {
                            // Keep black pins visible on dark images
                            circleColor = 0xff666666;
                        } else {
                            try {
                                circleColor = Color.parseColor("#" + colorHex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Draw pin center then template
                    paint.setColor(circleColor);
                    pinCanvas.drawCircle(pinCenterX, pinRadius, pinRadius, paint);
                    // Drawing the template after the disc lets its outline frame the color.
                    pinCanvas.drawBitmap(ViewerActivity.this.pinBitmap, templateMatrix, null);

                    // Compute location on canvas
                    Marker marker = new Marker(markerId, circleColor, label, iconPath, filterId, structureId, x, y);
                    pointBuffer[0] = x;
                    pointBuffer[1] = y;
                    matrix.mapPoints(pointBuffer);
                    // The tip of the pin is its bottom center, so the view is moved left by half
                    // its width and up by its full height.
                    marker.screenX = pointBuffer[0] - ViewerActivity.this.pinWidth * 0.5F;
                    marker.screenY = pointBuffer[1] - ViewerActivity.this.pinHeight;
                    PinItem item = new PinItem(marker, new RelativeLayout.LayoutParams(ViewerActivity.this.pinWidth,
                            ViewerActivity.this.pinHeight), pinBitmap);
                    pinItems.add(item);
                }
            } finally {
                cursor.close();
            }

            // Text overlays and layers load in the same task as the pins, so all three appear
            // together.
            textOverlays = ViewerActivity.this.loadLabelOverlays(this);
            return ViewerActivity.this.composeContrasts(this);
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // A cancelled render drops its items without touching any view.
            pinItems = null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Views added since onPreExecute are cleared again before the new pins are added.
            ViewerActivity.this.clearPinViews();
            ViewerActivity.this.clearLabelViews();
            Context context = FensaTorApplication.getAppContext();
            for (PinItem item : pinItems) {
                // Pooled views are reused before any new ImageView is created.
                ImageView pinIcon = ViewerActivity.this.pinViewPool.poll();
                if (pinIcon == null) {
                    pinIcon = new ImageView(context);
                }
                pinIcon.setImageBitmap(item.bitmap);
                pinIcon.setId(item.marker.id);
                pinIcon.setTag(item.marker);
                pinIcon.setLayoutParams(item.layoutParams);
                pinIcon.setX(item.marker.screenX);
                pinIcon.setY(item.marker.screenY);
                // Pins are added in query order, so later pins are drawn over earlier ones.
                ViewerActivity.this.pointsLayout.addView(pinIcon);

                // Show popup of the isolated structure
                if (ViewerActivity.this.structureFilterId != null) {
                    Marker tag = (Marker) pinIcon.getTag();
                    if (ViewerActivity.this.structureFilterId.equals(tag.structureId)) {
                        // clearLabelViews above emptied the popups in pins mode, so showPinPopup
                        // opens a fresh popup for each pin of the isolated structure.
                        ViewerActivity.this.showPinPopup(pinIcon, tag.screenX, tag.screenY, ViewerActivity.this.pinWidth);
                    }
                }
            }
            pinItems = null;
            // Later transform changes only move these pins, through positionPins.
            ViewerActivity.this.overlaysDirty = false;
            ViewerActivity.this.layersImage.setImageMatrix(ViewerActivity.this.sliceView.getImageMatrix());
            // Set after the matrix, so the composite appears aligned with the slice.
            ViewerActivity.this.layersImage.setImageBitmap(result);
            ViewerActivity.this.textOverlaysLayout.setTextOverlays(textOverlays);
        }
    }

    /**
     * One point or pin. x and y are image pixels (doubled for modalityId 1). screenX and screenY
     * are view pixels: a pin's top-left in pins mode, the point's center in labels mode. Its label
     * can be replaced by layoutLabels.
     */
    public static class Marker {
        float screenX;
        float screenY;
        int id;
        int color;
        String label;
        String icon;
        int filterId;
        int structureId;
        int x;
        int y;

        Marker(int id, int color, String label, String icon, int filterId, int structureId, int x, int y) {
            this.id = id;
            this.color = color;
            this.label = label;
            this.icon = icon;
            this.filterId = filterId;
            this.structureId = structureId;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A prepared pin or point bitmap with its layout size, carried from the worker to
     * onPostExecute.
     */
    public static class PinItem {
        Marker marker;
        RelativeLayout.LayoutParams layoutParams;
        Bitmap bitmap;

        PinItem(Marker marker, RelativeLayout.LayoutParams layoutParams, Bitmap bitmap) {
            this.marker = marker;
            this.layoutParams = layoutParams;
            this.bitmap = bitmap;
        }
    }

    /**
     * Confirmation dialog whose positive button restores the viewer defaults on the hosting
     * ViewerActivity, then reloads the slice and rebuilds the drawer.
     */
    public static class ResetConfirmDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.reset_confirm).setCancelable(true).setTitle(R.string.reset)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restore default viewer settings
                            ViewerActivity activity = (ViewerActivity) ResetConfirmDialog.this.getActivity();
                            // Labels mode and a hidden view zone come first, so the later reloads
                            // run in the default mode.
                            activity.setViewMode(ViewMode.MODE_LABELS);
                            activity.hideViewZone();
                            FensaTorApplication.setDisplayCrossReference(true);
                            FensaTorApplication.resetPreferences();
                            // The minimum label size is set after resetPreferences.
                            FensaTorApplication.setMinLabelsFontSizeDp(10);
                            activity.setOverlayOpacity(1.0F);
                            activity.sliceView.resetImageToDefault();
                            activity.contrast = "contraste_";
                            // Clears search and filter mode and restores the whole module range,
                            // staying on the current slice.
                            activity.resetFilters(true);
                            // Filters are reset after resetFilters and their active ids read back,
                            // so the reload below runs with the default filters.
                            FilterQueries.resetFilterActive(FensaTorApplication.getDatabase(),
                                    activity.moduleId.intValue());
                            FilterQueries.loadLayerCounts(FensaTorApplication.getDatabase(),
                                    activity.moduleId.intValue(), activity.activeFilterIds, activity.layerCounts);
                            activity.reloadSlice();
                            // Rebuilt last, so every switch and the contrast selector show the
                            // reset values.
                            activity.rebuildDrawer();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel just dismisses the dialog and changes nothing.
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Stored as drawerContent's tag, so handleDrawerBack knows whether back should go to the top
     * level or close the drawer.
     */
    public enum DrawerLevel {
        TOP_LEVEL,
        SUB_FILTER_LEVEL,
        SUB_SERIES_LEVEL,
        SUB_ADVANCED_SETTINGS_LEVEL
    }

    /**
     * scheduleOverlayRedraw builds overlays only for MODE_LABELS and MODE_PINS, and the drawer
     * switch chooses between those two.
     */
    public enum ViewMode {
        MODE_PINS,
        MODE_LABELS,
        MODE_PROF
    }
}
