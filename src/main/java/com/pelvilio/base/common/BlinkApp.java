/*
 * Sets up the whole app when the Android process starts, then acts as a shared hub that other code
 * reaches through getInstance. onCreate stores the application context and runs initApp. In order,
 * initApp reads the system proxy, picks and creates the storage folders, opens the database, loads
 * the saved session, copies its key into shared preferences, picks a stream cipher version, starts
 * the local web server, and wires up downloads, bridge, analytics and URL restrictions. Any
 * exception there skips the remaining steps and marks appError. The static file helpers all go
 * through the one cipher object chosen in initCoreService, so they need initApp to have reached
 * that step. The rest covers network and storage queries, dialog building, the battery saver
 * notice, and the logout and data deletion flows that clear the session and folders.
 */
package com.pelvilio.base.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.StyleRes;
import com.pelvilio.base.activity.CloseActivity;
import com.pelvilio.base.analytics.AnalyticsTracker;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.config.AppConfig.ConnectionType;
import com.pelvilio.base.config.AppConfig.PlatformType;
import com.pelvilio.base.config.AppConfig.StartupError;
import com.pelvilio.base.config.ProConfig;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.exceptions.BlinkNoSpaceException;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.DeviceIdWhitelist;
import com.pelvilio.base.helpers.LocaleHelper;
import com.pelvilio.base.helpers.MediaCaptureHelper;
import com.pelvilio.base.helpers.UnzipHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.http.server.OfflineHttpServer;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.misc.EncryptedStreamCipher;
import com.pelvilio.base.misc.PrefsKeyStore;
import com.pelvilio.base.misc.services.AesCbcPkcs5CipherFactory;
import com.pelvilio.base.misc.services.AesCtrNoPaddingCipherFactory;
import com.pelvilio.base.misc.services.AesCtrRandomIvCipherFactory;
import com.pelvilio.base.misc.services.DesEdeCbcPkcs5CipherFactory;
import com.pelvilio.base.notifications.NotificationPushManager;
import com.pelvilio.base.structs.UserSession;
import com.pelvilio.base.webview.WebViewTabs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpHost;

@SuppressLint("DefaultLocale")

public class BlinkApp extends Application {
	/**
	 * Set in onCreate before initApp runs. getInstance casts it, and findExternalStoragePath and
	 * setBadgeCount read it, so none of them work before that point.
	 */
	private static Context appContext;

	public static native byte[] EncryptKey(byte[] bArr);

	public static native byte[] DecryptKey(byte[] bArr);

	public static native byte[] GenerarKey();

	public static native byte[] Var1();
 	public static native byte[] Var2();

	static {
		// Runs once when the class is loaded, so the native methods declared in this class can be
		// called from then on.
		System.loadLibrary("PelvilioCmake");
	}

	/**
	 * Chosen by initCoreService during initApp and shared by every static encrypt and decrypt
	 * helper below; it stays null until that step has run.
	 */
	private static EncryptedStreamCipher coreService = null;

	public static native byte[] GetMD5FromFile(byte[] fileName);

	public static native byte[] GetSHA1FromFile(byte[] fileName);

	public static native byte[] GetPDFKey();

	/**
	 * Opens the input before the output, so a missing input file leaves the output path untouched.
	 * Returns true only when the whole stream was decrypted and both streams closed without error.
	 * A missing file is logged without a stack trace and other IO errors with one. The byte array
	 * paths become strings through the platform default charset.
	 */
	public static boolean decryptFileToPath(byte[] inputFileName, byte[] outputFileName, byte[] keyName) {
		boolean result = false;
		FileInputStream stream = null;
		FileOutputStream encStream = null;

		try {
			stream = new FileInputStream(new String(inputFileName));
			encStream = new FileOutputStream(new String(outputFileName));

			coreService.decryptStreamWithKey(stream, encStream, keyName);

			stream.close();
			encStream.close();

			result = true;
		} catch (FileNotFoundException e) {
			DebugLog.error("[1] Not found 2: " + new String(inputFileName));
		} catch (IOException e) {
			DebugLog.error("[1] Error processing 2: " + new String(inputFileName));
			DebugLog.logException(e, "[1] Error processing 2 : " + new String(inputFileName), true);
		} finally {
			// Covers the error paths, where the explicit closes above were skipped.
			FileUtils.closeQuietly(stream);
			FileUtils.closeQuietly(encStream);
		}

		return result;
	}

	/**
	 * Same shape as decryptFileToPath, but writes the input through the shared cipher's
	 * encryptStreamWithKey with the given key, so the result is true only after a full pass and a
	 * clean close.
	 */
	public static boolean reencryptFileToPath(byte[] inputFileName, byte[] outputFileName, byte[] keyName, byte[] ivName) {
		boolean result = false;
		FileInputStream stream = null;
		FileOutputStream outStream = null;

		try {
			stream = new FileInputStream(new String(inputFileName));
			outStream = new FileOutputStream(new String(outputFileName));

			coreService.encryptStreamWithKey(stream, outStream, keyName);

			stream.close();
			outStream.close();

			result = true;
		} catch (FileNotFoundException e) {
			DebugLog.error("[1] Not found 3: " + new String(inputFileName));
		} catch (IOException e) {
			DebugLog.error("[1] Error processing 3: " + new String(inputFileName));
			DebugLog.logException(e, "[1] Error processing 3 : " + new String(inputFileName), true);
		} finally {
			FileUtils.closeQuietly(stream);
			FileUtils.closeQuietly(outStream);
		}

		return result;
	}

