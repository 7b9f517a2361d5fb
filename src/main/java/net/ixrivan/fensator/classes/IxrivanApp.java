/*
 * Holds the app-wide screen state as plain fields with getters and setters, shared through one
 * static object that getInstance builds on first use and that clearInstance or shutdown drops.
 * Most setters only store a value, but a few reset or derive others; setContrastMode, for example,
 * also clears the item array. The same object is the Runnable of a background thread:
 * restartWorker starts it, and run reads the bundle's labels.plist from the storage folder and
 * passes it to PlistLoader. Call setBundleName and setContext on the shared object before
 * restartWorker, because run reads both.
 */
package net.ixrivan.fensator.classes;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.ixrivan.fensator.parser.PlistLoader;
import net.ixrivan.fensator.ui.model.Category;
import net.ixrivan.fensator.ui.model.IndexEntry;
import net.ixrivan.fensator.ui.model.Item;
import net.ixrivan.fensator.ui.model.ModuleInfo;
import net.ixrivan.fensator.ui.model.Serie;

/**
 * Android builds its own Application object on launch, but most of the code shown reaches the
 * state through the static instance rather than through that object.
 */
public class IxrivanApp extends Application implements Runnable{

	/**
	 * Set lazily by getInstance and reset to null by clearInstance and shutdown, after which the
	 * next getInstance builds a fresh object with every field back to its default.
	 */
	private static IxrivanApp instance = null;

	private Context context;
	/**
	 * Static, so it outlives the instance: clearInstance does not reset it, and only onCreate
	 * writes it.
	 */
	private static Context appContext;
	private Serie[] categories; // catégories actuellement affichées
	private Category[] groups; // catégories sélectionnées
	private Item[] items; // items affichés pour la catégorie courante

	private int[] selectedIndices; 
	private int contrastMode; // mode de contraste actuellement sélectionné
	private String contrastName; // nom du contraste
	private String lastQuery; // derniere recherche demandée
	private int scrollPosition; // permet de conserver la position de l'item sélectionné
	private String theme;	// nom du theme actuellement sélectionné
	private int fontSize; // definit la taille de police d'une ligne de liste d'items
	private int lineSpacing; // definit l'espacement entre famille et nom latin
	private float density; // densité d'écran de device
	private float scaleFactor; // facteur de mise à l'échelle pour les listes d'images
	 
	/**
	 * Starts true, so isInitialized reports true until setInitialized(false) is called.
	 */
	private boolean initialized = true;
	private ArrayList recentList; // liste des derniers item sélectionnés

	private int gridColumns; // nombre de colonnes en mode grille
	/**
	 * Written only inside the synchronized restartWorker and stopWorker but read without a lock by
	 * getWorkerThread; volatile makes that read see the latest write.
	 */
	private volatile Thread workerThread; 
	private boolean loaded;
	private IndexStore indexStore; // index

	// gestion d'historique sur ecran des réglages
	private ArrayList history;	// historique de navigation sur réglages
	private String settingsKey; // détermine la clé de réglage enregistré sur device
	private int count;

	// données locales
	private String cacheKey;
	private String bundleName;
	private String dataPath = "inapp"; // "inapp" until a login's licence checks, then "ixrivan"
	private String dataDir;
	private String language;
	private int zoomLevel;
	
	private boolean	 online;
	private boolean active = true;
	private boolean visible;
	private IndexEntry selectedItem; // contient une entrée d'index

	private String region = "region";
	private String currentPackageInAppClicked; // id du package inapp cliqué.
	/**
	 * Fixed when the object is built and ends with a slash; run() appends ".ixrivan/" directly to
	 * it.
	 */
	private String storageDir = Environment.getExternalStorageDirectory() + "/Android/data/net.ixrivan.fensator/files/";
	private String langPhone; // language du téléphone (2 lettres)

	// datas disponibles locales
	private ModuleInfo[] entries; 

