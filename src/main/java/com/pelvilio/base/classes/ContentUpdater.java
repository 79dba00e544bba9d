/*
 * Runs a content sync on a background thread: it uploads locally changed learner data, asks the
 * server for a diff, downloads the listed zips and loose files with retries, unzips them into a
 * staging folder and moves the result into the app's data folder. All state lives in the one
 * shared instance (scope, element, status, error, phase, parsed response), so only one sync runs
 * at a time. A request made while a sync runs is queued as a single forced rerun. Progress goes to
 * a ProgressNotifier. Outcomes reach the caller's Handler as Messages whose what is a
 * DownloadTrigger ordinal and whose bundle carries enum ordinals, and the server gets an
 * acknowledgement at the end.
 */
package com.pelvilio.base.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.Drawables;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.DownloadItem.DownloadMode;
import com.pelvilio.base.classes.DownloadItem.DownloadPhase;
import com.pelvilio.base.classes.DownloadItem.ItemKind;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.config.AppConfig.ConnectionType;
import com.pelvilio.base.config.AppConfig.CourseScope;
import com.pelvilio.base.config.AppConfig.SyncResult;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.exceptions.BlinkConnectionException;
import com.pelvilio.base.helpers.DigestUtils;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.MediaCaptureHelper;
import com.pelvilio.base.helpers.ResponseParser;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.helpers.ZipHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.FileAsset;
import com.pelvilio.base.structs.FileEntry;
import com.pelvilio.base.structs.SyncState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Every member is state of the single object from getInstance. startUpdateElement writes the
 * per-run fields before it starts the thread. After that the sync thread, the UI thread (limit
 * dialog) and callers such as stopUpdate all share them.
 */
public class ContentUpdater {
	/**
	 * Replaced on each start. It receives start, setRange, setProgress, advance and cancel calls
	 * from every phase, and getProgress reads its percent, giving 0 before any start.
	 */
	private ProgressNotifier progressListener;
	private BlinkApp app;
	/**
	 * Kept in a field so the button listeners built in checkMobileDataLimit can dismiss the dialog
	 * they belong to; assigned on the UI thread.
	 */
	private Dialog limitDialog = null;
	private CourseScope scope;
	/**
	 * Always written through setStatus, so an abort during a pause becomes PAUSE_INTERNAL.
	 * hasError, getStatusText, sendAck and the callback bundles read it.
	 */
	private SyncResult status;
	private boolean forceUpdate;
	/**
	 * May be null; every message send checks it first.
	 */
	private Handler callbackHandler;
	private Activity activity;
	/**
	 * Parsed server diff, replaced only when a new diff is parsed; the status bundles add
	 * lastUpdate only when it is set.
	 */
	private SyncState response;
	
	/**
	 * Working folders for the current run: zips download into downloadRoot, unzip into
	 * installRoot, and loose files land in tempRoot. They start at the app folders and updatePaths
	 * replaces them per run.
	 */
	private String downloadRoot;
	private String installRoot;
	private String tempRoot;
	
	/**
	 * Ordinal of the last phase given to setPhase, -1 before any. It drives error classification
	 * in runUpdate, the phase sent in the ack and getStatusText. It is separate from currentPhase,
	 * which only setPhaseAndNotify changes.
	 */
	private int phaseOrdinal = -1;
	/**
	 * isRunning treats null or a finished thread as idle.
	 */
	private Thread syncThread = null;
	/**
	 * Answer from the mobile-data dialog. It is written on the UI thread and read by the sync
	 * thread after the semaphore is acquired; the release and acquire order the write before the
	 * read.
	 */
	private boolean downloadAllowed;
	
	private int resultCode=0;//0->Nothing , 1->Starting Sync, 2->Ending Sync
	                         //3->Ending sync with error. 4->User Blocked
	
	String uniqueId= null; //Chapter id
	/**
	 * -1 means no element; sendAck adds the type-id pair only when it is not -1.
	 */
	int elementId = -1;
	ItemKind elementType = null;
	DownloadMode syncMode = DownloadMode.TRADITIONAL; //Traditional or light?
	/**
	 * -1 tells startUpdateElement to take the stored timestamp for the scope instead.
	 */
	long lastUpdateTime = -1;
	DownloadPhase currentPhase = DownloadPhase.CONNECTING; //Downloading or unziping, etc

	/**
	 * Used only for a whole sync while selective download is enabled.
	 */
	private String elemDirSuffix = "generic"; //When no element is sent
	/**
	 * The name() of the chosen type is sent as text in an ERROR ack and in the synchronize log
	 * entry.
	 */
	private enum ErrorType {UNKNOWN, UPLOADING, DOWNLOADERPLUS_CONNECTING, DOWNLOADERPLUS_JSON, USER_BLOCKED, NO_SPACE, LIMIT_3G, DOWNLOADING_ZIP, MD5_HASH, UNZIPPING, MOVING_FILES};
	/**
	 * True only for the span of stopUpdate called from pauseFromBackground or restartUpdate, so
	 * setStatus turns the resulting ABORTED into PAUSE_INTERNAL.
	 */
	private boolean paused = false;
	
	// Valores por defecto
	private ErrorType errorType = ErrorType.UNKNOWN;
	private String errorMessage = "";
	/**
	 * Set when a start request arrives while a sync runs. The thread checks it after runUpdate and
	 * then starts one forced whole sync.
	 */
	private boolean syncAgainPending=false;
	
	/**
	 * Creador por defecto (usar getInstance)
	 */
	private ContentUpdater() {
		// Roots begin at the app-wide folders; updatePaths narrows them per element before each
		// run.
		this.app = BlinkApp.getInstance();
		this.downloadRoot = app.downloadFolder;
		this.installRoot = app.unzipFolder;
		this.tempRoot = app.tmpFilesFolder;
	}
	
	/**Te permite saber si hay espacio libre suficiente para los archivos pendientes
	 * 
	 * @param zips zips a descargar
	 * @param rawPackFiles archivos sueltos a descargar
	 * @return true si el espacio libre es conocido y suficiente
	 */
	private boolean hasEnoughFreeSpace(ArrayList<FileAsset> zips,ArrayList<FileEntry> rawPackFiles){
		// Chromebooks skip the check and always pass.
		if (app.getDeviceType() == AppConfig.PlatformType.chromebook) return true;
		long sizeNeeded = estimateRequiredSpace(zips,rawPackFiles);
		// Editor.clear is applied before the puts when committing, regardless of call order, so
		// this leaves only the formatted zipSize entry in that preferences file.
		SharedPreferences sharedPreferences = app.getSharedPreferences(
				 "freeSpacePreference", Context.MODE_PRIVATE);

		 SharedPreferences.Editor ed = sharedPreferences.edit();
		 ed.putString("zipSize", MediaCaptureHelper.getInstance().formatFileSize(sizeNeeded))
		   .clear()
		   .apply();
		// -1 marks an unknown free space, which makes the check fail.
		long freeSpace =-1;
		 
	    try {
	      freeSpace = BlinkApp.getInstance().getAvailableStorage();
	    } catch (Exception e) {
	      DebugLog.error("Imposible to get the free space");
	    }
	    DebugLog.debug("ZIPS & FILES SIZE:"+sizeNeeded);
	    DebugLog.debug("FREE SIZE:"+freeSpace);
	    
	    AppLogger.log("blink.download.zips.size "+sizeNeeded);
	    AppLogger.log("blink.download.free.size "+freeSpace);
	    
	    // The need must be strictly below the free space: 80 MB needed with exactly 80 MB free
	    // fails.
	    if (freeSpace != -1 && (sizeNeeded < freeSpace)) return true;
	    else return false;
	}
	