	/**
	 * Encrypts with the cipher's local stream method rather than a named key; success and logging
	 * follow the same rules as decryptFileToPath.
	 */
	public static boolean encryptFileToPath(byte[] inputFileName, byte[] outputFileName, byte[] keyName) {
		boolean result = false;
		FileInputStream stream = null;
		FileOutputStream encStream = null;

		try {
			stream = new FileInputStream(new String(inputFileName));
			encStream = new FileOutputStream(new String(outputFileName));

			coreService.encryptLocalStream(stream, encStream);

			stream.close();
			encStream.close();

			result = true;
		} catch (FileNotFoundException e) {
			DebugLog.error("[1] Not found 1: " + new String(inputFileName));
		} catch (IOException e) {
			DebugLog.error("[1] Error processing 1: " + new String(inputFileName));
			DebugLog.logException(e, "[1] Error processing 1 : " + new String(inputFileName), true);
		} finally {
			FileUtils.closeQuietly(stream);
			FileUtils.closeQuietly(encStream);
		}

		return result;
	}

	/**
	 * Decrypts the whole file into memory and returns the bytes. It returns null on any failure,
	 * since every exception is caught, so callers must check for null. Closing a
	 * ByteArrayOutputStream has no effect, so reading it after close still returns the full
	 * buffer.
	 */
	public static byte[] decryptFileToBytes(byte[] inputName, byte[] keyName) {
		FileInputStream stream = null;
		ByteArrayOutputStream encStream = null;
		byte[] result = null;

		try {
			stream = new FileInputStream(new String(inputName));
			encStream = new ByteArrayOutputStream(0);

			coreService.decryptLocalStream(stream, encStream);

			stream.close();
			encStream.close();

			result = encStream.toByteArray();
		} catch (FileNotFoundException e) {
			DebugLog.error("[1] Not found 4: " + new String(inputName));
		} catch (Exception e) {
			DebugLog.error("[1] Error processing 4: " + new String(inputName));
			DebugLog.logException(e, "[1] Error processing 4 : " + new String(inputName), true);
		} finally {
			FileUtils.closeQuietly(stream);
			FileUtils.closeQuietly(encStream);
		}

		return result;
	}

	/**
	 * Passes both paths as default-charset strings straight to the extractor and returns its
	 * result.
	 */
	public static boolean unzipToTmpFiles(byte[] zipPath, byte[] destDir) {
		return UnzipHelper.TmpFileExtractor.extract(new String(zipPath), new String(destDir));
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Filled once by initApp; getCurrentConnection queries the system on each call instead of
	 * reading this value.
	 */
	private ConnectionType connectionType = ConnectionType.OFFLINE;
	/**
	 * Volatile because deleteUserContent clears it from a worker thread while other code reads it;
	 * many methods below check it for null before use.
	 */
	public volatile UserSession userData = null;
	public String baseFolder = null;
	public String dataFolder = null;
	public String downloadFolder = null;
	public String unzipFolder = null;
	public String tmpFilesFolder = null;
	public String tmpFolder = null;
	public String internalFolder = null;
	public String browserCacheFolder = null;
	private int retryCount = 0;
	/**
	 * Created with the object, so getLocalServerPort returns 0 only if this is later set to null.
	 */
	public OfflineHttpServer localWebServer = new OfflineHttpServer();
	private HttpHost proxyHost = null;
	private String overrideUrl = null;
	private PlatformType deviceType = PlatformType.androidapp;
	public StartupError appError = StartupError.NO_ERROR;
	public LocaleHelper localeHelper;
	private Activity currentActivity = null;
	/**
	 * Built lazily under getUrlBlocker's lock.
	 */
	private UrlBlocker urlBlocker = null;
	private boolean sessionExpired = false;
	private final int dialogRequestCode = 999;
	/**
	 * Last notice dialog; it may be null because createMessageDialog returns null when building
	 * fails.
	 */
	private Dialog powerSaveDialog = null;
	/**
	 * Becomes true after the user accepts the notice, which keeps it from showing again until the
	 * next power save broadcast resets it.
	 */
	private boolean powerSaveDialogShown = false;
	public String demoEmail;
	private int screenWidth;
	private int screenHeight;
	private boolean offlineMode = false;

	/**
	 * Returns the first removable external files directory. When there is none, or external
	 * storage is not mounted, it falls back to the primary external files directory.
	 * getExternalFilesDirs may hold null entries for unavailable volumes, hence the null check.
	 */
	private static String findExternalStoragePath() {
		String root = null;
		// find sd
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// yes there is an sdcard
			File[] externalStorageFiles = appContext.getExternalFilesDirs(null);

			File result = null;
			for (File file: externalStorageFiles) {
				if(file != null){
					if (Environment.isExternalStorageRemovable(file)) { // sdcard
						result = file;
						break;
					}
				}
			}
			if(result != null){
				root =  result.getPath();
			} else {
				root = appContext.getExternalFilesDir(null).getAbsolutePath();
			}
		} else {
			root = appContext.getExternalFilesDir(null).getAbsolutePath();
		}

		return root;
	}