	private static final int MAX_ITEMS = 100; // nombre maximum de ligne de liste
	private static String appTag = "ixrivan";
	private static String inAppKey = "inapp";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored in a static field because onCreate runs on the object Android builds, which need
		// not be the one getInstance returns.
		appContext = getApplicationContext();
	}
	
	public final String getDataPath() {
		return dataPath;
	}

	public final void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	private static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Returns the stored object, or builds one with new when none is stored; a built object has
	 * not gone through onCreate, and its context stays null until setContext is called.
	 */
	public static IxrivanApp getInstance() {		
		if (instance == null)
			instance = new IxrivanApp();
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	public final ModuleInfo[] getEntries() {
		return this.entries;
	}

	public final void setEntries(ModuleInfo[] entries) {
		this.entries = entries;
	}
	
	public final Serie[] getCategories() {
		return this.categories;
	}

	public final void setCategories(Serie[] categories) {
		this.categories = categories;
	}

	public final int getContrastMode() {
		return this.contrastMode;
	}

	public final void setContrastMode(int contrastMode) {
		// Also resets contrastName to "contraste_default" and drops the item array, so any custom
		// contrast name must be set after this call, not before it.
		this.contrastMode = contrastMode;
		this.contrastName = "contraste_default";
		this.items = null;
	}

	/**
	 * Returns the theme field that setTheme writes; there is no separate title field.
	 */
	public final String getModuleTitle() {
		return this.theme;
	}
	public final void setTheme(String theme) {
		this.theme = theme;
	}
	

	public final String getBundleName() {
		return this.bundleName;
	}
	public final void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}
	
	public final int getZoomLevel() {
		
		// An unset zoom of 0 reads as 1, so callers never see zero; for example, 0 gives 1 and 3
		// gives 3.
		return (this.zoomLevel == 0)? 1:this.zoomLevel;
	}
	
	public final void setZoomLevel(int zoomlevel) {
		this.zoomLevel = zoomlevel;
	}
	public final String getSettingsKey() {
		return this.settingsKey ;
	}
	/**
	 * Builds the key from the count, so 2 gives "reglage_2".
	 */
	public final void setSettingsKey(int historyCount) {
		this.settingsKey = "reglage_" + historyCount;
	}
	
	public final Category[] getGroups() {
		return this.groups;
	}
	public final void setGroups(Category[] groups) {
		this.groups = groups ;
	}
	
	private boolean isInitialized() {
		return this.initialized;
	}
	
	public final void setInitialized(boolean init) {
		this.initialized = init;
	}
	
	private Item[] getItems() {
		return this.items;
	}
	/**
	 * Copies the list into a new array, casting each element to Item. An empty list gives a
	 * zero-length array, and an element that is not an Item throws ClassCastException before the
	 * field changes.
	 */
	public final void setItems(ArrayList items) {
		
		Item[] itemTemp = new Item[items.size()];
		for(int i=0; i< itemTemp.length; i++)
			itemTemp[i] = (Item) items.get(i);			
		this.items = itemTemp;
	}

	public final int getScrollPosition() {
		return this.scrollPosition;
	}
	public final void setScrollPosition(int position) {
		this.scrollPosition = position;
	}
	
	
	public final IndexStore getIndexStore() {
		return this.indexStore;
	}
	public final void setIndexStore(IndexStore indexStore) {
		this.indexStore = indexStore;
	}
	
	private Settings getSettings() {
		return this.settings;
	}
	private Settings settings;
	
	public final String getDataDirName() {
		return this.dataDir;
	}
	public final void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}
	
	public final void setSettings(Settings settings) {
		this.settings = settings;
	}
	
	/**
	 * Falls back to "en" when no language was set, logging an error once; the fallback is stored,
	 * so later calls return "en" without logging again.
	 */
	public final String getLangPhone() {
		if (this.langPhone == null)
		{
			Log.e("ApplicationFensator", "LangPhone is null -> en");
			this.langPhone = "en";
		}
		return this.langPhone;
	}

	public final int getFontSize() {
		return fontSize;
	}
	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public final int getLineSpacing() {
		return lineSpacing;
	}
	public final void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public final float getDensity() {
		return density;
	}
	public final void setDensity(float density) {
		this.density = density;
	}
	
	public final float getScaleFactor() {
		return scaleFactor;
	}
	public final void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}


	// par defaut 100
	public static int getMaxItems() {
		// Static and fixed at 100, so it is the same whatever instance exists.
		return MAX_ITEMS;
	}
	
	public final String getCacheKey() {
		return this.cacheKey;
	}
	public final void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	public final String getRegion() {
		return this.region;
	}
	public final void setRegion(String region) {
		this.region = region;
	}
	
	public final int getGridColumns() {
		return this.gridColumns;
	}
	public final void setGridColumns(int gridColumns) {
		this.gridColumns = gridColumns;
	}

	public final ArrayList getRecentList() {
		return this.recentList;
	}
	public final void setRecentList(ArrayList recentList) {
		this.recentList = recentList;
	}

	public final boolean isOnline() {
		return this.online;
	}
	public final void setOnline(boolean onLine) {
		this.online = onLine;
	}	
	
	public final void setLangPhone(String langPhone) {
		this.langPhone = langPhone;
	}
	
	public final String getLanguage() {
		return this.language;
	}


	public final void setLanguage(String language) {
		this.language = language;
	}

	public final String getContrastName() {
		return this.contrastName;
	}

	public final void setContrastName(String contrastName) {
		this.contrastName = contrastName;
	}


	public final void setContext(Context context) {
		this.context = context;
	}


	public final Thread getWorkerThread() {
		return this.workerThread;
	}


	/**
	 * When a thread exists, stopWorker clears the field and interrupts it, and the recursive call
	 * then finds null and starts a new thread. The recursion is only one level deep, because
	 * stopWorker always leaves the field null and the lock is reentrant.
	 */
	public synchronized void restartWorker() {
		
		if (this.workerThread == null)
		{
			this.workerThread =  new Thread(this);
			this.workerThread.start();
		}
		else
		{
			stopWorker();
			restartWorker();
		}
	}
	
	/**
	 * Clears the field before interrupting, so getWorkerThread already returns null. Interrupt
	 * only sets a flag, so the old thread runs on until run returns unless the code it calls
	 * reacts to the flag.
	 */
	private synchronized void stopWorker() {
		if (this.workerThread != null)
		{
			Thread moribund = this.workerThread;
			this.workerThread = null;
			moribund.interrupt();
		}
	}
	
	@Override
	public void run() {
		// traitement des données locales
		
		File labelsFile;
		FileInputStream fis;

		// The bundle name comes from getInstance(), not this; e.g. bundle "x" gives storageDir +
		// ".ixrivan/x.bundle/labels.plist", and a null name gives "null.bundle".
		labelsFile = new File(this.storageDir + ".ixrivan/" + IxrivanApp.getInstance().getBundleName() +".bundle/" + "labels.plist");
		
		try {
			fis = new FileInputStream(labelsFile);

			PlistLoader plistLoader = new PlistLoader();
			// Parses with this object's context, which is null unless setContext was called first.
			plistLoader.load(fis,this.context);

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		}
		
	}
	

	public final boolean isLoaded() {
		return this.loaded;
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public String getCurrentPackageInAppClicked() {
		return this.currentPackageInAppClicked;
	}

	public void setCurrentPackageInAppClicked(String currentPackageInAppClicked) {
		this.currentPackageInAppClicked = currentPackageInAppClicked;
	}

	private boolean ready;
	public final boolean isReady() {
		return this.ready;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	public final IndexEntry getSelectedItem() {
		return this.selectedItem;
	}

	public final void setSelectedItem(IndexEntry selectedItem) {
		this.selectedItem = selectedItem;
	}

	public final int[] getSelectedIndices() {
		return this.selectedIndices;
	}

	public final void setSelectedIndices(int[] selectedIndices) {
		this.selectedIndices = selectedIndices;
	}

	public final ArrayList getHistory() {
		return this.history;
	}
	public final void setHistory(ArrayList history) {
		this.history = history;
	}


	public final int  getCount() {
		return this.count;
	}
	
	public final void  setCount(int count) {
		this.count = count;
	}

	public final boolean  isVisible() {
		return this.visible;
	}
	
	public final void  setVisible(boolean visible) {
		this.visible = visible;
	}


	public final String getLastQuery() {
		return this.lastQuery;
	}


	public final void setLastQuery(String lastQuery) {
		this.lastQuery = lastQuery;
	}
	
	public final String getStorageDir() {
		return this.storageDir;
	}

	public final boolean isActive() {
		return this.active;
	}


	public final void setActive(boolean active) {
		this.active = active;
	}

	// Values of the shown series that no other field holds.
	private String backgroundColor; // "FFFFFF" for a white background
	private int imageCount; // number of images of the shown series
	private boolean purchased; // the shown module is bought
	/**
	 * Starts true, so the first check after the object is built asks for the search list to be
	 * read.
	 */
	private boolean searchListDirty = true; // the search list must be read again

	public final String getBackgroundColor() {
		return this.backgroundColor;
	}

	public final void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public final int getImageCount() {
		return this.imageCount;
	}

	public final void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public final boolean isPurchased() {
		return this.purchased;
	}

	public final void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public final boolean isSearchListDirty() {
		return this.searchListDirty;
	}

	public final void setSearchListDirty(boolean searchListDirty) {
		this.searchListDirty = searchListDirty;
	}

	/**
	 * Stops the worker and drops the shared object.
	 */
	public static void shutdown() {
		// Stops the worker only when an object exists. clearInstance then runs either way, so
		// calling shutdown twice does no harm.
		if (instance != null) {
			instance.stopWorker();
		}
		clearInstance();
	}
}
