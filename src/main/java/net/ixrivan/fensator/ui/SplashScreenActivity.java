/*
 * Runs a startup screen that keeps the display awake, picks a background image and starts a
 * StartupTask thread. The worker-side methods wipe two local folders and fetch a JSON list of
 * modules. Each module whose stored version is older than the server's is downloaded as a zip,
 * extracted and has its new version saved in the default SharedPreferences. Progress and results
 * reach the UI thread as MSG_* messages on uiHandler or as dialog runnables passed to
 * runOnUiThread. The flags downloading, timeoutAcknowledged, modulesReady and downloadFailed are
 * shared between the worker thread and the UI side. launchHomeActivity ends the screen.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.network.HttpMethod;
import net.ixrivan.fensator.network.HttpRequest;
import net.ixrivan.fensator.network.LoginUtils;
import net.ixrivan.fensator.classes.IxrivanApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its methods run on two threads: the download methods on the worker thread and the dialog and
 * lifecycle methods on the UI thread, so the boolean fields are written from both.
 */
public class SplashScreenActivity extends IxrivanActivity {
	static String LOG_TAG = "SPLASHSCREEN";
	/**
	 * Worker methods build messages for it with obtainMessage; MSG_PROGRESS messages carry a
	 * ProgressMessage object, and the other codes are sent as empty messages.
	 */
	Handler uiHandler = new SplashHandler(this);
	private LinearLayout splashLayout;
	boolean downloadFailed = false;
	boolean modulesReady = false;
	/**
	 * Controls the retry loop in downloadModuleZip. It is set true when each download starts and
	 * false once the whole body is copied; if it is false when a timeout prompt is acknowledged,
	 * the download gives up.
	 */
	boolean downloading = true;
	/**
	 * Cleared just before the timeout prompt is posted; the worker waits until it becomes true
	 * again.
	 */
	boolean timeoutAcknowledged = false;
	ProgressDialog progressDialog;
	private Thread startupThread;
	private PowerManager.WakeLock screenWakeLock;
	private boolean exitRequested;
	
	// Startup messages flags
	static final int MSG_PROGRESS = 0;
	static final int MSG_NO_NETWORK = 1;
	static final int MSG_WIFI_DISABLED = 2;
	static final int MSG_NO_SDCARD = 3;
	static final int MSG_LOW_SPACE = 4;
	private static final int MSG_RESERVED = 5;
	/**
	 * Sent from the finally block of deleteImagesAndDownloadModules, so every run emits it exactly
	 * once, including on early returns and errors.
	 */
	static final int MSG_DONE = 6;
	
	private static final int SPLASH_DELAY_MS = 1500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset to true only in onDestroy, and only when the user pressed back.
		IxrivanApp.getInstance().setActive(false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on for the
		// whole splash and download; it is released in onDestroy.
		this.screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "DoNotDimScreen");

		this.screenWakeLock.acquire();

		// The online flag depends only on the layout: it is true when the inflated splashscreen
		// layout has no isToBeUsed view.
		if (this.findViewById(R.id.isToBeUsed) == null) {
			IxrivanApp.getInstance().setOnline(true);
		} else {
			IxrivanApp.getInstance().setOnline(false);
		}

		Configuration config = this.getResources().getConfiguration();

		// When not online the screen is always locked to portrait; otherwise it is locked to
		// whatever orientation is current, so a later rotation does not change it.
		if (!IxrivanApp.getInstance().isOnline() || config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		splashLayout = (LinearLayout) findViewById(R.id.splash);

		// Only exact pixel pairs in the current orientation match. For example 480x800 selects
		// wvga800, while 800x480, 320x480 or any other size falls through to hvga.
		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		if (IxrivanApp.getInstance().isOnline()) {
			Configuration config2 = getResources().getConfiguration();
			if (config2.orientation == Configuration.ORIENTATION_PORTRAIT) {
				splashLayout.setBackgroundResource(R.drawable.wxga_vertical);
			} else if (config2.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				splashLayout.setBackgroundResource(R.drawable.wxga);
			}
		} else if (w == 240 && h == 320) {
			// QVGA
			splashLayout.setBackgroundResource(R.drawable.qvga);
		} else if (w == 240 && h == 400) {

			// WQVGA400
			splashLayout.setBackgroundResource(R.drawable.wqvga400);
		} else if (w == 240 && h == 432) {
			// WQVGA432
			splashLayout.setBackgroundResource(R.drawable.wqvga432);
		} else if (w == 480 && h == 800) {
			// WVGA800
			splashLayout.setBackgroundResource(R.drawable.wvga800);
		} else if (w == 480 && h == 854) {
			// WVGA854
			splashLayout.setBackgroundResource(R.drawable.wvga854);
		} else {
			// HVGA
			splashLayout.setBackgroundResource(R.drawable.hvga);
		}

		// The thread is started last, after the background is chosen, and the reference is kept in
		// startupThread.
		this.startupThread = new StartupTask(this);
		this.startupThread.start();

	}