	/**
	 * Returns the stored application context cast to this class, so it needs onCreate to have run.
	 */
	public static BlinkApp getInstance() {
		return (BlinkApp)appContext;
	}

	public static HttpHost getProxyHost() {
		return getInstance().proxyHost;
	}

	/**
	 * Formats the proxy as host:port, so host proxy with port 3128 gives proxy:3128; returns null
	 * when no proxy was read.
	 */
	public static String getProxyAddress() {
		String proxyAddr = null;
		if (hasProxy()) {
			HttpHost addr = getProxyHost();
			proxyAddr = addr.getHostName() + ":" + addr.getPort();
		}

		return proxyAddr;
	}

	/**
	 * True only when the source tree's total size is strictly below the free bytes at the
	 * destination: with 500 bytes to copy and exactly 500 free it returns false. The source is
	 * measured twice, once for the log and once for the test.
	 */
	private boolean hasEnoughSpace(File dirOrigin, File dirDestination) {
		DebugLog.info("Espacio origen " + dirOrigin.getAbsolutePath() + ": " + FileUtils.folderSize(dirOrigin) + " bytes" + "\n" +
				"Espacio destino " + dirDestination.getAbsolutePath() + ": " + getFreeSpace(dirDestination) + " bytes");
		return FileUtils.folderSize(dirOrigin) < getFreeSpace(dirDestination);
	}

