/*
 * Builds the home screen that lists image modules. Depending on IxrivanApp.isOnline(), they appear
 * either as sortable grids of grouped items or as a flat list with separators. It also keeps an
 * account session: the login dialog sends credentials through LoginTask, handleLoginResponse
 * checks an MD5 hash and an RSA signature, and the accepted timestamp, uid and signature are saved
 * to default preferences so onResume can re-verify them on every return. The data path string
 * shared through IxrivanApp switches between "ixrivan" (logged in, billing dropped) and "inapp"
 * (billing service attached, demo icons for unpurchased items), and refreshIcons redraws icons
 * after each switch.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.widget.ActionItem;
import net.ixrivan.fensator.widget.ActionPopup;
import net.ixrivan.fensator.network.HttpRequest;
import net.ixrivan.fensator.network.LoginUtils;
import net.ixrivan.fensator.database.InAppManager;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.inapp.BillingHelper;
import net.ixrivan.fensator.inapp.BillingService;
import net.ixrivan.fensator.ui.model.ModuleInfo;
import net.ixrivan.fensator.ui.model.RegionGroup;
import net.ixrivan.fensator.ui.model.RegionItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most UI fields are assigned only in onCreate after setContentView, so handlers such as
 * onClickLogout, showLoggedIn and refreshIcons assume onCreate has run that far; the prefs field
 * is assigned only after the session buttons are looked up.
 */
public class HomeActivity extends IxrivanActivity {

	/**
	 * Log tag for the icon-decoding and lifecycle messages.
	 */
	private static String TAG = "HOME";

	private static final int  WEEK_IN_SECONDS = 604800; // 3600sec * 24h * 7days

	/**
	 * Equals 1,296,000 seconds; the rating prompt waits at least this long after lastPopUpRate.
	 */
	private static final int RATE_DELAY_SECONDS = 15 * 24 * 3600;// 15 jours

	private Button btnTriRegion;
	private Button btnTriType;

	/**
	 * Read by refreshIcons, which hides infoButton and shows infoText only when both are non-null.
	 */
	public  TextView infoText;
	public  Button infoButton;

	LinearLayout moduleLayout;
	LinearLayout gridContainer;
	
	Handler uiHandler = new Handler();

	SharedPreferences prefs;
	
	ImageButton inAppIcon;
	private ImageView inAppSeparator;
	
	ActionPopup purchasePopup;

	/**
	 * Created together with billingObserver and billingService in onCreate, and again in
	 * onClickLogout, whenever the data path is "inapp"; billingService otherwise keeps its default
	 * null, which is why every unbind is preceded by a check that the path is "inapp".
	 */
	private Handler billingHandler;
	private BillingObserver billingObserver;
	BillingService billingService;
	
	private Button loginButton;
	private Button logoutButton;
	private TextView welcomeText;
	
	String[] productIds;
	
	/**
	 * Checked by onDestroy; when true, destruction marks the app active, shuts it down and exits
	 * the process.
	 */
	boolean exitRequested;
	boolean purchaseStarted;
	
	/**
	 * lastLogin is written to the loginLastConnection preference when a login response is
	 * accepted.
	 */
	String lastLogin;
	String lastPassword;
	
