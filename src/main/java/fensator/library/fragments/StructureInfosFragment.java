/*
 * Shows a structure's details in a dialog: a title, image galleries, related modules, a
 * description, its parent hierarchy, a filter label and translations. showStructure builds the
 * arguments and loadStructure stores them. If the view does not exist yet, the load waits in
 * pendingArgs until onResume. StructureInfoTask runs the database queries off the UI thread and
 * fills the views in showResults. GalleryAdapter rows start ThumbnailTask loads that are tied to
 * each ImageView through its tag. Tapping a gallery item opens or isolates a slice in
 * ViewerActivity. Tapping a hierarchy link reloads the same dialog with that ancestor.
 */
package fensator.library.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.activities.ModulesActivity;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;
import fensator.library.session.ClickableLinkMovementMethod;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;
import fensator.library.views.DescriptionContainer;
import fensator.library.views.HorizontalListView;
import fensator.library.views.WebViewWithInvalidateListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class StructureInfosFragment extends AppCompatDialogFragment {
  protected View progressBar = null;
  protected ScrollView scrollView = null;

  protected TextView titleView = null;

  protected TextView moduleGalleryTitle = null;
  protected View moduleGallerySwitcher = null;
  protected View moduleGalleryEmpty = null;
  protected HorizontalListView moduleGalleryContent = null;

  protected TextView imagesGalleryTitle = null;
  protected TextView modulesGalleryTitle = null;
  protected HorizontalListView modulesGalleryContent = null;

  protected TextView galleryLinksTitle = null;
  protected View galleryLinksSwitcher = null;
  protected View galleryLinksEmpty = null;
  protected HorizontalListView galleryLinksContent = null;

  protected View descEmpty = null;
  protected DescriptionContainer descContainer = null;
  protected WebViewWithInvalidateListener descContent = null;
  protected TextView expandButton = null;

  protected TextView hierarchyView = null;

  protected View filterContent = null;
  protected ImageView filterIcon = null;
  protected TextView filterName = null;

  protected LinearLayout translationsContent = null;

  /**
   * Set on galleries that still show the LoadingAdapter spinner, whose rows carry no Bundle tag,
   * so itemClickListener must not run for them.
   */
  protected AdapterView.OnItemClickListener noopItemListener = null;
  protected AdapterView.OnItemClickListener itemClickListener = null;

  /**
   * True while a load is still waiting for the view. onResume runs loadStructure only when this
   * flag is set and pendingArgs exists.
   */
  protected boolean pendingLoad = true;
  /**
   * The arguments of the most recent load. The background task adds the computed hierarchy to
   * them, so a reload can reuse that hierarchy instead of querying it again.
   */
  protected Bundle pendingArgs = null;
  
  /**
   * Module of the image the dialog was opened from; -1 means none. It decides whether the filter
   * row is loaded and the left margin of the other-modules gallery, and it marks which gallery
   * items count as same-module.
   */
  protected int moduleId = -1;

  /**
   * Adds the dialog only if no fragment with the tag is already shown, so a second call while it
   * is open does nothing. loadStructure runs before show, while the view is still null, so the
   * arguments are only stored and the real load happens in onResume.
   */
  public static void showStructure(FragmentActivity activity, Integer moduleId, int structureId) {
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    String tag = "StructureInfosFragmentTag";
    if (fragmentManager.findFragmentByTag(tag) == null) {
      StructureInfosFragment structureFragment = new StructureInfosFragment();
      // On phones the dialog gets the full application theme, not a floating dialog style. Tablets
      // are sized in onResume instead.
      if (!activity.getResources().getBoolean(R.bool.is_tablet)) {
        structureFragment.setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.AppTheme);
      }
      // The hierarchy is passed as null with position -1, so the task walks the parents itself.
      Bundle args = ModuleBundles.searchHierarchyArgs(moduleId, structureId, null, -1);
      structureFragment.loadStructure(args);

      structureFragment.show(fragmentManager, tag);
    }
  }
  
  /**
   * The instance is retained across configuration changes, so the pending arguments and the
   * moduleId field survive a rotation; onDestroyView makes sure that recreation does not dismiss
   * the dialog.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, 0);
    setRetainInstance(true);
  }

  /**
   * Binds every view field, wires the listeners and resets the galleries to their spinners. It
   * sets pendingLoad again so that a view rebuilt for a retained instance is filled by onResume
   * from pendingArgs.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_structure_infos, container, false);
    
    progressBar = rootView.findViewById(R.id.root_progress_bar);
    scrollView = (ScrollView) rootView.findViewById(R.id.root_scrollview);
    
    titleView = (TextView) rootView.findViewById(R.id.structure_title);

    moduleGalleryTitle = (TextView) rootView.findViewById(R.id.module_gallery_links_title);
    moduleGallerySwitcher = rootView.findViewById(R.id.module_gallery_links_switcher);
    moduleGalleryEmpty = rootView.findViewById(R.id.module_gallery_links_empty);
    moduleGalleryContent = (HorizontalListView) rootView.findViewById(R.id.module_gallery_links_content);

    imagesGalleryTitle = (TextView) rootView.findViewById(R.id.images_list_gallery_title);
    modulesGalleryTitle = (TextView)
      rootView.findViewById(R.id.modules_list_gallery_links_title);
    modulesGalleryContent = (HorizontalListView)
      rootView.findViewById(R.id.modules_list_gallery_links_content);

    galleryLinksTitle = (TextView) rootView.findViewById(R.id.gallery_links_title);
    galleryLinksSwitcher = rootView.findViewById(R.id.gallery_links_switcher);
    galleryLinksEmpty = rootView.findViewById(R.id.gallery_links_empty);
    galleryLinksContent = (HorizontalListView) rootView.findViewById(R.id.gallery_links_content);

    descEmpty = rootView.findViewById(R.id.desc_container_empty);
    descContainer = (DescriptionContainer)
      rootView.findViewById(R.id.desc_container_content);
    descContent = (WebViewWithInvalidateListener) rootView.findViewById(R.id.desc_content);
    expandButton = (TextView)
      rootView.findViewById(R.id.button_expand_collapse_desc_content);

    hierarchyView = (TextView) rootView.findViewById(R.id.hierarchy_content);

    filterContent = rootView.findViewById(R.id.structure_filter_content);
    filterIcon = (ImageView) rootView.findViewById(R.id.filter_icon);
    filterName = (TextView) rootView.findViewById(R.id.filter_name);
    
    translationsContent = (LinearLayout) rootView.findViewById(R.id.translations_content);
    
    // The progress bar is shown and the content hidden until showResults has filled it.
    progressBar.setVisibility(View.VISIBLE);
    scrollView.setVisibility(View.INVISIBLE);

    noopItemListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
    };
    // Each clicked row carries the Bundle that GalleryAdapter.getView stored in its tag. Module
    // entries have no slice_index. Slice entries hold an index into filtered_indexes, which gives
    // the real slice.
    itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = (Bundle) view.getTag();

        FragmentActivity activity = getActivity();

        int moduleId = args.getInt("module_id");

        // Check access level
        UserSession.AccessLevel accessLevel = UserSession.getAccessLevel(moduleId);
        // Any access level other than FREE or PREMIUM leads to the premium content dialog and
        // opens nothing.
        switch (accessLevel) {
          case FREE:
          case PREMIUM:
            Intent intent;
            // Module rows are turned into slice-range arguments for that module. Slice rows of the
            // module already open in ViewerActivity isolate the structure in place and close the
            // dialog, so no new activity is started. For example, slice_index 2 with
            // filtered_indexes {10, 14, 19} isolates slice 19.
            if (!args.containsKey("slice_index")) {
              String moduleCode = args.getString("module_code");
              args = ModuleBundles.sliceRangeArgs(moduleId, moduleCode);
            } else if ((activity instanceof ViewerActivity)
              && (moduleId == StructureInfosFragment.this.moduleId)) {
              int structureId = args.getInt("filtered_structure_id");
              String structureName = args.getString("filtered_structure_name");
              Integer seriesId = null;
              if (args.containsKey("series_id")) {
                seriesId = args.getInt("series_id");
              }

              int sliceIndex = args.getInt("slice_index");
              int[] slices = args.getIntArray("filtered_indexes");
              int slice = slices[sliceIndex];

              ((ViewerActivity) activity).isolateStructure(structureId, structureName, seriesId,
                slice);

              dismiss();
              break;
            }
            // Reached for module rows and for slices of another module or when the host is not
            // ViewerActivity; the viewer is started with the prepared arguments.
            intent = new Intent(activity, ViewerActivity.class);
            intent.putExtras(args);

            Runtime runtime = Runtime.getRuntime();

            // Get current size of heap in bytes
            long heapSize = runtime.totalMemory();

            // Get maximum size of heap in bytes
            long heapMaxSize = runtime.maxMemory();

            // Get amount of free memory within the heap in bytes
            long heapFreeSize = runtime.freeMemory();

            // Used memory is total heap minus its free part. With a 256 MB maximum and 220 MB
            // used, 36 MB remains, which is under 40 MB, so the modules activity is brought to the
            // top first.
            long heapUsedSize = heapSize - heapFreeSize;
            // With CLEAR_TOP and SINGLE_TOP the activities above ModulesActivity are cleared. The
            // viewer intent below is then started on top of it, so the new viewer does not stack
            // on older ones.
            if ((heapUsedSize > heapMaxSize * 0.75f) ||
              (heapMaxSize - heapUsedSize < 40 * 1024 * 1024)) {
              // Just in case that the heap is too full, go to the modules activity
              Intent modulesIntent = new Intent(FensaTorApplication.getAppContext(), ModulesActivity.class);
              modulesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(modulesIntent);
            }

            startActivity(intent);
            break;
          default:
            PremiumContentDialogFragment.showIfNotOwned(
              StructureInfosFragment.this.getActivity(), StructureInfosFragment.this.getFragmentManager(),
              null);
            break;
        }
      }
    };
    
    // PREPARING makes the invalidate listener ignore redraws until showResults switches the button
    // to LOADING.
    expandButton.setVisibility(View.GONE);
    expandButton.setTag(DescriptionContainer.EXPAND_STATUS.PREPARING);

    // The three galleries start as hidden spinners with the no-op listener until results arrive.
    setupGalleries();

    descContent.setLayerType(View.LAYER_TYPE_NONE, null);

    descContent.setVerticalScrollBarEnabled(false);
    descContent.setHorizontalScrollBarEnabled(false);
    descContent.setBackgroundColor(Color.TRANSPARENT);

    // Tapping the description only has an effect while the expand button is shown. It switches
    // between full height and a 200dp cap, and the tag records which state is current.
    descContainer.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (expandButton.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams params = descContent.getLayoutParams();
            if (expandButton.getTag() == DescriptionContainer.EXPAND_STATUS.COLLAPSED) {
              // expand description
              params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
              descContent.setLayoutParams(params);
              expandButton.setTag(DescriptionContainer.EXPAND_STATUS.EXPANDED);
              expandButton.setText(R.string.read_less);
            } else if (expandButton.getTag() == DescriptionContainer.EXPAND_STATUS.EXPANDED) {
              // collapse description
              params.height = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                  getResources().getDisplayMetrics()));
              descContent.setLayoutParams(params);
              expandButton.setTag(DescriptionContainer.EXPAND_STATUS.COLLAPSED);
              expandButton.setText(R.string.read_more);
            }
          }
        }
      });

    // After showResults loads new HTML the WebView redraws. The first redraw with a non-zero
    // content height in the LOADING state decides whether the text fits. Once EXPANDED, later
    // redraws no longer change the height.
    descContent.setOnInvalidateListener(
      new WebViewWithInvalidateListener.OnInvalidate() {
        @Override
        public void onInvalidate() {
          if (StructureInfosFragment.this.isAdded()) {
            // Content height is in CSS pixels, so it is scaled by density. For example, 300 at
            // density 2 gives 600 px, which is compared with 200dp = 400 px.
            int height = (int) Math.floor(descContent.getContentHeight() *
              getResources().getDisplayMetrics().density);
            if (height != 0) {
              // adjust height
              if ((expandButton.getTag() == DescriptionContainer.EXPAND_STATUS.LOADING) ||
                (expandButton.getTag() == DescriptionContainer.EXPAND_STATUS.COLLAPSED)) {
                // collapse if needed
                ViewGroup.LayoutParams params = descContent.getLayoutParams();
                // In the example above, 400 < 600, so the view is capped at 400 px with a
                // read-more button. A 150 CSS px text gives 300 px and is left at wrap content.
                int heightPx = Math.round(
                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                    getResources().getDisplayMetrics()));
                if (heightPx < height) {
                  expandButton.setVisibility(View.VISIBLE);
                  expandButton.setTag(DescriptionContainer.EXPAND_STATUS.COLLAPSED);
                  expandButton.setText(R.string.read_more);
                  descContainer.setClickable(true);
                  params.height = heightPx;
                } else {
                  // Keeping LOADING lets a later redraw with a taller content height still
                  // collapse the text.
                  expandButton.setVisibility(View.GONE);
                  expandButton.setTag(DescriptionContainer.EXPAND_STATUS.LOADING);
                  descContainer.setClickable(false);
                  params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                descContent.setLayoutParams(params);
              }
            }
          }
        }
      });

    // The movement method makes the clickable spans from buildHierarchyText react to taps.
    hierarchyView.setMovementMethod(new ClickableLinkMovementMethod());

    rootView.findViewById(R.id.close).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dismiss();
        }
      });
    
    pendingLoad = true;
    
    return rootView;
  }

  /**
   * On tablets the dialog window is sized to 80% of the display and centered. For example, a
   * 1280x800 display gives a 1024x640 window.
   */
  @Override
  public void onResume() {
    super.onResume();

    Activity activity = getActivity();
    if ((activity != null) &&
      activity.getResources().getBoolean(R.bool.is_tablet)) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int width = Math.round(size.x * 0.8f);
      int height = Math.round(size.y * 0.8f);

      Dialog dialog = getDialog();
      Window window = dialog.getWindow();
      if (window != null) {
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
      }
    }

    // Runs the load that showStructure or a view rebuild left pending, now that the views exist.
    if (pendingLoad && (pendingArgs != null)) {
      loadStructure(pendingArgs);
    }
  }

  /**
   * For a retained instance the dialog's dismiss message is cleared before the view is destroyed.
   * Otherwise the dialog teardown would report a dismissal and remove the fragment.
   */
  @Override
  public void onDestroyView() {
    Dialog dialog = getDialog();
    if ((dialog != null) && getRetainInstance()) {
      dialog.setDismissMessage(null);
    }
    super.onDestroyView();
  }

  /**
   * Always stores the arguments. If the views are not bound yet it only marks the load pending;
   * otherwise it logs analytics and starts a new StructureInfoTask. Hierarchy links call it
   * directly, so it may run while the dialog is showing.
   */
  protected void loadStructure(Bundle args) {
    pendingArgs = args;
    if (scrollView == null) {
      pendingLoad = true;
    } else {
      pendingLoad = false;

      // Get filtered structure id
      int filteredStructureId = pendingArgs.getInt("filtered_structure_id");

      // Get module id
      moduleId = pendingArgs.getInt("module_id", -1);
      
      FensaTorApplication.getAnalytics().trackEvent(
        "Navigation",
        "DisplayStructInfo",
        "module(" + String.valueOf(moduleId) + ")/" +
          "structure(" + String.valueOf(filteredStructureId) + ")",
        null,
        FensaTorApplication.getModuleCode(moduleId),
        filteredStructureId
      );
      FensaTorApplication.getAnalytics().trackScreen(
        StructureInfosFragment.class.getSimpleName(),
        FensaTorApplication.getModuleCode(moduleId),
        filteredStructureId);

      StructureInfoTask task = new StructureInfoTask();
      // A hierarchy passed in, from a hierarchy link or a stored earlier result, skips the parent
      // walk in the task and keeps the chosen position.
      ArrayList<StructureInfosFragment.HierarchyElement> hierarchy =
        args.getParcelableArrayList("search_hierarchy");
      int hierarchyPosition = args.getInt("search_hierarchy_position", -1);
      if (hierarchy != null) {
        task.setHierarchy(hierarchy, hierarchyPosition);
      }
      // The second task parameter is the module of the current image, which splits the results
      // into same-module and other-module galleries.
      if (moduleId >= 0) {
        task.execute(filteredStructureId, moduleId);
      } else {
        task.execute(filteredStructureId);
      }
    }
  }

  /**
   * Decides whether a row's ImageView needs a new thumbnail load, and cancels a task that no
   * longer matches. A task whose module_id and slice_index equal the new arguments is kept. A task
   * with different values, or one whose args are still null because its background work has not
   * begun, is cancelled and replaced. A view with no task always loads.
   */
  static boolean needsThumbnailReload(Bundle args, ImageView imageView) {
    ThumbnailTask task = getThumbnailTask(imageView);
    
    boolean needsReload = false, needsCancel = false;
    if (task != null) {
      Bundle taskArgs = task.args;
      if (taskArgs != null) {
        if ((taskArgs.getInt("module_id") != args.getInt("module_id")) ||
            (taskArgs.getInt("slice_index") != args.getInt("slice_index"))) {
          needsReload = true;
          needsCancel = true;
        }
      } else {
        needsCancel = true;
        needsReload = true;
      }
    } else {
      needsReload = true;
    }
    
    if (needsCancel) {
      task.cancel(true);
    }
    
    return needsReload;
  }
  /**
   * A running or finished ThumbnailTask is kept in the ImageView tag. Any other tag, or a null
   * view, yields null.
   */
  static ThumbnailTask getThumbnailTask(ImageView imageView) {
    if (imageView != null) {
      Object tag = imageView.getTag();
      if (tag instanceof ThumbnailTask) {
        return (ThumbnailTask) tag;
      }
    }
    return null;
  }

  /**
   * Puts every gallery back to hidden, with a one-item spinner adapter and the no-op listener.
   * This drops the previous structure's items before new ones are shown.
   */
  protected void setupGalleries() {
    moduleGalleryTitle.setVisibility(View.GONE);
    moduleGalleryEmpty.setVisibility(View.GONE);
    moduleGalleryContent.setVisibility(View.GONE);
    moduleGalleryContent.setAdapter(new LoadingAdapter(getActivity()));
    moduleGalleryContent.setOnItemClickListener(noopItemListener);

    imagesGalleryTitle.setVisibility(View.GONE);

    modulesGalleryTitle.setVisibility(View.GONE);
    modulesGalleryContent.setVisibility(View.GONE);
    modulesGalleryContent.setAdapter(new LoadingAdapter(getActivity()));
    modulesGalleryContent.setOnItemClickListener(noopItemListener);

    galleryLinksTitle.setVisibility(View.GONE);
    galleryLinksEmpty.setVisibility(View.GONE);
    galleryLinksContent.setVisibility(View.GONE);
    galleryLinksContent.setAdapter(new LoadingAdapter(getActivity()));
    galleryLinksContent.setOnItemClickListener(noopItemListener);
  }

  /**
   * Adapts either one list (related modules, whose rows load module icons) or two lists shown one
   * after the other (search slices followed by plain slices). The mode also tells ThumbnailTask
   * whether to load an icon or a slice thumbnail.
   */
  public static class GalleryAdapter extends BaseAdapter {
    private boolean singleListMode = false;
    private List<Bundle> singleList = null;
    private List<Bundle> firstList = null;
    private List<Bundle> secondList = null;
    private LayoutInflater inflater;
    
    public GalleryAdapter(Context context, List<Bundle> elements) {
      inflater = LayoutInflater.from(context);
      this.firstList = null;
      this.secondList = null;
      this.singleList = elements;
      this.singleListMode = true;
    }
    /**
     * In two-list mode, position 0 to size1-1 reads the first list and later positions read the
     * second. For example, with sizes 2 and 3, position 3 is second-list item 1.
     */
    public GalleryAdapter(Context context, List<Bundle> list1, List<Bundle> list2) {
      inflater = LayoutInflater.from(context);
      this.firstList = list1;
      this.secondList = list2;
      this.singleList = null;
      this.singleListMode = false;
    }

    @Override
    public int getCount() {
      if (singleListMode) {
        return singleList.size();
      } else {
        return firstList.size() + secondList.size();
      }
    }

    @Override
    public Object getItem(int i) {
      return getBundle(i);
    }
    
    /**
     * Positions past the end of the data return null rather than throwing.
     */
    public Bundle getBundle(int i) {
      if (singleListMode) {
        if (i < singleList.size()) {
          return singleList.get(i);
        }
      } else {
        int size1 = firstList.size();
        if (i < size1) {
          return firstList.get(i);
        } else if (i - size1 < secondList.size()) {
          return secondList.get(i - size1);
        }
      }
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    /**
     * Rows are reused, so the Bundle tag is replaced on each bind and the thumbnail is reloaded
     * only when needsThumbnailReload finds the bound task out of date.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      View itemView = view;
      if (itemView == null) {
        itemView = inflater.inflate(R.layout.search_gallery_item, viewGroup, false);
      }
      Bundle args = getBundle(i);

      itemView.setTag(args);

      ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
      // The spinner is shown and both of its animated layers are started until the thumbnail task
      // replaces the drawable.
      if (needsThumbnailReload(args, imageView)) {
        ThumbnailTask task = new ThumbnailTask(imageView, singleListMode);

        // show progress bar
        LayerDrawable ld = (LayerDrawable) ResourcesCompat.getDrawable(
          inflater.getContext().getResources(),
          R.drawable.rotate_spinner_progress,
          null);
        imageView.setImageDrawable(ld);
        ((Animatable)ld.getDrawable(0)).start();
        ((Animatable)ld.getDrawable(1)).start();

        // The tag is set before execute, so getThumbnailTask sees the new task and a stale task
        // cannot apply its image to this recycled view.
        imageView.setTag(task);
        task.execute(args);
      }
      return itemView;
    }
  }

  /**
   * Fills a gallery with a single spinner item while results are loading; its rows get no tag.
   */
  public static class LoadingAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public LoadingAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return 1;
    }

    @Override
    public Object getItem(int i) {
      return getItemValue(i);
    }

    /**
     * Always null; the only row is a placeholder.
     */
    public Integer getItemValue(int i) {
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      View itemView = view;
      if (itemView == null) {
        itemView = inflater.inflate(R.layout.search_gallery_item, viewGroup, false);
      }

      ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);

      // show progress bar
      LayerDrawable ld = (LayerDrawable) ResourcesCompat.getDrawable(
        inflater.getContext().getResources(),
        R.drawable.rotate_spinner_progress,
        null);
      imageView.setImageDrawable(ld);
      ((Animatable)ld.getDrawable(0)).start();
      ((Animatable)ld.getDrawable(1)).start();

      return itemView;
    }
  }

  /**
   * Display settings for one series of slices. fullSearch decides whether every slice is listed or
   * only the middle one, and backgroundColor is a hex string without the leading #.
   */
  public static class SliceStyle {
    public boolean fullSearch;
    public String backgroundColor;

    SliceStyle(boolean fullSearch, String backgroundColor) {
      this.fullSearch = fullSearch;
      this.backgroundColor = backgroundColor;
    }
  }

  /**
   * One level of the structure hierarchy, made Parcelable so a list of them can travel in the
   * argument Bundle.
   */
  public static class HierarchyElement implements Parcelable {
    public int elementId;
    public String label;

    public HierarchyElement(int elementId, String label) {
      this.elementId = elementId;
      this.label = label;
    }

    private HierarchyElement(Parcel src) {
      elementId = src.readInt();
      label = src.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * The field order must match the Parcel constructor, which reads the id first and then the
     * label.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(elementId);
      dest.writeString(label);
    }

    public static final android.os.Parcelable.Creator<HierarchyElement> CREATOR
      = new android.os.Parcelable.Creator<HierarchyElement>() {
      public HierarchyElement createFromParcel(Parcel in) {
        return new HierarchyElement(in);
      }
      public HierarchyElement[] newArray(int size) {
        return new HierarchyElement[size];
      }
    };
  }

  /**
   * Runs all queries in doInBackground and stores the results in its fields; showResults reads
   * those fields on the UI thread afterwards. The outer moduleId field is the image module, not
   * the loop variable of the same name used in doInBackground.
   */
  protected class StructureInfoTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Search lists hold one entry per slice of a full-search series. The other slice lists hold
     * one middle slice per series. They are split by whether the slice's module equals the image
     * module passed as the second parameter.
     */
    List<Bundle> sameModuleSearchSlices = new ArrayList<>();
    List<Bundle> sameModuleSlices = new ArrayList<>();
    List<Bundle> relatedModules = new ArrayList<>();
    List<Bundle> otherModuleSearchSlices = new ArrayList<>();
    List<Bundle> otherModuleSlices = new ArrayList<>();
    List<Bundle> translations = null;

    Spannable hierarchyText = new SpannableStringBuilder();

    SpannableStringBuilder titleText = new SpannableStringBuilder();

    String filterIconName = null;
    String filterValue = null;
    String description = null;

    /**
     * When set before execute, the parent walk is skipped and these values are used as given.
     */
    ArrayList<HierarchyElement> hierarchy = null;
    int hierarchyPosition = -1;

    public void setHierarchy(ArrayList<HierarchyElement> elements, int position) {
      hierarchy = elements;
      hierarchyPosition = position;
    }

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * params[0] is the structure id and the optional params[1] the image module. The first row of
     * the details cursor supplies the name, name id, patronym and description.
     */
    @Override
    protected Void doInBackground(Integer... params) {
      int structureId = params[0];
      Integer moduleId = null, imageModuleId = null;
      if (params.length > 1) {
        imageModuleId = params[1];
      }

      Cursor structureDetailsCursor =
        SuggestionQueries.getStructureDetails(
          FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(), structureId);
      structureDetailsCursor.moveToNext();
      String latinName = null;

      String name =
        structureDetailsCursor.getString(structureDetailsCursor.getColumnIndex("name"));
      int nameId = structureDetailsCursor.getInt(
        structureDetailsCursor.getColumnIndex("name_id"));
      String patronym =
        structureDetailsCursor.getString(structureDetailsCursor.getColumnIndex("patronym"));
      
      description =
        structureDetailsCursor.getString(structureDetailsCursor.getColumnIndex("description"));
      structureDetailsCursor.close();
      
      // A missing description in the app language falls back to the default language, if the two
      // differ.
      if ((description == null) && (FensaTorApplication.getAppLanguageId() != FensaTorApplication.getDefaultLanguageId())) {
        // No description for the current language, use the default language
        structureDetailsCursor = SuggestionQueries.getStructureDescription(
          FensaTorApplication.getDatabase(), FensaTorApplication.getDefaultLanguageId(), structureId);
        if (structureDetailsCursor.moveToNext()) {
          description = structureDetailsCursor.getString(
            structureDetailsCursor.getColumnIndex("description"));
        }
        structureDetailsCursor.close();
      }


      // Matches module names containing the structure name as a whole word, ignoring case.
      // Pattern.quote keeps any symbols in the name literal. For example, "heart" matches "Heart
      // anatomy" but not "Sweetheart".
      Pattern namePattern = Pattern.compile(".*\\b" + Pattern.quote(name) + "\\b.*",
        Pattern.CASE_INSENSITIVE);

      // The text search can return modules that only partly contain the name, so the regex filter
      // below keeps only whole-word matches.
      Cursor structureModulesCursor =
        ModuleQueries.searchModules(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(), name);
      int idIndex = structureModulesCursor.getColumnIndex("_id");
      int codeIndex = structureModulesCursor.getColumnIndex("ixrivan_code");
      int nameIndex = structureModulesCursor.getColumnIndex("name");
      // This set is shared by both module queries. A module found by name is not added again by
      // the name-id query, and name matches come first in relatedModules.
      Set<Integer> duplicatedModules = new HashSet<>();
      String ixrivanCode;
      int currentModuleId;
      while (structureModulesCursor.moveToNext()) {
        String moduleName = structureModulesCursor.getString(nameIndex);
        currentModuleId = structureModulesCursor.getInt(idIndex);
        if (!duplicatedModules.contains(currentModuleId) &&
            namePattern.matcher(moduleName).matches()) {
          duplicatedModules.add(currentModuleId);
          ixrivanCode = structureModulesCursor.getString(codeIndex);
          Bundle args = ModuleBundles.moduleArgs(currentModuleId, ixrivanCode);
          relatedModules.add(args);
        }
      }
      structureModulesCursor.close();

      // Modules linked through the name id are appended after the name matches, skipping any
      // module already added.
      Cursor relatedModulesCursor = ModuleQueries.modulesByPriority(FensaTorApplication.getDatabase(), nameId);
      idIndex = relatedModulesCursor.getColumnIndex("_id");
      codeIndex = relatedModulesCursor.getColumnIndex("ixrivan_code");
      while (relatedModulesCursor.moveToNext()) {
        currentModuleId = relatedModulesCursor.getInt(idIndex);
        if (!duplicatedModules.contains(currentModuleId)) {
          duplicatedModules.add(currentModuleId);
          ixrivanCode = relatedModulesCursor.getString(codeIndex);

          Bundle args = ModuleBundles.moduleArgs(currentModuleId, ixrivanCode);
          relatedModules.add(args);
        }
      }
      relatedModulesCursor.close();
      
      // Maps module id to series id to slice indexes. The TreeMaps and TreeSet keep modules,
      // series and slices in ascending order, which fixes the order of allSlices and of the
      // gallery items.
      TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>> modulesCollection =
        new TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>>();
      TreeMap<Integer, TreeSet<Integer>> slicesCollection;
      TreeSet<Integer> slices;

      // Keyed by series id alone; when several rows share a series, the last row read sets its
      // style.
      SparseArray<SliceStyle> slicesStyle =
        new SparseArray<>();

      // Counts slice rows per module and gives the size of that module's allSlices array.
      SparseIntArray slicesCount = new SparseIntArray();

      Cursor structureSlicesCursor = SuggestionQueries.getStructureSlices(
        FensaTorApplication.getDatabase(), structureId);
      int sliceIndex, seriesId;
      int fullSearchColumn, sliceIndexColumn, seriesIdColumn, moduleIdColumn,
        backgroundColorColumn;
      sliceIndexColumn = structureSlicesCursor.getColumnIndex("slice_index");
      seriesIdColumn = structureSlicesCursor.getColumnIndex("series_id");
      fullSearchColumn = structureSlicesCursor.getColumnIndex("full_search");
      moduleIdColumn = structureSlicesCursor.getColumnIndex("module_id");
      backgroundColorColumn = structureSlicesCursor.getColumnIndex("background_color");

      int moduleSliceCount;
      boolean fullSearch;
      String backgroundColor;

      while (structureSlicesCursor.moveToNext()) {
        sliceIndex = structureSlicesCursor.getInt(sliceIndexColumn);
        seriesId = structureSlicesCursor.getInt(seriesIdColumn);
        fullSearch = structureSlicesCursor.getInt(fullSearchColumn) != 0;
        moduleId = structureSlicesCursor.getInt(moduleIdColumn);
        backgroundColor = structureSlicesCursor.getString(backgroundColorColumn);

        slicesCollection = modulesCollection.get(moduleId);
        if (slicesCollection == null) {
          slicesCollection = new TreeMap<Integer, TreeSet<Integer>>();
          modulesCollection.put(moduleId, slicesCollection);
        }

        slices = slicesCollection.get(seriesId);
        if (slices == null) {
          slices = new TreeSet<Integer>();
          slicesCollection.put(seriesId, slices);
        }

        slices.add(sliceIndex);

        moduleSliceCount = slicesCount.get(moduleId, 0);
        moduleSliceCount++;
        slicesCount.put(moduleId, moduleSliceCount);

        slicesStyle.put(seriesId, new SliceStyle(fullSearch, backgroundColor));
      }
      structureSlicesCursor.close();

      // For each module, allSlices lists every slice in series order. Each gallery entry points
      // into this array through its index, which the viewer and the thumbnail task read via
      // filtered_indexes.
      Bundle args;
      for (Map.Entry<Integer, TreeMap<Integer, TreeSet<Integer>>> moduleSlices :
        modulesCollection.entrySet()) {
        moduleId = moduleSlices.getKey();
        ixrivanCode = FensaTorApplication.getModuleCode(moduleId);
        slicesCollection = moduleSlices.getValue();
        moduleSliceCount = slicesCount.get(moduleId);
        int[] allSlices = new int[moduleSliceCount];
        int cursor = 0;

        // Get all slices
        for (Map.Entry<Integer, TreeSet<Integer>> sliceInterval :
          slicesCollection.entrySet()) {
          for (Integer slice : sliceInterval.getValue()) {
            allSlices[cursor++] = slice;
          }
        }

        // Get the slices to display
        cursor = 0;
        // cursor is the offset of the current series within allSlices. For example, series of 3
        // and 5 slices start at offsets 0 and 3.
        for (Map.Entry<Integer, TreeSet<Integer>> sliceInterval :
          slicesCollection.entrySet()) {
          slices = sliceInterval.getValue();
          seriesId = sliceInterval.getKey();
          int count = slices.size();
          SliceStyle sliceStyle = slicesStyle.get(seriesId);

          // A full-search series adds one entry per slice, at indexes cursor to cursor+count-1.
          if (sliceStyle.fullSearch) {
            for (int i = 0; i < count; i++) {
              args = ModuleBundles.searchArgs(moduleId, ixrivanCode,
                null, i + cursor, allSlices, structureId, name, null,
                true, sliceStyle.backgroundColor, null);
              if ((imageModuleId != null) &&
                (imageModuleId.equals(moduleId))) {
                sameModuleSearchSlices.add(args);
              } else {
                otherModuleSearchSlices.add(args);
              }
            }
          } else {
            // Other series add only their middle slice. A series of 5 at offset 3 gives index 3 +
            // floor(2.5) = 5.
            sliceIndex = cursor + (int) Math.floor(count * 0.5f);

            args = ModuleBundles.searchArgs(moduleId, ixrivanCode,
              null, sliceIndex, allSlices, structureId, name, null, false,
              sliceStyle.backgroundColor, null);
            if ((imageModuleId != null) &&
              (imageModuleId.equals(moduleId))) {
              sameModuleSlices.add(args);
            } else {
              otherModuleSlices.add(args);
            }
          }

          cursor += count;
        }
      }

      // Filter icon and value come from the image module of the fragment, so they stay null when
      // no module was given.
      if (StructureInfosFragment.this.moduleId >= 0) {
        Cursor filterCursor = SuggestionQueries.getFilterIcons(FensaTorApplication.getDatabase(),
          FensaTorApplication.getAppLanguageId(), StructureInfosFragment.this.moduleId, structureId);
        if (filterCursor.moveToNext()) {
          filterIconName = filterCursor.getString(filterCursor.getColumnIndex("name"));
          filterValue = filterCursor.getString(filterCursor.getColumnIndex("value"));
        } else {
          filterIconName = null;
          filterValue = null;
        }
        filterCursor.close();
      } else {
        filterIconName = null;
        filterValue = null;
      }

      // One Bundle per translation row; pronunciation is stored as null when the column is null.
      Cursor translationsCursor =
        SuggestionQueries.getStructureTranslations(FensaTorApplication.getDatabase(), structureId);
      int langIndex = translationsCursor.getColumnIndex("lang");
      nameIndex = translationsCursor.getColumnIndex("name");
      int pronunciationIndex = translationsCursor.getColumnIndex("pronunciation");
      String itemName, pronunciationName;
      String lang;
      translations = new ArrayList<Bundle>(translationsCursor.getCount());
      while (translationsCursor.moveToNext()) {
        lang = translationsCursor.getString(langIndex);
        itemName = translationsCursor.getString(nameIndex);
        pronunciationName = null;
        if (!translationsCursor.isNull(pronunciationIndex)) {
          pronunciationName = translationsCursor.getString(pronunciationIndex);
        }

        translations.add(args = new Bundle());
        args.putString("lang", lang);
        args.putString("name", itemName);
        args.putString("pronunciation", pronunciationName);

        // The LA row supplies the italic Latin name used in the title.
        if ("LA".equals(lang)) {
          latinName = itemName;
        }
      }
      translationsCursor.close();

      // The title reads as name, then " - " with the italic Latin name if present, then the
      // patronym in parentheses if present, for example "Name - Latin (Patronym)".
      titleText.append(name);
      if (latinName != null) {
        titleText.append(" - ");
        StyleSpan italicStyleSpan = new StyleSpan(Typeface.ITALIC);
        SpannableString italicSpan = new SpannableString(latinName);
        italicSpan.setSpan(italicStyleSpan, 0, italicSpan.length(), 0);
        titleText.append(italicSpan);
      }
      if (patronym != null) {
        titleText.append(" (").append(patronym).append(")");
      }

      // With no hierarchy given, the list starts at the structure itself (position 0) and climbs
      // through getParentStructure until a structure has no parent.
      if (hierarchy == null) {
        int parentId;
        String parentName;

        hierarchy = new ArrayList<HierarchyElement>();
        hierarchyPosition = 0;

        Set<Integer> traversedIds = new HashSet<Integer>();
        Integer currentId = structureId;
        hierarchy.add(new HierarchyElement(structureId, name));
        traversedIds.add(currentId);

        // traversedIds stops the climb when a parent repeats. For example, 7 → 3 → 1 → 3 ends
        // after 1, leaving [7, 3, 1].
        while (currentId != null) {
          Cursor parentCursor = SuggestionQueries.getParentStructure(
            FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(), currentId);
          if (parentCursor.moveToNext()) {
            parentId =
              parentCursor.getInt(parentCursor.getColumnIndex("_id"));
            parentName =
              parentCursor.getString(parentCursor.getColumnIndex("name"));
            currentId = parentId;
            if (!traversedIds.contains(currentId)) {
              hierarchy.add(new HierarchyElement(parentId, parentName));
              traversedIds.add(currentId);
            } else {
              // Loop found, finish the loop by setting currentId to null
              currentId = null;
            }
          } else {
            currentId = null;
          }
          parentCursor.close();
        }

        // Writing the result into pendingArgs lets a later reload from onResume skip the walk.
        pendingArgs.putParcelableArrayList("search_hierarchy", hierarchy);
        pendingArgs.putInt("search_hierarchy_position", hierarchyPosition);
      }

      hierarchyText = buildHierarchyText(StructureInfosFragment.this.moduleId, hierarchy,
        hierarchyPosition);

      return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
      showResults(result);
    }

    /**
     * Does nothing if the task was cancelled or the fragment is no longer attached to an activity;
     * otherwise it shows the content and fills every section.
     */
    protected void showResults(Void result) {
      if (isCancelled() || (getActivity() == null)) {
        return;
      }

      progressBar.setVisibility(View.GONE);
      scrollView.setVisibility(View.VISIBLE);

      // Resets the galleries first, so sections with no results stay hidden.
      setupGalleries();

      boolean topGalleriesVisible = false;

      // Search slices come before plain slices in the same gallery, matching the GalleryAdapter
      // two-list order.
      if ((sameModuleSearchSlices.size() > 0) || (sameModuleSlices.size() > 0)) {
        moduleGalleryTitle.setVisibility(View.VISIBLE);
        moduleGalleryContent.setAdapter(
          new GalleryAdapter(getActivity(), sameModuleSearchSlices, sameModuleSlices));
        moduleGalleryContent.setOnItemClickListener(itemClickListener);

        moduleGalleryEmpty.setVisibility(View.GONE);
        moduleGalleryContent.setVisibility(View.VISIBLE);

        topGalleriesVisible = true;
      } else {
        moduleGalleryTitle.setVisibility(View.GONE);
        moduleGalleryEmpty.setVisibility(View.GONE);
        moduleGalleryContent.setVisibility(View.GONE);
      }

      if (relatedModules.size() > 0) {
        modulesGalleryTitle.setVisibility(View.VISIBLE);
        modulesGalleryContent.setAdapter(new GalleryAdapter(getActivity(), relatedModules));
        modulesGalleryContent.setOnItemClickListener(itemClickListener);
        modulesGalleryContent.setVisibility(View.VISIBLE);
      } else {
        modulesGalleryTitle.setVisibility(View.GONE);
        modulesGalleryContent.setVisibility(View.GONE);
      }

      // When an image module is set the title is shown and the gallery gets a 16dp left margin;
      // otherwise the title is hidden and the margin is 8dp. Only LinearLayout params are
      // adjusted.
      if ((otherModuleSearchSlices.size() > 0) || (otherModuleSlices.size() > 0)) {
        int margin;
        if (moduleId >= 0) {
          galleryLinksTitle.setVisibility(View.VISIBLE);
          margin = Math.round(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
              getResources().getDisplayMetrics()));
        } else {
          galleryLinksTitle.setVisibility(View.GONE);
          margin = Math.round(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
              getResources().getDisplayMetrics()));
        }
        ViewGroup.LayoutParams layoutParams = galleryLinksSwitcher.getLayoutParams();
        if ((layoutParams != null) &&
            (layoutParams instanceof LinearLayout.LayoutParams)) {
          LinearLayout.LayoutParams linearLayoutParams =
            (LinearLayout.LayoutParams) layoutParams;
          linearLayoutParams.setMargins(
            margin,
            linearLayoutParams.topMargin,
            linearLayoutParams.rightMargin,
            linearLayoutParams.bottomMargin);
          galleryLinksSwitcher.setLayoutParams(layoutParams);
        }
        galleryLinksContent.setAdapter(
          new GalleryAdapter(getActivity(), otherModuleSearchSlices, otherModuleSlices));
        galleryLinksContent.setOnItemClickListener(itemClickListener);

        galleryLinksEmpty.setVisibility(View.GONE);
        galleryLinksContent.setVisibility(View.VISIBLE);

        topGalleriesVisible = true;
      } else {
        galleryLinksTitle.setVisibility(View.GONE);
        galleryLinksEmpty.setVisibility(View.GONE);
        galleryLinksContent.setVisibility(View.GONE);
      }

      // The shared images heading shows when either slice gallery has items; the related modules
      // gallery alone does not show it.
      if (topGalleriesVisible) {
        imagesGalleryTitle.setVisibility(View.VISIBLE);
      } else {
        imagesGalleryTitle.setVisibility(View.GONE);
      }

      titleView.setText(titleText);

      // LOADING lets the invalidate listener size the new description once the WebView draws it.
      expandButton.setVisibility(View.GONE);
      expandButton.setTag(DescriptionContainer.EXPAND_STATUS.LOADING);

      if ((description != null) && !description.equals("")) {
        ViewGroup.LayoutParams params = descContent.getLayoutParams();
        // Height 0 hides the old text until the listener chooses the collapsed or wrap-content
        // height.
        params.height = 0;
        descContent.setLayoutParams(params);

        // The description is placed as raw HTML inside a paragraph with a transparent background,
        // so the dialog background shows through the WebView.
        String descriptionText = "<html>" +
          "<head>" +
          "<style type=\"text/css\"> " +
          "body, html {color:black;text-align:left;font-size:20;background-color:transparent} " +
          ".source {text-align:left;font-size:10;font-style:italic}" +
          "</style>" +
          "</head>" +
          "<body>" +
          "<p>" +
          description +
          "</p>" +
          "</body>" +
          "</html>";

        descContent.loadDataWithBaseURL(null, descriptionText, "text/html", "UTF-8", null);
        descEmpty.setVisibility(View.GONE);
        descContainer.setVisibility(View.VISIBLE);
      } else {
        descEmpty.setVisibility(View.VISIBLE);
        descContainer.setVisibility(View.GONE);
      }

      hierarchyView.setText(hierarchyText);

      // The filter row is shown only when a value was found; the icon is loaded by name through
      // ModuleManager.
      if (filterValue != null) {
        filterContent.setVisibility(View.VISIBLE);

        Bitmap categoryIcon = ModuleManager.loadCategoryIcon(filterIconName);
        filterIcon.setImageBitmap(categoryIcon);
        filterName.setText(filterValue);
      } else {
        filterContent.setVisibility(View.GONE);

        filterIcon.setImageDrawable(null);
        filterName.setText("");
      }

      // Rows are rebuilt on every load. Each reads "value [pronunciation]", or only the value when
      // there is no pronunciation.
      translationsContent.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      if (translations != null) {
        for (Bundle translation : translations) {
          String lang = translation.getString("lang");
          String value = translation.getString("name");
          String pronunciation = translation.getString("pronunciation");

          View itemView = inflater.inflate(
            R.layout.search_translation_item, translationsContent, false);
          TextView langView = (TextView) itemView.findViewById(R.id.lang);
          TextView valueView = (TextView) itemView.findViewById(R.id.value);

          langView.setText(lang);
          valueView.setText(value +
            (pronunciation == null ? "" : " [" + pronunciation + "]"));

          translationsContent.addView(itemView);
        }
      }

      // Returns to the top, since a reload from a hierarchy link reuses the scrolled view.
      scrollView.fullScroll(View.FOCUS_UP);
    }
  }

  /**
   * Loads one gallery thumbnail in the background and applies it only while its ImageView still
   * exists and still holds this task in its tag. args stays null until doInBackground starts,
   * which needsThumbnailReload uses to spot queued tasks.
   */
  static class ThumbnailTask extends AsyncTask<Bundle, Object, Drawable> {
    public Bundle args = null;
    /**
     * fullSearch stays true for module icons, so applyThumbnail gives those views the default
     * black background.
     */
    public boolean fullSearch = true;
    /**
     * Starts as black; a background_color that fails to parse leaves it black.
     */
    public Integer backgroundColor = Color.BLACK;
    public boolean thumbnailOnly = false;

    /**
     * A weak reference, so a pending task does not keep a recycled or destroyed row alive.
     */
    private final WeakReference<ImageView> viewRef;

    public ThumbnailTask(ImageView view, boolean thumbnailOnly) {
      this.viewRef = new WeakReference<ImageView>(view);
      this.thumbnailOnly = thumbnailOnly;
    }
    
    @Override
    protected Drawable doInBackground(Bundle... params) {
      return loadThumbnail(params);
    }

    protected Drawable loadThumbnail(Bundle... params) {
      Resources resources = FensaTorApplication.getAppContext().getResources();
      Drawable thumbnail = null;
      args = params[0];
      int moduleId = args.getInt("module_id");
      String moduleCode = args.getString("module_code");
      // Module icon mode: an IOException leaves the bitmap null and the drawable empty.
      if (thumbnailOnly) {
        Bitmap bitmap = null;
        try {
          bitmap = ModuleManager.loadIcon(moduleCode);
        } catch (IOException e) { }
        thumbnail = new BitmapDrawable(resources, bitmap);
      } else {
        // slice_index points into filtered_indexes, which holds the real slice id used to load the
        // thumbnail. For example, index 1 of {4, 9} loads slice 9.
        int sliceIndex = args.getInt("slice_index");
        int[] sliceIndexes = args.getIntArray("filtered_indexes");
        int sliceId =  sliceIndexes[sliceIndex];
        Bitmap bitmap = null;
        try {
          bitmap = ModuleManager.loadBitmap(moduleId, moduleCode, "thumb", "#images-",
            sliceId, ".jpg");
        } catch (MissingStorageException | ModuleMissingException e) { }

        fullSearch = args.getBoolean("full_search", true);

        // The stored color has no leading #, so one is added before parsing.
        String backgroundColor = args.getString("background_color", null);
        if (backgroundColor != null) {
          try {
            this.backgroundColor = Color.parseColor("#" + backgroundColor);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Slices of a series that is not full search get a stacked look. Two translucent color
        // squares (alpha 150 and 200) sit behind the image, which is drawn square on the
        // background color. The insets shift each layer, so the layers appear offset from one
        // another.
        if ((bitmap != null) && !args.getBoolean("full_search", true)) {
          int width = bitmap.getWidth();
          int height = bitmap.getHeight();
          // The square side is the larger dimension. For example, a 300x200 bitmap becomes 300x300
          // and is drawn at (0, 50) so it sits centered.
          int size = Math.max(width, height);

          Drawable[] layers = new Drawable[3];
          Drawable back;
          back = createColorDrawable(resources, size, size, this.backgroundColor);
          back.setAlpha(150);
          layers[0] = back;

          back = createColorDrawable(resources, size, size, this.backgroundColor);
          back.setAlpha(200);
          layers[1] = back;

          Bitmap mixedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
          Canvas mixedCanvas = new Canvas(mixedBitmap);
          mixedCanvas.drawColor(this.backgroundColor);
          mixedCanvas.drawBitmap(bitmap, 0.5f * (size - width), 0.5f * (size - height), null);

          Drawable foreground = new BitmapDrawable(resources, mixedBitmap);
          layers[2] = foreground;

          LayerDrawable layerDrawable = new LayerDrawable(layers);

          // layer, left, top, right, bottom
          layerDrawable.setLayerInset(0, 20, 20, 0, 0);
          layerDrawable.setLayerInset(1, 10, 10, 10, 10);
          layerDrawable.setLayerInset(2, 0, 0, 20, 20);

          thumbnail = layerDrawable;
        } else {
          // Full-search slices, and slices with no bitmap, use the image as is; the view
          // background then carries the series color.
          thumbnail = new BitmapDrawable(resources, bitmap);
        }
      }

      return thumbnail;
    }

    @Override
    protected void onPostExecute(Drawable image) {
      applyThumbnail(image);
    }

    /**
     * A cancelled task applies nothing. A task that is no longer the view's tag also applies
     * nothing, so a recycled row only shows the image of its latest arguments.
     */
    protected void applyThumbnail(Drawable image) {
      if (isCancelled()) {
        image = null;
      }
      ImageView imageView = viewRef.get();

      if ((imageView != null) && (image != null)) {
        ThumbnailTask task = StructureInfosFragment.getThumbnailTask(imageView);
        if (this == task) {
          // Apply image
          if (fullSearch) {
            // Full-search images get the series color as the view background. Layered images bring
            // their own color, so the view stays transparent.
            imageView.setBackgroundColor(backgroundColor);
          } else {
            imageView.setBackgroundColor(Color.TRANSPARENT);
          }
          imageView.setImageDrawable(image);
        }
      }
    }

    /**
     * Returns a drawable of a solid color at the given size. It serves as a backing layer for the
     * stacked slice look.
     */
    protected Drawable createColorDrawable(Resources resources,
                                           int width, int height, int color) {
      Bitmap mixedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas mixedCanvas = new Canvas(mixedBitmap);
      mixedCanvas.drawColor(color);
      return new BitmapDrawable(resources, mixedBitmap);
    }
  }

  /**
   * Builds the breadcrumb text from a hierarchy ordered from the structure upward. Each label is
   * inserted at the front, so [A, B, C] reads "C > B > A". Every element except the one at
   * position becomes a colored link that reloads the dialog with that element. The same list is
   * kept, with the link's index as the new position.
   */
  public Spannable buildHierarchyText(Integer moduleId,
                                      ArrayList<HierarchyElement> hierarchy,
                                      int position) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    int index = 0;
    int size=0;
    String label;
    Resources resources = FensaTorApplication.getAppContext().getResources();
    for (HierarchyElement element : hierarchy) {
      // Insertion at offset 0 moves the spans added earlier along with their text, so each span
      // stays on its own label.
      if (index > 0) {
        builder.insert(0, " > ");
      }
      size = element.label.length();
      label = element.label;
      builder.insert(0, label);
      // For example, with position 0 and [A, B, C], A is plain text. Tapping B loads B with
      // position 1, so B becomes the plain entry and A and C stay links.
      if (index != position) {
        final int elementIndex = index;
        builder.setSpan(
          new ClickableLinkMovementMethod.ColoredClickableSpan(
            resources,
            R.color.structure_hierarchy_item_color,
            R.color.structure_hierarchy_pressed_item_color,
            new View.OnClickListener() {
              protected int elementId = element.elementId;
              protected int boundModuleId = moduleId;
              protected ArrayList<HierarchyElement> boundHierarchy = hierarchy;
              protected int boundPosition = elementIndex;

              @Override
              public void onClick(View view) {
                // A negative module id is passed as null, so the reload runs without an image
                // module.
                loadStructure(ModuleBundles
                  .searchHierarchyArgs(
                    (boundModuleId >= 0) ? boundModuleId : null,
                    elementId, boundHierarchy, boundPosition));
              }
            }),
          0, size,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      index ++;
    }

    return builder;
  }
}