	/**
	 * Recursively counts every directory below pDirectory, not counting pDirectory itself. For a/
	 * holding b/c/ and d/ the result is 3. A plain file or a missing path gives 0.
	 */
	private int countSubfolders(final File pDirectory) {
		int nbFolders = 0;

		if (pDirectory.isDirectory()) {
			String[] children = pDirectory.list();
			for (int i = 0; i < children.length; i++) {
				File toCheck = new File(pDirectory, children[i]);
				if (toCheck.isDirectory()) {
					// count current folder
					nbFolders++;
					// count sub folders
					nbFolders += countSubfolders(toCheck);
				}
			}
		}
		return nbFolders;
	}

	/**
	 * Counts the folders first so the progress percentage has a denominator, then deletes depth
	 * first. Success means a count of 0 or more. A path that does not exist yields 0 and so counts
	 * as success. A result of -1 is the failure marker, and only other negative values are logged.
	 */
	private boolean deleteDirectory(final File pDirectory,
			final boolean pDisplayProgress) {
		boolean success = false;

		if (pDisplayProgress) {
			uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROGRESS,
					new ProgressMessage(this, "", getString(R.string.deletingImages), 0)));
		}

		int nbRoomsFolder = countSubfolders(pDirectory);
		String msg = pDirectory + " -> Nb of subfolders : " + nbRoomsFolder;

		int countFolders = 0;
		int nbProgressPrev = 0;
		countFolders = deleteDirectoryContents(pDirectory, nbProgressPrev,
				countFolders, nbRoomsFolder, pDisplayProgress);

		if (countFolders >= 0) {
			success = true;
		} else if (countFolders != -1) {
			Log.e("deleteDirectoryRecursively",
					"Delete content of directory " + pDirectory.getPath()
							+ " returned bad response : " + countFolders);
		}

		return success;
	}

	/**
	 * Returns the running number of folders processed, including pDirectory itself, or -1 as soon
	 * as one file fails to delete. A failure stops the rest of the walk and is passed up through
	 * every level of the recursion.
	 */
	private int deleteDirectoryContents(final File pDirectory,
			final int pProgressPrev, final int pCurrentFolderCount,
			final int pMaxFolders, boolean pDisplayProgress) {
		int result = pCurrentFolderCount;
		if (pDirectory.isDirectory()) {
			String msg = "Delete content of directory :" + pDirectory.getPath();
			String[] children = pDirectory.list();
			for (int i = 0; i < children.length; i++) {
				File toCheck = new File(pDirectory, children[i]);
				if (toCheck.isDirectory()) {
					result = deleteDirectoryContents(toCheck, pProgressPrev,
							result, pMaxFolders, pDisplayProgress);

					if (result < 0) {
						result = -1;
						return result;
					}
				} else {
					// Files are deleted before their folder, because File.delete on a directory
					// that still has entries fails.
					boolean success = toCheck.delete();

					if (!success) {
						Log.e("deleteDirectoryRecursively",
								"DELETE FAIL : " + toCheck.getPath());
						result = -1;
						return result;
					}
				}

			}

			msg = "Delete directory :" + pDirectory.getPath();

			boolean hasBeenDeleted = pDirectory.delete();
			// The count rises by one after each folder is processed, and that updated total is
			// what the parent level continues from.
			result = ++result;
			
			if (pDisplayProgress) {
				// Integer division happens before Math.round, so percentages are truncated.
				// Dividing by pMaxFolders + 1 counts the top folder too, so the last folder
				// reaches 100: with 3 subfolders the steps are 25, 50, 75, 100, and with 2
				// subfolders the first is 100/3 = 33. pProgressPrev always arrives here as 0 and
				// is never updated, so the check only suppresses a 0% result.
				int nbProgressCurrent = Math.round((result * 100)
						/ (pMaxFolders + 1));
				if (pProgressPrev != nbProgressCurrent) {
					uiHandler.sendMessage(uiHandler.obtainMessage(
							MSG_PROGRESS,
							new ProgressMessage(this, "", "", nbProgressCurrent)));
				}
			}
		}
		return result;
	}

	/**
	 * Downloads pModuleUrl into storageDir + ".download/" + pModuleName and returns that file. It
	 * returns null when a read timeout is followed by a cancel. Other failures throw an
	 * IOException whose message starts with InvalidSize, DeleteError, CreateError or NoSpace, and
	 * deleteImagesAndDownloadModules branches on those prefixes.
	 */
	private File downloadModuleZip(final String pModuleName,
			final String pModuleUrl) throws IOException {
		String msg = "Downloading moduleZip : " + pModuleName;
		URL url = new URL(pModuleUrl);
		HttpURLConnection urlConnection = null;
		int zipSize = 0;
		byte[] buffer = new byte[1024 * 1024];
		int bytesRead = 0;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File downloadedZip = null;
		String zipExtractFolder = IxrivanApp.getInstance().getStorageDir() + ".download/";

		File downloadFolder = new File(zipExtractFolder);
		downloadFolder.mkdirs();
		downloading = true;
		while (downloading) {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000); // 10sec
			urlConnection.setReadTimeout(10000); // 10sec
			// The stream is opened before the try, so a timeout while connecting propagates to the
			// caller. Only timeouts while reading reach the prompt below.
			InputStream is = urlConnection.getInputStream();
			try {
				zipSize = urlConnection.getContentLength();
				// getContentLength returns -1 when the server sends no length, and that case
				// becomes InvalidSize, which the caller collects for one retry pass.
				if (zipSize < 0) {
					msg = "Invalid zip size : " + zipSize;
					Log.e(LOG_TAG, msg);
					throw new IOException("InvalidSize - Invalid zip size : "
							+ zipSize);
				}
				// downloaded zip path
				String zipPath = zipExtractFolder + pModuleName;
				downloadedZip = new File(zipPath);

				// delete file if already exists
				if (downloadedZip.exists()) {
					msg = "Deleting old zip : " + downloadedZip.getPath();
					boolean hasBeenDeleted = downloadedZip.delete();
					if (hasBeenDeleted == false) {
						msg = "Failed to delete zip : " + pModuleName;
						Log.e(LOG_TAG, msg);
						throw new IOException("DeleteError - " + msg);
					}
				}

				// Create file
				if (downloadedZip.createNewFile() == false) {
					msg = "Failed to create file : " + pModuleName;
					Log.e(LOG_TAG, msg);
					throw new IOException("CreateError - " + msg);
				}

				// Check left space before downloading
				StatFs fsRootDevice = new StatFs(
						downloadedZip.getAbsolutePath());
				// Free space is converted to MB as blocks / 2^20 * blockSize. The check asks for
				// twice the zip size: a 50 MB zip needs 100 MB free.
				double availableSpace = (fsRootDevice.getAvailableBlocks() / (1024.0 * 1024.0))
						* fsRootDevice.getBlockSize();
				double requiredSpace = ((double) zipSize / (1024.0 * 1024.0)) * 2;
				if (availableSpace < requiredSpace) {
					msg = "Not enought space for zip download : "
							+ availableSpace + " < " + requiredSpace;
					Log.e(LOG_TAG, msg);
					throw new IOException("NoSpace - " + msg);
				}

				// Now starts the actual download
				fos = new FileOutputStream(downloadedZip);
				bos = new BufferedOutputStream(fos, buffer.length);
				while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, bytesRead);
				}
				// Cleared only after the read loop reaches end of stream, which is what ends the
				// outer while loop.
				downloading = false;
				bos.flush();
				bos.close();
			} catch (SocketTimeoutException e) {
				// Reset before the notifier is posted, so the wait below waits for the answer to
				// this prompt and not to an earlier one.
				timeoutAcknowledged = false;
				Log.e(LOG_TAG, "Connexion timeout with file : " + pModuleName);
				e.printStackTrace();
				runOnUiThread(new TimeoutNotifier(this));
				Log.e(LOG_TAG, "Disconnected.");
				urlConnection.disconnect();
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e1) {
						Log.e(LOG_TAG, "Couldn't close buffers after timed out.");
						e1.printStackTrace();
					}
				}
				// Timeout occured. Wait for the user to resume download
				synchronized (this) {
					while (!timeoutAcknowledged) {
						try {
							wait(1);
						} catch (InterruptedException e1) {
							e.printStackTrace();
							msg = "Interruption : " + e1.getMessage();
						}
					}
					if (!downloading) {
						Log.e(LOG_TAG, "Failed to download zip : " + pModuleName
								+ " : Connexion timeout and user cancel.");
						return null;
					}
				}
			} finally {
				// Runs on every pass of the loop, including a retry and the null return, so the
				// connection is always disconnected before the next attempt or exit.
				urlConnection.disconnect();
				// Closed here too when another read or write error ends the download
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}

		msg = "End of downloading moduleZip : " + pModuleName;
		return downloadedZip;
	}

	/**
	 * Two passes over the archive. The first sums the uncompressed sizes (a size of -1, meaning
	 * unknown, is skipped) and requires twice that in MB free. The second extracts the entries.
	 * The first entry must be a directory; that folder is wiped and recreated before the remaining
	 * entries are written. The finally block deletes the archive whether or not extraction worked,
	 * so a false result or an exception leaves nothing to retry from.
	 */
	private boolean extractModuleZip(final File pModuleZip,
			final String pDestFolder) throws IOException {
		String msg = "extracting moduleZip : " + pModuleZip;
		ZipFile zipFile = new ZipFile(pModuleZip);

		try {

			// Check left space before extracting
			StatFs fsRootDevice = new StatFs(pDestFolder);
			double availableSpace = (fsRootDevice.getAvailableBlocks() / (1024.0 * 1024.0))
					* fsRootDevice.getBlockSize();
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			ZipEntry zipEntry;
			// Count zip total size;
			double requiredSpace = 0;
			while (e.hasMoreElements()) {
				zipEntry = e.nextElement();
				double uncompressedSize = zipEntry.getSize();
				if (uncompressedSize > 0) {
					requiredSpace += uncompressedSize;
				}
			}
			requiredSpace = (requiredSpace / (1024.0 * 1024.0)) * 2;
			if (availableSpace < requiredSpace) {
				msg = "Not enought space for zip extraction : "
						+ availableSpace + " < " + requiredSpace;
				Log.e(LOG_TAG, msg);
				throw new IOException("NoSpace - " + msg);
			}

			// Extract zip
			e = zipFile.entries();
			// An archive with no entries makes nextElement throw NoSuchElementException. The
			// caller's generic Exception handler catches it and shows DownloadErrorDialog.
			zipEntry = e.nextElement();
			if (!zipEntry.isDirectory()) {
				Log.e(LOG_TAG, "Wrong zip file : " + pModuleZip.getPath());
				return false;
			}

			// extract parent folder
			File parent = resolveZipEntry(pDestFolder, zipEntry);
			if (parent.exists()) {
				// Progress display is off here, so wiping an existing module folder sends no
				// MSG_PROGRESS.
				if (deleteDirectory(parent, false) == false) {
					Log.e(LOG_TAG, "Can't delete folder : " + parent.getPath());
					return false;
				}
			}

			parent.mkdirs();

			// extract children
			BufferedInputStream bfis;
			File destFile = null;
			BufferedOutputStream bfos;
			FileOutputStream fos;
			byte[] buf;

			while (e.hasMoreElements()) {
				zipEntry = e.nextElement();
				buf = new byte[2048];

				bfis = new BufferedInputStream(zipFile.getInputStream(zipEntry),
						buf.length);

				// Every entry path goes through resolveZipEntry. An entry that resolves outside
				// pDestFolder throws, which aborts the whole extraction, and the caller then shows
				// the generic error dialog.
				destFile = resolveZipEntry(pDestFolder, zipEntry);
				if (zipEntry.isDirectory()) {
					destFile.mkdir();
					continue;
				}

				// createNewFile returns false if the file already exists, for example when the
				// archive repeats an entry name, and it throws if the parent folder is missing.
				// Directory entries therefore have to appear before the files they contain.
				if (destFile.createNewFile() == false) {
					msg = "Can't extract file : " + pDestFolder + zipEntry.getName();
					Log.e(LOG_TAG, msg);
					throw new IOException(msg);
				}

				fos = new FileOutputStream(destFile);
				bfos = new BufferedOutputStream(fos, buf.length);

				int bytesRead = 0;
				while ((bytesRead = bfis.read(buf, 0, buf.length)) != -1) {
					bfos.write(buf, 0, bytesRead);
				}

				bfis.close();
				bfos.flush();
				bfos.close();
			}

		} finally {
			// release resources
			zipFile.close();
			// delete zip archive
			pModuleZip.delete();
		}

		msg = "end extracting moduleZip : " + pModuleZip;
		return true;
	}

	/**
	 * Canonicalises both paths and requires the entry to sit strictly below the base plus a
	 * separator. pDestFolder is concatenated directly with the entry name, so it must end with a
	 * separator, as the ".ixrivan/" argument does. For example, "mod/a.png" passes, while "../x"
	 * or an entry that resolves to the base folder itself throws.
	 */
	private File resolveZipEntry(final String pDestFolder,
			final ZipEntry pEntry) throws IOException {
		String basePath = new File(pDestFolder).getCanonicalPath();
		File entryFile = new File(pDestFolder + pEntry.getName());
		String entryPath = entryFile.getCanonicalPath();
		if (!entryPath.startsWith(basePath + File.separator)) {
			String msg = "Zip entry outside destination folder : " + pEntry.getName();
			Log.e(LOG_TAG, msg);
			throw new IOException(msg);
		}
		return entryFile;
	}
	
	/**
	 * Worker-thread entry point. It deletes two folders on external storage, fetches the module
	 * list and installs newer modules. Delete failures only post dialogs and do not stop the run.
	 * Progress counts two steps per module in the list: a downloaded module advances once after
	 * download and once at the end of its iteration, an up-to-date module advances only once, and
	 * an InvalidSize module not at all. With 4 modules, 3 downloaded and 1 current, progress ends
	 * at round(7*100/8) = 88.
	 */
	void deleteImagesAndDownloadModules(){
		int nbProgressPrev = 0;
		int nbProgressCurrent = 0;
		int totalModuleDownloadSteps = 0;
		double moduleDownloadStep = 0;
		int currentStep = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Delete images
		uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROGRESS,
				new ProgressMessage(this, "", getString(R.string.deletingImages), 0)));

		File directoryIxrivan =new File(Environment
		.getExternalStorageDirectory() + "/.ixrivan");
		boolean succeed = deleteDirectory(
				directoryIxrivan,
				true);
		if (!succeed) {
			Log.e("DeleteImages",
					"Failed to delete images inside folder : "
							+ directoryIxrivan);
			runOnUiThread(new ImagesFolderErrorDialog(this));

		}

		//-------------------
		
		File directoryIxrivanModules =new File(Environment
				.getExternalStorageDirectory() + "/ixrivan");
		succeed = deleteDirectory(
				directoryIxrivanModules,
				true);
		if (!succeed) {
			Log.e("DeleteImages",
					"Failed to delete images inside folder : "
							+ directoryIxrivanModules);
			runOnUiThread(new ModulesFolderErrorDialog(this));
		}
		
		try {
			String response = null;
			JSONObject json;
			JSONArray list;
			JSONObject module;
			double moduleVersionToDownload;
			double moduleversionInstalled;
			String moduleName;
			String moduleUrl;
			File tmpZip;
			boolean retry = true;
			List<JSONObject> moduleWithFailedSize;
			int nbModules;
	        
			// download modules
	        
			uiHandler.sendMessage(uiHandler.obtainMessage(
					MSG_PROGRESS,
					new ProgressMessage(
							this,
							"",
							getString(R.string.downloadImg),
							0)));
			// The User-Agent takes the form package/versionName Android-SDK/sdk Device/device
			// Model/model. The string built into msg below is the same text.
			HttpRequest request = new HttpRequest(LoginUtils.getModulesUrl(this),
					this);
			request.addHeader(
					"User-Agent",
					this.getPackageName()
							+ "/"
							+ this.getPackageManager()
									.getPackageInfo(
											this.getPackageName(),
											0).versionName
							+ " Android-SDK/"
							+ android.os.Build.VERSION.SDK
							+ " Device/"
							+ android.os.Build.DEVICE
							+ " Model/"
							+ android.os.Build.MODEL);
			request.setMethod(HttpMethod.GET);
			String msg = "Header sent : " + this.getPackageName() + "/"
					+ this.getPackageManager().getPackageInfo(
											this.getPackageName(),
											0).versionName
							+ " Android-SDK/"
							+ android.os.Build.VERSION.SDK
							+ " Device/"
							+ android.os.Build.DEVICE
							+ " Model/"
							+ android.os.Build.MODEL;
			
			String zipExtractFolder = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/";

			File destFolder = new File(zipExtractFolder);
			destFolder.mkdirs();
			
			response = request.execute();
			msg = "Client response : " + response;
			// The response must be an object with a "modules" array of objects holding name,
			// version and url. Anything else raises a JSONException and shows
			// BadResponseErrorDialog.
			json = new JSONObject(response);
			list = json.getJSONArray("modules");

			boolean succeeded = true;

			SharedPreferences.Editor editor = prefs.edit();
			nbModules = list.length();
			totalModuleDownloadSteps = nbModules *2;// Downloading + extracting  2 steps
			moduleWithFailedSize = new ArrayList<JSONObject>(nbModules);
			for (int i = 0; i < nbModules; i++) {
				module = list.getJSONObject(i);
				moduleName = module.getString("name");
				moduleVersionToDownload = module
						.getDouble("version");
				moduleUrl = module.getString("url");
				// Versions are compared as floats. A module with no stored value reads 0, so any
				// positive server version triggers a download. Storing (float) 1.1 makes the next
				// run compare 1.1f with (float) 1.1, which are equal, so there is no new download.
				moduleversionInstalled = prefs.getFloat(
						moduleName + "ModuleVersion", 0F);

				if (moduleversionInstalled < (float) moduleVersionToDownload) {
					try {
						tmpZip = downloadModuleZip(moduleName, moduleUrl);
						// A null result means the user cancelled after a timeout. The run stops
						// without setting imgDownload_3, and the finally block still sends
						// MSG_DONE.
						if (tmpZip == null) {
							modulesReady = true;
							downloadFailed = true;
							return;
						}
						currentStep++;
						moduleDownloadStep = ((float)currentStep *100.0)/(float)totalModuleDownloadSteps ;
						nbProgressCurrent = (int) Math
								.round(moduleDownloadStep);

						if (nbProgressPrev != nbProgressCurrent) {
							uiHandler.sendMessage(uiHandler.obtainMessage(
									MSG_PROGRESS,
									new ProgressMessage(this, "", "",
											nbProgressCurrent)));
							nbProgressPrev = nbProgressCurrent;
						}

						succeeded = extractModuleZip(tmpZip,
								zipExtractFolder);
						if (succeeded) {
							editor.putFloat(
									moduleName + "ModuleVersion",
									(float) moduleVersionToDownload);
							// Committed after each module, so modules installed before a later
							// failure keep their new version.
							editor.commit();
						} else {
							Log.e(LOG_TAG, "Failed to extract : "
									+ moduleName);
							// An extraction failure skips this module and gives up its
							// end-of-iteration progress step; the module's old version stays
							// stored.
							continue;
						}
					} catch (IOException e) {

						String errorMsg = e.getMessage();
						// Only the InvalidSize prefix is deferred to the retry pass. Any other
						// IOException leaves the loop and ends the whole run in the outer handler.
						if (errorMsg != null
								&& errorMsg.startsWith("InvalidSize")) {
							Log.e(LOG_TAG,
									"failed size module : "
											+ moduleName);
							moduleWithFailedSize.add(module);
							continue;
						} else {
							throw e;
						}

					}
				}
				
				currentStep++;
				moduleDownloadStep = ((float)currentStep *100.0)/(float)totalModuleDownloadSteps ;
				nbProgressCurrent = (int) Math
						.round(moduleDownloadStep);

				if (nbProgressPrev != nbProgressCurrent) {
					uiHandler.sendMessage(uiHandler.obtainMessage(
							MSG_PROGRESS,
							new ProgressMessage(this, "", "",
									nbProgressCurrent)));
					nbProgressPrev = nbProgressCurrent;
				}
			}

			// A single second attempt for modules whose size was unknown, following the same steps
			// as the first loop. A repeated InvalidSize clears retry but the rest of the list is
			// still tried; afterwards an InvalidSize exception is thrown so that
			// InvalidSizeErrorDialog appears.
			if (!moduleWithFailedSize.isEmpty()) {
				// retry download for failed size
				Iterator<JSONObject> modules = moduleWithFailedSize
						.iterator();
				retry = true;
				while (modules.hasNext()) {

					module = modules.next();
					moduleName = module.getString("name");
					moduleVersionToDownload = module
							.getDouble("version");
					moduleUrl = module.getString("url");
					moduleversionInstalled = prefs.getFloat(
							moduleName + "ModuleVersion", 0F);

					if (moduleversionInstalled < (float) moduleVersionToDownload) {
						try {
							tmpZip = downloadModuleZip(moduleName, moduleUrl);
							if (tmpZip == null) {
								modulesReady = true;
								downloadFailed = true;
								return;
							}
							currentStep++;
							moduleDownloadStep = ((float)currentStep *100.0)/(float)totalModuleDownloadSteps ;
							nbProgressCurrent = (int) Math
									.round(moduleDownloadStep);

							if (nbProgressPrev != nbProgressCurrent) {
								uiHandler.sendMessage(uiHandler
										.obtainMessage(MSG_PROGRESS,
												new ProgressMessage(
														this, "",
														"",
														nbProgressCurrent)));
								nbProgressPrev = nbProgressCurrent;
							}

							succeeded = extractModuleZip(tmpZip,
									zipExtractFolder);
							if (succeeded) {
								editor.putFloat(
										moduleName + "ModuleVersion",
										(float) moduleVersionToDownload);
								editor.commit();
							} else {
								Log.e(LOG_TAG,
										"Failed to extract : "
												+ moduleName);
								continue;
							}
						} catch (IOException e) {
							String errorMsg = e.getMessage();
							if (errorMsg != null
									&& errorMsg
											.startsWith("InvalidSize")) {
								Log.e(LOG_TAG,
										"retry download failed size module : "
												+ moduleName);
								retry = false;
								continue;
							} else {
								throw e;
							}
						}
					}

					currentStep++;
					moduleDownloadStep = ((float)currentStep *100.0)/(float)totalModuleDownloadSteps ;
					nbProgressCurrent = (int) Math
							.round(moduleDownloadStep);

					if (nbProgressPrev != nbProgressCurrent) {
						uiHandler.sendMessage(uiHandler.obtainMessage(
								MSG_PROGRESS,
								new ProgressMessage(this, "", "",
										nbProgressCurrent)));
						nbProgressPrev = nbProgressCurrent;
					}
				}
				if (!retry) {
					// Failed to download module files after retry
					throw new IOException(
							"InvalidSize : failed to resume invalid size of zip");
				}
			}

			// Reached only when every module either succeeded, failed extraction or succeeded on
			// retry; only then are imgDownload_3, downloadFailed = false and modulesReady = true
			// set.
			editor.putBoolean("imgDownload_3", true);
			editor.commit();
			downloadFailed = false;
			modulesReady = true;

		} catch (IOException e) {
			// Routes by message prefix: NoSpace and InvalidSize get their own dialogs, and
			// DeleteError, CreateError and all other IOExceptions get GenericErrorDialog. None of
			// these paths change downloadFailed or modulesReady.
			String errorMsg = e.getMessage();
			if (errorMsg != null && errorMsg.startsWith("NoSpace")) {
				e.printStackTrace();
				runOnUiThread(new NoSpaceErrorDialog(this));
			} else if (errorMsg != null && errorMsg.startsWith("InvalidSize")) {
				e.printStackTrace();
				runOnUiThread(new InvalidSizeErrorDialog(this));
			} else {
				e.printStackTrace();
				runOnUiThread(new GenericErrorDialog(this));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Bad response by server !");
			e.printStackTrace();
			runOnUiThread(new BadResponseErrorDialog(this));
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new DownloadErrorDialog(this));
		} finally {
			// Finished
			uiHandler.sendEmptyMessage(MSG_DONE);
		}
	}

	/**
	 * Checks, in this order, an active or connecting network, a connected Wi-Fi network, mounted
	 * external storage and at least 310 MB free. Only the first failing check sends its message
	 * code. Only when all pass does it return true and set modulesReady. For example, Wi-Fi
	 * connected with 300 MB free sends MSG_LOW_SPACE and returns false.
	 */
	boolean checkNetworkAndStorage() {
		boolean proceedToStartup = false;
		File root = Environment.getExternalStorageDirectory();
		// Free space of the external storage, in MB, read only when it is mounted (StatFs throws otherwise)
		StatFs fsRootDevice = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new StatFs(root.getPath()) : null;
		double sdCardSize = fsRootDevice == null ? 0 : fsRootDevice.getAvailableBlocks()
				/ (1024.0 * 1024.0) * fsRootDevice.getBlockSize();
		// Checking network
		ConnectivityManager connec = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() == null
				|| !connec.getActiveNetworkInfo().isConnectedOrConnecting()) {
			// No connection, and none in progress
			uiHandler.sendEmptyMessage(MSG_NO_NETWORK);
		} else {
			if (!connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnected()) {
				// Not connected via wifi,show a dialog
				uiHandler.sendEmptyMessage(MSG_WIFI_DISABLED);
			} else if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// External storage not mounted
				uiHandler.sendEmptyMessage(MSG_NO_SDCARD);
			} else if (sdCardSize < 310.0) {
				uiHandler.sendEmptyMessage(MSG_LOW_SPACE);
			} else {
				proceedToStartup = true;
				modulesReady = true;
			}

		}

		return proceedToStartup;
	}

	void launchHomeActivity() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The counter is read before it is incremented and stops at 10. The timestamp, in seconds
		// since the epoch, is therefore written when the stored count is 1, which is the second
		// call.
		final int nbFoisLance = prefs.getInt("nbFoisLance", 0);
		if (nbFoisLance < 10) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("nbFoisLance", nbFoisLance + 1);
			edit.commit();
		}
		if (nbFoisLance == 1) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("lastPopUpRate",
					System.currentTimeMillis() / 1000L);
			edit.commit();
		}

		// finish() removes the splash from the back stack once the home screen has been started.
		startActivity(new Intent(getBaseContext(), HomeActivity.class));

		// Kill this activity
		finish();
	}

	void showMessageDialog(String pTitle, String pMsg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		// An empty title leaves the dialog without a title. The dialog is not shown if the
		// activity is already finishing, only logged, because a dialog cannot be attached to a
		// finishing activity's window.
		if (!"".equals(pTitle)) {
			ad.setTitle(pTitle);
		}
		ad.setMessage(pMsg);

		ad.setPositiveButton(R.string.ok, new DialogOkListener(this));

		if (!isFinishing()) {
			ad.show();
		} else {
			Log.e(LOG_TAG, "Activity is finishing before dialog display");
		}
	}

	void showWifiDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with back. The positive button carries the noActivateWifi
		// label and the decline listener, and the negative button carries the yesActivateWifi
		// label and the accept listener.
		builder.setMessage(R.string.msgActivateWifi)
				.setCancelable(false)
				.setPositiveButton(R.string.noActivateWifi,
						new WifiSettingsDeclineListener(this))
				.setNegativeButton(R.string.yesActivateWifi,
						new WifiSettingsAcceptListener(this));

		if (!isFinishing()) {
			builder.show();
		} else {
			Log.e(LOG_TAG, "Activity is finishing before dialog display");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag makes onDestroy end the whole process with System.exit, which also stops the
		// startup thread mid-download.
		this.exitRequested = true;
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// release is guarded by isHeld because releasing a reference-counted wake lock that is not
		// held throws.
		if(this.screenWakeLock != null && this.screenWakeLock.isHeld()){
					this.screenWakeLock.release();
		}
		
		if(this.exitRequested){
			IxrivanApp.getInstance().setActive(true);
			System.exit(0);
		}
		
	}

	/**
	 * Repeats the background choice from onCreate, re-reading the orientation and display size at
	 * each call, so it reflects the current configuration.
	 */
	private void updateSplashBackground() {
		splashLayout = (LinearLayout) findViewById(R.id.splash);

		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		if (IxrivanApp.getInstance().isOnline()) {
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				splashLayout.setBackgroundResource(R.drawable.wxga_vertical);
			} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				splashLayout.setBackgroundResource(R.drawable.wxga);
			}
		} else if (w == 240 && h == 320) {
			// QVGA
			splashLayout.setBackgroundResource(R.drawable.qvga);
		} else if (w == 240 && h == 400) {

			// WQVGA400
			splashLayout.setBackgroundResource(R.drawable.wqvga400);
		} else if (w == 240 && h == 432) {
			// WQVGA432
			splashLayout.setBackgroundResource(R.drawable.wqvga432);
		} else if (w == 480 && h == 800) {
			// WVGA800
			splashLayout.setBackgroundResource(R.drawable.wvga800);
		} else if (w == 480 && h == 854) {
			// WVGA854
			splashLayout.setBackgroundResource(R.drawable.wvga854);
		} else {
			// HVGA
			splashLayout.setBackgroundResource(R.drawable.hvga);
		}
	}

}
