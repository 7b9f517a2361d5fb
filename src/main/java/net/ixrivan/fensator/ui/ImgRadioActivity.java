/*
 * Shows a numbered series of images from a storage bundle, one at a time, in an ImageView driven
 * by a 3x3 matrix. The matrix first fits the image into the area between the bars, then follows
 * pans and pinch zooms. loadImage decodes the current image and applies the fit matrix.
 * startLoading then runs run() on a worker thread, which composites label layers and builds pins
 * (portrait) or coloured dots with a two-sided legend (landscape); each view reaches the UI thread
 * through postLabelView. Vertical swipes at fit scale jump through images by a step chosen from
 * swipe speed, and page changes call loadImage, then clearPins, then startLoading. Popup menus set
 * label categories, language, contrast and series, and a search result narrows navigation to the
 * image ids held by IxrivanApp.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.db.CategoryStateStore;
import net.ixrivan.fensator.db.ContrastDatabase;
import net.ixrivan.fensator.db.LabelDatabase;
import net.ixrivan.fensator.db.NameDatabase;
import net.ixrivan.fensator.db.SearchDatabase;
import net.ixrivan.fensator.fragments.SearchFragment;
import net.ixrivan.fensator.ui.model.Category;
import net.ixrivan.fensator.ui.model.Contrast;
import net.ixrivan.fensator.ui.model.ImageGroup;
import net.ixrivan.fensator.ui.model.IndexEntry;
import net.ixrivan.fensator.ui.model.LabelSubcategory;
import net.ixrivan.fensator.ui.model.Serie;
import net.ixrivan.fensator.widget.ActionItem;
import net.ixrivan.fensator.widget.ActionPopup;
import net.ixrivan.fensator.widget.Animations;
import net.ixrivan.fensator.widget.SwipeTracker;

public class ImgRadioActivity extends IxrivanActivity implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnTouchListener, Runnable
{
    // Modes du touch
    private static int MODE_NONE;
    /**
     * Values of touchMode. MODE_NONE above is left at Java's default of 0, the same value as
     * DEFAULT_MODE, which ACTION_UP restores. ACTION_DOWN picks MODE_PAN when the image is zoomed
     * and MODE_SWIPE when it sits at the fit scale. A second finger sets MODE_ZOOM and a lifted
     * pointer sets MODE_POINTER_UP; ACTION_MOVE only reacts to swipe, pan and zoom.
     */
    private static int MODE_PAN = 1;
    private static int MODE_ZOOM = 2;
    private static int MODE_SWIPE = 3;
    private static int MODE_POINTER_UP = 4;

    /**
     * Popup geometry in dip, multiplied by display density before use: the label popup is laid out
     * as POPUP_WIDTH_DIP wide, and showLabelPopup raises the bottom of its overlap box
     * POPUP_OFFSET_DIP above the pin's top.
     */
    private static final int POPUP_WIDTH_DIP = 150;
    private static final int POPUP_OFFSET_DIP = 19;
    /**
     * Used twice. run() waits this many milliseconds after compositing layers before it reads
     * labels. A slide landing less than this long after the previous finished slide sets
     * bb_skipLabels so that worker skips labels entirely.
     */
    private static final int IMAGE_LOADING_DELAY_MS = 125;

    /**
     * touchMode value restored on every ACTION_UP; it matches none of the modes that ACTION_MOVE
     * acts on, so stray moves after a release do nothing until the next ACTION_DOWN.
     */
    private final static int DEFAULT_MODE = 0;

    // modes d'affichage - ImageMode
    final static int MODE_IMAGE = 0;
    /**
     * imageMode values for postLabelView. run() also passes 3 just before landscape dots on a
     * phone, and -1 in the call it makes after its try block.
     */
    final static int MODE_PIN = 1;
    final static int MODE_LABELS = 2;

    /**
     * Pin size in dip. A pin is placed with its bottom centre on the label point, so callers
     * subtract half the scaled width from x and the full scaled height from y.
     */
    private static final int PIN_WIDTH_DIP = 28;
    private static final int PIN_HEIGHT_DIP = 33;
    /**
     * DOT_SIZE_DIP is used both as the raw pixel size of the dot bitmap and, multiplied by
     * density, as the dot view's layout size. The view-zone tests also add it to pixel coordinates
     * unscaled.
     */
    private static final int DOT_SIZE_DIP = 4;
    private static final int SQUARE_DOT_DIP = 4;

    private static final String LOG_TAG = "IMAGE_MOBILE_ACTIVITY";

    /**
     * Static, so the values computed in onCreate are shared by every instance of this activity;
     * imageCount is the number of images the arrows and swipes may reach, either the whole bundle
     * or the search hits.
     */
    private static int imageCount;
    private static int screenWidth;
    /**
     * Pixel height left for the image after the reserved bar height is subtracted from the display
     * height; used for fitting, clamping pans and sizing the legend and overlay bitmaps.
     */
    private static int imageAreaHeight;
    /**
     * Bar height in pixels, converted from dip in onCreate; the phone sums top bar, bottom bar and
     * bottomBarHeight, the tablet omits the bottom bar.
     */
    private static float reservedHeight;
    private static int bottomBarHeight;
    /**
     * Bar heights in dip, used for the reserved height. actionBarTopDip is also used as a plain
     * pixel shift in the view-zone drag, where it cancels out.
     */
    private static int actionBarTopDip = 45;
    private static int actionBarBottomDip = 45;

    /**
     * Scale and centring offset of the fitted image, set by loadImage or computeFitMatrix;
     * fitOffset is the translation on whichever axis the image does not fill.
     */
    private float fitScale;
    private float fitOffset;
    /**
     * True from the first qualifying vertical move of a swipe until ACTION_UP, which then restarts
     * the label worker and records bi_lastSlideTime.
     */
    private boolean slideInProgress;
    /**
     * Scale and translation captured on the first zoom-out step of a pinch; later steps
     * interpolate the translation from these toward the fit translation.
     */
    private float initScaleI;
    private float initTransX;
    private float initTransY;
    private GestureDetector bi_gestureDetector;
    private LinearLayout actionBarTop;
    private LinearLayout actionBarBottom;
    /**
     * Set only in onResume and only on the phone layout; on a tablet it keeps its default false,
     * so tablets always take the pin branches.
     */
    boolean landscape; // Pour tester si on est en mode landscape
    private Bitmap overlayBitmap;
    ImageView overlayView;
    /**
     * Two image x coordinates read with getLegendAnchors: [0] for the left legend margin and [1]
     * for the right. Mapping them through the matrix gives the screen x of each margin.
     */
    private int[] labelAnchor;
    private Button prevButton;
    private Button nextButton;
    /**
     * Shared scratch values: during a pan they hold the clamped translation for the current move,
     * and while dragging the view-zone square they hold the square's new top-left corner.
     */
    private float bi_x0;
    private float bi_y0;
    private SharedPreferences prefs;
    private boolean bb_labelPopup;
    RelativeLayout filterSearchLayout;
    private TextView filterSearchTitle;
    Handler handler;
    Runnable doubleTapRunnable;
    private RelativeLayout searchFragmentLayout;
    private ImageButton searchButton;
    AlertDialog dialog;
    private int bitmapWidth;
    ImageView imageRadio;
    private TextView numImage;
    private TextView numImage2;
    private TextView titleBarText;
    RelativeLayout imageLayout;
    RelativeLayout legendLayout;
    private RelativeLayout imageAndNumerotationLayout;
    private ImageButton viewZoneButton;
    private ImageButton serieButton;
    private ImageView separatorSerieButton;
    ProgressBar loader;
    /**
     * ImageGroup entries read from CategoryStateStore in onCreate. updateLabelVisibility sets each
     * entry's displayed flag, and run() composites the layer PNG of every displayed group onto the
     * image.
     */
    private ArrayList labelItems;
    private int visibleLabelCount;
    /**
     * Labels for the current image, replaced by run() on the worker thread each time it reaches
     * the label step.
     */
    private ArrayList labels;
    private Contrast[] contrasts;
    /**
     * The current worker. run() compares itself against this field to know whether it is still
     * wanted. stopLoading clears it and interrupts the old thread, so at most one worker is
     * treated as current.
     */
    private volatile Thread loadThread;
    View lastPin;
    private boolean bb_touchedSquare; // true = le carré a été touché au ACTION_DOWN
    private RelativeLayout.LayoutParams bi_layoutParams;
    private float bi_offsetX;
    private float bi_offsetY;
    private ViewZoneRelativeLayout viewZoneLayer;
    /**
     * Time of the last page change from a slide and of the last finished slide; their difference
     * decides whether the next worker skips label loading.
     */
    private long bi_slideTime;
    private long bi_lastSlideTime;
    /**
     * Finger offset from the view-zone square's origin at ACTION_DOWN, and the square position at
     * the start of the drag; ACTION_MOVE subtracts the offset so the square keeps its grip point
     * under the finger.
     */
    private float bi_offsetSquareX;
    private float bi_offsetSquareY;
    private float bi_startSquareLeft;
    private float bi_startSquareTop;
    /**
     * Label categories shown in the structure menu; filled by onClickStructures and read by
     * updateActiveAllCheckbox, which needs this array set first.
     */
    Category[] categories;
    private CheckBox activeAllCheckBox;
    /**
     * True only for the duration of a popupMenu.dismiss() that is followed by building another
     * menu in its place.
     */
    boolean b_rebuildingMenu;
    /**
     * Button the structure menu was opened from; showCategoryMenu and onClickRetour anchor their
     * rebuilt popups to it, so onClickStructures must have run first.
     */
    View anchorView;
    ActionPopup popupMenu;
    private float bi_mousePosX;
    private float bi_mousePosY;
    private float touchDownX;
    private float touchDownY;
    /**
     * One-based position in the current navigation range. Outside search it is the image number
     * itself; in search mode it indexes getSelectedIndices() with an offset of one.
     */
    int currentIndex;
    /**
     * Bitmap decoded by loadImage and shown in imageRadio; run() copies it as the base for label
     * layers and onDestroy recycles it.
     */
    private Bitmap _currentBitmap;
    private Bitmap legendBitmap;
    private ActionItem englishItem = null;
    private ActionItem francaisItem = null;
    private ActionItem latinItem = null;
    private ActionItem espanolItem = null;
    private ActionItem portugaisItem = null;
    private ActionItem japonaisItem = null;
    private ActionItem russeItem = null;
    private ActionItem contrastItem = null;
    /**
     * Contrast menu entries built by initContrasts; cleared before each rebuild so repeated calls
     * do not duplicate entries.
     */
    private ArrayList contrastItems = new ArrayList();
    private float deltaY = 0;
    private float deltaX = 0;
    /**
     * Fit matrix as nine row-major floats: [0] and [4] are the scale, [2] and [5] the translation.
     * loadImage fills it only while it is null, so its values come from the first image decoded.
     * Comparing the live scale with [0] tells whether the image is zoomed.
     */
    private float[] matrixJnyOneDim = null;
    /**
     * Ratios of the image area to the bitmap on each axis; the smaller one becomes fitScale, and
     * the zoom-out code checks which was smaller to know which axis the fitted image fills.
     */
    private float fitScaleX = 0;
    private float fitScaleY = 0;
    private int ng_hauteurBitmap = 0;
    private int ng_largeurBitmap = 0;

    /**
     * imageMatrix is the live image transform. savedMatrix is its snapshot at ACTION_DOWN and
     * ACTION_POINTER_DOWN, and every move first resets imageMatrix to it. Each move therefore
     * applies the total offset or scale since the gesture began rather than accumulating steps.
     */
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // pour identifier les différents modes du touch
    private int touchMode = DEFAULT_MODE;

    /**
     * startPoint is the first finger's position at ACTION_DOWN, the origin for pan offsets and the
     * view-zone hit test; midPoint is the pinch centre in image-view coordinates.
     */
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();

    /**
     * Finger distance when the second pointer lands; each zoom move divides the current distance
     * by it, so 300 px now over 200 px at the start gives a scale of 1.5 relative to savedMatrix.
     */
    private float pinchStartDistance = 1f;
    private float currentScale = 0f;
    /**
     * Cleared at each ACTION_DOWN, ACTION_POINTER_DOWN and pan move, so the first zoom-out step of
     * each pinch records fresh starting values.
     */
    private boolean bb_pinchInitialized = false;
    /**
     * Translation computed for the current zoom-out step; a NaN result is replaced with 0 before
     * it is written into the matrix.
     */
    private float dynamicTranslateY = 0;
    private float dynamicTranslateX = 0;
    /**
     * Set on the first slide step and not cleared in this file; while false, zoom-out steps also
     * copy the matrix into label views.
     */
    private boolean bb_panned = false;
    /**
     * Receives message 0 when the image file cannot be read in loadImage.
     */
    private Handler uiHandler = new ImageErrorHandler(this);
    /**
     * Smallest legend text size found so far for one legend side; -1 means none yet. fitLegendText
     * lowers it and drawLegend applies it to every row on that side, then resets it to -1.
     */
    private float labelTextSize = -1f;
    private float bi_screenTouchedX = 0;
    private float bi_screenTouchedY = 0;
    /**
     * True while the view-zone square layer is shown; it forces every label to display and limits
     * landscape dots and legend entries to those inside the square.
     */
    boolean bb_viewZone = false;
    /**
     * Started at ACTION_DOWN in swipe mode and stopped at each slide step; its duration divides
     * the vertical distance to give the slide speed.
     */
    private SwipeTracker swipeTracker = new SwipeTracker();
    private boolean bb_stopAtLimit = false;
    /**
     * Set when two slides come too close together; run() then posts the layered image but reads no
     * labels. Cleared on ACTION_UP after a slide.
     */
    private boolean bb_skipLabels = false;
    private Category currentCategory = null;
    /**
     * Whether the search panel is open; swipes are ignored while it is true, and it also gates the
     * loader hiding in stopLoading.
     */
    boolean searchOpen = false;

    /**
     * Sets up the screen once the app's background worker has finished. It measures the image area
     * from the display and bar heights, picks the navigation range (whole bundle or search hits),
     * applies the background colour and builds the language and contrast menu entries. The first
     * image is not loaded here; onResume does that.
     */
    @Override
    public void onCreate(Bundle in_savedInstanceState) {

        super.onCreate(in_savedInstanceState);
        // When IxrivanApp reports itself active the activity closes right away, and none of the
        // views or fields below are initialised.
        if (IxrivanApp.getInstance().isActive()) {
            Log.e(LOG_TAG, "Force close activity : " + getLocalClassName());
            finish();
        } else {
            // The labels of the series are read below: wait for the worker loading them.
            Thread worker = IxrivanApp.getInstance().getWorkerThread();
            try {
                // Blocks the UI thread until the worker ends. An interruption is only logged, and
                // setup continues without waiting further.
                if (worker != null) worker.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.toString());
            }
            // The content view must exist before any findViewById below, including the one inside
            // initContrasts.
            setContentView(R.layout.image_radio);

            LinearLayout imageRadioLayout = (LinearLayout) findViewById(R.id.linearLayoutImageRadio);

            // Used by onDoubleTap to post doubleTapRunnable with a delay.
            this.handler = new Handler();
            /* Action unique du double tap */
            doubleTapRunnable = new DoubleTapRunnable(this);

            // Phone
            if (!IxrivanApp.getInstance().isOnline()) {
                // These views exist only in the phone layout. They stay null on a tablet, so code
                // such as clearPins, onResume and the ACTION_UP handler repeats the isOnline()
                // test before touching them.
                actionBarTop = (LinearLayout) findViewById(R.id.actionBarTop);
                actionBarBottom = (LinearLayout) findViewById(R.id.actionBarBottom);

                legendLayout = (RelativeLayout) findViewById(R.id.legendeRelativeLayout);
                imageAndNumerotationLayout = (RelativeLayout) findViewById(R.id.imageAndNumerotationRelativeLayout);
                viewZoneButton = (ImageButton) findViewById(R.id.viewZone);
                searchFragmentLayout = (RelativeLayout) findViewById(R.id.searchFragment);
                searchButton = (ImageButton) findViewById(R.id.searchButton);
            }

            // The label_popup preference chooses between an anchored popup and a Toast in
            // showLabelPopup; onResume reads it again so changes made in settings apply on return.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            bb_labelPopup = prefs.getBoolean("label_popup", true);

            filterSearchLayout = (RelativeLayout) findViewById(R.id.filtreSearch);
            filterSearchTitle = (TextView) findViewById(R.id.titreFiltreSearch);

            // Pixel width of the default display, used as the width of the image area, legend and
            // overlay bitmaps.
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();

            // The value from getGridColumns is added to the bar heights as a dip amount when the
            // reserved height is computed.
            bottomBarHeight = IxrivanApp.getInstance().getGridColumns();

            // Phone
            if (!IxrivanApp.getInstance().isOnline()) {
                // Hauteur réservée aux barres en DIP
                reservedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        actionBarTopDip + actionBarBottomDip + bottomBarHeight, getResources()
                                .getDisplayMetrics());

                // Example: with getGridColumns returning 50 and a density of 2, the reserved
                // height is (45 + 45 + 50) dip = 280 px, so a 1280 px display leaves an image area
                // 1000 px high.
                imageAreaHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() - reservedHeight);

                numImage2 = (TextView) findViewById(R.id.numImage2);
                numImage2.setVisibility(View.INVISIBLE);
                numImage2.setTextColor(Color.WHITE);

                serieButton = (ImageButton) findViewById(R.id.serieButton);
                separatorSerieButton = (ImageView) findViewById(R.id.separatorSerieButton);

                // The series button and its separator are hidden when the series array is empty,
                // since the series popup would have nothing to list.
                if (IxrivanApp.getInstance().getCategories().length == 0) {
                    serieButton.setVisibility(View.GONE);
                    separatorSerieButton.setVisibility(View.GONE);
                }
            }
            // Tablet
            else {
                // The tablet layout reserves only the top bar and the bottomBarHeight amount;
                // there is no bottom action bar to subtract.
                reservedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, actionBarTopDip
                        + bottomBarHeight, getResources().getDisplayMetrics());
                imageAreaHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() - reservedHeight);
            }

            // isReady() is true while a search result filters the images; the filter bar then
            // shows the selected item's name.
            if (!IxrivanApp.getInstance().isReady()) {
                filterSearchLayout.setVisibility(View.GONE);
            } else {
                filterSearchLayout.setVisibility(View.VISIBLE);
                filterSearchTitle.setText(getString(R.string.currentSearch, IxrivanApp.getInstance().getSelectedItem()
                        .getName()));
            }

            String helloString = "height ecran : " + imageAreaHeight;

            // Hands the image area height and screen width to IxrivanApp through setLineSpacing
            // and setFontSize.
            IxrivanApp.getInstance().setLineSpacing(imageAreaHeight);
            IxrivanApp.getInstance().setFontSize(screenWidth);

            // Both branches resume at the stored position from getZoomLevel; only the range
            // differs, the full bundle count or the number of search hits.
            if (!IxrivanApp.getInstance().isReady()) {
                this.currentIndex = IxrivanApp.getInstance().getZoomLevel();
                imageCount = IxrivanApp.getInstance().getImageCount();
            } else {
                this.currentIndex = IxrivanApp.getInstance().getZoomLevel();
                imageCount = IxrivanApp.getInstance().getSelectedIndices().length;
            }

            imageLayout = (RelativeLayout) findViewById(R.id.imageRelativeLayout);
            titleBarText = (TextView) findViewById(R.id.titleBarText);
            titleBarText.setText(IxrivanApp.getInstance().getModuleTitle());

            numImage = (TextView) findViewById(R.id.numImage);
            prevButton = (Button) findViewById(R.id.fleche_gauche);
            nextButton = (Button) findViewById(R.id.fleche_droite);
            // The "FFFFFF" background setting gives a white layout; any other value gives black.
            // Tablet arrows and counter text switch to contrasting colours so they stay visible.
            if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor())) {
                imageRadioLayout.setBackgroundColor(Color.WHITE);

                if (IxrivanApp.getInstance().isOnline()) {
                    numImage.setTextColor(Color.BLACK);

                    prevButton.setBackgroundResource(R.drawable.arrow_button_back_black);
                    nextButton.setBackgroundResource(R.drawable.arrow_button_forward_black);
                }
            }
            else {
                imageRadioLayout.setBackgroundColor(Color.BLACK);

                if (IxrivanApp.getInstance().isOnline()) {

                    numImage.setTextColor(Color.WHITE);

                    prevButton.setBackgroundResource(R.drawable.arrow_button_back_white);
                    nextButton.setBackgroundResource(R.drawable.arrow_button_forward_white);
                }
            }

            imageRadio = (ImageView) findViewById(R.id.imageRadio);

            // Image touches go through ImageTouchListener; dispatchTouchEvent also forwards every
            // window event to onTouch.
            imageRadio.setOnTouchListener(new ImageTouchListener(this));

            loader = (ProgressBar) this.findViewById(R.id.loader);

            // The store is opened for this single read and closed right after; labelItems keeps
            // the returned list for the life of the activity.
            CategoryStateStore cs_database = new CategoryStateStore(this);
            cs_database.open();
            labelItems = cs_database.getImageGroups();
            cs_database.close();

            // Ordre des éléments de l'ActionPopup Langue

            latinItem = new ActionItem();
            // Builds the seven language entries in the order onClickLangue adds them to its popup;
            // initLanguageItems builds the same entries.
            latinItem.setTitle(getString(R.string.latin));
            latinItem.setOnClickListener(new LatinLangClickListener(this));

            englishItem = new ActionItem();
            englishItem.setTitle(getString(R.string.english));
            englishItem.setOnClickListener(new EnglishLangClickListener(this));

            francaisItem = new ActionItem();
            francaisItem.setTitle(getString(R.string.francais));
            francaisItem.setOnClickListener(new FrancaisLangClickListener(this));

            espanolItem = new ActionItem();
            espanolItem.setTitle(getString(R.string.espanol));
            espanolItem.setOnClickListener(new EspanolLangClickListener(this));

            portugaisItem = new ActionItem();
            portugaisItem.setTitle(getString(R.string.portugues));
            portugaisItem.setOnClickListener(new PortuguesLangClickListener(this));

            japonaisItem = new ActionItem();
            japonaisItem.setTitle(getString(R.string.japonais));
            japonaisItem.setOnClickListener(new JaponaisLangClickListener(this));

            russeItem = new ActionItem();
            russeItem.setTitle(getString(R.string.russe));
            russeItem.setOnClickListener(new RussoLangClickListener(this));

            // initContrasts may hide the contrast button and separator, so it has to run after
            // setContentView.
            initContrasts();

            // The activity is its own gesture listener; only onDoubleTap does any work, and
            // dispatchTouchEvent feeds it every event.
            bi_gestureDetector = new GestureDetector(this, this);

        }
    }

    /**
     * Shows at most one dialog at a time: when this.dialog is still showing, the call does
     * nothing. Both listeners give Yes/No buttons, only yesClickListener gives a single OK button,
     * and an empty title is skipped. The dialog cannot be cancelled with the back key, and onStop
     * dismisses it.
     */
    private void showDialog(String title, String message,
            DialogInterface.OnClickListener yesClickListener,
            DialogInterface.OnClickListener noClickListener) {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);

        if (this.dialog == null || this.dialog.isShowing() == false) {
            if (!"".equals(title)) {
                builderDialog.setTitle(title);
            }
            builderDialog.setMessage(message);
            builderDialog.setCancelable(false);

            if (yesClickListener != null) {
                if (noClickListener != null) {
                    builderDialog.setPositiveButton(R.string.yes, yesClickListener);
                    builderDialog.setNegativeButton(R.string.no, noClickListener);
                } else {
                    builderDialog.setPositiveButton(R.string.ok, yesClickListener);
                }
            }
            this.dialog = builderDialog.show();
        }
    }

    /**
     * Sets the displayed flag of each label layer from the category settings. A group is hidden
     * when its category key equals the key of an inactive category or an inactive subcategory.
     * Once hidden in the loop it stays hidden. When getGroups() returns null every group is shown.
     */
    final void updateLabelVisibility() {
        if (labelItems != null) {

            Category[] c = IxrivanApp.getInstance().getGroups();// tableau des catégories des labels
            boolean b_display;
            for (int i = 0; i < labelItems.size(); i++) {
                // The flag is written inside the category loop, so the last write carries the
                // combined result; with an empty category array no group's flag is changed.
                if (c != null) {
                    b_display = true;
                    for (int iCategory = 0; iCategory < c.length; iCategory++) {
                        if (c[iCategory].hasSubcategories()) {
                            for (int iSubCategory = 0; iSubCategory < c[iCategory]
                                    .getSubcategories().size(); iSubCategory++) {
                                if (((LabelSubcategory) c[iCategory].getSubcategories().get(iSubCategory)).getKey()
                                        .equals(((ImageGroup) labelItems.get(i)).getCategoryKey())
                                        && !((LabelSubcategory) c[iCategory].getSubcategories().get(iSubCategory))
                                                .isActive()) {
                                    b_display = false;
                                }
                            }
                        }

                        // Checked for every category, with or without subcategories, so an
                        // inactive parent hides its groups even when the matching subcategory is
                        // active.
                        if (c[iCategory].getKey().equals(((ImageGroup) labelItems.get(i)).getCategoryKey())
                                && !c[iCategory].isActive()) {
                            b_display = false;
                        }

                        ((ImageGroup) labelItems.get(i)).setDisplayed(b_display);
                    }
                } else {
                    ((ImageGroup) labelItems.get(i)).setDisplayed(true);
                }
            }
        }
    }

    /**
     * Decodes the current image file into _currentBitmap and shows it, updating the counters
     * first. A missing file falls back to the place_holder drawable. An OutOfMemoryError triggers
     * one retry after System.gc(), and if the retry fails too the method returns before touching
     * the matrix. Unless in_b_loadingPins is set, the view is then reset to the fit matrix, so any
     * zoom or pan is lost.
     */
    public final void loadImage(boolean in_b_loadingPins) {

        // Resets the legend text size so the next drawLegend starts measuring from scratch.
        labelTextSize = -1f;

        // Counter text is "position/count", for example "3/12"; in search mode the position is
        // within the hits, not the image number.
        this.numImage.setText(this.currentIndex + "/" + imageCount);
        // Phone
        if (!IxrivanApp.getInstance().isOnline()) {
            this.numImage2.setText(this.currentIndex + "/" + imageCount);
        }
        FileInputStream imgImage = null;

        try {
            // Case 0 builds the path of the base JPEG for currentIndex, honouring the selected
            // contrast folder.
            File imageFile = new File(buildImagePath(0, null));

            imgImage = new FileInputStream(imageFile);

            // The 8192-byte buffer wraps the file stream; decodeStream gives null rather than
            // throwing on unreadable data, and getWidth() on null then falls into the generic
            // Exception branch.
            this._currentBitmap = BitmapFactory.decodeStream(new BufferedInputStream(imgImage, 8192));

            this.imageRadio.setImageBitmap(this._currentBitmap);

            this.bitmapWidth = this._currentBitmap.getWidth();
            String helloString = "width bmp : " + bitmapWidth;
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());

            // Message 0 reports the failed read to uiHandler before the place_holder image
            // replaces it.
            uiHandler.sendEmptyMessage(0);

            // Image par défaut
            this._currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
            this.imageRadio.setImageBitmap(this._currentBitmap);

            this.bitmapWidth = this._currentBitmap.getWidth();
            String helloString = "Default unknown image : width bmp : " + bitmapWidth;

        } catch (OutOfMemoryError error) {
            // Retries the same decode once after asking the VM to collect garbage; the stream from
            // the first attempt is replaced without being closed here.
            Log.e(LOG_TAG, "OutOfMemoryError : " + error.toString());
            error.printStackTrace();
            System.gc();

            // Nouvel essai après libération de la mémoire
            try
            {
                File imageFile = new File(buildImagePath(0, null));

                imgImage = new FileInputStream(imageFile);

                this._currentBitmap = BitmapFactory.decodeStream(new BufferedInputStream(imgImage, 8192));

                this.imageRadio.setImageBitmap(_currentBitmap);
                this.bitmapWidth = _currentBitmap.getWidth();
                String helloString = "width bmp : " + bitmapWidth;
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, e.toString());
            }
            catch(OutOfMemoryError retryError)
            {
                Log.e(LOG_TAG, "Resume OutOfMemoryError failed : " + retryError.toString());
                retryError.printStackTrace();
                // Returning here skips the matrix setup below, leaving the previous matrix on the
                // view.
                return;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());

        } finally {
            try
            {
                // Closes whichever stream was opened last; close failures are ignored because the
                // bitmap is already decoded.
                if (imgImage != null)
                {
                    imgImage.close();
                }
            }
            catch(Exception e)
            {
            }
        }

        // All callers in this file pass false, so the fit matrix is always re-applied after a page
        // change.
        if (!in_b_loadingPins)
        {
            // Computed once. Example: a 1000x800 bitmap on a 720 px wide, 1000 px high area gives
            // fitScaleX 0.72 and fitScaleY 1.25. The smaller 0.72 wins, and the image is centred
            // vertically with offset (1000 - 800 * 0.72) / 2 = 212.
            if (matrixJnyOneDim == null)
            {
                ng_largeurBitmap = _currentBitmap.getWidth();
                ng_hauteurBitmap = _currentBitmap.getHeight();

                fitScaleX = (float) screenWidth / ng_largeurBitmap;
                fitScaleY = (float) imageAreaHeight / ng_hauteurBitmap;

                // The smaller ratio makes the whole image fit; the image then fills that axis and
                // is centred on the other.
                if (fitScaleX < fitScaleY)
                {
                    // On centre l'image en Y
                    fitScale = fitScaleX;
                    fitOffset = (imageAreaHeight - ng_hauteurBitmap * fitScale) / 2f;
                    matrixJnyOneDim = new float[] { fitScale, 0, 0, 0, fitScale, fitOffset, 0, 0, 1 };
                } else
                {
                    // On centre l'image en X
                    fitScale = fitScaleY;
                    fitOffset = (screenWidth - ng_largeurBitmap * fitScale) / 2f;
                    matrixJnyOneDim = new float[] { fitScale, 0, fitOffset, 0, fitScale, 0, 0, 0, 1 };
                }
            }

            // Puts the fit matrix into imageMatrix and onto the view, discarding any previous zoom
            // or pan.
            applyMatrix();
        }

    }

    private void restartLoad() {

        startLoading();
    }

    /**
     * Starts a fresh label worker and shows the progress loader. When one is already running,
     * stopLoading retires it and the recursive call then starts a new one. Because the method is
     * synchronized, the check and the thread start cannot interleave with stopLoading.
     */
    final synchronized void startLoading() {

        if (this.loadThread == null)
        { // le thread n'est pas lancé
            this.loadThread = new Thread(this);

            loader.setVisibility(View.VISIBLE);
            this.loadThread.start();
        }
        else
        {
            /* Si le thread tourne, on l'arrête et on le relance */
            stopLoading();
            // After stopLoading loadThread is null, so this recursion goes through the first
            // branch once and stops.
            startLoading();
        }

    }

    /**
     * Retires the current worker by clearing loadThread before interrupting it. A worker still at
     * its start then fails the identity test in run(), and one already waiting on the loading
     * delay ends with InterruptedException.
     */
    private synchronized void stopLoading()
    {
        Thread moribund;

        if (loadThread != null)
        {
            // The loader is hidden only when the search list is marked dirty and either this is a
            // tablet or the search panel is closed; otherwise it stays visible for the next
            // worker.
            if (IxrivanApp.getInstance().isOnline() || !searchOpen)
            {
                if(IxrivanApp.getInstance().isSearchListDirty())
                {
                    loader.setVisibility(View.GONE);
                }
            }

            moribund = loadThread;
            loadThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Worker body started by startLoading. It copies the current image, draws every displayed
     * label layer onto it and posts the result. After IMAGE_LOADING_DELAY_MS it reads the image's
     * labels and filters them by search and category. It then posts a pin (portrait), or a dot
     * with legend data (landscape), for each label shown. All view work is handed to the UI thread
     * through postLabelView or runOnUiThread.
     */
    @Override
    public void run() {

        boolean b_display;
        LabelDatabase l_database;
        ImageView dotView;
        RelativeLayout.LayoutParams params;
        int ni_id_image;

        ArrayList listLabelLeft = new ArrayList(); // Liste des labels à afficher à gauche
        ArrayList listLabelRight = new ArrayList(); // Liste des labels à afficher à droite

        int ni_margeLeft = 0;
        int ni_margeRight = 0;

        FileInputStream inputStream = null;

        // In search mode the label and layer queries use the real image id from the selected
        // indices; otherwise the position is the image number.
        if (IxrivanApp.getInstance().isReady())
        {
            ni_id_image = IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
        } else
        {
            ni_id_image = this.currentIndex;
        }

        // Only the current worker does any work; a superseded one skips straight to the final post
        // below.
        if (Thread.currentThread() == loadThread)
        {
            try
            {
                // Création du bitmap sur lequel afficher les labels
                Bitmap bitmapBase = Bitmap.createBitmap(_currentBitmap.getWidth(),
                        _currentBitmap.getHeight(), _currentBitmap.getConfig());
                // bitmapBase starts as an exact copy of the image so layers can be drawn over it
                // without changing _currentBitmap.
                Canvas canvasBase = new Canvas(bitmapBase);

                canvasBase.drawBitmap(_currentBitmap, new Matrix(), null);

                // Boucle pour ajouter les calques de labels dans l'image
                if (labelItems != null)
                {
                    // Layers are drawn cumulatively onto the same bitmap, and it is posted after
                    // each layer, so the view shows layers appearing one by one. A missing layer
                    // file is logged and skipped.
                    for (int i = 0; i < labelItems.size(); i++)
                    {
                        if (((ImageGroup) labelItems.get(i)).isDisplayed())
                        {
                            try
                            {
                                File layerFile = new File(buildImagePath(1,
                                        ((ImageGroup) labelItems.get(i)).getFolder()));
                                inputStream = new FileInputStream(layerFile);
                                Canvas tempCanvas = new Canvas(bitmapBase);

                                tempCanvas.drawBitmap(bitmapBase, new Matrix(), null);
                                Bitmap layerBitmap = BitmapFactory.decodeStream(new BufferedInputStream(
                                        inputStream, 8192));

                                tempCanvas.drawBitmap(layerBitmap, new Matrix(), null);
                                postLabelView(bitmapBase, ni_id_image, MODE_IMAGE, null,
                                        null);

                            }
                            catch (IOException e)
                            {
                                Log.e(LOG_TAG, e.toString());
                            }
                            finally
                            {
                                try
                                {
                                    if(inputStream != null)
                                    {
                                        inputStream.close();
                                    }
                                }
                                catch(Exception e)
                                {
                                }
                            }
                        }
                    }
                }

                // wait needs the monitor of this, and it releases that monitor while waiting, so
                // the synchronized touch and loading methods on the UI thread are not blocked
                // during the delay.
                synchronized(this)
                {
                    wait(IMAGE_LOADING_DELAY_MS);
                }

                // Set by fast consecutive slides; the layered image is already posted, and only
                // labels are skipped.
                if(!bb_skipLabels)
                {
                    // Création des labels et ajout des points sur l'image
                    l_database = new LabelDatabase(this);
                    l_database.open();

                    // The phone and tablet layouts query labels through different database methods
                    // for the same image id.
                    if(!IxrivanApp.getInstance().isOnline())
                    {
                        labels = l_database.getPhoneLabels(ni_id_image);
                    }
                    else
                    {
                        labels = l_database.getLabels(ni_id_image);// liste des labels pour l'image donnée
                    }
                    l_database.close();

                    String helloString = "nb Label : " + labels.size();

                    // Prendre les labels par catégorie.
                    Category[] c = IxrivanApp.getInstance().getGroups();
                    // In landscape the legend margins are the anchor x values mapped to the
                    // screen. Example: anchors [100, 900] with scale 0.72 and x translation 0 give
                    // a left margin of 72 px and a right margin of 648 px.
                    if(landscape)
                    {
                        LabelDatabase l_database2 = new LabelDatabase(this);
                        l_database2.open();
                        labelAnchor = l_database2.getLegendAnchors();
                        l_database2.close();

                        // calcul de la largeur de la zone pour les labels
                        ni_margeLeft = (int) ((labelAnchor[0] * matrixJnyOneDim[0]) + matrixJnyOneDim[2]);
                        ni_margeRight = (int) (matrixJnyOneDim[2] + (labelAnchor[1] * matrixJnyOneDim[0]));
                    }
                    String helloString2 = "listLabels size : " + labels.size();

                    // Mode 3 is posted once on a phone in landscape before any dot is posted.
                    if (!IxrivanApp.getInstance().isOnline() && landscape)
                    {
                        postLabelView(null, ni_id_image, 3, null, null);
                    }

                    Iterator iter = labels.iterator();

                    // i numbers the labels from 1 and becomes each view's id.
                    int i = 0;
                    IndexEntry indexEntry;

                    /*
                     * listLabelLeft et listLabelRight correspondent à la
                     * position des labels à gauche et à droite pour la légende
                     * en mode paysage
                     */
                    while (iter.hasNext())
                    {
                        // A label is shown unless an inactive category or subcategory lists its
                        // id; the searched label bypasses those settings, and view-zone mode shows
                        // everything.
                        indexEntry = (IndexEntry) iter.next();
                        i++;
                        b_display = true;

                        // la recherche est prioritaire aux réglages de catégories.
                        if (IxrivanApp.getInstance().isReady()
                                && indexEntry.getKey().equals(IxrivanApp.getInstance().getSelectedItem().getKey()))
                        {
                            b_display = true;
                        }
                        else
                        {
                            // Categories with subcategories are judged by their subcategories'
                            // lists only; others by their own label id list.
                            if (c != null)
                            {
                                for (int iCategory = 0; iCategory < c.length; iCategory++)
                                {
                                    if (c[iCategory].hasSubcategories())
                                    {
                                        for (int iSubCategory = 0; iSubCategory < c[iCategory]
                                                .getSubcategories().size(); iSubCategory++)
                                        {
                                            if (((LabelSubcategory) c[iCategory]
                                                    .getSubcategories().get(iSubCategory)).getLabelIds().contains(
                                                            indexEntry.getId())
                                                    && !((LabelSubcategory) c[iCategory]
                                                            .getSubcategories().get(iSubCategory)).isActive())
                                            {
                                                b_display = false;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // présence du label dans la liste d'une catégorie sans sous-catégorie
                                        if (c[iCategory].getLabelIds().contains(indexEntry.getId())
                                                && !c[iCategory].isActive())
                                        {
                                            b_display = false;
                                        }
                                    }
                                }
                            }
                        }

                        // View-zone mode overrides the category filter; the square test later
                        // decides what reaches the legend.
                        if (bb_viewZone)
                        {
                            b_display = true;
                        }

                        if(b_display)
                        {
                            // Portrait: each label becomes a tappable pin image coloured by the
                            // label.
                            if(!(landscape))
                            {
                                // Affichage sous forme d'épingle

                                String helloString1 = "Label color : " + indexEntry.getColor();
                                ImageView imageview = new ImageView(this);

                                // Associer l'indexEntry au label
                                Object[] objectMap = new Object[2];
                                // Slot 0 holds the label; slot 1 is filled by showLabelPopup with
                                // the pin's popup, and layoutPins and removePopups rely on this
                                // layout.
                                objectMap[0] = indexEntry;
                                imageview.setTag(objectMap);

                                Bitmap bitmapPin;
                                // The searched label gets the search pin asset; others use an
                                // asset named after their colour string, falling back to the
                                // 52BBFE asset when that file is missing.
                                if (IxrivanApp.getInstance().isReady()
                                        && indexEntry.getKey().equals(IxrivanApp.getInstance().getSelectedItem().getKey()))
                                {
                                    InputStream in = getAssets().open("epingles/" + "search" + ".png");
                                    bitmapPin = BitmapFactory.decodeStream(new BufferedInputStream(in, 8192));
                                    in.close();
                                }
                                else
                                {
                                    try {
                                        InputStream in = getAssets().open("epingles/" + indexEntry.getColor() + ".png");
                                        bitmapPin = BitmapFactory.decodeStream(new BufferedInputStream(in, 8192));
                                        in.close();
                                    } catch (IOException ioe) {
                                        // Afficher l'épingle bleue par défaut
                                        Log.e(LOG_TAG, "Missing epingle : epingles/" + indexEntry.getColor()
                                                 + ".png for label : " + indexEntry.getKey() + " : "
                                                 + indexEntry.getName());
                                        InputStream in = getAssets().open("epingles/" + "52BBFE" + ".png");
                                        bitmapPin = BitmapFactory.decodeStream(new BufferedInputStream(in, 8192));
                                        in.close();
                                    }
                                }
                                // MATRIX scale type keeps the pin bitmap at its decoded size, so
                                // it is scaled by the display density here to match the dip-based
                                // layout size.
                                imageview.setScaleType(ImageView.ScaleType.MATRIX);
                                Matrix matrix = new Matrix();
                                /* mise à l'échelle selon la densité */
                                matrix.postScale(getResources().getDisplayMetrics().density, getResources()
                                                .getDisplayMetrics().density);
                                imageview.setImageMatrix(matrix);

                                imageview.setOnClickListener(new PinClickListener(this, indexEntry));
                                imageview.setId(i);

                                imageview.setImageBitmap(bitmapPin);

                                params = new RelativeLayout.LayoutParams(
                                        (int) (PIN_WIDTH_DIP * getResources().getDisplayMetrics().density),
                                        (int) (PIN_HEIGHT_DIP * getResources().getDisplayMetrics().density));

                                // Margins place the pin's bottom centre on the label point.
                                // Example: translation x 0, scale 0.72, label x 500, density 2
                                // gives a left margin of 360 - 28 = 332 px.
                                int paramL = (int) ((getMatrixValues()[2] + indexEntry.getX()
                                                * getMatrixValues()[0]) - (PIN_WIDTH_DIP / 2)
                                                * getResources().getDisplayMetrics().density);

                                // Despite its name paramR is the y translation; the top margin is
                                // y * scale plus that translation minus the full pin height, so
                                // the pin tip touches the point.
                                float paramR = getMatrixValues()[5];

                                int paramT = (int) ((indexEntry.getY() * getMatrixValues()[0])
                                        + paramR - PIN_HEIGHT_DIP * getResources().getDisplayMetrics().density);

                                params.setMargins(paramL, paramT, 0, 0);
                                postLabelView(null, ni_id_image, MODE_PIN, imageview, params);

                            }
                            else {

                                // si la recherche est en cours, seul le label recherché
                                if (!IxrivanApp.getInstance().isReady()
                                        || (IxrivanApp.getInstance().isReady() && indexEntry.getKey().equals(
                                                IxrivanApp.getInstance().getSelectedItem().getKey()))
                                        || bb_viewZone)
                                {

                                    // Landscape: a small coloured dot marks the label instead of a
                                    // pin. During a search only the searched label gets one,
                                    // unless view-zone mode is on.
                                    dotView = new ImageView(this);

                                    // The dot is a round stroke drawn at the centre of a tiny ARGB
                                    // bitmap. The colour is black on the "FFFFFF" background,
                                    // otherwise built from the label's colour string read as three
                                    // two-digit hex pairs.
                                    Bitmap bmE = Bitmap.createBitmap(DOT_SIZE_DIP,
                                            DOT_SIZE_DIP, Bitmap.Config.ARGB_8888);
                                    Canvas canvasI = new Canvas(bmE);
                                    Paint painti = new Paint();
                                    painti.setStrokeCap(Paint.Cap.ROUND);
                                    painti.setAntiAlias(true);
                                    painti.setStrokeWidth(4);

                                    if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                                    {
                                        painti.setColor(Color.BLACK);
                                    } else
                                    {
                                        painti.setColor(Color.argb(255,
                                                Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                                Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                                Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                                    }

                                    canvasI.drawPoint(DOT_SIZE_DIP / 2, DOT_SIZE_DIP / 2, painti);

                                    // Dot centred on the label point: screen position of the point
                                    // minus half the scaled dot size on each axis.
                                    int int_epingleX = (int) (getMatrixValues()[2] + indexEntry.getX()
                                            * getMatrixValues()[0] - (DOT_SIZE_DIP / 2)
                                            * getResources().getDisplayMetrics().density);
                                    int int_epingleY = (int) (getMatrixValues()[5] + indexEntry.getY()
                                            * getMatrixValues()[0] - (DOT_SIZE_DIP / 2)
                                            * getResources().getDisplayMetrics().density);

                                    // Sorts dots for the legend. A dot at or left of mid-screen
                                    // but right of the left margin goes left, one right of
                                    // mid-screen but left of the right margin goes right. It must
                                    // also lie inside the image area vertically. Dots outside
                                    // these bands still get a view but no legend row.
                                    if (int_epingleX <= (screenWidth / 2)
                                            && int_epingleX > ni_margeLeft && int_epingleY > 0
                                            && int_epingleY < imageAreaHeight)
                                    {
                                        indexEntry.setLeft(true);

                                        // The view-zone square is 100 px wide and high, with its
                                        // left edge at getDensity() and its top at
                                        // getScaleFactor(); a dot is listed only when it fits
                                        // entirely inside.
                                        if (this.bb_viewZone)
                                        {
                                            // le point doit être dans le carré de la view zone
                                            if (int_epingleX > IxrivanApp.getInstance().getDensity())
                                            {
                                                if (int_epingleX + DOT_SIZE_DIP < IxrivanApp.getInstance()
                                                        .getDensity() + 100
                                                        && int_epingleY > IxrivanApp.getInstance().getScaleFactor())
                                                {
                                                    if (int_epingleY + DOT_SIZE_DIP < IxrivanApp
                                                            .getInstance().getScaleFactor() + 100)
                                                    {
                                                        listLabelLeft.add(indexEntry);
                                                    }
                                                }
                                            }
                                        } else
                                        {
                                            listLabelLeft.add(indexEntry);
                                        }
                                    }
                                    else if (int_epingleX > (screenWidth / 2)
                                            && int_epingleX < ni_margeRight && int_epingleY > 0
                                            && int_epingleY < imageAreaHeight)
                                    {
                                        // setLeft records the side chosen here; layoutPins sets it
                                        // again when dots move.
                                        indexEntry.setLeft(false);

                                        if (this.bb_viewZone)
                                        {
                                            if (int_epingleX > IxrivanApp.getInstance().getDensity())
                                            {
                                                if (int_epingleX + DOT_SIZE_DIP < IxrivanApp.getInstance()
                                                        .getDensity() + 100
                                                        && int_epingleY > IxrivanApp.getInstance().getScaleFactor())
                                                {
                                                    if (int_epingleY + DOT_SIZE_DIP < IxrivanApp
                                                            .getInstance().getScaleFactor() + 100)
                                                    {
                                                        listLabelRight.add(indexEntry);
                                                    }
                                                }
                                            }
                                        } else
                                        {
                                            listLabelRight.add(indexEntry);
                                        }
                                    }

                                    // Associer un indexEntry au point
                                    Object[] objectMap = new Object[2];
                                    objectMap[0] = indexEntry;
                                    dotView.setTag(objectMap);
                                    dotView.setId(i);

                                    dotView.setImageBitmap(bmE);

                                    params = new RelativeLayout.LayoutParams(
                                            (int) (DOT_SIZE_DIP * getResources().getDisplayMetrics().density),
                                            (int) (DOT_SIZE_DIP * getResources().getDisplayMetrics().density));

                                    params.setMargins(int_epingleX, int_epingleY, 0, 0);
                                    postLabelView(null, ni_id_image, MODE_PIN, dotView, params);

                                }

                            }

                        }
                    } // End While

                    // On a phone in landscape, the strips outside the legend margins are dimmed
                    // with a translucent layer in the background's shade. The left and right lists
                    // then go to the legend on the UI thread.
                    if (landscape && !IxrivanApp.getInstance().isOnline())
                    {
                        // Création du bitmap d'opacité sur les bords
                        overlayBitmap = Bitmap.createBitmap(screenWidth, imageAreaHeight,
                                Bitmap.Config.ARGB_8888);
                        Canvas overlayBitmapCanvas = new Canvas(overlayBitmap);
                        Paint ipaint = new Paint();
                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint.setARGB(150, 250, 250, 250);
                        } else
                        {
                            ipaint.setARGB(150, 0, 0, 0);
                        }

                        // The strips run from the screen edge to each margin, the full image-area
                        // height, at alpha 150.
                        overlayBitmapCanvas.drawRect(0, 0, ni_margeLeft, imageAreaHeight, ipaint);
                        overlayBitmapCanvas.drawRect(ni_margeRight, 0, screenWidth,
                                imageAreaHeight, ipaint);

                        overlayView = new ImageView(this);
                        overlayView.setImageBitmap(overlayBitmap);
                        postLabelView(null, ni_id_image, MODE_LABELS, overlayView, null);

                        // Posted after every dot, with the lists and margins, to a LegendRunnable
                        // on the UI thread.
                        runOnUiThread(new LegendRunnable(this, ni_id_image, listLabelLeft, listLabelRight, ni_margeLeft, ni_margeRight));
                    }

                }

            } catch (IOException e) {
                // IOException here comes from the search-pin or fallback pin asset; these catches
                // end the worker quietly.
                Log.e(LOG_TAG, "IOException : run : " + e.toString());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "NullPointerException : run : " + e.toString());
            } catch (OutOfMemoryError error) {
                Log.e(LOG_TAG, "OutOfMemoryError : run : " + error.toString());
                error.printStackTrace();
                System.gc();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "InterruptedException : run : " + e.toString());
            }
        }

        // Reached after the try block, also by a superseded worker; the -1 post comes after every
        // other post from this run.
        postLabelView(null, ni_id_image, -1, null, null);

    }

    /**
     * Asks whether to continue when the search module is unavailable; the positive button carries
     * CancelDialogListener and the negative ContinueDialogListener.
     */
    final void showModuleUnavailableDialog()
    {
        // Afficher une fenêtre lorsque le module n'est pas activé
        AlertDialog.Builder ModuleUnavailableDialogBuilder = new AlertDialog.Builder(this);

        ModuleUnavailableDialogBuilder
                .setTitle(R.string.moduleNotAvailable)
                .setMessage(R.string.aboutToActivate)
                .setCancelable(true)
                .setPositiveButton(R.string.cancel, new CancelDialogListener(this))
                .setNegativeButton(R.string.continu, new ContinueDialogListener(this));

        ModuleUnavailableDialogBuilder.show();
    }

    /**
     * Builds the landscape legend. Each side's height is split into one row per label; a label for
     * each row is chosen by slope with pickClosestLabel. Each row gets a coloured tick, and a line
     * is drawn from the margin to the label's dot on one full-screen bitmap. Rows on one side
     * share the smallest text size found for that side. The bitmap view is added last, over the
     * rows.
     */
    void drawLegend(ArrayList a_listLabelLeft, ArrayList a_listLabelRight, int a_ni_margeLeft, int a_ni_margeRight)
    {
        try
        {
            // Copie de sauvegarde des ArrayList
            ArrayList listLabelLeftCopy = new ArrayList();
            // Working copies are needed because pickClosestLabel removes each entry it picks; the
            // original lists are only iterated for their size.
            for (int i = 0; i < a_listLabelLeft.size(); i++)
            {
                listLabelLeftCopy.add(a_listLabelLeft.get(i));
            }
            ArrayList listLabelRightCopy = new ArrayList();
            for (int i = 0; i < a_listLabelRight.size(); i++)
            {
                listLabelRightCopy.add(a_listLabelRight.get(i));
            }

            int i = 0;

            // Recreated on each call at full image-area size; earlier legend views are removed
            // below, keeping child 0.
            legendBitmap = Bitmap.createBitmap(screenWidth, imageAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas legendBitmapCanvas = new Canvas(legendBitmap);
            Paint bi_paintReferenceLine = new Paint();
            bi_paintReferenceLine.setAntiAlias(true);
            if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
            {
                bi_paintReferenceLine.setColor(Color.BLACK);
            }
            else
            {
                bi_paintReferenceLine.setColor(Color.WHITE);
            }

            // Child 0 of legendLayout is kept; everything after it belongs to the previous legend.
            if (legendLayout.getChildCount() > 0)
            {
                legendLayout.removeViews(1, legendLayout.getChildCount() - 1);
            }

            // Affichage sur la gauche
            if (a_listLabelLeft.size() > 0)
            {
                // Row height is the integer share of the image height. Example: 1000 px and 7
                // labels give 142 px rows and 1000 - 994 = 6 leftover pixels, handed out one per
                // row to rows counted while int_index is below the leftover.
                int int_height = imageAreaHeight / a_listLabelLeft.size();

                // pixels restants à répartir sur les premières lignes
                int int_leftOversize = (imageAreaHeight - (a_listLabelLeft.size() * int_height));

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                Iterator iter = a_listLabelLeft.iterator();

                int int_index = 1;
                while (iter.hasNext())
                {
                    iter.next();
                    i++;

                    RelativeLayout ll = new RelativeLayout(this);
                    TextView iX_txtView1 = new TextView(this);

                    // int_index starts at 1 on this side, and rows for which it is below the
                    // leftover get the extra pixel.
                    if (int_index < int_leftOversize)
                    {
                        iX_txtView1.setHeight(int_height + 1);
                    } else
                    {
                        iX_txtView1.setHeight(int_height);
                    }

                    iX_txtView1.setWidth(a_ni_margeLeft);
                    iX_txtView1.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);

                    iX_txtView1.setPadding(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0);
                    ll.addView(iX_txtView1);

                    if (int_index < int_leftOversize)
                    {
                        int_index++;
                        // Row centre for an enlarged row: (h + 1) * i - (h + 1) / 2; with h = 142
                        // the first row's centre is 143 - 71 = 72 px.
                        IndexEntry indexEntry = pickClosestLabel(listLabelLeftCopy, a_ni_margeLeft, ((int_height + 1) * i)
                                - ((int_height + 1) / 2), true);

                        ImageView iX_vew2 = new ImageView(this);

                        Bitmap l_Bitmap2 = Bitmap.createBitmap(15, 1, Bitmap.Config.ARGB_8888);
                        Canvas canvas2 = new Canvas(l_Bitmap2);
                        Paint ipaint2 = new Paint();
                        ipaint2.setStrokeCap(Paint.Cap.SQUARE);
                        ipaint2.setAntiAlias(true);
                        ipaint2.setStrokeWidth(2);
                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        canvas2.drawLine(0, 0, 15, 0, ipaint2);

                        iX_vew2.setImageBitmap(l_Bitmap2);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Places the 15 px tick flush with the right end of the left text column.
                        params.leftMargin = a_ni_margeLeft - (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        ll.addView(iX_vew2, params);

                        linearLayout.addView(ll);

                        // Screen position of the label point, where the connecting line ends.
                        int ni_x = (int) (getMatrixValues()[2] + (indexEntry.getX() * getMatrixValues()[0]));
                        int ni_y = (int) (getMatrixValues()[5] + (indexEntry.getY() * getMatrixValues()[0]));

                        // The real name is shown only for the "ixrivan" distribution or a purchased
                        // "inapp" one. Otherwise the row shows the not-available text but keeps
                        // its line to the dot.
                        if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                                || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
                        {
                            iX_txtView1.setText(indexEntry.getName());
                        }
                        else
                        {
                            iX_txtView1.setText(getString(R.string.moduleNotAvailable));
                        }

                        // Ajuster la taille de texte à la hauteur disponible
                        String labelName = indexEntry.getName();

                        float ng_yPart = iX_txtView1.getTextSize();

                        // Sizing is measured on the label's name even when the row shows the
                        // not-available text.
                        fitLegendText(labelName, a_ni_margeLeft, int_height, iX_txtView1);

                        ipaint2.setStrokeWidth(1);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                            iX_txtView1.setTextColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                            iX_txtView1
                                    .setTextColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        // Line from the margin at the row centre to the label's dot, drawn on the
                        // shared legend bitmap.
                        legendBitmapCanvas.drawLine(a_ni_margeLeft,
                                (((int_height + 1) * i) - ((int_height + 1) / 2)), ni_x,
                                ni_y, ipaint2);
                    }
                    else
                    {
                        // Rows after the enlarged ones use plain height: centre = i * h - h / 2
                        // plus leftover - 1, which shifts them below the taller rows above.
                        IndexEntry indexEntry = pickClosestLabel(listLabelLeftCopy, a_ni_margeLeft,
                                (i * int_height) - (int_height / 2)
                                        + (int_leftOversize - 1), true);

                        ImageView iX_vew2 = new ImageView(this);

                        Bitmap l_Bitmap2 = Bitmap.createBitmap(15, 1, Bitmap.Config.ARGB_8888);

                        Canvas canvas2 = new Canvas(l_Bitmap2);
                        Paint ipaint2 = new Paint();
                        ipaint2.setStrokeCap(Paint.Cap.SQUARE);
                        ipaint2.setAntiAlias(true);
                        ipaint2.setStrokeWidth(2);
                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        canvas2.drawLine(0, 0, 15, 0, ipaint2);

                        iX_vew2.setImageBitmap(l_Bitmap2);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        params.leftMargin = a_ni_margeLeft - (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        ll.addView(iX_vew2, params);

                        linearLayout.addView(ll);

                        int ni_x = (int) (getMatrixValues()[2] + (indexEntry.getX() * getMatrixValues()[0]));
                        int ni_y = (int) (getMatrixValues()[5] + (indexEntry.getY() * getMatrixValues()[0]));

                        if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                                || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
                        {
                            iX_txtView1.setText(indexEntry.getName());
                        }
                        else
                        {
                            iX_txtView1.setText(getString(R.string.moduleNotAvailable));
                        }

                        String labelName = indexEntry.getName();

                        float ng_yPart = iX_txtView1.getTextSize();

                        fitLegendText(labelName, a_ni_margeLeft, int_height, iX_txtView1);

                        ipaint2.setStrokeWidth(1);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                            iX_txtView1.setTextColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                            iX_txtView1
                                    .setTextColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        legendBitmapCanvas.drawLine(a_ni_margeLeft,
                                (((i * int_height) - (int_height / 2)) + (int_leftOversize - 1)),
                                ni_x, ni_y, ipaint2);
                    }
                }

                // Applied only after every row is measured, so all rows on this side share the
                // smallest size fitLegendText found.
                for (int iinxLinearLayout = 0; iinxLinearLayout < linearLayout.getChildCount(); iinxLinearLayout++)
                {
                    ((TextView) ((RelativeLayout) linearLayout.getChildAt(iinxLinearLayout))
                            .getChildAt(0)).setTextSize(labelTextSize);
                }

                // Reset so the right side measures independently of the left.
                labelTextSize = -1;

                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                        a_ni_margeLeft, RelativeLayout.LayoutParams.MATCH_PARENT);

                legendLayout.addView(linearLayout, linearLayoutParams);
            }

            // Affichage sur la droite
            if (a_listLabelRight.size() > 0)
            {
                // Same row split as the left side, over the width from the right margin to the
                // screen edge.
                int int_height = imageAreaHeight / a_listLabelRight.size();

                int int_rightOversize = (imageAreaHeight - (a_listLabelRight.size() * int_height));

                LinearLayout linearLayoutRight = new LinearLayout(this);
                linearLayoutRight.setOrientation(LinearLayout.VERTICAL);

                int iRight = 0;

                Iterator iter = a_listLabelRight.iterator();

                // int_index starts at 0 on this side, so rows are enlarged while the counter is
                // below the leftover.
                int int_index = 0;

                while (iter.hasNext())
                {
                    iter.next();
                    iRight++;

                    RelativeLayout ll = new RelativeLayout(this);
                    TextView iX_txtView1 = new TextView(this);

                    if (int_index < int_rightOversize)
                    {
                        iX_txtView1.setHeight(int_height + 1);
                    } else
                    {
                        iX_txtView1.setHeight(int_height);
                    }

                    iX_txtView1.setWidth(screenWidth - a_ni_margeRight);
                    iX_txtView1.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
                    iX_txtView1.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0, 0);

                    ll.addView(iX_txtView1);

                    if (int_index < int_rightOversize)
                    {
                        int_index++;
                        // For the right side the row point sits on the right margin, and
                        // pickClosestLabel keeps the largest slope.
                        IndexEntry indexEntry = pickClosestLabel(listLabelRightCopy, a_ni_margeRight, ((int_height + 1) * iRight) - ((int_height + 1) / 2), false);

                        ImageView iX_vew2 = new ImageView(this);

                        Bitmap l_Bitmap2 = Bitmap.createBitmap(15, 1, Bitmap.Config.ARGB_8888);
                        Canvas canvas2 = new Canvas(l_Bitmap2);
                        Paint ipaint2 = new Paint();
                        ipaint2.setStrokeCap(Paint.Cap.SQUARE);
                        ipaint2.setAntiAlias(true);
                        ipaint2.setStrokeWidth(2);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                        } else
                        {
                            ipaint2.setColor(Color.argb(
                                    255,
                                    Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                    Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                    Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        canvas2.drawLine(0, 0, 15, 0, ipaint2);

                        iX_vew2.setImageBitmap(l_Bitmap2);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The tick sits at the left of the right text column, next to the margin.
                        params.addRule(RelativeLayout.ALIGN_LEFT);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);

                        ll.addView(iX_vew2, params);

                        linearLayoutRight.addView(ll);

                        int ni_x = (int) (getMatrixValues()[2] + (indexEntry.getX() * getMatrixValues()[0]));
                        int ni_y = (int) (getMatrixValues()[5] + (indexEntry.getY() * getMatrixValues()[0]));

                        if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                                || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
                        {
                            iX_txtView1.setText(indexEntry.getName());
                        }
                        else
                        {
                            iX_txtView1.setText(getString(R.string.moduleNotAvailable));
                        }

                        String labelName = indexEntry.getName();
                        // The right column's width is the screen width minus the right margin.
                        float ng_xPart = screenWidth - a_ni_margeRight;
                        float ng_yPart = iX_txtView1.getTextSize();

                        fitLegendText(labelName, ng_xPart, int_height, iX_txtView1);

                        ipaint2.setStrokeWidth(1);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                            iX_txtView1.setTextColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                            iX_txtView1
                                    .setTextColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        // Right-side lines go from the dot to the margin at the row centre.
                        legendBitmapCanvas.drawLine(ni_x, ni_y, a_ni_margeRight,
                                (((int_height + 1) * iRight) - ((int_height + 1) / 2)), ipaint2);
                    }else{
                        // Plain-height right rows use the same centre formula as on the left,
                        // shifted by leftover - 1.
                        IndexEntry indexEntry = pickClosestLabel(listLabelRightCopy, a_ni_margeRight, (iRight * int_height) - (int_height / 2) + (int_rightOversize - 1), false);

                        ImageView iX_vew2 = new ImageView(this);

                        Bitmap l_Bitmap2 = Bitmap.createBitmap(15, 1, Bitmap.Config.ARGB_8888);
                        Canvas canvas2 = new Canvas(l_Bitmap2);
                        Paint ipaint2 = new Paint();
                        ipaint2.setStrokeCap(Paint.Cap.SQUARE);
                        ipaint2.setAntiAlias(true);
                        ipaint2.setStrokeWidth(2);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                        } else
                        {
                            ipaint2.setColor(Color.argb(
                                    255,
                                    Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                    Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                    Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        canvas2.drawLine(0, 0, 15, 0, ipaint2);

                        iX_vew2.setImageBitmap(l_Bitmap2);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_LEFT);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);

                        ll.addView(iX_vew2, params);

                        linearLayoutRight.addView(ll);

                        int ni_x = (int) (getMatrixValues()[2] + (indexEntry.getX() * getMatrixValues()[0]));
                        int ni_y = (int) (getMatrixValues()[5] + (indexEntry.getY() * getMatrixValues()[0]));

                        if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                                || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
                        {
                            iX_txtView1.setText(indexEntry.getName());
                        }
                        else
                        {
                            iX_txtView1.setText(getString(R.string.moduleNotAvailable));
                        }

                        String labelName = indexEntry.getName();
                        float ng_xPart = screenWidth - a_ni_margeRight;
                        float ng_yPart = iX_txtView1.getTextSize();

                        // Plain-height right rows are measured with one pixel less height than
                        // their row.
                        fitLegendText(labelName, ng_xPart, int_height - 1, iX_txtView1);

                        ipaint2.setStrokeWidth(1);

                        if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                        {
                            ipaint2.setColor(Color.BLACK);
                            iX_txtView1.setTextColor(Color.BLACK);
                        } else
                        {
                            ipaint2
                                    .setColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                            iX_txtView1
                                    .setTextColor(Color.argb(255,
                                            Integer.parseInt(indexEntry.getColor().substring(0, 2), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(2, 4), 16),
                                            Integer.parseInt(indexEntry.getColor().substring(4, 6), 16)));
                        }

                        legendBitmapCanvas.drawLine(ni_x, ni_y, a_ni_margeRight,
                                (iRight * int_height) - (int_height / 2) + (int_rightOversize - 1), ipaint2);
                    }
                }
                for (int iinxLinearLayout = 0; iinxLinearLayout < linearLayoutRight
                        .getChildCount(); iinxLinearLayout++)
                {
                    ((TextView) ((RelativeLayout) linearLayoutRight.getChildAt(iinxLinearLayout))
                            .getChildAt(0)).setTextSize(labelTextSize);
                }
                // Marge de l'image côté droit
                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                        screenWidth - a_ni_margeRight, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The right column starts at the right margin and spans to the screen edge.
                linearLayoutParams.setMargins(a_ni_margeRight, 0, 0, 0);

                legendLayout.addView(linearLayoutRight, linearLayoutParams);

                labelTextSize = -1;
            }

            // The legend bitmap with all connecting lines goes on top of both text columns.
            ImageView colorView = new ImageView(this);
            colorView.setImageBitmap(legendBitmap);

            legendLayout.addView(colorView);

        } catch (OutOfMemoryError error)
        {
            Log.e(LOG_TAG, "OutOfMemoryError : " + error.toString());
            error.printStackTrace();
            System.gc();
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "NullPointerException : " + e.toString());
        }

    }

    // Calcule la taille de texte qui tient dans la zone, garde la plus petite
    private void fitLegendText(String text, float maxWidth, int height, TextView textView)
    {
        // Size starts at 14 and is only lowered. The available width loses the 20 dip row padding,
        // and measurements use the TextView's current paint. The result lowers labelTextSize when
        // smaller, leaving the actual size change to drawLegend.
        float ng_textSize = 14;
        Rect bounds = new Rect();

        Paint textPaint = new Paint();

        textPaint.ascent();

        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Subtracts the same 20 dip padding the row applies on its margin side.
        maxWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                .getDisplayMetrics());

        // Line height is descent minus ascent of the TextView's paint, and width is the whole name
        // on one line.
        float ng_heightOfText1 = textView.getPaint().descent() - textView.getPaint().ascent();
        float ng_widthOfText1 = textView.getPaint().measureText(text);

        // Lines that fit the row, leaving 3 px spare, but at least one. Example: a 142 px row with
        // 20 px lines gives floor(139 / 20) = 6 lines.
        double ni_maxLine = Math.floor((height - 3) / ng_heightOfText1);
        if (ni_maxLine < 1)
        {
            ni_maxLine = 1;
        }

        // When even one line is taller than the row, the size becomes the row height minus one
        // pixel unless the width rule needs a smaller value.
        if (ng_heightOfText1 > (height - 1))
        {
            if (ng_widthOfText1 > (ni_maxLine * maxWidth))
            {
                ng_textSize = (14 * maxWidth) / ng_widthOfText1;
            }
            else
            {
                ng_textSize = (height - 1);
            }

        }
        else
        {
            // Width rule: when the text is wider than all allowed lines together, the size shrinks
            // in proportion. Example: a 300 px name in 150 px with one line gives 14 * 150 / 300 =
            // 7.
            if (ng_widthOfText1 > (ni_maxLine * maxWidth))
            {
                ng_textSize = (14 * maxWidth) / ng_widthOfText1;
            }
        }

        // -1 means no size stored yet; otherwise the smaller value is kept.
        if ((labelTextSize == -1) || (ng_textSize < labelTextSize))
        {
            labelTextSize = ng_textSize;
        }

    }

    /**
     * Chooses the label whose line from the row point (a_ni_int, a_ni_int2) has the extreme slope:
     * the smallest on the left side, the largest on the right. It removes the choice from the list
     * so each label serves one row. An empty list returns null. Example on the left: from (72,
     * 72), a label at (200, 300) has slope 228 / 128 = 1.78 and one at (150, 80) has 8 / 78 =
     * 0.10, so the second wins.
     */
    private IndexEntry pickClosestLabel(ArrayList a_listLabels, int a_ni_int, int a_ni_int2,
            boolean a_b_leftLabel)
    {

        float ng_int1 = 0;
        float ng_minSlope = 0;
        IndexEntry indexEntry = null;

        // Parcourir la liste et garder le label de pente extrême
        for (int iii = 0; iii < a_listLabels.size(); iii++)
        {
            // Label positions are converted to screen pixels with the live matrix, the same
            // conversion the dots use.
            int ni_leftLabel = (int) (getMatrixValues()[2] + (((IndexEntry) a_listLabels.get(iii))
                    .getX()
                    * getMatrixValues()[0]));
            int ni_topLabel = (int) (getMatrixValues()[5] + (((IndexEntry) a_listLabels.get(iii))
                    .getY()
                    * getMatrixValues()[0]));

            // The first entry seeds the running extreme; a label exactly at the margin x gives a
            // float division by zero and an infinite slope.
            if (iii == 0)
            {
                if (a_b_leftLabel)
                {
                    ng_minSlope = (float) (ni_topLabel - a_ni_int2)
                            / (float) (ni_leftLabel - a_ni_int);
                }
                else
                {
                    ng_int1 = (float) (ni_topLabel - a_ni_int2)
                            / (float) (ni_leftLabel - a_ni_int);
                }
                indexEntry = (IndexEntry) a_listLabels.get(iii);
            }
            else
            {
                // Strict comparisons keep the earlier entry on ties.
                if (a_b_leftLabel)
                {
                    float ng_slope = (float) (ni_topLabel - a_ni_int2)
                            / (float) (ni_leftLabel - a_ni_int);
                    if (ng_minSlope > ng_slope)
                    {
                        ng_minSlope = ng_slope;
                        indexEntry = (IndexEntry) a_listLabels.get(iii);
                    }
                }
                else
                {
                    float ng_slope = (float) (ni_topLabel - a_ni_int2)
                            / (float) (ni_leftLabel - a_ni_int);
                    if (ng_int1 < ng_slope)
                    {
                        ng_int1 = ng_slope;
                        indexEntry = (IndexEntry) a_listLabels.get(iii);
                    }
                }
            }
        }

        // Removing the chosen entry guarantees each label is chosen at most once per side.
        a_listLabels.remove(indexEntry);

        return indexEntry;
    }

    /**
     * Turns each character into its hexadecimal code followed by a space; "AB" becomes "41 42 ".
     */
    private static String toHexDump(String s) {
        final StringBuffer out = new StringBuffer(s.length() * 3);
        for (int x = 0; x < s.length(); x++) {
            out.append(Integer.toHexString((int) s.charAt(x))).append(' ');
        }
        return out.toString();
    }

    private void postLegendDraw(int a_ni_id_image, ArrayList listLabelLeft, ArrayList listLabelRight, int ni_margeLeft, int ni_margeRight)
    {
        runOnUiThread(new LegendRunnable(this, a_ni_id_image, listLabelLeft, listLabelRight, ni_margeLeft, ni_margeRight));
    }

    /**
     * The worker thread must not touch views, so each result is wrapped in a LabelViewRunnable and
     * run on the UI thread.
     */
    private void postLabelView(Bitmap _Bitmap, int ni_id_image, int imageMode, ImageView _viewPin,
            RelativeLayout.LayoutParams params) {
        runOnUiThread(new LabelViewRunnable(this, ni_id_image, imageMode, _Bitmap, params, _viewPin));
    }

    /**
     * Same fit calculation as in loadImage, but done unconditionally, replacing any earlier fit
     * matrix.
     */
    private void computeFitMatrix() {
        ng_largeurBitmap = _currentBitmap.getWidth();
        ng_hauteurBitmap = _currentBitmap.getHeight();

        fitScaleX = (float) screenWidth / (float) ng_largeurBitmap;
        fitScaleY = (float) imageAreaHeight / (float) ng_hauteurBitmap;

        if (fitScaleX < fitScaleY) {
            fitScale = fitScaleX;
            fitOffset = (imageAreaHeight - ng_hauteurBitmap * fitScale) / 2f;
            matrixJnyOneDim = new float[] { fitScale, 0, 0, 0, fitScale, fitOffset, 0, 0, 1 };
        } else {
            fitScale = fitScaleY;
            fitOffset = (screenWidth - ng_largeurBitmap * fitScale) / 2f;
            matrixJnyOneDim = new float[] { fitScale, 0, fitOffset, 0, fitScale, 0, 0, 0, 1 };
        }
    }

    /**
     * Resets the view to the fit matrix; onDoubleTap uses this to undo zoom and pan.
     */
    private void applyMatrix() {

        imageMatrix.setValues(matrixJnyOneDim);
        imageRadio.setImageMatrix(imageMatrix);
    }

    /**
     * Moves existing pins, dots and popups after the matrix changes, without reloading labels. On
     * landscape phones it also shows or hides dots for view-zone mode and rebuilds the legend from
     * the dots now inside the margins. Each ImageView child after the first is expected to carry
     * the Object[] tag set in run().
     */
    private void layoutPins() {
        int ni_margeLeft = 0;
        int ni_margeRight = 0;
        ArrayList listLabelRight = null;
        ArrayList listLabelLeft = null;
        int int_xPos;
        int int_yPos;
        RelativeLayout.LayoutParams params;
        ImageView versuchen;
        IndexEntry indexEntry;
        RelativeLayout popup;
        ImageView arrowImage;
        RelativeLayout.LayoutParams arrowParams;
        RelativeLayout.LayoutParams popupParams2;
        int int_offsetTop;
        int int_offsetBottom;
        int int_offsetLeft;
        int int_popupLeft;
        int int_offsetRight;

        // Margins come from the anchors saved by the last worker; without them no legend lists are
        // made.
        if (landscape) {
            if (labelAnchor != null) {
                ni_margeLeft = (int) ((labelAnchor[0] * matrixJnyOneDim[0]) + matrixJnyOneDim[2]);
                ni_margeRight = (int) (matrixJnyOneDim[2] + (labelAnchor[1] * matrixJnyOneDim[0]));
                listLabelRight = new ArrayList();
                listLabelLeft = new ArrayList();
            }
        }

        // Child 0 is the image layer kept by clearPins, so the loop starts at 1.
        int ni_childCount = imageLayout.getChildCount();

        // repositionnement des points
        for (int i = 1; i < ni_childCount; i++) {
            if (imageLayout.getChildAt(i) instanceof ImageView) {
                versuchen = (ImageView) imageLayout.getChildAt(i);

                // Slot 0 of the tag holds the label the view was created for.
                indexEntry = (IndexEntry) ((Object[]) versuchen.getTag())[0];

                // Remettre l'épingle normale du label recherché une fois la recherche fermée
                if (!IxrivanApp.getInstance().isReady()
                        && IxrivanApp.getInstance().getSelectedItem() != null
                        && ((IndexEntry) ((Object[]) versuchen.getTag())[0]).getKey().equals(
                                IxrivanApp.getInstance().getSelectedItem().getKey())) {
                    // Once search mode has ended, the searched label's special pin is swapped back
                    // to its colour pin and the selection is cleared, so this happens for one pin
                    // only.
                    try {
                        Bitmap pinBitmap = BitmapFactory.decodeStream(new BufferedInputStream(
                                getAssets().open("epingles/" + indexEntry.getColor() + ".png"), 8192));
                        versuchen.setImageBitmap(pinBitmap);
                        IxrivanApp.getInstance().setSelectedItem(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Portrait pins keep the bottom-centre anchoring used when they were created in
                // run().
                if (!landscape) {
                    params = new RelativeLayout.LayoutParams(
                            (int) (PIN_WIDTH_DIP * getResources().getDisplayMetrics().density),
                            (int) (PIN_HEIGHT_DIP * getResources().getDisplayMetrics().density));

                    // Same formula as in run(): point position minus half the pin width on x,
                    // minus the full pin height on y.
                    int_xPos = (int) ((getMatrixValues()[2] + indexEntry.getX() * getMatrixValues()[0]) - (PIN_WIDTH_DIP / 2)
                            * getResources().getDisplayMetrics().density);

                    float ng_y1 = getMatrixValues()[5];

                    int_yPos = (int) ((indexEntry.getY() * getMatrixValues()[0]) + ng_y1 - PIN_HEIGHT_DIP
                            * getResources().getDisplayMetrics().density);

                } else {
                    // Mise à jour de la position des points après un déplacement
                    params = new RelativeLayout.LayoutParams(
                            (int) (DOT_SIZE_DIP * getResources().getDisplayMetrics().density),
                            (int) (DOT_SIZE_DIP * getResources().getDisplayMetrics().density));

                    int_xPos = (int) ((getMatrixValues()[2] + indexEntry.getX() * getMatrixValues()[0]) - (DOT_SIZE_DIP / 2)
                            * getResources().getDisplayMetrics().density);

                    int_yPos = (int) ((getMatrixValues()[5] + indexEntry.getY() * getMatrixValues()[0]) - (DOT_SIZE_DIP / 2)
                            * getResources().getDisplayMetrics().density);

                    // Same side test as in run() except that exactly mid-screen counts as right
                    // here; view-zone mode hides dots outside the 100 px square.
                    if (int_xPos < (screenWidth / 2) && int_xPos > ni_margeLeft && int_yPos > 0
                            && int_yPos < imageAreaHeight) {
                        indexEntry.setLeft(true);
                        if (bb_viewZone) {
                            if (int_xPos > IxrivanApp.getInstance().getDensity()) {
                                if (int_xPos + DOT_SIZE_DIP < IxrivanApp.getInstance().getDensity()
                                        + 100
                                        && int_yPos > IxrivanApp.getInstance().getScaleFactor()) {
                                    if (int_yPos + DOT_SIZE_DIP < IxrivanApp.getInstance()
                                            .getScaleFactor()
                                            + 100) {
                                        versuchen.setVisibility(View.VISIBLE);
                                        listLabelLeft.add(indexEntry);
                                    } else {
                                        versuchen.setVisibility(View.GONE);
                                    }
                                } else {
                                    versuchen.setVisibility(View.GONE);
                                }
                            } else {
                                versuchen.setVisibility(View.GONE);
                            }

                        } else {
                            versuchen.setVisibility(View.VISIBLE);
                            listLabelLeft.add(indexEntry);
                        }
                    } else if (int_xPos >= (screenWidth / 2) && int_xPos < ni_margeRight
                            && int_yPos > 0 && int_yPos < imageAreaHeight) {
                        indexEntry.setLeft(false);
                        if (bb_viewZone) {
                            if (int_xPos > IxrivanApp.getInstance().getDensity()) {
                                if (int_xPos + DOT_SIZE_DIP < IxrivanApp.getInstance().getDensity()
                                        + 100
                                        && int_yPos > IxrivanApp.getInstance().getScaleFactor()) {
                                    if (int_yPos + DOT_SIZE_DIP < IxrivanApp.getInstance()
                                            .getScaleFactor()
                                            + 100) {
                                        listLabelRight.add(indexEntry);
                                        versuchen.setVisibility(View.VISIBLE);
                                    } else {
                                        versuchen.setVisibility(View.GONE);
                                    }
                                } else {
                                    versuchen.setVisibility(View.GONE);
                                }
                            } else {
                                versuchen.setVisibility(View.GONE);
                            }

                        } else {
                            versuchen.setVisibility(View.VISIBLE);
                            listLabelRight.add(indexEntry);
                        }
                    }

                }

                // New margins move the view to its updated position.
                params.setMargins(int_xPos, int_yPos, 0, 0);
                versuchen.setLayoutParams(params);

                // Slot 1 of the tag holds the popup opened for this pin, if any.
                if (((Object[]) versuchen.getTag())[1] != null) {
                    // positionnement du popup associé
                    popup = (RelativeLayout) ((Object[]) versuchen.getTag())[1];

                    arrowImage = (ImageView) popup.getChildAt(1);
                    arrowParams = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();

                    popupParams2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Arrow offset: 75 dip minus 14 / density, truncated, converted back to
                    // pixels. Example at density 2: 75 - 7 = 68 dip, which is 136 px.
                    int_offsetLeft = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            (int) (75.0f - 14.0f / getResources().getDisplayMetrics().density),
                            getResources().getDisplayMetrics());

                    int_offsetTop = int_yPos - popup.getHeight();
                    int_offsetBottom = -popup.getHeight();
                    int_popupLeft = int_xPos - int_offsetLeft;
                    int_offsetRight = -popup.getWidth();

                    // The popup is hidden once its pin's x passes more than half a pin width
                    // beyond either side of the image view.
                    if ((int_xPos < (-((PIN_WIDTH_DIP * getResources().getDisplayMetrics().density) / 2f)))
                            || (int_xPos > (imageRadio.getWidth() - ((PIN_WIDTH_DIP * getResources()
                                    .getDisplayMetrics().density) / 2f)))) {
                        popup.setVisibility(View.GONE);
                    } else if ((int_xPos > (-((PIN_WIDTH_DIP * getResources()
                            .getDisplayMetrics().density) / 2)))
                            || (int_xPos < (imageRadio.getWidth() - ((PIN_WIDTH_DIP * getResources()
                                    .getDisplayMetrics().density) / 2)))) {
                        popup.setVisibility(View.VISIBLE);
                    }

                    // Popup placement mirrors showLabelPopup: clamped to the left edge, clamped to
                    // the right edge, or offset left by the arrow amount, with the arrow moved to
                    // stay over the pin.
                    if ((int_popupLeft <= 0)) {
                        popupParams2.setMargins(0, int_offsetTop, int_offsetRight, int_offsetBottom);
                        if (int_xPos < 0) {
                            arrowParams.leftMargin = 0;
                        } else {
                            arrowParams.leftMargin = int_xPos;
                        }
                    } else if ((int_popupLeft + (POPUP_WIDTH_DIP * getResources().getDisplayMetrics().density)) >= imageRadio
                            .getRight()) {
                        popupParams2.setMargins((int) (imageRadio.getRight() - TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DIP,
                                        getResources().getDisplayMetrics())),
                                int_offsetTop, int_offsetRight, int_offsetBottom);
                        // Near the right edge the arrow is fixed one pin width inside the popup's
                        // right end.
                        if (int_xPos >= (imageRadio.getRight() - (PIN_WIDTH_DIP * getResources()
                                .getDisplayMetrics().density))) {
                            arrowParams.leftMargin = (int) ((POPUP_WIDTH_DIP * getResources()
                                    .getDisplayMetrics().density) - (PIN_WIDTH_DIP * getResources()
                                    .getDisplayMetrics().density));
                        } else {
                            arrowParams.leftMargin = ((int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DIP, getResources()
                                            .getDisplayMetrics()))
                                    - (imageRadio.getRight() - int_xPos);
                        }
                    } else {
                        popupParams2.setMargins(int_popupLeft, int_offsetTop, int_offsetRight,
                                int_offsetBottom);
                        arrowParams.leftMargin = int_offsetLeft;
                    }

                    arrowImage.setLayoutParams(arrowParams);
                    popup.setLayoutParams(popupParams2);

                }
            }
        }

        // The legend is rebuilt from the lists gathered above, so it follows the dots after each
        // move.
        if (landscape) {
            // Mettre à jour la légende
            drawLegend(listLabelLeft, listLabelRight, ni_margeLeft, ni_margeRight);
        }

    }

    /**
     * Builds paths under storagePath + ".ixrivan/<site>.bundle/". Case 0 is the base JPEG, in a
     * contrast subfolder unless the contrast is "contraste_default". Case 1 is a label layer PNG
     * in folder a_fileName. Case 2 is labels.plist. Any other case returns null.
     */
    private String buildImagePath(int a_ni_case, String a_fileName) {

        String str_finalName = null;
        String str_idImage = null;

        // Ids are zero-padded to four digits: position 7 gives "0007" and 1234 stays "1234".
        if (!IxrivanApp.getInstance().isReady()) {
            if (this.currentIndex < 10) {
                str_idImage = "000" + this.currentIndex;
            }
            else if (this.currentIndex < 100) {
                str_idImage = "00" + this.currentIndex;
            }
            else if (this.currentIndex < 1000) {
                str_idImage = "0" + this.currentIndex;
            }
            else {
                str_idImage = "" + this.currentIndex;
            }

        } else
        {

            String helloString = "index demandé : " + (this.currentIndex - 1) + " - length : "
                    + IxrivanApp.getInstance().getSelectedIndices().length;
            // In search mode the file name uses the real image id, read from the selected indices
            // at position currentIndex - 1.
            if (IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1] < 10) {
                str_idImage = "000" + IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
            }
            else if (IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1] < 100) {
                str_idImage = "00" + IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
            }
            else if (IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1] < 1000) {
                str_idImage = "0" + IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
            }
            else {
                str_idImage = "" + IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
            }

        }

        switch (a_ni_case) {
        // Image radio
        case 0:
            if ((IxrivanApp.getInstance().getContrastName()).equals("contraste_default")) {
                // Example: "<storage>.ixrivan/<site>.bundle/<site>-images-0007.jpg".
                str_finalName = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/" + IxrivanApp.getInstance().getBundleName() + ".bundle/"
                        + IxrivanApp.getInstance().getBundleName() + "-images-" + str_idImage + ".jpg";
            }
            else {
                str_finalName = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/" + IxrivanApp.getInstance().getBundleName() + ".bundle/"
                        + IxrivanApp.getInstance().getContrastName() + "/" + IxrivanApp.getInstance().getBundleName() + "-images-" + str_idImage
                        + ".jpg";
            }
            break;

        // Calque de labels
        case 1:
            str_finalName = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/" + IxrivanApp.getInstance().getBundleName() + ".bundle/"
                    + a_fileName + "/" + IxrivanApp.getInstance().getBundleName() + "-images-" + str_idImage + ".png";
            break;

        // Path du fichier labels.plist
        case 2:
            str_finalName = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/" + IxrivanApp.getInstance().getBundleName() + ".bundle/"
                    + "labels.plist";
            break;

        default:
            break;
        }

        return str_finalName;
    }

    /**
     * Toggles the view-zone square. Both directions close popups, clear pins and restart the
     * worker, so dots reload with or without the square filter. The square layer is added to or
     * removed from the image container.
     */
    public void viewZoneOnClick(View v)
    {
        // Bouton de la View zone
        ImageView iv = (ImageView) findViewById(R.id.viewZone);

        if (this.bb_viewZone == false)
        {
            removePopups();
            clearPins();
            startLoading();

            // The square layer covers the whole image container, and the flag is set after it is
            // added.
            viewZoneLayer = new ViewZoneRelativeLayout(this);
            viewZoneLayer.setBackgroundColor(0xFFF);

            RelativeLayout.LayoutParams rep = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            imageAndNumerotationLayout.addView(viewZoneLayer, rep);

            this.bb_viewZone = true;

            iv.setImageResource(R.drawable.ic_display_all);

        } else
        {
            removePopups();

            clearPins();
            startLoading();

            imageAndNumerotationLayout.removeView(viewZoneLayer);
            this.bb_viewZone = false;

            iv.setImageResource(R.drawable.ic_display_square);
        }
    }

    // Page suivante
    public void imageClickD(View view)
    {
        // Moves forward one image within the current range and stores the position through
        // setZoomLevel. The image loads before old pins are cleared and the worker starts.
        if (this.currentIndex < imageCount)
        {
            this.currentIndex++;
            IxrivanApp.getInstance().setZoomLevel(this.currentIndex);

            this.loadImage(false);

            clearPins();

            startLoading();
        }
    }

    // Page précédente
    public void imageClickG(View view)
    {

        // Moves back one image, never below 1, in the same order as the forward button.
        if (this.currentIndex > 1)
        {

            this.currentIndex--;
            IxrivanApp.getInstance().setZoomLevel(this.currentIndex);
            this.loadImage(false);
            clearPins();
            startLoading();
        }
    }

    /**
     * Synchronized so touch handling cannot interleave with startLoading or stopLoading on the
     * same monitor.
     */
    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {

        return handleTouch(event);

    }

    /**
     * Touch state machine for the image, fed every event by dispatchTouchEvent. It tells apart a
     * view-zone square drag, a vertical page swipe at fit scale, a pan of a zoomed image and a
     * two-finger pinch. Each move works from the state saved at the finger's landing. It always
     * returns true.
     */
    private synchronized boolean handleTouch(MotionEvent event) {

        ImageView imageView = this.imageRadio;

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {

        // premier doigt a toucher l'ecran
        case MotionEvent.ACTION_DOWN:

            // A new gesture starts with a fresh pinch capture.
            bb_pinchInitialized = false;

            // Snapshot that pan and zoom moves start from.
            savedMatrix.set(imageMatrix);
            startPoint.set(event.getX(), event.getY());

            // teste si le doigt est sur le carré de la view zone
            if(this.bb_viewZone)
            {
                bb_touchedSquare = false;

                float int_xSquare = IxrivanApp.getInstance().getDensity();
                float int_ySquare = IxrivanApp.getInstance().getScaleFactor();

                // The view-zone square is 100 px wide and high. The touch Y is tested after
                // shifting by the square layer's top in the window, because the square's
                // coordinates are measured in that layer, below the top bar.
                int[] layerAt = new int[2];
                viewZoneLayer.getLocationInWindow(layerAt);
                if((startPoint.x > int_xSquare) && (startPoint.x < int_xSquare + 100)
                        && (startPoint.y > (layerAt[1] + int_ySquare))
                        && (startPoint.y < int_ySquare + 100 + layerAt[1]))
                {
                    bb_touchedSquare = true;
                }

            }

            // Example: square at (200, 300), finger down at (250, 400): offsetY = 400 - 45 - 300 =
            // 55, and a move to y 420 puts the square top at 420 - 45 - 55 = 320, i.e. 20 px
            // lower, as the finger moved.
            bi_offsetSquareX = event.getX() - IxrivanApp.getInstance().getDensity();
            bi_offsetSquareY = event.getY() - actionBarTopDip - IxrivanApp.getInstance().getScaleFactor();
            bi_startSquareLeft = IxrivanApp.getInstance().getDensity();
            bi_startSquareTop = IxrivanApp.getInstance().getScaleFactor();

            // The image counts as zoomed when its scale differs from the fit scale; only then does
            // a drag pan, otherwise it may page through images.
            if (getMatrixValues()[0] != matrixJnyOneDim[0])
            {
                touchMode = MODE_PAN;
            } else
            {
                touchMode = MODE_SWIPE;
                touchDownX = event.getX();
                touchDownY = event.getY();
                swipeTracker.start();
            }
            break;

        // dernier doigt levé
        case MotionEvent.ACTION_UP:
            // Releasing restores the phone's bars and hides the floating counter shown during a
            // slide.
            if(!IxrivanApp.getInstance().isOnline())
            {
                actionBarTop.setVisibility(View.VISIBLE);
                actionBarBottom.setVisibility(View.VISIBLE);
                numImage2.setVisibility(View.INVISIBLE);
                numImage2.setTextColor(Color.WHITE);
            }

            if (slideInProgress)
            {
                // After a slide, labels reload unless the slide ended at the first or last image
                // while pins are already on screen.
                if ((((this.currentIndex == imageCount) || (this.currentIndex == 1))
                        && (imageLayout.getChildCount() == 1))
                        || ((this.currentIndex != imageCount) && (this.currentIndex != 1)))
                {
                    startLoading();
                }
                // Remembered so the next slide can tell whether it came too soon after this one.
                bi_lastSlideTime = System.currentTimeMillis();
                bb_skipLabels = false;
                slideInProgress = false;
            }
            else if (bb_touchedSquare)
            {

                // When the square is released, layoutPins refreshes which dots are inside it and
                // rebuilds the legend.
                layoutPins();

                bb_touchedSquare = false;

            }
            else if (((touchMode == MODE_POINTER_UP) || (touchMode == MODE_PAN))
                    && (imageView.getId() == R.id.imageRadio) && !IxrivanApp.getInstance().isOnline()
                    && landscape)
            {
                // Landscape phone pans and pinches cleared the dots while moving, so the worker
                // reloads them at their new positions.
                startLoading();
            }
            touchMode = DEFAULT_MODE;
            break;

        case MotionEvent.ACTION_MOVE:
            // on bouge le carré de la view zone
            if (bb_touchedSquare)
            {

                bi_mousePosX = event.getX();
                bi_mousePosY = event.getY();

                deltaY = touchDownY - bi_mousePosY;
                deltaX = touchDownX - bi_mousePosX;

                // Horizontal square position clamped to 0..screenWidth - 100, so all of the 100 px
                // square stays on screen.
                if ((bi_mousePosX - bi_offsetSquareX) < 0)
                {
                    bi_x0 = 0;
                } else if ((bi_mousePosX - bi_offsetSquareX) > (screenWidth - 100))
                {
                    bi_x0 = screenWidth - 100;
                } else
                {
                    bi_x0 = bi_mousePosX - bi_offsetSquareX;
                }

                // Vertical position clamped to 0..imageAreaHeight - 100. Example: with a 1000 px
                // area a drag that would put the top at 950 stops at 900.
                if ((bi_mousePosY - actionBarTopDip - bi_offsetSquareY) < 0)
                {
                    bi_y0 = 0;
                } else if ((bi_mousePosY - actionBarTopDip - bi_offsetSquareY) > (imageAreaHeight - 100))
                {
                    bi_y0 = imageAreaHeight - 100;
                } else
                {
                    bi_y0 = bi_mousePosY - actionBarTopDip - bi_offsetSquareY;
                }

                if (viewZoneLayer != null)
                {
                    viewZoneLayer.setZonePosition(bi_x0, bi_y0,
                            bi_startSquareLeft, bi_startSquareTop);
                }

                // Re-reads the square's position from IxrivanApp as the starting values for the
                // next move.
                bi_startSquareLeft = IxrivanApp.getInstance().getDensity();
                bi_startSquareTop = IxrivanApp.getInstance().getScaleFactor();
            } else if (touchMode == MODE_SWIPE && !searchOpen)
            {

                bi_mousePosX = event.getX();
                bi_mousePosY = event.getY();

                deltaY = touchDownY - bi_mousePosY;
                // deltaY is positive when the finger moved up. The gesture counts as vertical when
                // |deltaY| > 2.5 * |deltaX|; for example 30 up and 10 across passes (30 > 25),
                // while 20 up and 10 across does not.
                deltaX = touchDownX - bi_mousePosX;

                // le geste doit être vertical
                if(!(((deltaY > deltaX * 2.5f) && (deltaY > -deltaX * 2.5f))
                        || ((deltaY < deltaX * 2.5f) && (deltaY < -deltaX * 2.5f))))
                {
                    break;
                }

                // seuil de déclenchement du slide
                if (!((deltaY < -5) || (deltaY > 5)))
                {
                    // Movements of 5 px or less on the vertical axis are ignored.
                    break;
                }

                // The first qualifying move only marks the slide; pages change from the next move
                // on.
                if (!slideInProgress)
                {
                    slideInProgress = true;
                    break;
                }

                // Duration runs from ACTION_DOWN, since touchDownY only moves forward while the
                // tracker's start stays put.
                swipeTracker.stop();

                if (!bb_panned)
                {
                    bb_panned = true;
                }

                // Speed is the vertical distance divided by the tracker's duration; positive speed
                // moves back through the images, negative moves forward.
                float vitesseSlide = deltaY / swipeTracker.getDuration();

                // Bars are hidden and the floating counter shown only on the phone, and only when
                // the slide can move: not backward from image 1 nor forward from the last one.
                if((((this.currentIndex == 1) && (vitesseSlide < 0))
                        || ((this.currentIndex == imageCount) && (vitesseSlide > 0))
                        || ((this.currentIndex > 1) && (this.currentIndex < imageCount)))
                        && !IxrivanApp.getInstance().isOnline())
                {
                    actionBarTop.setVisibility(View.INVISIBLE);
                    actionBarBottom.setVisibility(View.INVISIBLE);
                    numImage2.setVisibility(View.VISIBLE);

                    if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
                    {
                        numImage2.setTextColor(Color.BLACK);
                    }
                    else
                    {
                        numImage2.setTextColor(Color.WHITE);
                    }
                }

                slideInProgress = true;

                int ni_dernierIndex = this.currentIndex;

                // nombre d'images sautées selon la vitesse
                if (vitesseSlide > 0)
                {
                    // Step by speed: under 0.2 one image, under 0.3 two, under 0.5 three, under
                    // 0.7 ten, otherwise twenty, clamped to 1..imageCount. Example: speed 0.6 at
                    // image 5 would give -5, so it stops at 1.
                    if (vitesseSlide < 0.2f)
                    {
                        if (this.currentIndex - 1 > 0)
                        {
                            this.currentIndex -= 1;
                        }
                        else
                        {
                            this.currentIndex = 1;
                        }
                    }
                    else if (vitesseSlide < 0.3f)
                    {
                        if (this.currentIndex - 2 > 0)
                        {
                            this.currentIndex -= 2;
                        }
                        else
                        {
                            this.currentIndex = 1;
                        }
                    }
                    else if (vitesseSlide < 0.5f)
                    {
                        if (this.currentIndex - 3 > 0)
                        {
                            this.currentIndex -= 3;
                        }
                        else
                        {
                            this.currentIndex = 1;
                        }
                    }
                    else if (vitesseSlide < 0.7f)
                    {
                        if (this.currentIndex - 10 > 0)
                        {
                            this.currentIndex -= 10;
                        }
                        else
                        {
                            this.currentIndex = 1;
                        }
                    }
                    else if (vitesseSlide >= 0.7f)
                    {
                        if (this.currentIndex - 20 > 0)
                        {
                            this.currentIndex -= 20;
                        }
                        else
                        {
                            this.currentIndex = 1;
                        }
                    }
                } else if (-vitesseSlide < 0.2f)
                {
                    if ((this.currentIndex + 1) <= imageCount)
                    {
                        this.currentIndex += 1;
                    }
                    else
                    {
                        this.currentIndex = imageCount;
                    }
                }
                else if (-vitesseSlide < 0.3f)
                {
                    if ((this.currentIndex + 2) <= imageCount)
                    {
                        this.currentIndex += 2;
                    }
                    else
                    {
                        this.currentIndex = imageCount;
                    }
                }
                else if (-vitesseSlide < 0.5f)
                {
                    if ((this.currentIndex + 3) <= imageCount)
                    {
                        this.currentIndex += 3;
                    }
                    else
                    {
                        this.currentIndex = imageCount;
                    }
                }
                else if (-vitesseSlide < 0.7f)
                {
                    if ((this.currentIndex + 10) <= imageCount)
                    {
                        this.currentIndex += 10;
                    } else
                    {
                        this.currentIndex = imageCount;
                    }
                }
                else if (-vitesseSlide >= 0.7f)
                {
                    if ((this.currentIndex + 20) <= imageCount)
                    {
                        this.currentIndex += 20;
                    } else
                    {
                        this.currentIndex = imageCount;
                    }
                }

                // Only an actual change reloads: the new image is shown, old pins cleared, and the
                // slide time noted.
                if (ni_dernierIndex != this.currentIndex)
                {
                    IxrivanApp.getInstance().setZoomLevel(this.currentIndex);

                    this.loadImage(false);
                    clearPins();

                    // A slide within IMAGE_LOADING_DELAY_MS of the last finished slide sets
                    // bb_skipLabels, and bi_lastSlideTime is set to -1.
                    bi_slideTime = System.currentTimeMillis();

                    // slide trop rapide après le précédent : on ne charge pas les labels
                    if (bi_slideTime - bi_lastSlideTime < IMAGE_LOADING_DELAY_MS)
                    {
                        bi_lastSlideTime = -1;
                        bb_skipLabels = true;
                    }
                }

                // Later moves measure from the finger's position at this step, so each step
                // responds to fresh motion.
                touchDownY = bi_mousePosY;
            }

            // déplacement de l'image zoomée
            else if (touchMode == MODE_PAN)
            {

                // On a landscape phone the dots and legend are removed during the pan and rebuilt
                // on release.
                if (!IxrivanApp.getInstance().isOnline() && landscape)
                {
                    clearPins();
                }

                bb_pinchInitialized = false;

                // At fit scale there is nothing to pan, so the matrix is left untouched.
                if (getMatrixValues()[0] != matrixJnyOneDim[0])
                {
                    // Resetting to the snapshot makes each offset absolute from the finger-down
                    // point rather than cumulative.
                    imageMatrix.set(savedMatrix);

                    // The landscape phone allows a looser horizontal range so the image can slide
                    // between the legends.
                    if ((!IxrivanApp.getInstance().isOnline() && landscape))
                    {
                        // Landscape clamp keeps the x translation between screenWidth / 2 minus
                        // the scaled width and screenWidth / 2, so some part of the image always
                        // covers the screen's horizontal centre.
                        if(((event.getX() - startPoint.x) < 0)
                                && (getMatrixValues()[2] + (event.getX() - startPoint.x)) < (screenWidth / 2)
                                        - (ng_largeurBitmap * getMatrixValues()[0]))
                        {
                            // borne gauche
                            bi_x0 = -(getMatrixValues()[2]
                                    - ((screenWidth / 2) - (ng_largeurBitmap * getMatrixValues()[0])));
                        }
                        else if(((event.getX() - startPoint.x) < 0
                                && getMatrixValues()[2] == (screenWidth / 2)
                                        - (ng_largeurBitmap * getMatrixValues()[0]))
                                || ((event.getX() - startPoint.x) > 0
                                        && (getMatrixValues()[2] + (event.getX() - startPoint.x)) == (screenWidth / 2)))
                        {
                            // déjà en butée
                            bi_x0 = 0;
                        }
                        // relatif à la borne droite
                        else if(((event.getX() - startPoint.x) > 0
                                && (getMatrixValues()[2] + (event.getX() - startPoint.x) > (screenWidth / 2))))
                        {
                            // Past the right limit the translation stops exactly where the left
                            // image edge reaches mid-screen.
                            bi_x0 = (screenWidth / 2) - getMatrixValues()[2];
                        }
                        else
                        {
                            bi_x0 = (event.getX() - startPoint.x);
                        }

                        // relatif à la borne haute
                        if(((event.getY() - startPoint.y) > 0
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) > (0)))
                        {
                            // Vertical clamp shared by both layouts: y translation stays between
                            // imageAreaHeight minus the scaled height and 0, so the image top
                            // never drops below the area's top.
                            bi_y0 = -getMatrixValues()[5];
                        }
                        else if(((event.getY() - startPoint.y) > 0
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) == (0)) ||
                        // relatif à la borne basse
                                ((event.getY() - startPoint.y) < 0
                                        && (getMatrixValues()[5] + (event.getY() - startPoint.y)) == (imageAreaHeight - (ng_hauteurBitmap
                                                * getMatrixValues()[0]))))
                        {
                            bi_y0 = 0;
                        }
                        else if(((event.getY() - startPoint.y) < 0)
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) < 0
                                        + (imageAreaHeight - (ng_hauteurBitmap * getMatrixValues()[0])))
                        {
                            bi_y0 = -(getMatrixValues()[5] - (imageAreaHeight - (ng_hauteurBitmap * getMatrixValues()[0])));
                        }
                        else
                        {
                            bi_y0 = (event.getY() - startPoint.y);
                        }

                        // The clamped offsets are applied on top of the snapshot restored above.
                        imageMatrix.postTranslate(bi_x0, bi_y0);
                    }
                    else
                    {
                        // Other layouts keep the x translation between screenWidth minus the
                        // scaled width and 0. Example: a 1440 px wide scaled image on a 720 px
                        // screen may move from -720 to 0.
                        if(((event.getX() - startPoint.x) < 0) &&
                                (getMatrixValues()[2] + (event.getX() - startPoint.x)) < (screenWidth - (ng_largeurBitmap * getMatrixValues()[0])))
                        {
                            // borne gauche
                            bi_x0 = -(getMatrixValues()[2]
                                        - ((screenWidth) - (ng_largeurBitmap * getMatrixValues()[0])));
                        }
                        else if (((event.getX() - startPoint.x) < 0 &&
                                  getMatrixValues()[2] == (screenWidth - (ng_largeurBitmap * getMatrixValues()[0]))) ||
                                ((event.getX() - startPoint.x > 0) &&
                                 getMatrixValues()[2] + (event.getX() - startPoint.x) == 0))
                        {
                            // déjà en butée
                            bi_x0 = 0;
                        }
                        // relatif à la borne droite
                        else if (((event.getX() - startPoint.x > 0) &&
                                (getMatrixValues()[2] + (event.getX() - startPoint.x) > 0)))
                        {
                            // Dragging right past the limit pins the left image edge to the
                            // screen's left edge.
                            bi_x0 = -getMatrixValues()[2];
                        }
                        else
                        {
                            bi_x0 = (event.getX() - startPoint.x);
                        }

                        // relatif à la borne haute
                        if(((event.getY() - startPoint.y) > 0
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) > (0)))
                        {
                            // Same vertical clamp as the landscape branch.
                            bi_y0 = -getMatrixValues()[5];
                        }
                        else if(((event.getY() - startPoint.y) > 0
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) == (0)) ||
                        // relatif à la borne basse
                                ((event.getY() - startPoint.y) < 0
                                        && (getMatrixValues()[5] + (event.getY() - startPoint.y)) == (imageAreaHeight - (ng_hauteurBitmap
                                                * getMatrixValues()[0]))))
                        {
                            bi_y0 = 0;
                        }
                        else if(((event.getY() - startPoint.y) < 0)
                                && (getMatrixValues()[5] + (event.getY() - startPoint.y)) < 0
                                        + (imageAreaHeight - (ng_hauteurBitmap * getMatrixValues()[0])))
                        {
                            // Dragging up past the limit pins the image bottom to the bottom of
                            // the area.
                            bi_y0 = -(getMatrixValues()[5] - (imageAreaHeight - (ng_hauteurBitmap * getMatrixValues()[0])));
                        }
                        else
                        {
                            bi_y0 = (event.getY() - startPoint.y);
                        }

                        imageMatrix.postTranslate(bi_x0, bi_y0);

                    }
                }

                // Applied even at fit scale, where the matrix was not changed.
                imageView.setImageMatrix(imageMatrix);

                // Portrait pins follow the image live on every move; landscape dots were cleared
                // and reload on release.
                if (!landscape)
                {
                    layoutPins();
                }
            }

            // 2 doigts sur l'ecran
            else if(touchMode == MODE_ZOOM)
            {
                if (!IxrivanApp.getInstance().isOnline() && landscape)
                {
                    clearPins();
                }

                // Ratio of the current finger spacing to the spacing at the pinch start, relative
                // to the snapshot matrix.
                float newDist = spacing(event);
                float scale;
                imageMatrix.set(savedMatrix);
                // Scale is clamped so the total stays between the fit scale and 4. Example: at fit
                // 0.72, a pinch ratio of 0.5 from 0.72 becomes 1, and at 3.0 a ratio of 2 becomes
                // 4 / 3.
                scale = newDist / pinchStartDistance;

                // zoom borné entre l'ajustement à l'écran et 4
                if((getMatrixValues()[0] * scale) < matrixJnyOneDim[0])
                {
                    // Zooming out below fit snaps the total scale exactly back to fit.
                    scale = matrixJnyOneDim[0] / getMatrixValues()[0];
                }
                else
                {
                    if ((getMatrixValues()[0] * scale) > 4f)
                    {
                        scale = 4f / getMatrixValues()[0];
                    }
                }

                // Zooming out moves the translation toward the fit position as the scale drops, so
                // the image lands centred at fit scale instead of shrinking toward the pinch
                // point.
                if(scale < 1f)
                {
                    // coefficient pour ramener la translation vers la position ajustée
                    float scallar;

                    // Starting values are captured on the first zoom-out step of each pinch.
                    if(!bb_pinchInitialized)
                    {
                        bb_pinchInitialized = true;
                        initScaleI = getMatrixValues()[0] * scale;
                        initTransX = getMatrixValues()[2];
                        initTransY = getMatrixValues()[5];
                    }

                    // 0 at the start of the zoom-out and 1 at fit scale. Example: starting at 2,
                    // fit 0.72, new scale 1.36 gives (2 - 1.36) / (2 - 0.72) = 0.5. If the start
                    // equals fit this is 0 / 0 and becomes NaN.
                    scallar = (initScaleI - getMatrixValues()[0] * scale) /
                            (initScaleI - matrixJnyOneDim[0]);

                    // When the fitted image fills the width, x heads to 0 and y to the fit offset;
                    // otherwise y heads to 0 and x to the fit offset.
                    if (fitScaleX < fitScaleY)
                    {
                        dynamicTranslateX = initTransX - (scallar * initTransX);
                        // A NaN translation, for instance from the 0 / 0 case above, is replaced
                        // with 0 before use.
                        if (String.valueOf(dynamicTranslateX).equals("NaN"))
                        {
                            dynamicTranslateX = 0;
                        }

                        dynamicTranslateY = initTransY
                                + (scallar * (-initTransY + (matrixJnyOneDim[5])));
                        if (String.valueOf(dynamicTranslateY).equals("NaN"))
                        {
                            dynamicTranslateY = 0;
                        }

                    }
                    else
                    {
                        dynamicTranslateX = initTransX
                                + (scallar * (-initTransX + (matrixJnyOneDim[2])));
                        if (String.valueOf(dynamicTranslateX).equals("NaN"))
                        {
                            dynamicTranslateX = 0;
                        }

                        dynamicTranslateY = initTransY - (scallar * initTransY);
                        if (String.valueOf(dynamicTranslateY).equals("NaN"))
                        {
                            dynamicTranslateY = 0;
                        }

                    }

                    // getMatrixValues returns a fresh array, so editing its scale and translation
                    // entries leaves imageMatrix alone until setValues.
                    float[] dynamicScaleM = getMatrixValues();
                    dynamicScaleM[0] = getMatrixValues()[0] * scale;
                    dynamicScaleM[2] = dynamicTranslateX;
                    dynamicScaleM[4] = getMatrixValues()[0] * scale;
                    dynamicScaleM[5] = dynamicTranslateY;
                    imageMatrix.setValues(dynamicScaleM);

                    this.imageRadio.setImageMatrix(imageMatrix);

                    // This copy runs over the first visibleLabelCount children while bb_panned is
                    // still false.
                    if ((bb_panned == false) && (labelItems != null)
                            && (imageLayout.getChildCount() > 1))
                    {
                        for (int i = 0; i < visibleLabelCount; i++)
                        {
                            ((ImageView) imageLayout.getChildAt(i))
                                    .setImageMatrix(imageMatrix);
                        }
                    }

                }

                else
                {
                    // Zooming in scales around the pinch midpoint, keeping the content under the
                    // fingers in place.
                    imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }

                // Scale changes within 0.5% of 1 are not applied, so fingers held still do not
                // redraw the view or move pins.
                if(scale > 1.005f || scale < 0.995f)
                {
                    imageView.setImageMatrix(imageMatrix);
                    if (!landscape) {
                        layoutPins();
                    }
                }
            }

            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            bb_pinchInitialized = false;

            // Distance, matrix and midpoint at the moment the second finger lands; every zoom step
            // scales relative to these. The midpoint is taken in the image view, where the matrix
            // applies.
            pinchStartDistance = spacing(event);
            savedMatrix.set(imageMatrix);
            int[] imageAt = new int[2];
            imageRadio.getLocationInWindow(imageAt);
            midPoint.set((event.getX(0) + event.getX(1)) / 2 - imageAt[0],
                    (event.getY(0) + event.getY(1)) / 2 - imageAt[1]);

            // Pinch mode takes over from pan or swipe for the rest of this gesture.
            touchMode = MODE_ZOOM;

            if (!IxrivanApp.getInstance().isOnline() && landscape)
            {
                clearPins();
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // After one of two fingers lifts, further moves are ignored; the release then reloads
            // labels on a landscape phone.
            touchMode = MODE_POINTER_UP;
            break;

        default:
            break;
        }

        // Returns true for every event.
        return true;
    }

    /**
     * Hit test for the view-zone square at startPoint: inside the 100 px square at (getDensity(),
     * getScaleFactor()), with y shifted by the fixed actionBarTopDip value rather than the layer's
     * window position.
     */
    private void checkSquareGrab()
    {
        bb_touchedSquare = false;

        float int_xSquare = IxrivanApp.getInstance().getDensity();
        float int_ySquare = IxrivanApp.getInstance().getScaleFactor();

        if((startPoint.x > int_xSquare)
                && (startPoint.x < int_xSquare + 100)
                && (startPoint.y > (actionBarTopDip + int_ySquare))
                && (startPoint.y < int_ySquare + 100 + actionBarTopDip))
        {
            bb_touchedSquare = true;
        }
    }

    /**
     * Same page-stepping rule as the swipe branch of handleTouch: positive speed moves back, and
     * the step is 1, 2, 3, 10 or 20 images by speed band, clamped to 1..imageCount. It hides the
     * phone bars, changes image on an actual move and marks a too-fast slide to skip labels.
     */
    private void slideImage(float vitesseSlide)
    {

        if((((this.currentIndex == 1) && (vitesseSlide < 0))
                || ((this.currentIndex == imageCount) && (vitesseSlide > 0))
                || ((this.currentIndex > 1) && (this.currentIndex < imageCount)))
                && !IxrivanApp.getInstance().isOnline())
        {
            actionBarTop.setVisibility(View.INVISIBLE);
            actionBarBottom.setVisibility(View.INVISIBLE);
            numImage2.setVisibility(View.VISIBLE);

            if ("FFFFFF".equals(IxrivanApp.getInstance().getBackgroundColor()))
            {
                numImage2.setTextColor(Color.BLACK);
            }
            else
            {
                numImage2.setTextColor(Color.WHITE);
            }
        }

        slideInProgress = true;

        int ni_dernierIndex = this.currentIndex;

        if (vitesseSlide > 0)
        {
            if (vitesseSlide < 0.2f)
            {
                if (this.currentIndex - 1 > 0)
                {
                    this.currentIndex -= 1;
                }
                else
                {
                    this.currentIndex = 1;
                }
            }
            else if (vitesseSlide < 0.3f)
            {
                if (this.currentIndex - 2 > 0)
                {
                    this.currentIndex -= 2;
                }
                else
                {
                    this.currentIndex = 1;
                }
            }
            else if (vitesseSlide < 0.5f)
            {
                if (this.currentIndex - 3 > 0)
                {
                    this.currentIndex -= 3;
                }
                else
                {
                    this.currentIndex = 1;
                }
            }
            else if (vitesseSlide < 0.7f)
            {
                if (this.currentIndex - 10 > 0)
                {
                    this.currentIndex -= 10;
                }
                else
                {
                    this.currentIndex = 1;
                }
            }
            else if (vitesseSlide >= 0.7f)
            {
                if (this.currentIndex - 20 > 0)
                {
                    this.currentIndex -= 20;
                }
                else
                {
                    this.currentIndex = 1;
                }
            }
        }
        else if (-vitesseSlide < 0.2f)
        {
            if ((this.currentIndex + 1) <= imageCount)
            {
                this.currentIndex += 1;
            }
            else
            {
                this.currentIndex = imageCount;
            }
        }
        else if (-vitesseSlide < 0.3f)
        {
            if ((this.currentIndex + 2) <= imageCount)
            {
                this.currentIndex += 2;
            }
            else
            {
                this.currentIndex = imageCount;
            }
        }
        else if (-vitesseSlide < 0.5f)
        {
            if ((this.currentIndex + 3) <= imageCount)
            {
                this.currentIndex += 3;
            }
            else
            {
                this.currentIndex = imageCount;
            }
        }
        else if (-vitesseSlide < 0.7f)
        {
            if ((this.currentIndex + 10) <= imageCount)
            {
                this.currentIndex += 10;
            }
            else
            {
                this.currentIndex = imageCount;
            }
        }
        else if (-vitesseSlide >= 0.7f)
        {
            if ((this.currentIndex + 20) <= imageCount)
            {
                this.currentIndex += 20;
            } else
            {
                this.currentIndex = imageCount;
            }
        }

        if (ni_dernierIndex != this.currentIndex)
        {
            IxrivanApp.getInstance().setZoomLevel(this.currentIndex);

            this.loadImage(false);
            clearPins();

            bi_slideTime = System.currentTimeMillis();

            if (bi_slideTime - bi_lastSlideTime < IMAGE_LOADING_DELAY_MS)
            {
                bi_lastSlideTime = -1;
                bb_skipLabels = true;
            }
        }

    }

    /**
     * Returns a fresh copy of imageMatrix's nine values on each call, so callers may change it
     * freely.
     */
    private float[] getMatrixValues()
    {

        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);

        return matrixValues;
    }

    /**
     * Straight-line distance between the first two pointers; pointers at (0, 0) and (3, 4) give 5.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Averages the first two pointers in event coordinates, without the image-view offset that
     * ACTION_POINTER_DOWN applies.
     */
    private static void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Opens the category popup from button v, with an "activate all" row first and then one row
     * per category. A category with subcategories gets a clickable row that opens its own menu.
     * Others get a checkbox tagged with the category's index and checked when active. Icons load
     * from assets cats/<icon>.png and a missing one is only logged.
     */
    public void onClickStructures(View v)
    {

        anchorView = v;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh popup each time, with StructureMenuListener notified on dismissal.
        popupMenu = new ActionPopup(v, true, false);
        popupMenu.setOnDismissListener(new StructureMenuListener(this));

        categories = IxrivanApp.getInstance().getGroups(); // liste des catégories
        LinearLayout viewItem;
        ActionItem actionItem;
        final ArrayList checkboxes = new ArrayList();

        // Tout activer
        viewItem = (LinearLayout) inflater.inflate(R.layout.action_item_reglage, null);
        TextView title = (TextView) viewItem.findViewById(R.id.title);
        title.setText(R.string.activeall);
        title.setTypeface(null, Typeface.BOLD);

        activeAllCheckBox = (CheckBox) viewItem.findViewById(R.id.checkboxReglagle);

        // updateActiveAllCheckbox needs both categories and activeAllCheckBox, so it runs after
        // both are set.
        updateActiveAllCheckbox();

        activeAllCheckBox.setOnClickListener(new ActiveAllClickListener(this, checkboxes));
        actionItem = new ActionItem();
        actionItem.setView(viewItem);
        popupMenu.addActionItem(actionItem);

        Bitmap bitPNGCat = null;

        // currentCategory is kept in a field and left at the last category when the loop ends.
        for (int i = 0; i < categories.length; i++) {

            actionItem = new ActionItem();
            currentCategory = categories[i];
            // Rows that open a subcategory menu carry their Category as the tag.
            if (currentCategory.hasSubcategories()) { // la catégorie a des sous-catégories

                viewItem = (LinearLayout) inflater.inflate(R.layout.action_item_if_subcat, null);
                viewItem.setTag(currentCategory);
                viewItem.setOnClickListener(new SubcategoryClickListener(this));

            } else {

                // checkboxes collects the plain-category boxes for ActiveAllClickListener; each
                // box's tag is its index in categories.
                viewItem = (LinearLayout) inflater.inflate(R.layout.action_item_reglage, null);
                checkboxes.add((CheckBox) viewItem.findViewById(R.id.checkboxReglagle));
                ((CheckBox) viewItem.findViewById(R.id.checkboxReglagle)).setTag(Integer
                        .valueOf(i));
                ((CheckBox) viewItem.findViewById(R.id.checkboxReglagle))
                        .setChecked(currentCategory.isActive());
                ((CheckBox) viewItem.findViewById(R.id.checkboxReglagle))
                        .setOnClickListener(new CategoryCheckClickListener(this));
            }

            ImageView getinxImageView = (ImageView) viewItem.findViewById(R.id.icon);

            // picto de la catégorie
            bitPNGCat = null;
            // Icon load failures leave the row without an icon.
            try {
                bitPNGCat = BitmapFactory.decodeStream(new BufferedInputStream(getAssets().open(
                        "cats/" + currentCategory.getIconName() + ".png"), 8192));
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe.toString());
            }

            if ((getinxImageView != null) && (bitPNGCat != null))
            {
                getinxImageView.setImageBitmap(bitPNGCat);
            }

            ((TextView) viewItem.findViewById(R.id.title)).setText(currentCategory.getName());

            actionItem.setView(viewItem);

            popupMenu.addActionItem(actionItem);
        }

        popupMenu.show();
    }

    /**
     * Remplit la fenêtre de choix des sous-catégories d'une catégorie.
     *
     * @param category
     *            catégorie dont on affiche les sous-catégories
     */
    void showCategoryMenu(Category category) {
        final ArrayList labels = category.getSubcategories();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout workingLayout;
        ActionItem workingActionItem;
        final ArrayList checkboxes = new ArrayList(); // cases à cocher des sous-catégories
        Bitmap bitPNGCat;
        ImageView getinxImageView;
        int i;

        // The flag is true only around this dismiss, which is followed by the new popup.
        b_rebuildingMenu = true;
        popupMenu.dismiss(); // masquer le popup menu courant
        b_rebuildingMenu = false;

        // The subcategory popup reuses the anchor remembered by onClickStructures.
        popupMenu = new ActionPopup(anchorView, true, true);
        popupMenu.setOnDismissListener(new StructureMenuListener(this));

        // titre : nom de la catégorie
        workingActionItem = new ActionItem();
        workingActionItem.setTitle(category.getName());
        popupMenu.addActionItem(workingActionItem);

        // The group checkbox starts checked only when every subcategory is active; an empty list
        // counts as all active.
        boolean b_activeAll = true;
        // toutes les sous-catégories sont-elles actives ?
        for (i = 0; i < category.getSubcategories().size(); i++) {

            if (!((LabelSubcategory) (category.getSubcategories().get(i))).isActive()) {
                b_activeAll = false;
            }
        }
        workingLayout = (LinearLayout) inflater.inflate(R.layout.action_item_reglage, null);

        TextView title = (TextView) workingLayout.findViewById(R.id.title);
        title.setText(R.string.activeall);
        title.setTypeface(null, Typeface.BOLD);

        final CheckBox activeAllCheckBox = (CheckBox) workingLayout
                .findViewById(R.id.checkboxReglagle);
        activeAllCheckBox.setChecked(b_activeAll);
        activeAllCheckBox.setOnClickListener(new GroupCheckClickListener(this, activeAllCheckBox,
                category, checkboxes));
        workingActionItem = new ActionItem();
        workingActionItem.setView(workingLayout);
        popupMenu.addActionItem(workingActionItem);

        bitPNGCat = null;
        for (i = 0; i < labels.size(); i++) {
            workingActionItem = new ActionItem();
            workingLayout = (LinearLayout) inflater.inflate(R.layout.action_item_reglage, null);
            // Each box is tagged with its subcategory index and gets a listener that also knows
            // the group checkbox.
            checkboxes.add((CheckBox) workingLayout.findViewById(R.id.checkboxReglagle));
            ((CheckBox) workingLayout.findViewById(R.id.checkboxReglagle)).setTag(Integer
                    .valueOf(i));
            ((CheckBox) workingLayout.findViewById(R.id.checkboxReglagle)).setChecked(((LabelSubcategory) labels
                    .get(i)).isActive());
            ((CheckBox) workingLayout.findViewById(R.id.checkboxReglagle))
                    .setOnClickListener(new ItemCheckClickListener(this, category, activeAllCheckBox));
            getinxImageView = (ImageView) workingLayout.findViewById(R.id.icon);

            // picto de la sous-catégorie
            bitPNGCat = null;
            try {
                bitPNGCat = BitmapFactory.decodeStream(new BufferedInputStream(getAssets().open(
                        "cats/" + ((LabelSubcategory) labels.get(i)).getIconName() + ".png"),
                        8192));

            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe.toString());
            }

            if ((getinxImageView != null) && (bitPNGCat != null)) {
                getinxImageView.setImageBitmap(bitPNGCat);
            }

            title = (TextView) workingLayout.findViewById(R.id.title);
            title.setText(((LabelSubcategory) labels.get(i)).getName());
            workingActionItem.setView(workingLayout);
            popupMenu.addActionItem(workingActionItem);
        }

        popupMenu.show();

    }

    /**
     * Returns from a subcategory menu to the category list, rebuilding it against the remembered
     * anchor.
     */
    public void onClickRetour(View v) {

        b_rebuildingMenu = true;
        popupMenu.dismiss(); // Enlève les sous catégories actuellement construites
        b_rebuildingMenu = false;

        onClickStructures(anchorView);
    }

    /**
     * Checks the "activate all" box only when every category and every subcategory is active, and
     * passes the same result to IxrivanApp through setInitialized.
     */
    final void updateActiveAllCheckbox()
    {
        boolean b_activeAll = true;

        for (int i = 0; i < categories.length; i++) {
            if (categories[i].hasSubcategories()) {
                for (int j = 0; j < categories[i].getSubcategories().size(); j++) {

                    if (!((LabelSubcategory) (categories[i].getSubcategories().get(j))).isActive()) {
                        String strAlertMsg = ((LabelSubcategory) (categories[i].getSubcategories()
                                .get(j))).getName() + " is desactivate";
                        b_activeAll = false;
                    }
                }
            }
            if (!categories[i].isActive()) {
                String strAlertMsg = categories[i].getName() + " is desactivate";
                b_activeAll = false;
            }
        }

        activeAllCheckBox.setChecked(b_activeAll);
        IxrivanApp.getInstance().setInitialized(b_activeAll);
    }

    /**
     * Opening the gallery ends search mode and drops the search hit list.
     */
    public void onClickGallery(View v) {
        startActivity(new Intent(getBaseContext(), GalleryActivity.class));

        IxrivanApp.getInstance().setReady(false);
        IxrivanApp.getInstance().setSelectedIndices(null);
    }

    /**
     * Lists each series with its image count and icon; choosing one is handled by
     * SerieMenuClickListener with the series id.
     */
    public void onClickSeries(View v)
    {
        ActionItem item;

        popupMenu = new ActionPopup(v, false, false);

        int serieId;
        BitmapDrawable draw = null;

        Serie[] series = IxrivanApp.getInstance().getCategories();
        for (int i = 0; i < series.length; i++) {

            item = new ActionItem();

            // A count of exactly 1 uses the singular resource; other counts are formatted into
            // ImageCount.
            if (series[i].getImageCount() == 1)
            {
                item.setTitle(series[i].getName() + "\n" + getString(R.string.ImageCount1));
            }
            else
            {
                item.setTitle(series[i].getName() + "\n"
                        + getString(R.string.ImageCount, Integer.valueOf(series[i].getImageCount())));
            }

            draw = null;
            try {
                // Icons load from assets icons/<bundle>/<icon>-icon.gif; a missing icon is logged
                // and the entry shows text only.
                InputStream in = getAssets().open(
                        "icons/" + IxrivanApp.getInstance().getBundleName() + "/" + series[i].getIconName() + "-icon.gif");
                draw = new BitmapDrawable(new BufferedInputStream(in, 8192));
                in.close();

            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe.toString());
            }

            if (draw != null) {
                item.setIcon(draw);
            }

            serieId = series[i].getId();
            item.setOnClickListener(new SerieMenuClickListener(this, serieId));
            popupMenu.addActionItem(item);

        }

        // finishItems runs after the last item is added and before the popup is shown.
        popupMenu.finishItems();
        popupMenu.show();
    }

    /**
     * Méthode exécutée lorsque l'utilisateur clique sur le bouton loupe :
     * affiche ou masque l'outil de recherche.
     *
     * @param v
     *            vue du bouton loupe
     */
    public void onClickSearch(View v)
    {
        // la recherche n'est disponible que si le module est activé
        if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
        {
            // The search history is reloaded from LabelDatabase when the cache and settings keys
            // differ or the list is marked dirty, then the dirty mark is cleared.
            if ((IxrivanApp.getInstance().getCacheKey() != IxrivanApp.getInstance().getSettingsKey())
                    || (IxrivanApp.getInstance().isSearchListDirty()))
            {
                // rechargement de la liste de recherche
                LabelDatabase l_database = new LabelDatabase(this);
                l_database.open();

                ArrayList listSearchNamed = l_database.getSearchList();
                IxrivanApp.getInstance().setHistory(listSearchNamed);
                l_database.close();
                IxrivanApp.getInstance().setSearchListDirty(false);
            }

            // Toggles the panel: closing plays the shared hide animation and resets the button
            // background.
            if (searchOpen)
            {
                searchFragmentLayout.startAnimation(Animations.createHideAnimation());
                searchFragmentLayout.setVisibility(View.GONE);

                searchButton.setBackgroundResource(R.drawable.title_button);

                searchOpen = false;
            }
            else
            {
                searchButton.setBackgroundResource(R.drawable.btn_bg_selected);
                searchFragmentLayout.setVisibility(View.VISIBLE);

                // Opening slides the panel in from one parent width to the left over 500 ms,
                // accelerating.
                Animation animDilatation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, 0f);

                animDilatation.setDuration(500);
                animDilatation.setInterpolator(new AccelerateInterpolator());

                searchFragmentLayout.startAnimation(animDilatation);

                // The fragment is filled each time the panel opens, receiving this activity twice.
                SearchFragment fragment = ((SearchFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.search_fragment));

                fragment.populate(this, this);

                searchOpen = true;
            }
        }
        else
        {

            showModuleUnavailableDialog();

        }
    }

    /**
     * Affiche le résultat de recherche choisi et masque le clavier.
     *
     * @param sdeIndex
     *            label choisi
     * @param autoCompleteTextView
     *            champ de saisie dont on masque le clavier
     */
    public final void selectSearchResult(IndexEntry sdeIndex, AutoCompleteTextView autoCompleteTextView)
    {
        searchFragmentLayout.startAnimation(Animations.createHideAnimation());
        searchFragmentLayout.setVisibility(View.GONE);

        searchButton.setBackgroundResource(R.drawable.title_button);

        searchOpen = false;

        // Enters search mode: the selected label and the ids of images containing it are stored in
        // IxrivanApp, and navigation restarts at the first hit.
        IxrivanApp.getInstance().setReady(true);

        IxrivanApp.getInstance().setSelectedItem(sdeIndex);

        SearchDatabase _sDatabase = new SearchDatabase(this);

        _sDatabase.open();
        // Image ids come from SearchDatabase by the label's key, and their count becomes
        // imageCount.
        IxrivanApp.getInstance().setSelectedIndices(_sDatabase.getImageIds(sdeIndex.getKey()));
        _sDatabase.close();

        this.currentIndex = 1;
        IxrivanApp.getInstance().setZoomLevel(currentIndex);
        imageCount = IxrivanApp.getInstance().getSelectedIndices().length;

        filterSearchLayout.setVisibility(View.VISIBLE);

        filterSearchTitle.setText(getString(R.string.currentSearch, IxrivanApp.getInstance().getSelectedItem()
                .getName()));

        // The standard reload order, with updateLabelVisibility between clearing pins and starting
        // the worker.
        this.loadImage(false);

        clearPins();

        updateLabelVisibility();

        startLoading();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
    }

    /**
     * Adds the language entries built in onCreate to a new popup; the same ActionItem objects are
     * reused for each popup.
     */
    public void onClickLangue(View v)
    {
        popupMenu = new ActionPopup(v, false, false);

        popupMenu.addActionItem(latinItem);

        popupMenu.addActionItem(englishItem);

        popupMenu.addActionItem(francaisItem);

        popupMenu.addActionItem(espanolItem);

        popupMenu.addActionItem(portugaisItem);

        popupMenu.addActionItem(japonaisItem);

        popupMenu.addActionItem(russeItem);

        popupMenu.finishItems();
        popupMenu.show();
    }

    /**
     * Lists the contrast entries built by initContrasts, which may be empty when the contrast
     * button was hidden.
     */
    public void onClickContrast(View v)
    {
        popupMenu = new ActionPopup(v, false, false);

        for (int i = 0; i < contrastItems.size(); i++) {
            popupMenu.addActionItem((ActionItem) contrastItems.get(i));
        }

        popupMenu.finishItems();
        popupMenu.show();
    }

    /**
     * Switches the label language when it differs from the current one. Popups close, landscape
     * phone labels reload, and the search title and searched pin's popup are refreshed. The search
     * list is marked dirty so onClickSearch reloads it. The popup menu is dismissed whether or not
     * the language changed.
     */
    final void onClickActionLang(String location)
    {
        if (!location.equals(IxrivanApp.getInstance().getLanguage())) {

            IxrivanApp.getInstance().setLanguage(location);

            removePopups();
            // Landscape phone legends show names, so the worker rebuilds them in the new language.
            if (!IxrivanApp.getInstance().isOnline() && landscape)
            {
                startLoading();
            }

            // Recherche en cours : recharger le libellé dans la nouvelle langue
            if (IxrivanApp.getInstance().isReady())
            {
                // The filter title is reloaded in the new language by the selected label's key.
                NameDatabase nDatabase = new NameDatabase(this);

                nDatabase.open();
                String labelName = nDatabase.getName(IxrivanApp.getInstance().getSelectedItem().getKey());
                nDatabase.close();

                filterSearchTitle.setText(getString(R.string.currentSearch, labelName));

                // On a tablet, the searched pin's popup is opened again with the translated name;
                // popups were removed above.
                if (IxrivanApp.getInstance().isOnline())
                {
                    // Changer le popup de l'épingle recherchée
                    for (int i = 1; i < imageLayout.getChildCount(); i++) {

                        if ((imageLayout.getChildAt(i) instanceof ImageView)
                                && (((ImageView) imageLayout.getChildAt(i)).getTag() != null)
                                && (((ImageView) imageLayout.getChildAt(i)).getTag() instanceof Object[]))
                        {
                            IndexEntry entry = (IndexEntry) ((Object[]) ((ImageView) imageLayout
                                    .getChildAt(i)).getTag())[0];
                            if (entry != null) {
                                if (IxrivanApp.getInstance().getSelectedItem().getKey().equals(entry.getKey()))
                                {
                                    showLabelPopup(labelName, imageLayout.getChildAt(i));
                                }
                            }
                        }
                    }
                }
            }
            // With the phone search panel open, RefreshThread is started.
            if (!IxrivanApp.getInstance().isOnline() && searchOpen)
            {
                new RefreshThread(this).start();
            }

            IxrivanApp.getInstance().setSearchListDirty(true);
        }

        popupMenu.dismiss();
    }

    /**
     * Builds the same seven language entries as onCreate, in the same order.
     */
    private void initLanguageItems() {
        latinItem = new ActionItem();
        latinItem.setTitle(getString(R.string.latin));
        latinItem.setOnClickListener(new LatinLangClickListener(this));

        englishItem = new ActionItem();
        englishItem.setTitle(getString(R.string.english));
        englishItem.setOnClickListener(new EnglishLangClickListener(this));

        francaisItem = new ActionItem();
        francaisItem.setTitle(getString(R.string.francais));
        francaisItem.setOnClickListener(new FrancaisLangClickListener(this));

        espanolItem = new ActionItem();
        espanolItem.setTitle(getString(R.string.espanol));
        espanolItem.setOnClickListener(new EspanolLangClickListener(this));

        portugaisItem = new ActionItem();
        portugaisItem.setTitle(getString(R.string.portugues));
        portugaisItem.setOnClickListener(new PortuguesLangClickListener(this));

        japonaisItem = new ActionItem();
        japonaisItem.setTitle(getString(R.string.japonais));
        japonaisItem.setOnClickListener(new JaponaisLangClickListener(this));

        russeItem = new ActionItem();
        russeItem.setTitle(getString(R.string.russe));
        russeItem.setOnClickListener(new RussoLangClickListener(this));
    }

    /**
     * Shows a label name for a pin. With the label_popup preference set, a popup goes above the
     * pin and is linked to it through both tags. Other popups it overlaps are removed. Without the
     * preference it falls back to a short Toast.
     */
    public final void showLabelPopup(String label, View landmark) {

        String strTextViewWidth = "" + imageRadio.getWidth();

        // Popup sizes and offsets below are in dip times density. Example at density 2 with the
        // pin's left at 300: the arrow offset is 136 px, the popup starts at 164 and ends at 164 +
        // 300 = 464.
        if (bb_labelPopup) {
            RelativeLayout popup = (RelativeLayout) LayoutInflater.from(this).inflate(
                    R.layout.popup_label, imageLayout, false);
            ((TextView) ((ScrollView) popup.getChildAt(0)).getChildAt(0))
                    .setText(label);

            ImageView arrowImage = (ImageView) popup.getChildAt(1);
            RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowImage
                    .getLayoutParams();

            RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            float ng_arrowOffset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (int) (75.0f - 14.0f / getResources().getDisplayMetrics().density),
                    getResources().getDisplayMetrics());

            // Overlap box top, 60 dip above the pin's top.
            int int_offsetTop = landmark.getTop()
                    - (int) (60 * getResources().getDisplayMetrics().density);

            int int_offsetBottom = landmark.getTop()
                    - (int) (POPUP_OFFSET_DIP * getResources().getDisplayMetrics().density);
            // The popup starts left of the pin by the arrow offset so the arrow sits over the pin.
            int int_offsetLeft = landmark.getLeft() - (int) ng_arrowOffset;
            int int_offsetRight = (int) (POPUP_WIDTH_DIP * getResources()
                    .getDisplayMetrics().density) + int_offsetLeft;

            String helloWorld = "left : " + int_offsetLeft + " -- imageRadio.getLeft : "
                    + imageRadio.getLeft() + " -- right : " + int_offsetRight
                    + " -- imageRadio.getRight : " + imageRadio.getRight();
            // Left-edge case: the popup is pinned at 0 and the arrow moves to the pin's x, or to 0
            // when the pin is off the left edge.
            if (int_offsetLeft <= 0) {

                popupParams.setMargins(0, -(int) (60 * getResources()
                        .getDisplayMetrics().density), -(int) (POPUP_WIDTH_DIP * getResources()
                        .getDisplayMetrics().density), (int) (PIN_HEIGHT_DIP * getResources()
                        .getDisplayMetrics().density)); // L, T, R, B
                int_offsetLeft = 0;
                if (landmark.getLeft() > 0) {
                    arrowParams.leftMargin = landmark.getLeft();
                }
                else
                {
                    arrowParams.leftMargin = 0;
                }
            }

            else if (int_offsetRight > imageRadio.getRight())
            {

                // Right-edge case: the popup ends at the image view's right edge and the arrow
                // moves right to stay over the pin.
                popupParams.setMargins((int) (imageRadio.getRight() - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DIP, getResources()
                                .getDisplayMetrics())), -(int) (60 * getResources()
                        .getDisplayMetrics().density), -(int) (POPUP_WIDTH_DIP * getResources()
                        .getDisplayMetrics().density), (int) (PIN_HEIGHT_DIP * getResources()
                        .getDisplayMetrics().density)); // L, T, R, B
                int_offsetLeft = (int) (imageRadio.getRight() - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DIP, getResources()
                                .getDisplayMetrics()));

                arrowParams.leftMargin = ((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DIP, getResources()
                                .getDisplayMetrics()))
                        - (imageRadio.getRight() - landmark.getLeft());

            }
            else
            {
                String hello = "Passe dans else : "
                        + getResources().getDisplayMetrics().density;

                // Normal case: the popup keeps its computed left and the arrow sits at the pin's
                // offset inside it.
                popupParams.setMargins(int_offsetLeft, -(int) (60 * getResources()
                        .getDisplayMetrics().density), -(int) (POPUP_WIDTH_DIP * getResources()
                        .getDisplayMetrics().density), (int) (PIN_HEIGHT_DIP * getResources()
                        .getDisplayMetrics().density)); // L, T, R, B
                arrowParams.leftMargin = landmark.getLeft() - int_offsetLeft;
                String middle = "moitie " + (landmark.getLeft() - int_offsetLeft);

            }

            // The popup's bottom aligns with the pin view, found by the id run() gave it.
            popupParams.addRule(RelativeLayout.ALIGN_BOTTOM, landmark.getId());

            // le popup connaît son épingle et l'épingle son popup
            popup.setTag(landmark);

            // Slot 1 of the pin's tag gets the popup, and the popup's tag is the pin; layoutPins
            // and removePopups rely on these links.
            Object[] objectMap = (Object[]) landmark.getTag();
            objectMap[1] = popup;
            arrowImage.setLayoutParams(arrowParams);

            imageLayout.addView(popup, popupParams);

            // The box passed is the popup's horizontal span and the top/bottom offsets computed
            // above.
            clearOverlappingPopups(int_offsetTop, int_offsetBottom, int_offsetLeft,
                    int_offsetLeft + (int) (POPUP_WIDTH_DIP * getResources().getDisplayMetrics().density),
                    popup);

        }
        else
        {
            // Without the popup preference the name appears as a short Toast.
            Toast.makeText(this, label,
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Supprime les popups qui chevauchent le popup donné
    private void clearOverlappingPopups(int int_top, int int_bottom, int int_left,
            int int_right, RelativeLayout popup) {

        String temp = "top : " + int_top + " - bottom : " + int_bottom
                + " - left : " + int_left + " - right : " + int_right;

        boolean b_removeLabel;
        // Children from index 1 that are RelativeLayouts other than the given popup are tested;
        // child 0 is never removed.
        for (int i = 1; i < imageLayout.getChildCount(); i++) {
            if ((imageLayout.getChildAt(i) instanceof RelativeLayout)
                    && (imageLayout.getChildAt(i) != popup))
            {
                b_removeLabel = false;

                int int_top1 = imageLayout.getChildAt(i).getTop();
                int int_bottom1 = imageLayout.getChildAt(i).getBottom();
                int int_left1 = imageLayout.getChildAt(i).getLeft();
                int int_right1 = imageLayout.getChildAt(i).getRight();

                // A child overlaps when one of the box's horizontal edges lies inside it
                // horizontally and either a vertical edge lies inside it vertically or the box
                // spans it from above to below; all comparisons are strict.
                if ((((int_top > int_top1) && (int_top < int_bottom1))
                        || ((int_bottom > int_top1) && (int_bottom < int_bottom1)))
                        && (((int_right > int_left1) && (int_right < int_right1))
                                || ((int_left > int_left1) && (int_left < int_right1))))
                {
                    b_removeLabel = true;
                }
                else if ((int_top < int_top1) && (int_top < int_bottom1)
                        && (int_bottom > int_top1) && (int_bottom > int_bottom1)
                        && (((int_right > int_left1) && (int_right < int_right1))
                                || ((int_left > int_left1) && (int_left < int_right1))))
                {
                    b_removeLabel = true;
                }

                if (b_removeLabel) {
                    imageLayout.removeView(imageLayout.getChildAt(i));
                    // The index steps back after a removal so the child that moved into this slot
                    // is tested too.
                    i--;

                }
            }

        }

    }

    /**
     * Loads contrasts and looks up the name of the one selected in IxrivanApp. When that name is
     * "none" the contrast button and separator are hidden and no entries are built. Otherwise one
     * entry per contrast is added. If no id matches, the name stays null and entries are built.
     */
    private void initContrasts() {
        ContrastDatabase contrastDatabase = new ContrastDatabase(this);
        contrastDatabase.open();
        contrasts = contrastDatabase.getContrasts();
        contrastDatabase.close();

        contrastItems.clear();

        String contrastName = null;
        String contrast = IxrivanApp.getInstance().getContrastName();
        // Stops at the first contrast whose id equals the selected one.
        for(int iinx = 0; iinx < contrasts.length; iinx++)
        {
            if(contrasts[iinx].getId().equals(contrast))
            {
                contrastName = contrasts[iinx].getName();
                break;
            }
        }

        if (!"none".equals(contrastName)) {
            for (int i = 0; i < contrasts.length; i++) {
                contrastItem = new ActionItem();
                contrastItem.setTitle(contrasts[i].getName());

                contrastItem.setOnClickListener(new ContrastClickListener(this, contrasts[i].getId()));

                contrastItems.add(contrastItem);
            }
        }
        else
        {
            ImageView image = (ImageView) findViewById(R.id.separator_contrast);
            image.setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.icone_contrast)).setVisibility(View.GONE);
        }
    }

    /**
     * Name of the contrast with the given id, or null when none matches.
     */
    private String findContrastName(String contrast) {

        for (int iinx = 0; iinx < contrasts.length; iinx++) {
            if (contrasts[iinx].getId().equals(contrast)) {
                return contrasts[iinx].getName();
            }
        }

        return null;
    }

    /**
     * Only the tablet layout inflates the options menu; the phone returns true with an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(IxrivanApp.getInstance().isOnline()) {
            getMenuInflater().inflate(R.layout.menu_image_mobile, menu);
        }

        return true;
    }

    /**
     * Settings and help open their activities. Search opens SearchActivity only under the same
     * availability rule as onClickSearch. Unknown items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean appliedPrefs = true;

        switch (item.getItemId())
        {
        case R.id.reglages:
            startActivity(new Intent(getBaseContext(), ReglagesActivity.class));
            break;

        case R.id.recherche:
            // Search opens only for the "ixrivan" distribution or a purchased "inapp" one;
            // otherwise the unavailable dialog is shown.
            if (("inapp".equals(IxrivanApp.getInstance().getDataPath()) && IxrivanApp.getInstance().isPurchased())
                    || ("ixrivan".equals(IxrivanApp.getInstance().getDataPath())))
            {
                startActivity(new Intent(getBaseContext(), SearchActivity.class));
            }
            else
            {
                // module non activé
                showModuleUnavailableDialog();
            }
            break;

        case R.id.aide:
            startActivity(new Intent(getBaseContext(), HelpActivity.class));
            break;

        default:
            appliedPrefs = false;
        }

        return appliedPrefs;
    }

    /**
     * Recomputes state that may have changed while away: phone orientation, the navigation range,
     * the search bar and the popup preference. It then reloads the image and labels in the usual
     * order. The view-zone button shows only on a landscape phone.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only the phone layout tracks orientation; any value other than portrait or landscape
        // leaves landscape unchanged.
        if (!IxrivanApp.getInstance().isOnline())
        {
            Configuration newConfig = getResources().getConfiguration();

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                landscape = false;
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                landscape = true;
            }

        }

        if (!IxrivanApp.getInstance().isReady()) {
            this.currentIndex = IxrivanApp.getInstance().getZoomLevel();
            imageCount = IxrivanApp.getInstance().getImageCount();

        } else {
            // A search state without hit indices is dropped, returning to normal navigation.
            if (IxrivanApp.getInstance().getSelectedIndices() != null) {
                this.currentIndex = IxrivanApp.getInstance().getZoomLevel();
                imageCount = IxrivanApp.getInstance().getSelectedIndices().length;
                filterSearchLayout.setVisibility(View.VISIBLE);
                filterSearchTitle.setText(getString(R.string.currentSearch, IxrivanApp.getInstance().getSelectedItem()
                        .getName()));

            } else {
                filterSearchLayout.setVisibility(View.GONE);
                IxrivanApp.getInstance().setReady(false);
            }
        }

        // Picks up a label_popup change made in the settings screen.
        bb_labelPopup = prefs.getBoolean("label_popup", true);

        // Loads the image before clearPins and startLoading so the worker composites the current
        // bitmap.
        this.loadImage(false);

        clearPins();

        updateLabelVisibility();

        startLoading();

        // View-zone mode applies only to landscape dots, so the button is hidden in phone
        // portrait.
        if (!IxrivanApp.getInstance().isOnline() && !landscape) {
            viewZoneButton.setVisibility(View.GONE);
        }else if (!IxrivanApp.getInstance().isOnline()) {
            viewZoneButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Closes a dialog opened by showDialog before the activity stops.
     */
    @Override
    protected void onStop() {

        if(dialog != null) {
            dialog.dismiss();
        }

        super.onStop();
    }

    /**
     * Removes every label view above the base image and, on the phone, the whole legend. It stops
     * the worker first so a running worker cannot post views after the layout is cleared.
     */
    final void clearPins()
    {

        // Must precede the removals, so the worker's identity check and its delayed wait end
        // before new views are posted.
        this.stopLoading();

        // Child 0 is the base layer and is kept.
        if (imageLayout.getChildCount() > 1)
        {
            imageLayout.removeViews(1, imageLayout.getChildCount() - 1);
        }

        // Phone
        if (!IxrivanApp.getInstance().isOnline()) {
            legendLayout.removeAllViews();
        }
    }

    /**
     * Removes only popups, identified as RelativeLayouts whose tag is the pin ImageView; pins
     * stay.
     */
    private void removePopups()
    {
        for(int iinx = 1; iinx < imageLayout.getChildCount(); iinx++)
        {
            // un popup est un RelativeLayout dont le tag est son épingle
            if ((imageLayout.getChildAt(iinx) instanceof RelativeLayout))
            {
                Object tag = ((RelativeLayout) imageLayout.getChildAt(iinx)).getTag();
                if ((tag != null) && (tag instanceof ImageView))
                {
                    // Stepping the index back keeps the loop on the child that shifted into this
                    // slot.
                    imageLayout.removeViewAt(iinx);
                    iinx--;
                }
            }
        }
    }

    /**
     * Leaves search mode while staying on the current picture. The search position is mapped to
     * the real image number before the hit list is dropped. Example: hits [4, 17, 30] at position
     * 2 continue at image 17 out of the full count.
     */
    public void closeFiltreSearchClick(View v) {
        // masquer la barre de recherche
        filterSearchLayout.setVisibility(View.GONE);
        IxrivanApp.getInstance().setReady(false);

        // The mapping must happen before setSelectedIndices(null) below.
        this.currentIndex = IxrivanApp.getInstance().getSelectedIndices()[this.currentIndex - 1];
        IxrivanApp.getInstance().setZoomLevel(this.currentIndex);
        imageCount = IxrivanApp.getInstance().getImageCount();

        // ne pas garder le tableau de la recherche
        IxrivanApp.getInstance().setSelectedIndices(null);

        numImage.setText(this.currentIndex + "/" + imageCount);

        // Phone
        if (!IxrivanApp.getInstance().isOnline()) {
            numImage2.setText(this.currentIndex + "/" + imageCount);
        }

        // Landscape phones reload dots and legend; other layouts keep their pins and only move
        // them, since the range changed but the image did not.
        if(!IxrivanApp.getInstance().isOnline() && landscape)
        {
            clearPins();
            startLoading();
        }
        else
        {
            removePopups();

            layoutPins();
        }
    }

    /**
     * Recycles the image, legend and overlay bitmaps that this activity created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_currentBitmap != null) {
            _currentBitmap.recycle();
        }

        if (legendBitmap != null) {
            legendBitmap.recycle();
        }

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }

    }

    /**
     * Leaving the screen ends search mode and drops the hit list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        IxrivanApp.getInstance().setReady(false);
        IxrivanApp.getInstance().setSelectedIndices(null);
    }

    /**
     * Every event is passed to the gesture detector and to the touch state machine before normal
     * dispatch, so zoom, pan and swipes work whatever view is under the finger. handleTouch
     * therefore sees window coordinates, which is why its square test offsets by the layer's
     * window position.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        bi_gestureDetector.onTouchEvent(ev);

        this.onTouch(null, ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Resets to the fit matrix, closes popups and moves pins to match. During a search on a tablet
     * or in portrait it also posts doubleTapRunnable after 150 ms. It returns false.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        // retour à l'image ajustée à l'écran
        applyMatrix();

        removePopups();

        layoutPins();

        if ((IxrivanApp.getInstance().isReady() && (IxrivanApp.getInstance().isOnline() || !landscape)))
        {
            handler.postDelayed(doubleTapRunnable, 150L);
        }

        return false;
    }

    /**
     * The remaining gesture callbacks do nothing and report the event as not consumed.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