	/**
	 * Either "region" or "type"; chooses the grouping that populateInAppGrid loads and which sort
	 * button is drawn pressed. Initialised from IxrivanApp.getRegion() and saved back through
	 * setRegion when the user switches.
	 */
	private String triMode;
    /**
     * Ids passed to showDialog and turned into info dialogs by onCreateDialog.
     */
    private static final int CONNECTION_ERROR_DIALOG = 1;
    private static final int NOT_SUPPORTED_DIALOG = 2;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// If the app instance already reports active, the activity closes before inflating
		// anything; onDestroy sets this flag just before a requested shutdown, so a recreation
		// after that point finishes at once.
		if(IxrivanApp.getInstance().isActive()) {
			Log.e(TAG, "Force close activity : " + getLocalClassName());
			finish();
		} else {
			
			setContentView(R.layout.home);


			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// The rating prompt needs all three conditions: more than RATE_DELAY_SECONDS since
			// lastPopUpRate, at least 10 launches in nbFoisLance, and canProposeRate still true.
			// When lastPopUpRate was never stored its default is the current time, so now +
			// 1,296,000 < now is false and the prompt cannot appear until a timestamp has been
			// saved.
			Long lastPopUp = prefs.getLong("lastPopUpRate", System.currentTimeMillis()/1000);
			int nbLance = prefs.getInt("nbFoisLance", 1);
			boolean canPropose = prefs.getBoolean("canProposeRate", true);

			Long TstampTry = System.currentTimeMillis() / 1000;
			if((lastPopUp+RATE_DELAY_SECONDS < TstampTry ) && nbLance >=10 && canPropose) {

				// Not cancelable, so the user must pick rate, decline or remind; each of the three
				// listeners is given prefs.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.textRate)
				.setCancelable(false)
				.setPositiveButton(R.string.rate, new RateYesListener(this, prefs))
				.setNegativeButton(R.string.noRate, new RateNoListener(this, prefs))
				.setNeutralButton(R.string.remindRate, new RateLaterListener(this, prefs));
				builder.show();

			}
			
			// Online mode builds the sorted grid inside gridContainer, otherwise the flat module
			// list goes into moduleLayout; only one of these fields is set here, and refreshIcons
			// checks each for null before walking it.
			if(IxrivanApp.getInstance().isOnline()) {
				
				triMode = IxrivanApp.getInstance().getRegion();
				
				gridContainer = (LinearLayout) findViewById(R.id.linearLayoutGridView);

				btnTriRegion = (Button) findViewById(R.id.btn_triR);
				btnTriType = (Button) findViewById(R.id.btn_triM);

				populateInAppGrid();

			} else {

				moduleLayout = (LinearLayout) findViewById(R.id.module_LinearLayout);

				populateModulesBackup();
			}

			// All three runnables go to one handler with the same 150 ms delay, so they run after
			// onCreate returns and in posting order: OpenInAppRunnable (if requested), then
			// InitRunnable, then PostStartupRunnable.
			Handler handler = new Handler();
			InitRunnable initRunnable = new InitRunnable(this);
			OpenInAppRunnable openInAppRunnable = new OpenInAppRunnable(this);

			inAppIcon = (ImageButton) findViewById(R.id.icone_inapp);
			inAppSeparator = (ImageView) findViewById(R.id.barsep_inapp);
			
			loginButton = (Button) findViewById(R.id.btn_login);
			logoutButton = (Button) findViewById(R.id.btn_logout);
			welcomeText = (TextView) findViewById(R.id.welcomeUser);
			
			// A data path of "ixrivan" means a session is already active, so the logged-in header
			// is shown; any other value shows the purchase icon and the login button instead.
			if(IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
				showLoggedIn();
			} else {
				inAppIcon.setVisibility(Button.VISIBLE);
				inAppSeparator.setVisibility(ImageView.VISIBLE);
				
				loginButton.setVisibility(Button.VISIBLE);
				logoutButton.setVisibility(Button.GONE);
				welcomeText.setVisibility(TextView.GONE);
			}

			Bundle extras = getIntent().getExtras();
			// The extra is removed after scheduling, so later reads of this same Intent do not
			// schedule OpenInAppRunnable again.
			if(extras != null && extras.containsKey("openInApp")) {
				if(getIntent().getBooleanExtra("openInApp", false)){
					handler.postDelayed(openInAppRunnable, 150);
					getIntent().removeExtra("openInApp");
				}
			}
			handler.postDelayed(initRunnable, 150);

			// Stores prefs in the field that onClickLogout later uses; inside onCreate the local
			// prefs declared above shadows this field.
			SharedPreferences prefs_on_Create = PreferenceManager.getDefaultSharedPreferences(this);
			this.prefs = prefs_on_Create;
			
			// Initialisation IN APP
			if(IxrivanApp.getInstance().getDataPath().equals("inapp")) {
				
				billingHandler = new Handler();
				billingObserver = new BillingObserver(this, billingHandler);
				billingService = new BillingService();
				billingService.attach(this);
				
					// Flag for a null Market pref reset for the pop-up.
					SharedPreferences.Editor prefEdit = prefs.edit();
					prefEdit.putBoolean("errorNullMarket", false);
					prefEdit.commit();					
					BillingHelper.register(billingObserver);
					// When billing is not supported, CONNECTION_ERROR_DIALOG is shown, but setup
					// continues and restorePurchases can still run.
					if (!billingService.checkBillingSupported()) {
						showDialog(CONNECTION_ERROR_DIALOG);
					}
					// Si on est pas encore montré en tant qu'acheteur
					if(!prefs.getBoolean("restore_done_3", false)) {
						restorePurchases();
					}
			}

			handler.postDelayed(new PostStartupRunnable(this), 150);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-validates the stored session each time the activity resumes. The signed payload is
		// deviceId, uid and timestamp concatenated as strings; for deviceId "d1", uid 42 and
		// timestamp 1000 it is "d1421000". Success requires a valid SHA1withRSA signature and a
		// timestamp within one week either side of now.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Missing preferences give timestamp 0 and an empty signature; a zero timestamp skips
		// verification and directly ends an "ixrivan" session.
		Long timestamp = pref.getLong("timestampLastConnection", 0);
		Long uid = pref.getLong("uid", 0);;
		String deviceId = LoginUtils.getDeviceId(this);
		String name = pref.getString("nameUser", "user");
		String signature = pref.getString("signature", ""); 

		IxrivanApp.getInstance().setLastQuery(name);

		// Current time in whole seconds, the same unit as the stored timestamp and
		// WEEK_IN_SECONDS.
		Long TstampTry = Long.parseLong(String.valueOf(System.currentTimeMillis())) / 1000;

		try {
			if(timestamp>0){

				PublicKey pbK = null;

				String data = deviceId + uid + timestamp ;

				X509EncodedKeySpec privKeyPubSpec = null;
				byte[] encoded_sign = null;

				// Both branches build an X.509 key spec from the embedded Base64 text and decode
				// the stored signature; they differ only in which Base64.decode overload they
				// call.
				if (Build.VERSION.SDK_INT < 8) {									
					//from DER
					String publicKeySend = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMRpx55gAFZQEhz0IJr4g6hU49iL08tsOq62if1wN5niZriYv/iHCkY2CzDsiprYn/7zS4DlfESH4iVO/DNOM/sCAwEAAQ";
					byte [] publicKeyToDecode = Base64.decode(publicKeySend, Base64.DEFAULT);
					privKeyPubSpec = new X509EncodedKeySpec(publicKeyToDecode);
					// Signature 				
					encoded_sign = Base64.decode(signature, Base64.DEFAULT);					 
				} else {
					privKeyPubSpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMRpx55gAFZQEhz0IJr4g6hU49iL08tsOq62if1wN5niZriYv/iHCkY2CzDsiprYn/7zS4DlfESH4iVO/DNOM/sCAwEAAQ".getBytes(),Base64.DEFAULT));
					// Signature 				
					encoded_sign = Base64.decode(signature.getBytes(), Base64.DEFAULT);
				}


				//	Get a KeyFactory object that generates keys based on the RSA algorithim.
				KeyFactory kf = KeyFactory.getInstance("RSA");
				pbK = kf.generatePublic( privKeyPubSpec );				

				//	Verify a signature by initializing the Signature object for verification.
				Signature verify = Signature.getInstance("SHA1withRSA");
				verify.initVerify(pbK);
				verify.update(data.getBytes());
				boolean verifies = verify.verify(encoded_sign );


				// With stored timestamp T, now must lie strictly between T - 604800 and T +
				// 604800, so a session older than seven days, or dated more than seven days ahead,
				// is rejected even when its signature is valid.
				if(verifies == true &&  timestamp+WEEK_IN_SECONDS>TstampTry && timestamp-WEEK_IN_SECONDS<TstampTry ) {


					// Switching to "ixrivan" drops billing first, because billingService exists
					// only on the "inapp" path.
					if(IxrivanApp.getInstance().getDataPath().equals("inapp")) {
						BillingHelper.unregister();
						billingService.unbind();
					}
					IxrivanApp.getInstance().setDataPath("ixrivan");
					showLoggedIn();
				} else { // Signature invalide //
					
					// Zeroing the timestamp sends the next check straight to the zero-timestamp
					// branch without any signature work.
					SharedPreferences.Editor prefEdit = pref.edit();
					prefEdit.putLong("timestampLastConnection" ,0);
					prefEdit.commit();
					// onClickLogout is called only while a session is active, since it re-attaches
					// billing and resets the data path to "inapp".
					if (IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
						onClickLogout(logoutButton);
					}
				}
			} else { // Timestamp nul => ON SE DECONNECTE !
				if(IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
					onClickLogout(logoutButton);
				}
			}

		} catch (Exception e) {
			SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putLong("timestampLastConnection" ,0);
			prefEdit.commit();
			
			if(IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
				onClickLogout(logoutButton);
			}
			
			e.printStackTrace();
		}
	}


	/**
	 * Derives a status bar height from the visible display frame: in online mode it is the display
	 * height minus the frame's bottom, otherwise the frame's top. The result is passed to
	 * IxrivanApp.setGridColumns.
	 */
	@SuppressWarnings("deprecation")
	void computeStatusBarHeight() {

		Rect rect = new Rect();
	    Window win = getWindow();
	    win.getDecorView().getWindowVisibleDisplayFrame(rect);
	    
	    String tmp = rect.height() + " - " + rect.bottom + " - " + getWindowManager().getDefaultDisplay().getHeight();
	    
	    int statusBarHeight = 0;
		if(IxrivanApp.getInstance().isOnline()) {
			statusBarHeight = getWindowManager().getDefaultDisplay().getHeight() - rect.bottom;
		} else {
			statusBarHeight = rect.top;
		}

		int contentViewTop = win.findViewById(android.R.id.content).getTop();
		int titleBarHeight = contentViewTop - statusBarHeight;

		IxrivanApp.getInstance().setGridColumns(statusBarHeight);
		
		String titlesize = "StatusBar Height= " + statusBarHeight + " , TitleBar Height = "+titleBarHeight;		
	}