	/**
	 * Resolves both paths canonically, so .. segments and links are applied, then accepts the base
	 * itself or anything under it. The separator is added to the prefix so a sibling such as
	 * /data/appx is not taken as inside /data/app. Any IOException rejects the path.
	 */
	private static boolean isWithin(String baseFolder, String path) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks the loose file at downloadRoot plus its localPath against the listed size and MD5.
	 */
	private boolean isFileDownloaded(FileEntry entry) {
		return isDownloadValid(downloadRoot + entry.localPath, entry.size, entry.md5);
	}
	
	private boolean isZipDownloaded(FileAsset zip){
		String zipPath = downloadRoot + zip.getFileName();
		return isDownloadValid(zipPath, zip.size, zip.checksum);
	}
	
	/**
	 * The size is compared first, and the MD5 is hashed only when the file exists with the exact
	 * length, so a partial download is rejected without reading it.
	 */
	private boolean isDownloadValid(String zipPath,long fileSize, String md5) {
		File zipFile = new File(zipPath);
		boolean validDownload = zipFile.exists() && zipFile.length() == fileSize;
		if (validDownload) validDownload = verifyMd5(zipPath, md5);
		DebugLog.verbose("Downloaded:"+zipPath+" ->"+validDownload);
		return validDownload;
	}
	
	private boolean hasError(){
		return SyncResult.isError(status);
	}
	