	/**
	 * Chooses the cipher setup from the int stored under eC in the eSP preferences, defaulting to
	 * 0. Without a session the choice is forced to 1 and 1 is written back, so a stored 2 becomes
	 * 1 after a start with no user. Version 0 needs the key that initApp copied to eoK from the
	 * session and moves it to eK; if the key is missing, the exception aborts initApp. Version 0
	 * does not write eC, so it is chosen again on the next start.
	 */
	private void initCoreService() throws Exception {
		SharedPreferences settings = BlinkApp.getInstance().getSharedPreferences("eSP", Context.MODE_PRIVATE);
		int currentVersion = settings.getInt("eC", 0);
		DebugLog.debug("[1] eC " + currentVersion);

		if (userData == null) {
			DebugLog.debug("[1] eC 1");
			currentVersion = 1;
		}

		switch (currentVersion) {
			case 0: {
				DebugLog.info("[1] 0");
				String oldKey = settings.getString("eoK", null);
				if (oldKey != null) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("eK", oldKey);
					// commit stores the copy synchronously, unlike the apply calls in the other
					// branches.
					editor.commit();
				} else {
					DebugLog.error("[1] migrating from 0 null");
					throw new Exception("[1] migrating from 0 null");
				}

				// Version 0 uses Triple DES CBC factories in all three cipher slots together with
				// the Var1 native value.
				coreService = new EncryptedStreamCipher(new DesEdeCbcPkcs5CipherFactory(),
														new DesEdeCbcPkcs5CipherFactory(),
														new PrefsKeyStore(),
														new DesEdeCbcPkcs5CipherFactory(),
														Var1());

				break;
			}
			case 1: {
				DebugLog.info("[1] 1");
				// Versions 1 and 2 differ only in the first factory (AES CTR without padding here,
				// AES CTR with a random IV in version 2) and both use Var2.
				coreService = new EncryptedStreamCipher(new AesCtrNoPaddingCipherFactory(),
														new DesEdeCbcPkcs5CipherFactory(),
														new PrefsKeyStore(),
														new AesCbcPkcs5CipherFactory(),
														Var2());

				// apply writes the version asynchronously; it also persists the forced 1 when
				// there is no session.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("eC", currentVersion);
				editor.apply();

				break;
			}
			case 2: {
				DebugLog.info("[1] 2");
				coreService = new EncryptedStreamCipher(new AesCtrRandomIvCipherFactory(),
														new DesEdeCbcPkcs5CipherFactory(),
														new PrefsKeyStore(),
														new AesCbcPkcs5CipherFactory(),
														Var2());

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("eC", currentVersion);
				editor.apply();

				break;
			}
		}
	}

	public static boolean isProVersion() {
		return ProConfig.defaultEnvironment == AppConfig.Environment.PRO;
	}

	public static boolean hasProxy() {
		return getProxyHost() != null;
	}

	/**
	 * Checks are ordered. Wi-Fi wins even without the not-roaming capability, and any other
	 * network lacking that capability is reported as ROAMING before its transport is examined. So
	 * a roaming cellular link gives ROAMING, a home cellular link gives MOBILE, and an unlisted
	 * transport gives OFFLINE. A null capabilities result, as with no active network, also gives
	 * OFFLINE.
	 */
	private ConnectionType getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

		if (networkCapabilities == null) {
			return ConnectionType.OFFLINE;
		}

		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
			return ConnectionType.WIFI;
		} else if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
			return ConnectionType.ROAMING;
		} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return ConnectionType.MOBILE;
		} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
			return ConnectionType.ETHERNET;
		}

		return ConnectionType.OFFLINE;
	}

	/**
	 * Reads the global http_proxy setting and accepts only the form host:port. A value like
	 * proxy:3128 sets proxyHost. A value with more than one colon is logged as invalid, and a
	 * non-numeric port throws inside the try and is logged. In every failure case proxyHost stays
	 * null, so hasProxy returns false.
	 */
	private void loadProxySettings() {
		String proxyAddress = Settings.Secure.getString(getContentResolver(), "http_proxy");

		if (proxyAddress != null && proxyAddress.contains(":")) {
			String[] parts = proxyAddress.split(":");
			if (parts.length == 2) {
				try {
					String host = parts[0];
					int port = Integer.parseInt(parts[1]);

					proxyHost = new HttpHost(host, port);
				} catch (Exception e) {
					DebugLog.logException(e, "Proxy '" + proxyAddress + "' incorrecto", true);
				}
			} else {
				DebugLog.logException(new Exception("Proxy '" + proxyAddress + "' incorrecto"), null, true);
			}
		}
	}

	/**
	 * A failure does not stop initApp; it only records LOCAL_WEBSERVER_INIT in appError.
	 */
	private void initLocalWebServer() {
		try {
			localWebServer.launchWaitingTask();
		} catch (Exception e) {
			AppLogger.log("error.blink.localWebServerInit" + dataFolder);
			DebugLog.logException(e, "Initializing local server", true);
			appError = StartupError.LOCAL_WEBSERVER_INIT;
		}
	}

	/**
	 * Copies the session's base folder into baseFolder and deletes the source only after the copy
	 * succeeds. Needs a non-null userData. On any failure the whole destination is deleted, the
	 * folders are pointed back at it by rollbackDataMove, and the original exception is
	 * replaced by a bare IOException.
	 */
	private void migrateDataFolder() throws BlinkNoSpaceException, IOException {
		File srcDir = new File(userData.getBaseFolder());
		File dstDir = new File(baseFolder);

		// StatFs reads the destination path itself, which exists because setupFolders created its
		// subfolders.
		if (!hasEnoughSpace(srcDir, dstDir)) {
			rollbackDataMove(dstDir);
			// The message carries the source size formatted for display, which
			// checkStorageOrMessage puts into its no-space text.
			throw new BlinkNoSpaceException(MediaCaptureHelper.getInstance().formatFileSize(FileUtils.folderSize(srcDir)));
		} else {
			try {
				FileUtils.copyRecursively(srcDir, dstDir);
				FileUtils.deleteRecursively(srcDir);
			} catch (Exception e) {
				rollbackDataMove(dstDir);
				throw new IOException();
			}
		}
	}

	/**
	 * Creates an empty .nomedia marker in the base folder once. An existing file is left alone,
	 * and a failure only sets appError, so startup goes on.
	 */
	private void createNoMediaFile() {
		File dataDir = new File(baseFolder + "/.nomedia");
		if (!dataDir.exists()) {
			try {
				FileOutputStream noMediaFile = new FileOutputStream(dataDir);
				noMediaFile.close();
			} catch (IOException e) {
				AppLogger.log("error.blink.notShowMediaFiles" + baseFolder);
				DebugLog.logException(e, "creating nomedia file", true);
				appError = StartupError.CREATING_NOMEDIA;
			}
		}
	}

	/**
	 * Builds and shows the dialog, returning it already visible. A null title hides the title
	 * view. A null button text hides that button and sets the button row's weight sum to 1. The
	 * dialog cannot be closed by tapping outside it.
	 */
	public static Dialog createTwoButtonDialog(Context context, String title,
											   Spannable message,
											   String textButton1,
											   OnClickListener buttonListener1,
											   String textButton2,
											   OnClickListener buttonListener2) {
		//Create an alert dialog
		final Dialog dialog = new Dialog(context, StyleRes.dialogTheme);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View dialogLayout = inflater.inflate(LayoutIds.twoButtonDialog, null);

		// For dialog title
		TextView textTitle = dialogLayout.findViewById(IdRes.dialogTitle);
		if (title != null) {
			textTitle.setText(title);
		} else {
			textTitle.setVisibility(View.GONE);
		}

		// For dialog message (body)
		TextView textBody = dialogLayout.findViewById(IdRes.dialogMessage);
		textBody.setText(message);

		// For left (first) button
		Button button1 = dialogLayout.findViewById(IdRes.dialogFirstButton);
		// For right (second) button
		Button button2 = dialogLayout.findViewById(IdRes.dialogSecondButton);

		// For first button
		if (textButton1 != null) {
			button1.setText(textButton1);
			button1.setOnClickListener(buttonListener1);
		} else {
			button1.setVisibility(View.GONE);
			((LinearLayout) dialogLayout.findViewById(IdRes.dialogButtons)).setWeightSum(1);
		}

		// For second button
		if (textButton2 != null) {
			button2.setText(textButton2);
			button2.setOnClickListener(buttonListener2);
		} else {
			button2.setVisibility(View.GONE);
			((LinearLayout) dialogLayout.findViewById(IdRes.dialogButtons)).setWeightSum(1);
		}

		// Hide the dividers when both buttons are shown
		if (textButton2 != null && textButton1 != null) {
			(dialogLayout.findViewById(IdRes.dialogFirstDivider)).setVisibility(View.GONE);
			(dialogLayout.findViewById(IdRes.dialogSecondDivider)).setVisibility(View.GONE);
		}

		dialog.setContentView(dialogLayout);
		dialog.show();
		return dialog;
	}

	/**
	 * Deletes the partly copied destination, then resets the folders to the session's stored base
	 * folder through reinitFolders, which needs userData set.
	 */
	private void rollbackDataMove(File dstDir) {
		FileUtils.deleteRecursively(dstDir);
		reinitFolders();
	}

	/**
	 * Catches any error while building the dialog and returns null in that case, so callers must
	 * expect null.
	 */
	public static Dialog createMessageDialog(Context context, String title,
											 String message, String textButton1,
											 OnClickListener buttonListener1, String textButton2,
											 OnClickListener buttonListener2) {
		Dialog result = null;

		try {
			result = createTwoButtonDialog(context, title, new SpannableString(message), textButton1, buttonListener1, textButton2, buttonListener2);
		} catch (Exception e) {
			DebugLog.logException(e, "Error al mostrar diálogo", true);
		}

		return result;
	}

	/**
	 * Treats the device as a Chromebook when the ARC device management feature is present, or when
	 * both brand and manufacturer contain chromium; every other device is androidapp.
	 */
	private void detectDeviceType() {
		if (appContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") ||
				(Build.BRAND.contains("chromium") && Build.MANUFACTURER.contains("chromium"))) {
			deviceType = PlatformType.chromebook;
		} else {
			deviceType = PlatformType.androidapp;
		}
	}

	/**
	 * baseFolder comes from findExternalStoragePath when the package sits on external storage.
	 * Otherwise it is the internal files dir on non-pro test devices and the app's external files
	 * dir everywhere else. Every working folder hangs off baseFolder except browserCacheFolder,
	 * which stays in internal storage. mkdirs leaves existing directories as they are.
	 */
	private void setupFolders() {
		String internalAppDir = getFilesDir().getAbsolutePath();
		String externalAppDir = getExternalFilesDir(null).getAbsolutePath();
		String appDefaultDir = shouldUseInternalStorage() ? internalAppDir : externalAppDir;
		String externalStorageDir = findExternalStoragePath();
		baseFolder = isInstalledOnExternal() ? externalStorageDir : appDefaultDir;
		internalFolder = getFilesDir().getAbsolutePath() + "/";
		dataFolder = baseFolder + "/data/";
		downloadFolder = baseFolder + "/downloads/";
		unzipFolder = baseFolder + "/unzip/";
		tmpFilesFolder = baseFolder + "/tmpFiles/";
		tmpFolder = baseFolder + "/tmp/";
		browserCacheFolder = internalFolder + "browserCache/";

		DebugLog.info("baseFolder location: " + baseFolder);
		DebugLog.info("internalFolder location: " + internalFolder);

		new File(dataFolder).mkdirs();
		new File(downloadFolder).mkdirs();
		new File(unzipFolder).mkdirs();
		new File(tmpFilesFolder).mkdirs();
		new File(tmpFolder).mkdirs();
		new File(browserCacheFolder).mkdirs();
	}

	/**
	 * Listens for power save changes for the rest of the process. Each change first clears
	 * powerSaveDialogShown so the notice can show again for the new state, then rechecks using the
	 * activity set through setCurrentActivity, which may be null.
	 */
	private void registerPowerSaveReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				powerSaveDialogShown = false;
				handlePowerSaveMode(getCurrentActivity());
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
		registerReceiver(receiver, filter);
	}

	// Points the folders at the user's stored location and restarts the local server
	private void reinitFolders() {
		// Stopping first and launching last brackets the path change, so the server restarts with
		// the new folders.
		localWebServer.stopServer();
		baseFolder = userData.getBaseFolder();
		internalFolder = getFilesDir().getAbsolutePath() + "/";
		dataFolder = baseFolder + "/data/";
		downloadFolder = baseFolder + "/downloads/";
		unzipFolder = baseFolder + "/unzip/";
		tmpFilesFolder = baseFolder + "/tmpFiles/";
		tmpFolder = baseFolder + "/tmp/";
		browserCacheFolder = internalFolder + "browserCache/";

		localWebServer.launchWaitingTask();
	}

	/**
	 * Stores the dialog so dismissDialog and handlePowerSaveMode can close it. The accept button
	 * goes through dismissDialog, the only path that sets powerSaveDialogShown.
	 */
	private void showPowerSaveDialog(int messageResId, Context context) {
		powerSaveDialog = createMessageDialog(context, getString(StringRes.noticeTitle),
												getString(messageResId), getString(StringRes.acceptButton),
												new OnClickListener() {
													@Override
													public void onClick(View v) {
														dismissDialog();
													}
												}, null, null);
	}

	/**
	 * Does nothing when the dialog is missing or already hidden, so the shown flag is set only
	 * when a visible dialog is actually dismissed.
	 */
	private void dismissDialog() {
		if (powerSaveDialog != null && powerSaveDialog.isShowing()) {
			powerSaveDialog.dismiss();
			powerSaveDialog = null;
			powerSaveDialogShown = true;
		}
	}

	/**
	 * True only on non-pro builds running on a device that DeviceIdWhitelist lists.
	 */
	private boolean shouldUseInternalStorage() {
		boolean useInternal = !isProVersion() && DeviceIdWhitelist.isTestDevice(this);
		DebugLog.debug("FilterDevice: Install files to internal memory: " + useInternal);
		return useInternal;
	}

	/**
	 * Stops the local server and clears notifications before leaving. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the activity is started from the application context. CLEAR_TOP removes
	 * activities above CloseActivity if it is already in the task. The calling activity is then
	 * finished.
	 */
	private void exitToCloseActivity(Activity activity) {
		if (localWebServer != null) {
			localWebServer.stopServer();
		}

		cancelNotifications();

		Intent intent = new Intent(activity, CloseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		activity.finish();
	}

	/**
	 * Free bytes are block size times available blocks, both as longs; 4096-byte blocks with 1000
	 * free give 4,096,000.
	 */
	private long getFreeSpace(File dirDestination) {
		StatFs statFs = new StatFs(dirDestination.getAbsolutePath());
		return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
	}

	public PlatformType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns null when the string is not a valid URI, and also when it parses but has no host, as
	 * with a relative path.
	 */
	public String getHostFromUrl(String url) {
		URI uri;

		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			DebugLog.logException(e, "Url '" + url + "' incorrecta", true);

			return null;
		}

		return uri.getHost();
	}

	/**
	 * Reads hidden fields of android.app.ActivityThread by reflection, walks the activity records,
	 * and returns the activity of the first record that is not paused. It returns null only when
	 * the record map is null. If no record is unpaused, or any reflective step fails, it throws
	 * RuntimeException.
	 */
	public Activity findRunningActivity() {
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);

			ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
			if (activities == null)
				return null;

			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);

				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		throw new RuntimeException("Didn't find the running activity");
	}

	/**
	 * Builds a loopback URL with the local server's port; with no server the port part is 0.
	 */
	public String getLocalServerUrl() {
		return "http://127.0.0.1:" + getLocalServerPort();
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getLocalServerPort() {
		if (localWebServer == null) {
			return 0;
		}

		return localWebServer.getPort();
	}

	/**
	 * Uses the override URL's host when it has one. An override that fails to parse or has no host
	 * falls back to the built-in host, as does having no override.
	 */
	public String getHost() {
		String url = getOverrideUrl();
		if (url != null) {
			String host = getHostFromUrl(url);
			if (host != null) {
				return host;
			}
		}

		return "www.pelvilio.com";
	}

	/**
	 * Unlike getHost, returns the override as is, without parsing.
	 */
	public String getBaseUrl() {
		String url = getOverrideUrl();
		if (url != null) {
			return url;
		}

		return "https://www.pelvilio.com";
	}

	/**
	 * Synchronized so that concurrent first callers share one instance.
	 */
	public synchronized UrlBlocker getUrlBlocker() {
		if (urlBlocker == null) {
			urlBlocker = new UrlBlocker();
		}

		return urlBlocker;
	}

	public String getAndroidId() {
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return android_id;
	}

	/**
	 * overrideUrl takes priority over userData.overrideUrl. setOverrideUrl writes both.
	 */
	public String getOverrideUrl() {
		if (overrideUrl != null) {
			return overrideUrl;
		}

		if (userData != null && userData.overrideUrl != null) {
			return userData.overrideUrl;
		}

		return null;
	}

	/**
	 * Steps depend on earlier ones. The session must be loaded before its key is copied and before
	 * initCoreService reads userData, and setupFolders fills baseFolder before createNoMediaFile
	 * uses it. Any exception skips every later step and sets appError to UNKNOWN; the method
	 * itself never throws.
	 */
	public void initApp() {
		try {
			DebugLog.info("Initializing initBlinkApp");
			localeHelper = new LocaleHelper();
			demoEmail = "demoipad%lang%@pelvilio.com".replace("%lang%", LocaleHelper.languageOf(LocaleHelper.getLanguage()));
			AppLogger.init(this, null);
			NotificationPushManager.initProvider();
			AppLogger.log("NotificationPushManager initiated");
			loadProxySettings();
			AppLogger.log("loadProxy initiated");
			// Creates and enables a WebView that is not kept.
			WebView wv = new WebView(this);
			wv.setEnabled(true);
			if (AppConfig.verboseLogging) {
				WebView.setWebContentsDebuggingEnabled(true);
				AppLogger.log("webview debug initiated");
			}
			setupFolders();
			AppLogger.log("set Folders Locations initiated");

			DbManager.init();
			AppLogger.log("DB (User persistence) initiated");
			createNoMediaFile(); // if needed
			AppLogger.log("notShowMediaFiles initiated");

			userData = DbManager.getSession();
			if(userData != null) {
				AppLogger.setUserId(userData.userId);
				DebugLog.debug("poniendo clave en shared preferences desde userData");

				byte[] key = userData.getKey();
				SharedPreferences settings = appContext.getSharedPreferences("eSP", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// ISO-8859-1 maps every byte to one char and back, so the key bytes survive the
				// trip through a preferences string unchanged.
				editor.putString("eoK", new String(key, StandardCharsets.ISO_8859_1));
				editor.commit();
			}
			AppLogger.log("getUser initiated");
			initCoreService();
			// Without a session, the default language from AppConfig is used.
			LocaleHelper.setOverride(userData != null ? userData.language : AppConfig.defaultLanguage);

			connectionType = getNetworkType();
			AppLogger.log("CheckConnection initiated");

			// Sessions stored without a base folder get the current external files dir, or the internal
			// one when external is missing. needsFolderMigration compares against this value.
			if (userData != null && userData.getBaseFolder() == null) {
				String oldBaseFolder = getExternalFilesDir(null) == null ? getFilesDir().getAbsolutePath() : getExternalFilesDir(null).getAbsolutePath();
				userData.setBaseFolder(oldBaseFolder);
				DbManager.saveSession();
			}
			initLocalWebServer();
			AppLogger.log("localWebServer initiated");
			SelectiveDownloadManager.getInstance().init();
			AppLogger.log("Selective Download initiated");
			BridgeLoader.loadBridge().onInitialize();
			AppLogger.log("HBridge initiated");
			// With no session, the id passed on is the text null, since String.valueOf receives a
			// null Integer.
			AnalyticsTracker.setListeners(BridgeLoader.loadBridge().getBAnalyticsProviders(), String.valueOf(userData != null ? Integer.valueOf(userData.userId) : null));
			AppLogger.log("Analytics initiated");
			// Removes every cookie on each start.
			CookieManager.getInstance().removeAllCookie();
			AppLogger.log("CookieManager initiated");
			detectDeviceType();
			new RestrictionsLoader().applyRestrictions(); // Url Blacklisting
			AppLogger.log("resolveRestrictions (url black list) initiated");
		} catch (Exception e) {
			DebugLog.logException(e, "Initializing the app: ", true);
			appError = StartupError.UNKNOWN;
		}
	}

	public boolean isEnabledFeature() {
		return true;
	}

	/**
	 * Every type except OFFLINE counts as connected, and the network is queried afresh on each
	 * call.
	 */
	public boolean isConnected() {
		ConnectionType connection = getCurrentConnection();
		return connection == ConnectionType.WIFI ||
				connection == ConnectionType.MOBILE ||
				connection == ConnectionType.ETHERNET ||
				connection == ConnectionType.ROAMING;
	}

	/**
	 * Detects installation on external storage by an asec part in the package path.
	 */
	public boolean isInstalledOnExternal() {
		String path = getPackageResourcePath();

		return path.contains("asec");
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	/**
	 * True when a session has a stored base folder that differs from the one chosen in
	 * setupFolders. The test is plain string equality, so /a and /a/ count as different.
	 */
	public boolean needsFolderMigration() {
		return userData != null && userData.getBaseFolder() != null && !userData.getBaseFolder().equals(baseFolder);
	}

	public boolean isHeadless() {
		return false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.wrapContext(base));
	}

	public boolean isResponsiveLayout() {
		return userData != null && "responsive".equals(userData.getLayout());
	}

	/**
	 * Always attempts the migration and returns the given path unchanged on success. If space runs
	 * short it returns the no-space text with the formatted size; on any other failure it returns
	 * the generic move error text.
	 */
	public String checkStorageOrMessage(String path) {
		try {
			migrateDataFolder();
		} catch (BlinkNoSpaceException e) {
			return String.format(getResources().getString(StringRes.noSpaceMessage), e.getMessage());
		} catch (Exception e) {
			return getResources().getString(StringRes.moveDataError);
		}

		return path;
	}

	public void setSessionExpired(boolean expired) {
		sessionExpired = expired;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Requires a non-null userData. A different userId is rejected before anything is copied or
	 * saved.
	 */
	public boolean updateUser(UserSession newUserData) {
		if (userData.userId != newUserData.userId) {  // the user id must not change
			return false;
		}

		userData.copyFrom(newUserData);

		// Returns whether saving worked; the in-memory session is already updated even when saving
		// fails.
		return DbManager.saveSession();
	}

	public boolean hasSpecialTier() {
		return (userData != null && userData.getAccountId() == 3);
	}

	/**
	 * Closing an open dialog here does not set powerSaveDialogShown, so a notice closed this way
	 * can be shown again by the next call.
	 */
	public void handlePowerSaveMode(Context context) {
		PowerManager pm = (PowerManager) BlinkApp.this.getSystemService(POWER_SERVICE);
		boolean powerSaveMode = pm.isPowerSaveMode();

		DebugLog.verbose("Power save mode: " + powerSaveMode);

		// Dismiss the dialog if it is already showing
		if (powerSaveDialog != null && powerSaveDialog.isShowing()) {
			powerSaveDialog.dismiss();
		}

		// Show the dialog to disable battery saver if the mode is enabled and the dialog has not been dismissed before
		if (powerSaveMode && context != null && !powerSaveDialogShown) {
			AppLogger.log("blink.battery.save.power.mode");
			showPowerSaveDialog(StringRes.powerSaveMessage, context);
		}
	}

	public void setBadgeCount(int count) {
		ShortcutBadger.applyCount(appContext, count);
	}

	public void setOfflineMode(boolean value) {
		offlineMode = value;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LocaleHelper.wrapContext(this);
	}

	@Override
	public void onCreate() {
		// appContext is stored before initApp because initApp and the helpers it calls reach the
		// app through it. The receiver is registered afterwards, and demoEmail is computed again
		// from the language then in effect.
		super.onCreate();

		appContext = getApplicationContext();
		initApp();

		// Register receivers
		// Enable battery saver receiver
		registerPowerSaveReceiver();
		demoEmail = "demoipad%lang%@pelvilio.com".replace("%lang%", LocaleHelper.languageOf(LocaleHelper.getLanguage()));
		// Passing 0 clears the launcher badge at each start.
		setBadgeCount(0);
	}

	/**
	 * Runs on the UI thread, where WebView objects must be created. clearCache(true) on a
	 * throwaway WebView clears the shared cache, disk files included, and open tabs are then
	 * marked to reload.
	 */
	public void clearWebViewCache(final Activity activity) {
		AppLogger.log("webview.clearCache");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView wv = new WebView(BlinkApp.getInstance());
				wv.clearCache(true);
				if (WebViewTabs.getInstance() != null) {
					WebViewTabs.getInstance().markAllForReload();
				}
			}
		});
	}

	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public void cancelNotifications() {
		NotificationManager manager = (NotificationManager) BlinkApp.this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	/**
	 * Shows a progress dialog and clears selective downloads on the calling thread. The slow work
	 * then runs on a thread named DeleteContent: stop content updates, delete the user's data and
	 * delete the browser cache. The dialog is dismissed and onSuccess runs on that worker thread,
	 * not the UI thread, so onSuccess must post any UI work itself.
	 */
	public void deleteUserContent(final Context context, final Runnable onSuccess) {
		final ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(StringRes.deletingContent), true);

		SelectiveDownloadManager.getInstance().clearAll();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception object is built only so the deletion is recorded in the log with a
				// stack trace.
				DebugLog.logException(new Exception("Deleting user"), "Deleting user", true);
				ContentUpdater.getInstance().stopUpdate();
				deleteUserData();

				File internalCacheDir = new File(browserCacheFolder);
				FileUtils.deleteRecursively(internalCacheDir);

				progressDialog.dismiss();

				if (onSuccess != null) {
					onSuccess.run();
				}
			}
		}, "DeleteContent").start();
	}

	/**
	 * Writes the field and, when a session exists, the session's copy; passing null clears both.
	 * Nothing here saves the session.
	 */
	public void setOverrideUrl(String value) {
		overrideUrl = value;
		if (userData != null) {
			userData.overrideUrl = value;
		}
	}

	/**
	 * Removes the unzip, download and temporary-files folders but not tmp or data, and does not
	 * recreate them.
	 */
	public void deleteTmpFolders() {
		File unzipDir = new File(unzipFolder);
		FileUtils.deleteRecursively(unzipDir);

		File tmpDownloadDir = new File(downloadFolder);
		FileUtils.deleteRecursively(tmpDownloadDir);

		File tmpFilesDir = new File(tmpFilesFolder);
		FileUtils.deleteRecursively(tmpFilesDir);
	}

	public boolean isSessionExpired() {
		return sessionExpired;
	}

	/**
	 * Tries to upload local changes first; a failure there is only logged and deletion goes on.
	 * Then it clears the database and drops the session before deleting the data folder, the
	 * temporary folders and tmp. The browser cache is left for deleteUserContent to remove.
	 */
	public void deleteUserData() {
		try {
			ContentUpdater.getInstance().uploadLocalChanges();
		} catch (Exception e) {
			DebugLog.logException(e, "Error deleteOfflineContent()", true);
		}

		DbManager.clearAll();
		userData = null;

		File dataDir = new File(dataFolder);
		FileUtils.deleteRecursively(dataDir);

		deleteTmpFolders();

		File tmpDir = new File(tmpFolder);
		FileUtils.deleteRecursively(tmpDir);
	}

	/**
	 * If content updates are running, they are stopped on a worker thread behind a progress dialog
	 * before exiting. Otherwise pending HTTP requests are cancelled and the app exits at once.
	 * Only the second branch cancels HTTP requests.
	 */
	public void logout(final Activity activity) {
		if (ContentUpdater.getInstance().isRunning()) {
			final ProgressDialog progressDialog = ProgressDialog.show(activity, "", getString(StringRes.loggingOut), true);

			new Thread(new Runnable() {
				@Override
				public void run() {
					ContentUpdater.getInstance().stopUpdate();
					progressDialog.dismiss();
					exitToCloseActivity(activity);
				}
			}).start();
		} else {
			HttpRequestTask.cancelAll();
			exitToCloseActivity(activity);
		}
	}

	/**
	 * Measures the same volume that setupFolders picks: the external storage path when installed
	 * on external storage, otherwise baseFolder.
	 */
	public long getAvailableStorage() {
		String path = isInstalledOnExternal() ? findExternalStoragePath() : baseFolder;

		StatFs stat = new StatFs(path);
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}

	/**
	 * Queries the system on each call rather than returning the value stored during initApp.
	 */
	public ConnectionType getCurrentConnection() {
		return getNetworkType();
	}
}