	/**
	 * Looks up the grid views again and rebuilds the grid; populateInAppGrid only appends, so any
	 * children already in gridContainer stay in front of the new ones.
	 */
	private void initGridViews(){

		gridContainer = (LinearLayout) findViewById(R.id.linearLayoutGridView);
		btnTriRegion = (Button) findViewById(R.id.btn_triR);
		btnTriType = (Button) findViewById(R.id.btn_triM);				

		populateInAppGrid();

	}

	/**
	 * Fills moduleLayout with one row per module from IxrivanApp.getEntries(), first loading the
	 * modules through InAppManager when none are cached. Each row is a list_element layout whose
	 * children are read by position: icon, name, count text, progress bar.
	 */
	private void populateModulesList(){

		moduleLayout = (LinearLayout) findViewById(R.id.module_LinearLayout);

		LayoutInflater li = LayoutInflater.from(this);
		if (IxrivanApp.getInstance().getEntries() == null){
			InAppManager inApp = new InAppManager(this);
			inApp.open();
			inApp.loadModules();
			inApp.close();
		}

		final ModuleInfo[] modules = IxrivanApp.getInstance().getEntries();
		Bitmap btp = null;

		for (int i = 0; i < modules.length; i++) {
			ModuleInfo m = modules[i];
			RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.list_element,	moduleLayout, false);

			ImageView iconView = (ImageView) rl.getChildAt(0);
			TextView nameView = (TextView) rl.getChildAt(1);
			TextView countView = (TextView) rl.getChildAt(2);
			ProgressBar pb = (ProgressBar) rl.getChildAt(3);

			String iconPath;
			// Unpurchased modules on the "inapp" path show the demo asset; a module with icon name
			// "x" uses "icons/x-icon-demo.gif" instead of "icons/x-icon.gif".
			if("inapp".equals(IxrivanApp.getInstance().getDataPath()) && !m.isPurchased()) {
				iconPath = "icons/"+m.getIconName()+"-icon-demo.gif";
			} else {
				iconPath = "icons/"+m.getIconName()+"-icon.gif";
			}

			btp = null;
			// On OutOfMemoryError, decoding is retried once after System.gc(); if both attempts
			// fail, or the asset is missing, the row keeps the layout's default icon.
			try {
				btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError : " + e.toString());
				e.printStackTrace();
				System.gc();
				try {
					btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
				} catch (IOException e2) {
					Log.e(TAG, e2.toString());
				} catch (OutOfMemoryError e2) {
					Log.e(TAG, "Resume OutOfMemoryError failed : " + e2.toString());
					e2.printStackTrace();
					btp = null;
				}
			}

			if(iconView!=null && btp!=null){
				iconView.setImageBitmap(btp);
			}

			nameView.setText(m.getName());

			// Count text example: 5 images in 2 series gives the ImageCount text for 5 followed by
			// the Series text for 2 in parentheses; 1 image in 1 series gives ImageCount1 alone.
			if (m.getImageCount() == 1 && m.getSeriesCount() == 1) 
			{
				countView.setText(R.string.ImageCount1);
			} 
			else if (m.getImageCount() == 1)
			{
				countView.setText(getString(R.string.ImageCount1) + " (" + getString(R.string.Series, m.getSeriesCount()) + ")");
			} 
			else if (m.getSeriesCount() == 1)
			{
				countView.setText(getString(R.string.ImageCount,m.getImageCount()));
			} 
			else 
			{
				countView.setText(getString(R.string.ImageCount, m.getImageCount())+" ("	+ getString(R.string.Series, m.getSeriesCount()) + ")");
			}

			// The module id becomes the row's tag. The listener depends on the series count: more
			// than one series uses SeriesClickListener, otherwise SingleClickListener, and both
			// get the row's progress bar.
			rl.setTag(m.getId());
			OnClickListener oc = null;
			if (m.getSeriesCount() > 1) 
			{
				oc = new SeriesClickListener(this, pb);
			} else {
				oc = new SingleClickListener(this, pb);
			}
			rl.setOnClickListener(oc);

			// A separator image is added before every row except the first, so n modules give 2n -
			// 1 children; refreshIcons skips the separators by counting only RelativeLayout
			// children.
			if (i != 0) {
				ImageView image = new ImageView(this);
				image.setScaleType(ScaleType.FIT_XY);
				image.setImageResource(R.drawable.trait_de_separation);		
				RelativeLayout.LayoutParams ila = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				moduleLayout.addView(image, ila);
			}


			moduleLayout.addView(rl);
		}
	}

	/**
	 * Builds the same rows as populateModulesList, except that moduleLayout must already be set
	 * (onCreate does this on the non-online path) and each asset stream is closed after decoding.
	 */
	private void populateModulesBackup(){
		LayoutInflater li = LayoutInflater.from(this);
		if (IxrivanApp.getInstance().getEntries() == null){
			InAppManager inApp = new InAppManager(this);
			inApp.open();
			inApp.loadModules();
			inApp.close();
		}

		final ModuleInfo[] modules = IxrivanApp.getInstance().getEntries();
		Bitmap btp = null;

		for (int i = 0; i < modules.length; i++) {
			ModuleInfo m = modules[i];
			RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.list_element,	moduleLayout, false);

			ImageView iconView = (ImageView) rl.getChildAt(0);
			TextView nameView = (TextView) rl.getChildAt(1);
			TextView countView = (TextView) rl.getChildAt(2);
			ProgressBar pb = (ProgressBar) rl.getChildAt(3);

			String iconPath;
			if("inapp".equals(IxrivanApp.getInstance().getDataPath()) && !m.isPurchased()) {
				iconPath = "icons/"+m.getIconName()+"-icon-demo.gif";
			} else {
				iconPath = "icons/"+m.getIconName()+"-icon.gif";
			}

			btp = null;
			try {
				InputStream in = this.getAssets().open(iconPath);
				btp = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
				in.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError : " + e.toString());
				e.printStackTrace();
				System.gc();
				try {
					InputStream in = this.getAssets().open(iconPath);
					btp = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
					in.close();
				} catch (IOException e2) {
					Log.e(TAG, e2.toString());
				} catch (OutOfMemoryError e2) {
					Log.e(TAG, "Resume OutOfMemoryError failed : " + e2.toString());
					e2.printStackTrace();
					btp = null;
				}
			}

			if(iconView!=null && btp!=null){
				iconView.setImageBitmap(btp);
			}

			nameView.setText(m.getName());

			if (m.getImageCount() == 1 && m.getSeriesCount() == 1) 
			{
				countView.setText(R.string.ImageCount1);
			}
			else if (m.getImageCount() == 1)
			{
				countView.setText(getString(R.string.ImageCount1) + " (" + getString(R.string.Series, m.getSeriesCount()) + ")");
			}
			else if (m.getSeriesCount() == 1)
			{
				countView.setText(getString(R.string.ImageCount, m.getImageCount()));
			}
			else
			{
				countView.setText(getString(R.string.ImageCount, m.getImageCount()) + " ("+ getString(R.string.Series, m.getSeriesCount()) + ")");
			}

			rl.setTag(m.getId());
			OnClickListener oc = null;
			if (m.getSeriesCount() > 1)
			{
				oc = new SeriesClickListener(this, pb);
			} else {
				oc = new SingleClickListener(this, pb);
			}
			rl.setOnClickListener(oc);

			if (i != 0) {
				ImageView image = new ImageView(this);
				image.setScaleType(ScaleType.FIT_XY);
				image.setImageResource(R.drawable.trait_de_separation);		
				RelativeLayout.LayoutParams ila = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				moduleLayout.addView(image, ila);
			}

			moduleLayout.addView(rl);
		}
	}

	/**
	 * For each group from getRecentList(), appends a bold white header TextView followed by a
	 * GridView of item_home cells, first loading the groups for the current triMode when no
	 * entries are cached. Callers that rebuild must clear gridContainer beforehand, as
	 * onClickTrieR and onClickTrieM do.
	 */
	@SuppressWarnings("deprecation")
	private void populateInAppGrid(){
		LayoutInflater li = LayoutInflater.from(this);
		if (IxrivanApp.getInstance().getEntries() == null){
			InAppManager inApp = new InAppManager(this);
			inApp.open();
			inApp.loadGroups(triMode);
			inApp.close();			
		}

		// The active sort button gets the pressed background. Its 7 dp padding is set again
		// afterwards because changing a background can replace a view's padding.
		if("region".equals(triMode)){
			btnTriRegion.setBackgroundResource(R.drawable.bt_down);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
			btnTriRegion.setPadding(padding, padding, padding, padding);
		} else{
			btnTriType.setBackgroundResource(R.drawable.bt_down);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
			btnTriType.setPadding(padding, padding, padding, padding);
		}

		List<RegionGroup> list =  IxrivanApp.getInstance().getRecentList() ;
		Bitmap btp = null;

		GridView gridView = null;
		for (int i = 0; i < list.size(); i++) {

			TextView textView = new TextView(this);

			// Group keys map to fixed header strings; a key outside R_1..R_3 and T_1..T_4 leaves
			// the header blank, but its grid is still added.
			if ("R_1".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.R_1);
			}
			else if ("R_2".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.R_2);
			}
			else if ("R_3".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.R_3);
			}
			else if ("T_1".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.T_1);
			} 
			else if ("T_2".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.T_2);
			} 
			else if ("T_3".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.T_3);
			}
			else if ("T_4".equals(list.get(i).getKey()))
			{
				textView.setText(R.string.T_4);
			}

			// Insets are 60 dp left and 20 dp top. The text size is converted to pixels and passed
			// with COMPLEX_UNIT_PX, so it stays 20 dp at every density.
			textView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0,0);
			textView.setTextColor(Color.WHITE);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));

			ArrayList<View> views = new ArrayList<View>();
			for (int j = 0; j < list.get(i).getItems().size(); j++) {

				RegionItem m = list.get(i).getItems().get(j);

				// attachToRoot is false, so the parent only supplies layout params; it is null for
				// the first group and the previous group's GridView after that.
				RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.item_home, gridView, false);

				ImageView iconView = (ImageView) rl.getChildAt(0);
				TextView nameView = (TextView) rl.getChildAt(1);
				TextView commentView = (TextView) rl.getChildAt(2);

				String iconPath;
				// Same demo-icon rule as the list, but using the 2x PNG assets.
				if("inapp".equals(IxrivanApp.getInstance().getDataPath()) && !m.isPurchased()) {
					iconPath = "icons/"+m.getIconName()+"-icon-demo2x.png";
				} else {
					iconPath = "icons/"+m.getIconName()+"-icon2x.png";
				}

				btp = null;
				try {
					InputStream in = this.getAssets().open(iconPath);
					btp = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError : " + e.toString());
					e.printStackTrace();
					System.gc();
					try {
						InputStream in = this.getAssets().open(iconPath);
						btp = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
						in.close();
					} catch (IOException e2) {
						Log.e(TAG, e2.toString());
					} catch (OutOfMemoryError e2) {
						Log.e(TAG, "Resume OutOfMemoryError failed : " + e2.toString());
						e2.printStackTrace();
						btp = null;
					}
				}

				if(iconView!=null && btp!=null){
					iconView.setImageBitmap(btp);
				}

				nameView.setText(m.getName());
				commentView.setText(m.getComment());

				// The item id tag lets refreshIcons find this cell again with findViewWithTag.
				rl.setTag(m.getId());

				views.add(rl);

			}

			// Each group gets a new GridView; its cells are prebuilt above and served by
			// GroupAdapter.
			gridView = new GridView(this);		

			gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setVerticalSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
			gridView.setHorizontalSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
			gridView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0);
			gridView.setGravity(Gravity.CENTER);

			// The grid gets a fixed height sized for all its rows. Columns are estimated as
			// ceil((screen width - 10 dp) / 290 dp) and rows as ceil(items / columns), at 120 dp
			// per row. For example, at density 1 on a 1280 px screen, 1270 / 290 = 4.38, which
			// gives 5 columns; 12 items then need 3 rows, for a height of 360 px.
			int rows = (int) Math.ceil((float)views.size() / (float) Math.ceil((Float.valueOf(getWindowManager().getDefaultDisplay().getWidth()- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()))/TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics()))));
			int height = (int) (rows  * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

			gridView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, height));
			gridView.setAdapter(new GroupAdapter(views));

			// Item clicks in every group's grid go to a RegionItemClickListener.
			OnItemClickListener oc = new RegionItemClickListener(this);
			gridView.setOnItemClickListener(oc);

			gridContainer.addView(textView);
			gridContainer.addView(gridView);
		}
	}	

	/**
	 * Uses the same column, row and height formula as populateInAppGrid; for nbItem 7 with 5
	 * estimated columns it returns 2 rows of 120 dp, converted to pixels.
	 */
	private int computeGridHeight(int nbItem){

		int rows = (int) Math.ceil((float)nbItem / (float) Math.ceil((Float.valueOf(getWindowManager().getDefaultDisplay().getWidth()- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()))/TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics()))));
		return (int) (rows  * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

	}

	/**
	 * Appends rl to moduleLayout, preceded by a separator image unless i is 0, which matches the
	 * layout the populate methods produce.
	 */
	private void addItemWithSeparator(RelativeLayout rl, int i) {

		if (i != 0) {
			ImageView image = new ImageView(this);
			image.setScaleType(ScaleType.FIT_XY);
			image.setImageResource(R.drawable.trait_de_separation);		
			RelativeLayout.LayoutParams ila = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			moduleLayout.addView(image, ila);
		}


		moduleLayout.addView(rl);

	}
	
	/**
	 * Applies the same rating conditions as onCreate and shows the same non-cancelable dialog.
	 */
	private void showRatePopup(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				
		Long lastPopUp = prefs.getLong("lastPopUpRate", System.currentTimeMillis()/1000);
		int nbLance = prefs.getInt("nbFoisLance", 1);
		boolean canPropose = prefs.getBoolean("canProposeRate", true);

		Long TstampTry = System.currentTimeMillis() / 1000;
		if((lastPopUp+RATE_DELAY_SECONDS < TstampTry ) && nbLance >=10 && canPropose) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.textRate)
			.setCancelable(false)
			.setPositiveButton(R.string.rate, new RateYesListener(this, prefs))
			.setNegativeButton(R.string.noRate, new RateNoListener(this, prefs))
			.setNeutralButton(R.string.remindRate, new RateLaterListener(this, prefs));
			builder.show();
		}	
		
	}

	// LISTENERS

	public void onClickTrieR(View v) {

		// Does nothing if region grouping is already active. Otherwise the type button is disabled
		// during the rebuild, the mode is saved to IxrivanApp, the button backgrounds swap, and
		// the grid is cleared and rebuilt.
		if(!"region".equals(triMode))
		{
			btnTriType.setEnabled(false);
			
			triMode = "region";
			IxrivanApp.getInstance().setRegion(triMode);
			btnTriRegion.setBackgroundResource(R.drawable.bt_down);
			btnTriType.setBackgroundResource(R.drawable.bt_up);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
			btnTriRegion.setPadding(padding, padding, padding, padding);
			btnTriType.setPadding(padding, padding, padding, padding);

			gridContainer.removeAllViews();
			populateInAppGrid();
			
			btnTriType.setEnabled(true);	
			
		}

	}

	/**
	 * Mirror of onClickTrieR for "type" grouping; the region button stays disabled while
	 * gridContainer is cleared and rebuilt.
	 */
	public void onClickTrieM(View v) {

		if(!"type".equals(triMode))
		{
			btnTriRegion.setEnabled(false);
			
			triMode = "type";
			IxrivanApp.getInstance().setRegion(triMode);
			btnTriType.setBackgroundResource(R.drawable.bt_down);
			btnTriRegion.setBackgroundResource(R.drawable.bt_up);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
			btnTriType.setPadding(padding, padding, padding, padding);
			btnTriRegion.setPadding(padding, padding, padding, padding);

			gridContainer.removeAllViews();
			populateInAppGrid();
			
			btnTriRegion.setEnabled(true);
		}
		
	}

	/**
	 * In online mode, builds an ActionPopup anchored on the clicked view, with one entry per
	 * product id read from InAppManager; each entry's tag holds its product id for
	 * ProductClickListener. Offline, it starts InAppActivity instead.
	 */
	public void onPurchaseClick(View view) {
		if(IxrivanApp.getInstance().isOnline()) {
			
			purchasePopup = new ActionPopup(view, true, false);
			
			InAppManager inApp = new InAppManager(this);
			inApp.open();
			String productIds[] = inApp.getProductIds();
			inApp.close();

			for (int i = 0 ; i < productIds.length ; i++){
				ActionItem item = new ActionItem();
				LayoutInflater layoutInflater3 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout element = (LinearLayout) layoutInflater3.inflate(R.layout.action_item_in_app_1,null);

				LinearLayout item_element = (LinearLayout)element.findViewById(R.id.linear_item);
				LinearLayout layout = (LinearLayout)item_element.findViewById(R.id.linear_inapp);
				TextView title = (TextView) layout.findViewById(R.id.title);
				TextView desc = (TextView) layout.findViewById(R.id.desc);
				ImageView trait = (ImageView) element.findViewById(R.id.trait);
				
				// The divider image is hidden on the last entry, so dividers appear only between
				// products.
				if(i == productIds.length - 1) trait.setVisibility(View.GONE);

				// Only ids "002", "003" and "004" get title and description text; any other id
				// keeps the layout's defaults.
				if("002".equals(productIds[i])){
					title.setText(R.string.title002);
					desc.setText(R.string.desc002);

				} else if("003".equals(productIds[i])){
					title.setText(R.string.title003);
					desc.setText(R.string.desc003);

				} else if("004".equals(productIds[i])){
					title.setText(R.string.title004);
					desc.setText(R.string.desc004);

				}

				item_element.setTag(productIds[i]);
				item_element.setOnClickListener(new ProductClickListener(this));

				item.setView(element);
				
				purchasePopup.addActionItem(item);
			}

			purchasePopup.show();
		} else {

			Intent launchPreferencesIntent = new Intent(getBaseContext(), InAppActivity.class);
			startActivity(launchPreferencesIntent);  

		}

	}
	
	/**
	 * Rebuilds the product popup anchored on inAppIcon; purchasePopup must already exist, which
	 * means onPurchaseClick has run in online mode.
	 */
	public void onClickRetour(View v){
		purchasePopup.dismiss();
		onPurchaseClick(inAppIcon);
	}

	/**
	 * When errorNullMarket is true, shows an error dialog instead of purchasing. Otherwise the
	 * product id of the last clicked package is mapped to its billing name ("002", "003" and "004"
	 * map to string resources, and any other id passes unchanged). A false result from
	 * requestPurchase shows NOT_SUPPORTED_DIALOG.
	 */
	public void onBuyClick(View v) {

	    	SharedPreferences prefs_onBuyClick = PreferenceManager.getDefaultSharedPreferences(this);
	    	boolean nullException = prefs_onBuyClick.getBoolean("errorNullMarket", false);
	    	
	    	if (nullException) {
	    		
	  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  			builder.setTitle("Android Market")		       
	  			.setPositiveButton("CLOSE", new MarketCloseListener(this))
	  			.setNegativeButton("No", new MarketCancelListener(this))
	  			.setMessage(getString(R.string.errorInternalAndroidMarket));		       		       
	  			builder.show();			    			
				
	    	} else {
	    		String prdIdName = IxrivanApp.getInstance().getCurrentPackageInAppClicked();
	    		if(prdIdName.equals("002")) prdIdName = getString(R.string.inapp_headneck);
	    		else if(prdIdName.equals("003")) prdIdName = getString(R.string.inapp_tap);
	    		else if(prdIdName.equals("004")) prdIdName = getString(R.string.inapp_msk);
	    		  	
		       // billingService is created only on the "inapp" path.
		       if (!billingService.requestPurchase(prdIdName)) {
		           showDialog(NOT_SUPPORTED_DIALOG);
		       }
	    	
	    	}
	}
	
	/**
	 * Applies the same id mapping as onBuyClick to a product id passed in directly, without the
	 * errorNullMarket check.
	 */
	private void buyProduct (String productId) {
		String prdIdName = productId;
		if(prdIdName.equals("002")) prdIdName = getString(R.string.inapp_headneck);
		else if(prdIdName.equals("003")) prdIdName = getString(R.string.inapp_tap);
		else if(prdIdName.equals("004")) prdIdName = getString(R.string.inapp_msk);
		
        if (!billingService.requestPurchase(prdIdName)) {
            showDialog(NOT_SUPPORTED_DIALOG);
        }
	
	}
	
	/**
	 * Asks billingService to restore earlier transactions; called while restore_done_3 is false.
	 */
	private void restorePurchases() {
        billingService.restoreTransactions();
    }
	
	/**
	 * Called by showDialog for the two ids declared above; any other id yields null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case CONNECTION_ERROR_DIALOG:
                dialog = buildInfoDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case NOT_SUPPORTED_DIALOG:
                dialog = buildInfoDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
    
    /**
     * Builds a non-cancelable warning dialog whose OK button has no listener, so pressing it only
     * dismisses the dialog.
     */
    private Dialog buildInfoDialog(int title, int message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		       .setIcon(android.R.drawable.stat_sys_warning)
		       .setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, null);		       		       
		return builder.create();

    }
   
	@Override
	protected void onDestroy() {
		super.onDestroy();	
			
		// With exitRequested set, marks the app active (so a new onCreate finishes at once), calls
		// IxrivanApp.shutdown() and ends the process, so the billing cleanup below is not reached.
		// Otherwise billing is unregistered and unbound on the "inapp" path, and any exception
		// from that is ignored.
		if(exitRequested) {
			IxrivanApp.getInstance().setActive(true);
			IxrivanApp.shutdown();
			System.exit(0);
		}
		
		try {
			if(IxrivanApp.getInstance().getDataPath().equals("inapp")) {
				BillingHelper.unregister();
				billingService.unbind();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {

		// Pressing back asks for confirmation in a non-cancelable dialog rather than finishing
		// directly.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.quit)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new QuitYesListener(this))
				.setNegativeButton(R.string.no, new QuitNoListener(this));
				builder.show();
	}

	
    // CONNECTIVITÉ ///////////

    final void refreshIcons() {
    	
    	// Redraws icons after the data path changes, so purchased or demo artwork matches the
    	// current state. In list mode the cpt counter pairs the n-th RelativeLayout child with
    	// modules[n], skipping separators, so it relies on rows having been added in getEntries()
    	// order.
    	if(infoButton != null && infoText != null) {
    		infoButton.setVisibility(Button.GONE);
    		infoText.setVisibility(TextView.VISIBLE);
    	}
    	
    	// refresh module list
    	if(!IxrivanApp.getInstance().isOnline()) {
    		
    		if(moduleLayout != null) {
    		
	    		int cpt = 0;
	    		for(int i=0; i<moduleLayout.getChildCount(); i++) {
	    			
	    	    	if(moduleLayout.getChildAt(i) instanceof RelativeLayout) {
	    				ImageView iconView = (ImageView) ((RelativeLayout)moduleLayout.getChildAt(i)).getChildAt(0);
	    	        	final ModuleInfo[] modules = IxrivanApp.getInstance().getEntries();
	    	    		Bitmap btp = null;
	    	    		String iconPath;
						
	    				if(IxrivanApp.getInstance().getDataPath().equals("inapp") && !modules[cpt].isPurchased())
	    	    			iconPath = "icons/"+modules[cpt].getIconName()+"-icon-demo2x.png";
	    	    		else iconPath = "icons/"+modules[cpt].getIconName()+"-icon2x.png";
	
	    	    		try {
	    					btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
	    					
	    				} catch (IOException e) {
	    					Log.e(TAG, e.toString());
	    				} catch (OutOfMemoryError e) {
	    					Log.e(TAG, "OutOfMemoryError : " + e.toString());
	    					e.printStackTrace();
	    					System.gc();
	    					try {
	    						btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
	    					} catch (IOException e2) {
	    						Log.e(TAG, e2.toString());
	    					} catch (OutOfMemoryError e2) {
	    						Log.e(TAG, "Resume OutOfMemoryError failed : " + e2.toString());
	    						e2.printStackTrace();
	    						btp = null;
	    					}
	    				}
	
	    				if(iconView!=null && btp!=null){
	    					iconView.setImageBitmap(btp);
	    				}
	    				
	    				cpt++;
	    	    	}
	    		}
    		}
    	}
    	
    	
    	// refresh Grid View (Tablet)
    	if(IxrivanApp.getInstance().isOnline()) {

    		// In grid mode, every item of every group is looked up by tag in each GridView; items
    		// that belong to other groups are not found in that grid and are skipped.
    		if(gridContainer != null) {
	    		for(int i=0; i<gridContainer.getChildCount(); i++) {
	    			
	    	    	if(gridContainer.getChildAt(i) instanceof GridView) {
	    	    		GridView gridView = (GridView)gridContainer.getChildAt(i);
		    	    	List<RegionGroup> list =  IxrivanApp.getInstance().getRecentList() ;
		    	        
		    	    		for (int j = 0; j < list.size(); j++) {	
		    	    			for (int k = 0; k < list.get(j).getItems().size(); k++) {
		
			    	    			RegionItem m = list.get(j).getItems().get(k);
			    	    			
		
			    	    			View v = gridView.findViewWithTag(m.getId());
			    	    			
			    	    			if(v != null && v instanceof RelativeLayout) {
			    	    			
			    	    				ImageView iconView = (ImageView) ((RelativeLayout)v).getChildAt(0);
			    	    				Bitmap btp = null;
				    	    			
				    	    			 String iconPath ;
						    				if(IxrivanApp.getInstance().getDataPath().equals("inapp") && !m.isPurchased())
						    	    			iconPath = "icons/"+m.getIconName()+"-icon-demo2x.png";
						    	    		else iconPath = "icons/"+m.getIconName()+"-icon2x.png";
				    	    			 
				    	    			 try {
				    							btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
				    						} catch (IOException e) {
				    							Log.e(TAG, e.toString());
				    						} catch (OutOfMemoryError e) {
				    							Log.e(TAG, "OutOfMemoryError : " + e.toString());
				    							e.printStackTrace();
				    							System.gc();
				    							try {
				    								btp = BitmapFactory.decodeStream(new BufferedInputStream(this.getAssets().open(iconPath), 8 * 1024));
				    							} catch (IOException e2) {
				    								Log.e(TAG, e2.toString());
				    							} catch (OutOfMemoryError e2) {
				    								Log.e(TAG, "Resume OutOfMemoryError failed : " + e2.toString());
				    								e2.printStackTrace();
				    								btp = null;
				    							}
				    						}
			
				    						if(iconView!=null && btp!=null){
				    							iconView.setImageBitmap(btp);
				    						}
			    	    			   	
			    	    			}
		    	    			}
		    	    			
		    	    		}
	    	    	}
	    		}
    		}
    	}

    	// refresh Grid View (Tablet) END
    	
	}
	


	/**
	 * Ends a session: the data path returns to "inapp", icons are redrawn, the logged-out header
	 * is shown, and a new billing service is attached just as in onCreate. It uses the prefs
	 * field, so onCreate must have run first. The stored timestamp is zeroed last, so the next
	 * onResume will not restore the session.
	 */
	public void onClickLogout(View vLogout) {

		IxrivanApp.getInstance().setDataPath("inapp");

		refreshIcons();

		loginButton.setVisibility(Button.VISIBLE);
		logoutButton.setVisibility(Button.GONE);
		welcomeText.setVisibility(TextView.GONE);

		inAppIcon.setVisibility(Button.VISIBLE);
		inAppSeparator.setVisibility(ImageView.VISIBLE);

		billingHandler = new Handler();
		billingObserver = new BillingObserver(this, billingHandler);
		billingService = new BillingService();
		billingService.attach(this);

		// Flag for a null Market pref reset for the pop-up.
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("errorNullMarket", false);
		prefEdit.commit();					
		BillingHelper.register(billingObserver);
		if (!billingService.checkBillingSupported()) {
			showDialog(CONNECTION_ERROR_DIALOG);
		}
		// Si on est pas encore montré en tant qu'acheteur
		if(!prefs.getBoolean("restore_done_3", false)) {
			restorePurchases();
		}


		// The same editor is reused after its first commit; this second commit writes the zero
		// timestamp.
		prefEdit.putLong("timestampLastConnection" ,0);
		prefEdit.commit();


	}

	public void onClickLogin(View vLogin) {

		showLoginDialog();
	}

	/**
	 * Inflates custom_popup_connection and, when remember is checked (the default is true),
	 * prefills login and password from the separate loginPrefs file. The OK listener receives both
	 * fields, the checkbox and an editor on loginPrefs.
	 */
	final void  showLoginDialog() {

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View loginView = li.inflate(R.layout.custom_popup_connection, null);

		final EditText login = (EditText) loginView.findViewById(R.id.editTextLogin);
		final EditText password = (EditText) loginView.findViewById(R.id.editTextPwd);
		final CheckBox rememberCb  = (CheckBox) loginView.findViewById(R.id.checkboxRemenber);

		SharedPreferences settings = getSharedPreferences("loginPrefs", MODE_PRIVATE); 
		final SharedPreferences.Editor editor = settings.edit();

		rememberCb.setChecked(settings.getBoolean("remember", true));
		if(rememberCb.isChecked()){
			login.setText(settings.getString("login", ""));
			password.setText(settings.getString("mdp", ""));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(loginView); 

		builder.setTitle("Authentification")
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new LoginOkListener(this, login, password, rememberCb, editor))
		.setNegativeButton(R.string.cancel, new LoginCancelListener(this));

		AlertDialog alert = builder.create();
		alert.show();

	}


	void startLogin(String login, String passwd) {

		// Before sending, the current time in milliseconds is recorded through setDataDir. The
		// progress dialog is handed to both the response handler and the error handler.
		HttpRequest req = new HttpRequest(LoginUtils.buildLoginParams(login, passwd, this), this);
		IxrivanApp.getInstance().setDataDir(String.valueOf(System.currentTimeMillis())); // time of the login, in ms

		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		OnLoginSuccess successListener = new OnLoginSuccess(this);
		OnLoginFailure failureListener = new OnLoginFailure(this);
		OnNetworkError networkListener = new OnNetworkError(this);
		OnResponseParseError parseListener = new OnResponseParseError(this);

		OnResponseHandler responseHandler = new OnResponseHandler(this, progressDialog);
		OnErrorHandler errorHandler = new OnErrorHandler(this, progressDialog);

		// LoginTask receives the request, both handlers and the four outcome listeners; start()
		// begins the login.
		LoginTask task = new LoginTask(this, responseHandler, req, errorHandler, successListener, failureListener, networkListener, parseListener);
		task.start();
	}


	/**
	 * Runs the same stored-session check as onResume: it verifies the saved signature over
	 * deviceId + uid + timestamp, requires the timestamp to be within a week of now, and otherwise
	 * clears the timestamp and ends an "ixrivan" session.
	 */
	private void checkLastConnection(){

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		Long timestamp = pref.getLong("timestampLastConnection", 0);
		Long uid = pref.getLong("uid", 0);;
		String deviceId = LoginUtils.getDeviceId(this);
		String name = pref.getString("nameUser", "user");
		String signature = pref.getString("signature", ""); 

		IxrivanApp.getInstance().setLastQuery(name);

		Long TstampTry = Long.parseLong(String.valueOf(System.currentTimeMillis())) / 1000;

		try {
			if(timestamp>0){

				PublicKey pbK = null;

				String data = deviceId + uid + timestamp ;

				X509EncodedKeySpec privKeyPubSpec = null;
				byte[] encoded_sign = null;

				if (Build.VERSION.SDK_INT < 8) {									
					//from DER
					String publicKeySend = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMRpx55gAFZQEhz0IJr4g6hU49iL08tsOq62if1wN5niZriYv/iHCkY2CzDsiprYn/7zS4DlfESH4iVO/DNOM/sCAwEAAQ";
					byte [] publicKeyToDecode = Base64.decode(publicKeySend, Base64.DEFAULT);
					privKeyPubSpec = new X509EncodedKeySpec(publicKeyToDecode);
					// Signature 				
					encoded_sign = Base64.decode(signature, Base64.DEFAULT);					 
				} else {
					privKeyPubSpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMRpx55gAFZQEhz0IJr4g6hU49iL08tsOq62if1wN5niZriYv/iHCkY2CzDsiprYn/7zS4DlfESH4iVO/DNOM/sCAwEAAQ".getBytes(),Base64.DEFAULT));
					// Signature 				
					encoded_sign = Base64.decode(signature.getBytes(), Base64.DEFAULT);
				}


				//	Get a KeyFactory object that generates keys based on the RSA algorithim.
				KeyFactory kf = KeyFactory.getInstance("RSA");
				pbK = kf.generatePublic( privKeyPubSpec );				

				//	Verify a signature by initializing the Signature object for verification.
				Signature verify = Signature.getInstance("SHA1withRSA");
				verify.initVerify(pbK);
				verify.update(data.getBytes());
				boolean verifies = verify.verify(encoded_sign );


				if(verifies == true &&  timestamp+WEEK_IN_SECONDS>TstampTry && timestamp-WEEK_IN_SECONDS<TstampTry ) {
					
					if(IxrivanApp.getInstance().getDataPath().equals("inapp")) {
						BillingHelper.unregister();
						billingService.unbind();
					}
					IxrivanApp.getInstance().setDataPath("ixrivan");
					showLoggedIn();
				} else { // Signature invalide //
					SharedPreferences.Editor prefEdit = pref.edit();
					prefEdit.putLong("timestampLastConnection" ,0);
					prefEdit.commit();
					if (IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
						onClickLogout(logoutButton);
					}
				}
			} else { // Timestamp nul => ON SE DECONNECTE !
				if(IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
					onClickLogout(logoutButton);
				}
			}

		} catch (Exception e) {
			SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putLong("timestampLastConnection" ,0);
			prefEdit.commit();
			
			if(IxrivanApp.getInstance().getDataPath().equals("ixrivan")) {
				onClickLogout(logoutButton);
			}
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the logged-in header and hides the purchase controls. In online mode the full welcome
	 * text is shown; otherwise it is shortened. In portrait, text longer than 14 characters keeps
	 * its first 11 plus "..."; in landscape the limits are 25 and 22. For example, a 20-character
	 * text in portrait becomes 11 characters followed by "...".
	 */
	final void showLoggedIn() {
		loginButton.setVisibility(Button.GONE);
		logoutButton.setVisibility(Button.VISIBLE);
		welcomeText.setVisibility(TextView.VISIBLE);
		
		if(IxrivanApp.getInstance().isOnline()) {
			welcomeText.setText(getString(R.string.welcome, IxrivanApp.getInstance().getLastQuery()));
		} else {
			String name = getString(R.string.welcomeMobile, IxrivanApp.getInstance().getLastQuery());
			String size = "name.length() : "+name.length();			    			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)	{
				if(name.length()>14) name = name.substring(0, 11)+"...";
			} else {
				if(name.length()>25) name = name.substring(0, 22)+"...";
			}

			String label = "name : "+name;	
			welcomeText.setText(name);
		}

		inAppIcon.setVisibility(Button.GONE);
		inAppSeparator.setVisibility(ImageView.GONE);

		// Icons are redrawn because the data path may just have become "ixrivan", which removes
		// the demo artwork.
		refreshIcons();
	}
	/**
	 * Validates a login response and throws JSONException if name, expire, hash, timestamp, uid or
	 * signature is missing. It rebuilds a message as name%expire%ok, then the date, then
	 * $deviceId$sdk, and compares its MD5 hex with hash. For example, name "a", expire "9", date
	 * D, device "d1" and SDK "8" give "a%9%okD$d1$8".
	 */
	void handleLoginResponse(JSONObject data) throws JSONException {

		String expire = null;
		String name = data.getString("name");
		expire = data.getString("expire");
		String hash = data.getString("hash");
		long timestamp = data.getLong("timestamp");
		long uid = data.getLong("uid");
		String signature = data.getString("signature");
		String suffix = "ok";
		String product = Build.VERSION.SDK;

		String deviceId = LoginUtils.getDeviceId(this);

		Calendar cal = Calendar.getInstance();
		// Parses getDataDirName() as milliseconds; a non-numeric value throws
		// NumberFormatException. The date is formatted as "dd MM yyyy" in UTC, so the hash does
		// not depend on the device's time zone.
		cal.setTimeInMillis(Long.parseLong(IxrivanApp.getInstance().getDataDirName())); 
		final Date d = cal.getTime();

		// date string in UTC
		SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy" );
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date  = sdf.format(d);

		String message =  name + "%" + expire + "%" + suffix + date + "$" + deviceId + "$" + product;

		String chaine = "chaine : "+message +" - date : " + date;
		String hashTmp = md5Hex(message);

		String h = "hash : " + hash +" - hashTmp : "+hashTmp;

		ExpiredLicenseRunnable expired = new ExpiredLicenseRunnable( this);
		InvalidLicenseRunnable invalid = new InvalidLicenseRunnable(this);

		// Both the hash and a fresh signature check must pass. On success the session values are
		// saved for onResume, billing is dropped, and the header update runs on the UI thread.
		if (hash.equals(hashTmp) && isConnectionSignatureValid(deviceId, uid, timestamp, signature)) {

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putLong("timestampLastConnection" ,timestamp);
			prefEdit.putLong("uid" ,uid);
			prefEdit.putString("loginLastConnection", lastLogin);
			IxrivanApp.getInstance().setLastQuery(name);
			prefEdit.putString("nameUser", IxrivanApp.getInstance().getLastQuery());
			prefEdit.putString("signature" ,signature);
			prefEdit.commit();
			
			if(IxrivanApp.getInstance().getDataPath().equals("inapp")) {
				BillingHelper.unregister();
				billingService.unbind();
			}
			IxrivanApp.getInstance().setDataPath("ixrivan");
			runOnUiThread(new LoginSuccessRunnable(this));
		} else {

			// On failure, expire (in seconds) is compared with the stored time converted to
			// seconds. An earlier expire posts the expired-license runnable, anything else the
			// invalid-license one. For example, expire 100 against 200000 ms gives 100 < 200,
			// which counts as expired.
			if (Long.parseLong(expire) < Long.parseLong(IxrivanApp.getInstance().getDataDirName()) / 1000) {
				uiHandler.post(expired);
			} else {
				uiHandler.post(invalid);
			}


		}

	}

	/**
	 * Returns true only if the signature over deviceId + uid + timestamp verifies with the
	 * embedded key and the timestamp lies within a week either side of now. Any exception, such as
	 * malformed Base64, gives false.
	 */
	private boolean isConnectionSignatureValid(String deviceId, long uid, long timestamp, String signature) {
		try {
			String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMRpx55gAFZQEhz0IJr4g6hU49iL08tsOq62if1wN5niZriYv/iHCkY2CzDsiprYn/7zS4DlfESH4iVO/DNOM/sCAwEAAQ";
			byte[] keyBytes;
			byte[] encoded_sign;
			if (Build.VERSION.SDK_INT < 8) {
				keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
				encoded_sign = Base64.decode(signature, Base64.DEFAULT);
			} else {
				keyBytes = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
				encoded_sign = Base64.decode(signature.getBytes(), Base64.DEFAULT);
			}
			PublicKey pbK = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verify = Signature.getInstance("SHA1withRSA");
			verify.initVerify(pbK);
			verify.update((deviceId + uid + timestamp).getBytes());
			long now = System.currentTimeMillis() / 1000;
			return verify.verify(encoded_sign) && timestamp + WEEK_IN_SECONDS > now && timestamp - WEEK_IN_SECONDS < now;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the MD5 digest of the message's default-charset bytes as 32 lowercase hex digits, or
	 * an empty string if MD5 is unavailable.
	 */
	final static String md5Hex( String message ) {
		String digest = "";
		try{
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update( message.getBytes() );
			byte[] hash = md.digest();

			//converting byte array to Hexadecimal String
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<hash.length;i++){
				// Masking with 0xFF maps negative bytes to 0..255, and one-digit results are
				// zero-padded, so 0x0A becomes "0a" rather than "a".
				String hstr= Integer.toHexString(0xFF & hash[i]);
				while(hstr.length()<2){
					hstr="0"+hstr;
				}
				sb.append(hstr);
			}

			digest = sb.toString();
		}catch( NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return digest;
	}

}