	/**
	 * Moves one file with renameTo, or walks an accepted directory file by file and then deletes
	 * the emptied source directory. When an element is set, each moved file is recorded with
	 * FileDeleter under the element id, as a path relative to app.baseFolder, and advances
	 * progress once. An interrupt seen here is set again and the entry is skipped, so callers
	 * still see the flag.
	 */
	private void moveEntry(File source, File finalTarget) throws Exception {
		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			return;
		}
		if (source.isDirectory()) {
			// comprobar si el directorio corresponde a localdata o a r
			String path = source.getAbsolutePath().substring(installRoot.length());
			// Only directories whose relative path starts with localdata, or fits the slash layout
			// tested here, are walked. For example 'ab', 'ab/cd' and 'ab/cd/ef' pass, while 'abc'
			// or 'abcd/e' stay where they are with their contents.
			if (path.startsWith("localdata") || path.length() == 2 || (path.length() == 5 && path.charAt(2) == '/') || (path.length() > 5 && path.charAt(2) == '/' && path.charAt(5) == '/')) {
				if (!finalTarget.exists()) finalTarget.mkdirs();
				String[] children = source.list();
				// list returns null on an I/O failure; throwing lets moveFolderContents record a
				// MOVING_FILES error.
				if (children == null) throw new Exception("Imposible listar carpeta "+source.getAbsolutePath());
				for (int i = 0; i < children.length; i++)
					moveEntry(new File(source, children[i]), new File(finalTarget, children[i]));
				source.delete();
			}
		} else {
			// An existing target is removed first so the rename can replace it.
			if(finalTarget.exists())
				finalTarget.delete();
			source.renameTo(finalTarget);
			//Saving the path from files
			if(getUniqueId()!=null){
			String sFinalTarget = finalTarget.getAbsolutePath().substring(app.baseFolder.length());
			FileDeleter.getInstance().addElement(ContentUpdater.getInstance().getUniqueId(), sFinalTarget);
			}
			progressListener.advance();
		}
	}

	/**
	 * Moves every top-level entry of rootPath into finalTarget. rootPath must end with a separator
	 * because names are appended to it directly. A failing entry sets ERROR_UNZIP with a
	 * MOVING_FILES error and the loop goes on; a missing folder moves nothing.
	 */
	private void moveFolderContents(String rootPath, String finalTarget ) {
		DebugLog.verbose("<-- Move "+rootPath + " to "+finalTarget);
		File localRoot = new File(rootPath);
		String[] children = localRoot.list();
		int numChildren = children == null ? 0 : children.length;
		for (int i = 0; i < numChildren; i++) {
			// An interrupt marks the run ABORTED (PAUSE_INTERNAL when paused) and sets the flag
			// again; the loop continues, and moveEntry then skips each remaining entry on that
			// flag.
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				setStatus(SyncResult.ABORTED);
			}
			File source    = new File(rootPath + children[i]);
			File finalTargetFile     = new File(finalTarget, children[i]);
			try {
				moveEntry(source, finalTargetFile);
			} catch (Exception e) {
				setStatus(SyncResult.ERROR_UNZIP);
				DebugLog.logException(e, "Error al mover "+source.getAbsolutePath()+" a "+finalTargetFile.getAbsolutePath(), true);
				setError(ErrorType.MOVING_FILES, source.getAbsolutePath()+" to "+finalTargetFile.getAbsolutePath()+e.getMessage());
			}
		}
	}

	/**
	 * Reads the int that writeEntryCount stored in a .completed marker; any failure, including a
	 * missing or empty file, gives 0.
	 */
	private int readEntryCount( File profileFile )  {
	    int counter = 0;
	    ObjectInputStream input = null;
	    FileInputStream istream = null;
	    try {
	      istream = new FileInputStream(profileFile);
	      input = new ObjectInputStream( istream );
	      counter = input.readInt();
	    } catch ( Exception e ) {
	      DebugLog.logException(e, "error readEntries "+profileFile.getName(), false);
	      counter = 0;
	    } finally  {
	      FileUtils.closeQuietly(input);
	      FileUtils.closeQuietly(istream);
	    }
	    
	    return counter;
	}

	/**
	 * Body of one sync on the sync thread: upload (only without an element), fetch and parse the
	 * diff, report a blocked user, publish message and element info, verify and download, then
	 * report and ack. Interruption is checked between network steps, so stopUpdate ends the run
	 * with ABORTED. Every exit goes through finishUpdate, so the caller always gets a final
	 * traditional status.
	 */
	private void runUpdate() {
		DebugLog.verbose("  update run2");
		setStatus(SyncResult.OK);
		resultCode=1;//Starting sync
		boolean uploaded = false;
		long lastUpdate = 0;
		// With no connection the run ends at once with NO_CONNECTION, a status sendAck skips.
		if (!app.isConnected()) {
			setStatus(SyncResult.NO_CONNECTION);
			finishUpdate();
		} else {
			progressListener.start(this.app.getString(StringRes.syncTitle), this.app.getString(StringRes.syncMessage), 0);
			progressListener.logState(true);
			
			try {
				// Subir cambios si no hay elemento seleccionado
				setPhase(DownloadPhase.UPLOADING);
				// Element syncs never upload; only a whole sync pushes the last-message mark and
				// local changes.
				if(!hasElement()){
					sendLastMessagesUpdate();
					uploaded = uploadLocalChanges();
				}
					
				if (Thread.interrupted()) {
					setStatus(SyncResult.ABORTED);
					finishUpdate();
					return;
				}
				
				setPhase(DownloadPhase.CONNECTING);
				setPhaseAndNotify(DownloadPhase.CONNECTING);
				String dowloadInfo = null;

				// Only the URL's scope is lowered from LMS2 to LMS when the bridge says resources
				// need not be downloaded. The scope field and the timeout choice below keep LMS2.
				CourseScope schemeScope = scope;
				boolean isISPC = !BridgeLoader.loadBridge().shouldDownloadResources();
				if (isISPC && schemeScope == CourseScope.LMS2){
					schemeScope = CourseScope.LMS;
				}
				
				// The timeout argument is 20 for an LMS2 run and 90 for any other scope.
				dowloadInfo = HttpRequestTask.getString(UrlHelper.diffDownloadUrl(lastUpdateTime, schemeScope, forceUpdate, elementId, elementType, syncMode),
						scope == CourseScope.LMS2 ? 20:90);
				if (Thread.interrupted()) {
					setStatus(SyncResult.ABORTED);
					finishUpdate();
					return;
				}
				this.response = ResponseParser.parseUpdate(dowloadInfo);
				// A null parse means the body is not an update. It is parsed again as JSON, and a
				// body that is not JSON throws into the catch below. An error object is treated as
				// a blocked user: ABORTED, result code 4, USER_BLOCKED with the server message.
				// The run returns early only when a handler exists to receive USER_BLOCKED;
				// otherwise it falls through to the common ending.
				if (this.response == null) { // ERROR JSON
					JSONObject json = new JSONObject(dowloadInfo);
					if (ResponseParser.isError(json)) {
						DebugLog.debug("-> Blocked user");
						String errorString = ResponseParser.getMessage(json);
						setStatus(SyncResult.ABORTED);
						resultCode=4;
						setError(ErrorType.USER_BLOCKED,errorString);
						if (this.callbackHandler != null) {
							DebugLog.debug("HANDLER callback:"+this.callbackHandler.getClass().getName());
							Message msg = new Message();
							Bundle bundle = new Bundle();
							msg.what=AppConfig.DownloadTrigger.USER_BLOCKED.ordinal();
							bundle.putString("errorMessage", errorString);
					    	msg.setData(bundle);
					    	callbackHandler.sendMessage(msg);
					    	progressListener.cancel();
					    	return;
						}						
					}
				} else {
					// expiresAt is in seconds: 3600 gives now plus 3,600,000 ms, and zero or a
					// negative value stores 0.
					app.userData.createdAt = app.userData.expiresAt<=0?0 : System.currentTimeMillis()+app.userData.expiresAt*1000L;
					DbManager.saveSession();

		            //If there is something to update, send elements to the handler
					if(response.elementsToCheck!=null)
						sendUpdateElements();

					// The handler receives the server's message count under newMessages, with what
					// NEW_MESSAGES.
					if (this.callbackHandler!=null) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						msg.what=AppConfig.DownloadTrigger.NEW_MESSAGES.ordinal();

						bundle.putInt("newMessages", response.messages);
						msg.setData(bundle);
						callbackHandler.sendMessage(msg);
					}

					setPhase(DownloadPhase.DOWNLOADING);

					verifyDownloadedZips();

					// On mobile or roaming this may block on the size dialog; a refusal aborts
					// before any download starts.
					if (checkMobileDataLimit()) {
						// Kept for the ack even if downloading later fails.
						lastUpdate = response.lastModified;
						setStatus(downloadAll());
						if (this.status == SyncResult.OK
								|| this.status == SyncResult.NO_UPDATES) {
							// Timestamps and the scope step are stored only for a whole sync.
							// Element folders are emptied after any OK or NO_UPDATES run, and the
							// web view cache is cleared only when content actually changed (OK).
							if (!hasElement())
								saveUpdateTimestamps();
							deleteElementFoldersDirect();
							if (status == SyncResult.OK) BlinkApp.getInstance().clearWebViewCache(activity);
						} else {
							DebugLog.warning("Error en la actualización del contenido: "+this.status.name());					
						}
					} else {
						setStatus(SyncResult.ABORTED);
						finishUpdate();
						return;
					}
				}
			} catch (Exception e) {
				AppLogger.log("error.update.status run2() "+this.status.name());
				AppLogger.log("error.update.status run2() "+this.scope.name());
				DebugLog.logException(e, "Error update():"+e.getMessage(), true);
				// The error type follows the last phase given to setPhase. In other phases a type
				// already set by an inner step is kept, and UNKNOWN only has its message
				// refreshed.
				if(phaseOrdinal==DownloadPhase.UPLOADING.ordinal())
					setError(ErrorType.UPLOADING, e.getMessage());
				else if(phaseOrdinal==DownloadPhase.CONNECTING.ordinal())
					setError(ErrorType.DOWNLOADERPLUS_CONNECTING, e.getMessage());
				
				if(this.errorType.equals(ErrorType.UNKNOWN)) //Default
					setError(ErrorType.UNKNOWN, e.getMessage());
				setStatus(SyncResult.UNKNOWN);
			}
			progressListener.cancel();
		}
		// A final interrupt check skips reportFailure and the ack.
		if (Thread.interrupted()) {
			setStatus(SyncResult.ABORTED);
			finishUpdate();
			return;
		}
		// Reporting and the ack run before NO_UPDATES becomes UPLOADED. A run that only uploaded
		// therefore sends no ack, yet the caller still learns that data went up.
		reportFailure();
		sendAck(lastUpdate);		
		if (uploaded && status == SyncResult.NO_UPDATES)
			setStatus(SyncResult.UPLOADED);
		DebugLog.debug("  update end status:"+this.status);
		resultCode=2;
		finishUpdate();
	}
	
	/**
	 * Single exit: closes the progress display and sends the final status with what
	 * FROM_BUPDATER_TRADITIONAL_DOWNLOAD.
	 */
	private void finishUpdate(){
		progressListener.cancel();
		sendTraditionalStatus();
	}

	/**
	 * Sends the download status to the server for every outcome except NO_UPDATES, NO_CONNECTION
	 * and ABORTED. Only OK reports OK; any other status reports ERROR with 'TYPE - message' as
	 * extra text. An OK ack zeroes the accumulated download time after it has gone into the URL,
	 * and a failure of the request itself is only logged.
	 */
	private void sendAck(Long lastUpdate){
		if (status != SyncResult.NO_UPDATES && status != SyncResult.NO_CONNECTION && status != SyncResult.ABORTED) {
			String result;
			if (status == SyncResult.OK) result = "OK";
			else result = "ERROR";
			String elemList = "";
			if (elementId != -1)
				elemList = elementType.ordinal()+"-"+elementId;
			String ext = errorType.name()+" - "+errorMessage;
			String returnExtUrlEnc = "";
			if (result.equals("ERROR")) returnExtUrlEnc = ext; // buildDownloadStatusUrl encodes it
			String url = UrlHelper.buildDownloadStatusUrl(result, lastUpdate, scope, phaseOrdinal,
														  app.userData.downloadsZipsTime, elemList, returnExtUrlEnc);
			if (status == SyncResult.OK) {
				app.userData.downloadsZipsTime = 0;
				DbManager.saveSession();
			}
			try {
				HttpRequestTask.sendRequestSimple(url, 20);
			} catch (Exception e) {
				DebugLog.logException(e, "Error ack", false);
			}
		}
	}	
	
	/**
	 * Logs a synchronize entry for every status except OK, NO_UPDATES and NO_CONNECTION, so
	 * ABORTED and PAUSE_INTERNAL runs are logged too.
	 */
	private void reportFailure(){		
		if ((status != SyncResult.OK && status != SyncResult.NO_UPDATES && status != SyncResult.NO_CONNECTION))
			LogEntry.logSynchronize(errorMessage, errorType.name());
	}	
	
	/**
	 * Same bundle as sendTraditionalStatus but with what FROM_BUPDATER_SELECTIVE_DOWNLOAD. It is
	 * sent on each setPhaseAndNotify so the handler can follow phase changes during a run. Element
	 * fields, and lastUpdate once a diff exists, are added only for an element sync.
	 */
	private void sendSelectiveStatus(){
		if (callbackHandler!=null) {
			Message msg = new Message();
			msg.what=AppConfig.DownloadTrigger.FROM_BUPDATER_SELECTIVE_DOWNLOAD.ordinal();
			Bundle bundle = new Bundle();
			bundle.putInt("scope", scope.ordinal());
			bundle.putInt("status", status.ordinal());
			if(hasElement()){
				bundle.putString("idUnique", uniqueId);
				bundle.putInt("elemid", elementId);
				// elementType must be non-null whenever uniqueId is set, or this line throws.
				bundle.putInt("elem", elementType.ordinal());
				bundle.putInt("synchromode", syncMode.ordinal());
				bundle.putInt("phase", currentPhase.ordinal());
				if(response!=null){
					DebugLog.debug("++++++++++ SENDING MESSAGE Last update: "+response.lastModified);
					bundle.putLong("lastUpdate", response.lastModified);
				}
			}
	    	msg.setData(bundle);
	    	callbackHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Final status message, sent once per run from finishUpdate; the receiver maps the scope and
	 * status ordinals back to enums.
	 */
	private void sendTraditionalStatus(){
		if (callbackHandler!=null) {
			Message msg = new Message();
			msg.what=AppConfig.DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD.ordinal();
			Bundle bundle = new Bundle();
			bundle.putInt("scope", scope.ordinal());// los enums se pasan por su ordinal
			bundle.putInt("status", status.ordinal());
			if(hasElement()){
				bundle.putString("idUnique", uniqueId);
				bundle.putInt("elemid", elementId);
				bundle.putInt("elem", elementType.ordinal());
				bundle.putInt("synchromode", syncMode.ordinal());
				bundle.putInt("phase", currentPhase.ordinal());
				if(response!=null){
					DebugLog.debug("++++++++++ SENDING MESSAGE Last update: "+response.lastModified);
					bundle.putLong("lastUpdate", response.lastModified);
				}
			}
	    	msg.setData(bundle);
	    	callbackHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The cast requires elementsToCheck to be an ArrayList of Parcelable objects; the handler gets
	 * it under elementsToCheckUpdate.
	 */
	private void sendUpdateElements(){
		if (callbackHandler == null) return;
		Message msg = new Message();
		Bundle elementsSend = new Bundle();
		msg.what=AppConfig.DownloadTrigger.SET_UPDATE_ELEMENTS.ordinal();
		elementsSend.putParcelableArrayList("elementsToCheckUpdate", (ArrayList<? extends Parcelable>) response.elementsToCheck);
    	msg.setData(elementsSend);
    	callbackHandler.sendMessage(msg);
	}	
	
	/**
	 * Every status write goes through here so that an abort caused by a pause is reported as
	 * PAUSE_INTERNAL instead of ABORTED.
	 */
	private void setStatus(SyncResult pStatus){
		if (pStatus == SyncResult.ABORTED && paused) status = SyncResult.PAUSE_INTERNAL;
		else status = pStatus;
	}

	/**
	 * Sends the stored lastSyncro mark once and clears it on success so it is not sent again. On
	 * failure the mark is kept for the next run and the sync goes on.
	 */
	private void sendLastMessagesUpdate(){
		if (app.userData.lastSyncro > 0) {
			try {
				setPhaseAndNotify(DownloadPhase.UPLOADING);
				String url = UrlHelper.lastMessagesUpdateUrl(app.userData.lastSyncro);
				HttpRequestTask.sendRequestSimple(url, 20);
				app.userData.lastSyncro = 0;
				DbManager.saveSession();
			} catch (Exception e) {
				//failed to send lastmessagesupdate
				DebugLog.logException(e, "Fallo al enviar op=lastmessagesupdate con "+app.userData.lastSyncro, true);
			}
		}
	}
	
	/**
	 * updateExecutionTime is the cut-off uploadLocalChanges compares file dates against, so files
	 * changed before this run are not uploaded again. The stored scope advances one step per
	 * successful whole sync: LMS or LMS2 to COURSES, then COURSES to ALL. Only non-LMS scopes move
	 * lastSync, and a negative message count leaves newMessages alone.
	 */
	private void saveUpdateTimestamps() {
		app.userData.updateExecutionTime = System.currentTimeMillis();
		app.userData.lastUpdateLms = response.lastModified;
		if (scope != CourseScope.LMS && scope != CourseScope.LMS2)
			app.userData.lastSync = response.lastModified;
		if (scope == CourseScope.LMS || scope == CourseScope.LMS2)
			app.userData.scope=CourseScope.COURSES;
		else if (scope == CourseScope.COURSES)			
			app.userData.scope=CourseScope.ALL;
		if (response.messages >= 0) 
			app.userData.newMessages = response.messages;
		DbManager.saveSession();
	}

	/**
	 * Connections other than mobile and roaming pass at once. Otherwise only zips not yet valid on
	 * disk are summed, and the total is floored to MB: 150,000,000 bytes gives 143 MB. Above
	 * maxSizeOver3g the sync thread opens a dialog on the UI thread and waits on a zero-permit
	 * semaphore until a button releases it. Cancel records LIMIT_3G and returns false, accept
	 * returns true, and an interrupt while waiting returns false.
	 */
	private boolean checkMobileDataLimit() {		
		ConnectionType conn = BlinkApp.getInstance().getCurrentConnection();
		if (conn != ConnectionType.MOBILE && conn != ConnectionType.ROAMING)
			return true;
		
		long totalSize = 0;
		for (FileAsset zip : response.zips) {
			if (isZipDownloaded(zip))
				continue;
			totalSize += zip.size;
		}
		final long sizeMb = totalSize / (1024*1024);
		downloadAllowed = true;
		if (sizeMb > BlinkApp.getInstance().userData.maxSizeOver3g) {
			// The progress display is closed before the dialog appears.
			progressListener.cancel();
			Semaphore sem = new Semaphore(0);
			app.getCurrentActivity().runOnUiThread(new Runnable()  {
				@Override
				public void run() {
					// The MB figure replaces the %d placeholder in the message.
					final String message = app.getString(StringRes.mobileLimitMessage).replace("%d", String.valueOf(sizeMb));
					limitDialog = BlinkApp.createMessageDialog(app.getCurrentActivity(),
								app.getString(StringRes.mobileLimitTitle), message,
								app.getString(StringRes.cancelLabel), new View.OnClickListener() {								
									@Override
									public void onClick(View v) {
										setError(ErrorType.LIMIT_3G, message);
										LogEntry.logSynchronize(message, ErrorType.LIMIT_3G.name());
										limitDialog.dismiss();
										downloadAllowed = false;
										sem.release();
									}
								},
								app.getString(StringRes.acceptLabel), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										limitDialog.dismiss();
										downloadAllowed = true;
										sem.release();
									}
								});					
				}
			});
			try {
				sem.acquire();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return downloadAllowed;
	}

	/**
	 * Stores the count as a serialized int in the .completed marker. A write failure is only
	 * logged, and a marker left behind reads back as 0.
	 */
	private void writeEntryCount( File profileFile, int entryCount )  {
		ObjectOutputStream output = null;
		OutputStream ostream =  null;
		try {
			ostream =  new FileOutputStream(profileFile);
			output = new ObjectOutputStream(ostream);
			output.writeInt(entryCount);
		} catch (Exception e) {
			DebugLog.logException(e, "error writeEntries "+profileFile.getName(), false);
		} finally {
			FileUtils.closeQuietly(output);
			FileUtils.closeQuietly(ostream);
		}
	}

	/**
	 * Unzips each listed zip in order and returns the total entries unzipped into installRoot. It
	 * returns -1 on interruption, on a path outside its root, or on any unzip error. Each finished
	 * zip gets a .completed marker holding its count, and its zip file is deleted, so a rerun
	 * skips it but still adds its count.
	 */
	private int installZips(ArrayList<FileAsset> zipList, ProgressNotifier listener) {
		File unzipRoot = new File(installRoot);
		File contentRoot = new File(app.dataFolder);
		int numZips = zipList.size();
		int newEntries = 0;
		listener.start(app.getString(StringRes.installTitle), app.getString(StringRes.progressMessage), Drawables.installIcon);
		setPhaseAndNotify(DownloadPhase.INSTALLING);
		for (int i = 0; i < numZips; i++) {
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				return -1;
			}			
			FileAsset asset = zipList.get(i);
			String zipPath = downloadRoot + asset.getFileName();
			File zipFile = new File(zipPath);
			File unzipImpTarget = unzipRoot;
			File unzipContentTarget = contentRoot;
			// A zip with a prefix unpacks into that subfolder of installRoot or of the data folder
			// instead of the root.
			if(asset.getPrefix() != null){
				DebugLog.verbose("Adding prefix:"+asset.getPrefix());
				unzipImpTarget = new File(installRoot.concat("/").concat(asset.getPrefix()));
				unzipContentTarget = new File(app.dataFolder.concat("/").concat(asset.getPrefix()));
			}
			// Paths are checked after the prefix is applied, so a zip name or prefix that resolves
			// outside its root stops the install with ERROR_UNZIP.
			if (!isWithin(downloadRoot, zipPath) || !isWithin(installRoot, unzipImpTarget.getPath())
					|| !isWithin(app.dataFolder, unzipContentTarget.getPath())) {
				setStatus(SyncResult.ERROR_UNZIP);
				setError(ErrorType.UNZIPPING, asset.getFileName());
				return -1;
			}
			File unzipFinished = new File(zipPath+".completed");
			// Each zip gets an equal slice of 0-100: zip index 1 of 4 maps to 25-50.
			listener.setRange((int)((float)i / numZips*100), (int)((float)(i+1) / numZips*100));
			if (unzipFinished.exists()) { 
				newEntries += readEntryCount(unzipFinished);
				listener.setProgress(100);				
				continue;
			}
			DebugLog.verbose("Descomprimir "+zipFile.getName());
			try {
				int zipEntries = 0;
				// Direct zips are checked by MD5 before unpacking into the data folder and add 0
				// to the count, since the later move only covers installRoot.
				if (asset.installDirectly) {// se instala directamente en la carpeta de contenido
					if(verifyMd5(zipPath, asset.checksum)){
						ZipHelper.unzipAndProcess(zipFile, unzipContentTarget, asset.getKeyBytes(), app.userData.getDecryptedKey(), listener);
					}
					else {
						setError(ErrorType.MD5_HASH,"Path file "+zipPath);
						throw new Exception("MD5 de " + asset.getFileName() + " incorrecto");
					}
				} else {
					zipEntries = ZipHelper.unzipAndProcess(zipFile, unzipImpTarget, asset.getKeyBytes(), app.userData.getDecryptedKey(), listener);
					newEntries += zipEntries;
				}				
				
				// Escribir la cantidad de entradas procesadas
				writeEntryCount(unzipFinished, zipEntries);
				// The marker is written before the zip is deleted; if the run stops between the
				// two, downloadAll still skips the zip because its marker exists.
				zipFile.delete();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			} catch (Exception e) {
				setStatus(SyncResult.ERROR_UNZIP);
				DebugLog.logException(e, "Error unzip() "+asset.getFileName(), true);
				setError(ErrorType.UNZIPPING, asset.getFileName() + e.getMessage());
				LogEntry.logUnzip(this.elementType+"-"+this.elementId+" - "+asset.getFileName() +" - "+e.getMessage(), ErrorType.UNZIPPING.name());
				return -1;
			}
		}
		return newEntries;
	}

	/**
	 * Downloads the listed zips into downloadRoot and loose files into tempRoot, then installs and
	 * moves them. It returns NO_SPACE or NO_UPDATES before any network use, and ABORTED or
	 * NO_CONNECTION when a download loop is cut short. Otherwise it returns the status left by the
	 * download and install steps.
	 */
	private SyncResult downloadAll() {
		setPhaseAndNotify(DownloadPhase.DOWNLOADING);
		ArrayList<FileAsset> zipList = response.zips;
		int numZips = zipList.size();
		ArrayList<FileEntry> packFileList = response.files;
		int numPackFiles = packFileList.size();

		// Space is checked before the empty-list test, so even an empty diff needs the fixed
		// margin free.
		if (!hasEnoughFreeSpace(zipList, packFileList)) {
			AppLogger.log("error.no.space "+numPackFiles);
			setError(ErrorType.NO_SPACE, "numZips: "+numZips+" "+installRoot);
			return SyncResult.NO_SPACE;
		}

		if (numZips == 0 && numPackFiles == 0) {
			return SyncResult.NO_UPDATES;
		}

		// Zips fill the first 80% of the bar and loose files 20%, or the full 100% when only one
		// kind is present; zip 1 of 4 gets 20-40.
		int maxZipsProgress = 80;
		int maxRawFilesProgress = 20;
		if(numPackFiles==0){// indicar que solo hay zips para descargar
			maxZipsProgress = 100;
		}else if(numZips==0){// indicar que solo hay paqueteria para descargar
			maxRawFilesProgress = 100;
		}
		
		setStatus(SyncResult.OK);
		this.progressListener.start(this.app.getString(StringRes.downloadTitle), this.app.getString(StringRes.progressMessage), Drawables.downloadIcon);
		
		// el error de descarga solo se registra una vez
		boolean showAlert = true;
		for (int i = 0; i < numZips; i++) {
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				return SyncResult.ABORTED;
			}
			FileAsset asset = zipList.get(i);
			String zipPath = downloadRoot + asset.getFileName();
			// A zip name that resolves outside downloadRoot ends the zip loop with
			// ERROR_CONNECTION.
			if (!isWithin(downloadRoot, zipPath)) {
				setError(ErrorType.DOWNLOADING_ZIP, asset.getFileName());
				setStatus(SyncResult.ERROR_CONNECTION);
				break;
			}
			File unzipFinished = new File(zipPath+".completed");
			
			// Si ya existe el zip no hacer nada
			if (isZipDownloaded(asset) || unzipFinished.exists()) continue;
			
			// Peticion HTTP
			int rangeStart = (int) ((float) i / numZips * maxZipsProgress);
			int rangeEnd = (int) ((float) (i + 1) / numZips * maxZipsProgress);
			this.progressListener.setRange(rangeStart,rangeEnd );
			boolean downloaded = false;
			long startDownload= System.currentTimeMillis();
			// Up to three attempts per file. A lost connection returns NO_CONNECTION at once
			// rather than using up attempts, and an interrupt from stopUpdate returns ABORTED.
			for (int intento = 0; intento < 3 && !downloaded ; intento++) {
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					return SyncResult.ABORTED;
				}
				if (!BlinkApp.getInstance().isConnected())
					return SyncResult.NO_CONNECTION;
				try {
					HttpRequestTask.downloadFileWithProgress(asset.url, 30, zipPath, this.progressListener);
					downloaded = true;
					setStatus(SyncResult.OK);
					DebugLog.verbose("<-- ZipUrl: "+asset.url);
					DebugLog.verbose("<-- ZipPath: "+zipPath);
				} catch (InterruptedException e) {
					// una parada del usuario termina la descarga
					Thread.currentThread().interrupt();
					return SyncResult.ABORTED;
				} catch (Exception e) {
					// Each failed attempt sets ERROR_CONNECTION; a later successful attempt puts
					// the status back to OK.
					setStatus(SyncResult.ERROR_CONNECTION);
					setError(ErrorType.DOWNLOADING_ZIP, asset.url+e.getMessage());
					if (showAlert) {
						DebugLog.logException(e, "Error al intentar descargar zip "+asset.url, true);
						showAlert = false;
					}
				}				
			}
			long endDownload= System.currentTimeMillis();
			// Whole seconds spent on this file, attempts included, are added to downloadsZipsTime
			// and saved at once so the total survives a restart; sendAck reports it.
			long downloadTime = (endDownload- startDownload)/1000; // downloadTime in seconds
			this.app.userData.downloadsZipsTime += downloadTime;
			DbManager.saveSession();
			// A file that fails all attempts stops further zips. Loose files are still tried, but
			// installation is skipped because the status is no longer OK.
			if (!downloaded) {
				DebugLog.warning("No se pudo descargar el archivo '" + asset.url);
				setStatus(SyncResult.ERROR_CONNECTION);
				break;
			}
		}
		
		for (int i = 0; i < numPackFiles; i++) {
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				return SyncResult.ABORTED;
			}
			FileEntry fileEntry = packFileList.get(i);
			// The query string is dropped and double slashes are collapsed before the path is
			// joined to tempRoot.
			String rawPackPath = UrlHelper.stripQuery(fileEntry.path);
			rawPackPath = tempRoot + UrlHelper.fixDoubleSlashes(rawPackPath);
			if (!isWithin(tempRoot, rawPackPath)) {
				setError(ErrorType.DOWNLOADING_ZIP, fileEntry.path);
				setStatus(SyncResult.ERROR_CONNECTION);
				break;
			}
			
			String fileUrl = UrlHelper.buildUserUploadUrl(fileEntry.path);
			
			//If the file has been download skip it
			if (isFileDownloaded(fileEntry)) continue;
			// A .completed marker next to the temp path also skips the file.
			File rawPackComplete = new File(rawPackPath+".completed");
			if (rawPackComplete.exists()) continue;
			
			// Peticion HTTP
			int rangeStart = (int) ((float) i / numPackFiles * maxRawFilesProgress);
			int rangeEnd = (int) ((float) (i + 1) / numPackFiles * maxRawFilesProgress);
			this.progressListener.setRange(rangeStart,rangeEnd );
			boolean downloaded = false;
			long startDownload= System.currentTimeMillis();
			for (int intento = 0; intento < 3 && !downloaded ; intento++) {
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					return SyncResult.ABORTED;
				}
				if (!BlinkApp.getInstance().isConnected())
					return SyncResult.NO_CONNECTION;
				try {
					HttpRequestTask.downloadFileWithProgress(fileUrl, 30, rawPackPath, this.progressListener);
					downloaded = true;
					DebugLog.verbose("<-- "+"FileUrl: "+fileEntry.url);
					DebugLog.verbose("<-- "+"FileUrlTransformed: "+fileUrl);
					DebugLog.verbose("<-- "+"FilePath: "+fileEntry.path);
					DebugLog.verbose("<-- "+"FilePathTransformed: "+rawPackPath);
				} catch (InterruptedException e) {
					// una parada del usuario termina la descarga
					Thread.currentThread().interrupt();
					return SyncResult.ABORTED;
				} catch (Exception e) {
					// Unlike the zip loop, a failed attempt here leaves the status unchanged until
					// all three attempts have failed.
					setError(ErrorType.DOWNLOADING_ZIP, fileEntry.url+e.getMessage());
					if (showAlert) {
						DebugLog.logException(e, "Error al intentar descargar file "+fileEntry.url, true);
						showAlert = false;
					}
				}				
			}
			long endDownload= System.currentTimeMillis();
			long downloadTime = (endDownload- startDownload)/1000; // downloadTime in seconds
			this.app.userData.downloadsZipsTime += downloadTime;
			DbManager.saveSession();
			if (!downloaded) {
				DebugLog.warning("No se pudo descargar el archivo '" + fileEntry.url);
				setStatus(SyncResult.ERROR_CONNECTION);
				break;
			}
		}

		// Install and move run only if every download succeeded. They hold the
		// SelectiveDownloadManager semaphore throughout and release its permit in finally.
		setPhase(DownloadPhase.INSTALLING);
		if (status == SyncResult.OK) {
			try {
				SelectiveDownloadManager.getInstance().getSemaphore().acquire();
				int zipEntries = installZips(zipList, this.progressListener);
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					return SyncResult.ABORTED;
				}
				setPhase(DownloadPhase.MOVING_FILES);
				// Loose files staged in tempRoot are merged into installRoot first, so the final
				// move carries them to the data folder together with the unzipped content.
				moveFolderContents(tempRoot, installRoot);
				File unzipRoot = new File(installRoot);
				// If nothing was counted but installRoot is not empty, for example when it holds
				// only loose files, the count becomes 10000. The move still runs, advancing
				// 100/10000 = 0.01 per file.
				if (zipEntries == -1)
					setStatus(SyncResult.ERROR_UNZIP);
				else if (zipEntries == 0 && unzipRoot.isDirectory() && unzipRoot.list().length > 0)
					zipEntries = 10000;

				if (zipEntries > 0) {
					setPhaseAndNotify(DownloadPhase.MOVING_FILES);
					this.progressListener.start(this.app.getString(StringRes.moveTitle), this.app.getString(StringRes.progressMessage), Drawables.installIcon);
					// Each moved file advances progress by 100/entries: 400 entries give 0.25 per
					// file.
					this.progressListener.setIncrement((float)100 / zipEntries);
					moveFolderContents(installRoot, this.app.dataFolder);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return SyncResult.ABORTED;
			}finally {
				SelectiveDownloadManager.getInstance().releasePermit();	
			}
		}

		this.progressListener.cancel();
		return this.status;
	}
	
	/**
	 * If at least one listed zip exists locally, hashes every listed zip once, missing ones
	 * included, while moving a verify progress bar; the break limits it to that single pass. With
	 * no local zip nothing is shown. The MD5 results are not kept, and isZipDownloaded hashes
	 * again later.
	 */
	private void verifyDownloadedZips(){
		for(FileAsset asset:response.zips){
			String zipPath = downloadRoot + asset.getFileName();
			File zipFile = new File(zipPath);
			if (!zipFile.exists()) continue;
			int sizeAssets = response.zips.size();
			this.progressListener.start(this.app.getString(StringRes.verifyTitle), this.app.getString(StringRes.progressMessage), 0);
			for (int i = 0; i < sizeAssets; i++) {
				FileAsset asset2 = response.zips.get(i);
				verifyMd5(downloadRoot + asset2.getFileName(), asset2.checksum);
				this.progressListener.setProgress((int)((float)i * 100 / sizeAssets));
			}
			this.progressListener.setProgress(99);
			break;
		}
	}
	
	/**
	 * Compares the file's MD5 string with the listed one. In the pro build a listed checksum of
	 * the literal text 'null' is accepted for any file and recorded to Crashlytics as a non-fatal
	 * exception.
	 */
	private boolean verifyMd5(String filePath, String reportedMd5) {
		String md5 = DigestUtils.md5OfFile(filePath);
		boolean md5ok = reportedMd5.equals(md5);
		if (!md5ok && reportedMd5.equals("null") && BlinkApp.isProVersion()) {
		    BlinkConnectionException exception = new BlinkConnectionException("MD5 null but allowed in "+filePath);
		    FirebaseCrashlytics.getInstance().recordException(exception);
		    DebugLog.debug("MD5 null but allowed in "+filePath);
			md5ok = true;
		}
		return md5ok;
	}

	/**
	 * Creates, with parents, any of the three folders that is missing.
	 */
	private void ensureDirs(String downloadFolder, String installFolder, String tmpFolder) {
		File downloadFile = new File(downloadFolder);
		File installFile  = new File(installFolder);
		File tmpFile      = new File(tmpFolder);
		if (!downloadFile.exists()) downloadFile.mkdirs();
		if (!installFile.exists() ) installFile.mkdirs();
		if (!tmpFile.exists() ) tmpFile.mkdirs();
	}
	
	/**
	 * Counts only items not yet valid on disk: direct ones at their size, others at three times
	 * it, plus a fixed 50,000,000 bytes. One pending 10 MB normal zip and one 2 MB direct file
	 * give 30 + 2 + 50 = 82 MB.
	 */
	private long estimateRequiredSpace(ArrayList<FileAsset> zipList,ArrayList<FileEntry> packFileList) {
		long estimatedSize = 0;
		for (FileAsset zip : zipList) {
			if (isZipDownloaded(zip))
				continue;
			if (zip.installDirectly) {
				estimatedSize += zip.size;
			} else estimatedSize += 3 * zip.size;
		}
		
		for (FileEntry pack : packFileList) {
			if (isFileDownloaded(pack)) continue;
			if (pack.installDirectly) estimatedSize += pack.size;
			else estimatedSize += 3*pack.size;
		}
		
		return estimatedSize + 50000000;	
	}
	
	/**
	 * Creates the single instance on first use; all callers share its state.
	 */
	public static ContentUpdater getInstance() {
		if (instance == null)
			instance = new ContentUpdater();
		return instance;
	}
	
	public boolean hasElement(){
		return uniqueId != null;
	}
	
	/**
	 * True only while a sync runs for the element whose key equals the current uniqueId.
	 */
	public boolean isUpdatingElement(DownloadItem item) {
		return hasElement() && item.getKey().equals(uniqueId) && isRunning();
	}
	
	public boolean isRunning() {
		return syncThread != null && syncThread.isAlive();
	}
	
	/**
	 * Stops the running sync with paused set, so the thread ends with PAUSE_INTERNAL; it returns
	 * after the thread has ended.
	 */
	public void pauseFromBackground() {
		DebugLog.debug("Pausing download from bupdater");
		paused = true;
		stopUpdate();
		paused = false;
	}
	
	/**
	 * Overwrites any earlier type and message, so the last call before the ack wins.
	 */
	public void setError(ErrorType type, String message){
		this.errorType = type;
		this.errorMessage = message;
	}
	
	/**
	 * Chooses the run's folders. An element sync uses per-element subfolders: downloadFolder '/d/'
	 * and id '42' give '/d/42/'. A selective whole sync uses the 'generic' subfolder; otherwise
	 * the app folders are used as they are. It must run before the thread starts, because every
	 * download, install and delete step reads these roots.
	 */
	public void updatePaths(){
		String downloadFolder = app.downloadFolder;
		String unzipFolder = app.unzipFolder;
		String tmpFolder = app.tmpFilesFolder;
		if(hasElement()){
			downloadFolder = getLocalDir(uniqueId);
			unzipFolder = getInstallDir(uniqueId);
			tmpFolder = getTempDirFor(uniqueId);
			ensureDirs(downloadFolder, unzipFolder, tmpFolder);
		}else if(SelectiveDownloadManager.getInstance().isSelectiveEnabled()){
			downloadFolder = downloadFolder.concat(elemDirSuffix).concat("/");
			unzipFolder = unzipFolder.concat(elemDirSuffix).concat("/");
			tmpFolder = tmpFolder.concat(elemDirSuffix).concat("/");
			ensureDirs(downloadFolder, unzipFolder, tmpFolder);
		}
		downloadRoot = downloadFolder;
		installRoot = unzipFolder;
		tempRoot = tmpFolder;
	}
	
	/**
	 * Records the phase for error classification, the ack and the status text only; it sends
	 * nothing.
	 */
	public void setPhase(DownloadPhase phase){
		phaseOrdinal = phase.ordinal();
		DebugLog.verbose("BUpdater phase: "+phase.ordinal()+" "+phase.name());
	}
	
	/**
	 * Updates the phase carried in status bundles and posts a selective status. phaseOrdinal is
	 * left alone, so callers also call setPhase where that matters.
	 */
	public void setPhaseAndNotify(DownloadPhase phase){
		currentPhase = phase;
		sendSelectiveStatus();
	}

	/**
	 * Whole sync with no element. The mode is LIGHT when selective download is on and TRADITIONAL
	 * otherwise, and -1 picks the stored timestamp.
	 */
	public void startUpdate(CourseScope courseScope, boolean forceUpdate, Handler callbackHandler, ProgressNotifier progressListener, Activity activity) {
		startUpdateElement(courseScope, forceUpdate, callbackHandler, progressListener, activity, null, -1, null,
				SelectiveDownloadManager.getInstance().isSelectiveEnabled() ?
						DownloadMode.LIGHT : DownloadMode.TRADITIONAL, -1);
	}
	
	/**
	 * Returns at once, and does nothing without the special tier. If idle, it stores all run
	 * parameters, sets the roots and starts a daemon thread at minimum priority. If busy, it only
	 * marks a rerun as pending and, when a handler is given, tells it WORKING for the requested
	 * scope. Several requests while busy still give one rerun, always a forced whole sync using
	 * the first run's scope, handler, listener and activity.
	 */
	public void startUpdateElement(CourseScope courseScope, boolean forceUpdate, Handler callbackHandler, ProgressNotifier progressListener, Activity activity,
								   String uniqueId, int elementId, ItemKind elemType, DownloadMode syncMode, long lastUpdateTime){
		DebugLog.debug("- Calling update elem:"+elementId);
		if (!this.app.hasSpecialTier()) return;
		// No lanzar si hay una descarga en progreso
		if (!this.isRunning()) {
			DebugLog.verbose("  update not running");
			// Configura el actualizador, lanza el hilo y sale inmediatamente
			this.scope    = courseScope;
			this.callbackHandler = callbackHandler;
			this.progressListener = progressListener;
			this.activity = activity;
			this.forceUpdate = forceUpdate;
			this.uniqueId = uniqueId;
			this.elementId = elementId;
			this.elementType = elemType;
			this.syncMode = syncMode;
			this.lastUpdateTime = lastUpdateTime;
			// -1 picks lastUpdateLms for LMS2 and lastSync for any other scope.
			if (lastUpdateTime == -1)
				this.lastUpdateTime = scope==CourseScope.LMS2?app.userData.lastUpdateLms:app.userData.lastSync;
			if(uniqueId!=null)
				progressListener.setElementId(uniqueId);
			updatePaths();
			// Cleared here so a rerun request counts only against the run being started.
			syncAgainPending=false;
			syncThread = new Thread(new Runnable() {
				public void run() {					
            		runUpdate();
            		if(syncAgainPending){
            			DebugLog.debug("--> Doing Sync Again with doSyncAgain:");
            			runUpdateClean();
            		}
				}

				// syncThread is nulled first so isRunning reports false and startUpdate takes the
				// idle branch to start a new thread.
				public void runUpdateClean() {
					syncThread.interrupt();
					syncThread = null;
					startUpdate(courseScope,true,callbackHandler,progressListener,activity);
					return;
				}
            }, "SynchThread");
            syncThread.setPriority(Thread.MIN_PRIORITY);
            syncThread.setDaemon(true);
            syncThread.start();
		} else if (callbackHandler != null) {
			DebugLog.debug("  update already running  elem:"+this.elementId);
			DebugLog.debug("Do sync again when this one finishes");
			syncAgainPending=true;

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("scope", courseScope.ordinal());// los enums se pasan por su ordinal
			// The message has no what set, so it arrives with what 0.
			bundle.putInt("status", SyncResult.WORKING.ordinal());
			msg.setData(bundle);
			callbackHandler.sendMessage(msg);
		}else{
			syncAgainPending=true;
		}
	}

	/**
	 * 
	 * @return Regresa true si se subieron archivos modificados, falso si no hay cambios
	 * @throws FileNotFoundException 
	 */
	public boolean uploadLocalChanges() throws FileNotFoundException {
		// Collects files changed after the last successful whole sync: top-level .dat files in
		// localdata, scormAPI*.js scripts under include/javascript, the user image, and files one
		// level inside each folder of localdata/r/w. Paths are made relative to localdata by
		// cutting its absolute path plus the following separator. The set is then zipped to
		// update.zip, uploaded, and the zip deleted.
		long lastSync = app.userData.updateExecutionTime;
		String localdata = UrlHelper.toLocalPath("/localdata/");
		String hostUrlPath = new File(localdata).getAbsolutePath();
		int hostUrlLen = hostUrlPath.length();
		List<String> files = new ArrayList<String>();
		// Agregar archivos en /localdata
		File f = new File(UrlHelper.toLocalPath("/localdata/"));
		if (f.exists()) {
			for (File child : f.listFiles()) {
				if (!child.getName().endsWith(".dat") || child.lastModified() <= lastSync)
					continue;
				String name = child.getAbsolutePath().substring(hostUrlLen+1);
				files.add(name);
			}
		}
		// Agregar archivos tipo scormAPI.*.js en /localdata/include/javascript
		f = new File(UrlHelper.toLocalPath("/localdata/include/javascript"));
		if (f.exists()) {
			for (File child : f.listFiles()) {
				if (!child.getName().startsWith("scormAPI") || !child.getName().endsWith(".js") || 
						child.lastModified() <= lastSync)
					continue;
				String name = child.getAbsolutePath().substring(hostUrlLen+1);
				files.add(name);
			}			
		}
		// Agregar imagen de usuario si ha cambiado
		File userImgFile = new File(UrlHelper.userImageLocalUrl(app.userData.userId));
		if (userImgFile.exists() && userImgFile.lastModified() > lastSync)
			files.add(userImgFile.getAbsolutePath().substring(hostUrlLen+1));
		// Buscar archivos en las carpetas de /r/w
		f = new File(UrlHelper.toLocalPath("localdata/r/w/"));
		if (f.exists()) {
			DebugLog.debug("adding /r/w resources to upload");
			for (File folder : f.listFiles()) {
				if (folder.isDirectory()) {
					for (File file : folder.listFiles()) {
						if (file.lastModified() > lastSync) {
							files.add(file.getAbsolutePath().substring(hostUrlLen+1));
							DebugLog.debug("adding:"+file.getAbsolutePath().substring(hostUrlLen+1));
						}						
					}
				}
			}
		}
		
		// Upload exceptions propagate, so runUpdate records an UPLOADING error and skips the
		// download for that run.
		if ( ! files.isEmpty() ) {
			DebugLog.info("Subir update.zip data");
			String zipName = "/update.zip";
			File zipFile = new File(UrlHelper.toRemotePath(zipName));
			ZipHelper.zipFiles(zipFile, files, localdata);
			String url = UrlHelper.sendZipUrl();
			HttpRequestTask.uploadFile(url, 200, zipFile, true);
			zipFile.delete();
			return true;
		}
		return false;
	}
		
	/**
	 * Blocks the caller until the sync thread ends; an interrupt of the waiting thread just ends
	 * the wait.
	 */
	public void waitForFinish() {
		if (this.isRunning()) {
			try {
				this.syncThread.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Turns off new HTTP requests and cancels pending ones so blocking calls return. It then
	 * interrupts the sync thread, waits for it, and turns requests back on. Does nothing when no
	 * sync runs.
	 */
	public void stopUpdate() {
		if (this.isRunning()) {			
			HttpRequestTask.setRequestsEnabled(false);
			HttpRequestTask.cancelAll();
			try {
				this.syncThread.interrupt();
				this.syncThread.join();
			} catch (InterruptedException e) {
			}
			HttpRequestTask.setRequestsEnabled(true);			
		}		
	}
	
	/**
	 * With selective download on, empties the three current roots; otherwise it calls the app's
	 * temp-folder cleanup.
	 */
	public void deleteElementFoldersDirect(){
		if(SelectiveDownloadManager.getInstance().isSelectiveEnabled()){
			DebugLog.debug("Deleting element folders:"+downloadRoot+" "+installRoot+" "+tempRoot);
			FileUtils.deleteContents(new File(downloadRoot),false);
			FileUtils.deleteContents(new File(installRoot),false);
			FileUtils.deleteContents(new File(tempRoot),false);
		}else{
			app.deleteTmpFolders();
		}
		
	}

	/**
	 * Stops any running sync as a pause, resets the stored scope to LMS2, starts a forced LMS2
	 * sync, and blocks the calling thread until that run ends.
	 */
	public void restartUpdate(Handler callbackHandler, ProgressNotifier progressListener, Activity activity) {
		BlinkApp app = BlinkApp.getInstance();
		if (!app.hasSpecialTier()) return;
		paused = true;
		stopUpdate();
		paused = false;
		app.userData.scope = CourseScope.LMS2;
		DbManager.saveSession();
		startUpdate(CourseScope.LMS2, true, callbackHandler, progressListener, activity);		
		waitForFinish();
	}
	
	public String getLocalDir(String elementUniqueId){	
		return app.downloadFolder.concat(elementUniqueId).concat("/");		
	}
	
	/**
	 * Returns 'Saving' while the last phase is DOWNLOADING or INSTALLING and 'Connecting'
	 * otherwise. An error status overrides both with a localized text, the no-connection one for
	 * NO_CONNECTION.
	 */
	public String getStatusText(){
		
		String message = "Saving";
		if (phaseOrdinal != DownloadPhase.DOWNLOADING.ordinal() && phaseOrdinal != DownloadPhase.INSTALLING.ordinal())
			message = "Connecting";
		if(this.hasError()){
			int stringId = StringRes.syncErrorText;
			if(status==SyncResult.NO_CONNECTION) stringId = StringRes.noConnectionText;
			return app.getString(stringId);
		}
		return message;
	}
	
	public String getTempDirFor(String elemid){
		return app.tmpFilesFolder.concat(elemid).concat("/");
	}
	
	public String getUniqueId(){
		return uniqueId;
	}
	
	/**
	 * Returns 0 before any listener has been set.
	 */
	public int getProgress(){
		int prog = 0;
		if(progressListener!=null){
			prog=progressListener.getPercent();
		}
		return prog;
	}
	
	/**
	 * Any error status turns the code into 3 unless it is the blocked-user 4; the change is stored
	 * in the field.
	 */
	public int getResultCode(){
		if(this.hasError() && resultCode!=4)
			resultCode=3;
		return resultCode;
	}
	
	private static ContentUpdater instance;

	/**
	 * Same pattern as getLocalDir, but under the unzip folder.
	 */
	public String getInstallDir(String elementUniqueId){
		return app.unzipFolder.concat(elementUniqueId).concat("/");		
	}
	
}
