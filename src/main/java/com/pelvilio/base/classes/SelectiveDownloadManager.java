/*
 * Keeps a saved record of downloadable items and two queues of item keys, one waiting to download
 * or update and one waiting to be deleted, all stored as JSON in SharedPreferences. Public calls
 * and Handler messages add or change items and queue their keys. Two background loops poll the
 * queues every few seconds: one starts a full content sync through ContentUpdater, the other hands
 * the head item to FileDeleter. Results come back as messages to handleMessage, which updates the
 * item's state and drops its key from the queue once it finishes or fails. init must run once
 * before any other call, because the map and both queues stay null until then.
 */
package com.pelvilio.base.classes;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.pelvilio.base.activity.Webview1Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.LoginRedirectHandler;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.SElementToCheckUpdate;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an Android Handler, so ContentUpdater and other senders can post status messages that
 * are processed on the looper this instance was created on.
 */
public class SelectiveDownloadManager extends Handler {
    public static String STATUS_ERROR = "error";
    public static String STATUS_FATAL = "fatal";
    public static String STATUS_NOT_SUPPORTED = "not_supported";
    /**
     * Settings key whose presence in the user's settings turns selective download on; see init.
     */
    public static String SELECTIVE_DOWNLOAD_ACTIVE = "selectiveDownloadActive";
    private static SelectiveDownloadManager instance;
    /**
     * Each pref key is also the name of its own SharedPreferences file, so each collection lives
     * alone under one entry in a separate file.
     */
    private final String elementsPrefKey = "sharedPrefe_elements";
    private final String updateQueuePrefKey = "sharedPrefe_updateQueue";
    private final String deleteQueuePrefKey = "sharedPrefe_deleteQueue";
    private boolean initialized = false;
    private boolean selectiveDownloadEnabled;
    /**
     * Raw-typed collections: the queues hold item keys as Strings, and the map goes from key to
     * DownloadItem. All three are null until init loads or creates them.
     */
    private Queue updateQueue = null;
    private Queue deleteQueue = null;
    private HashMap elements = null;
    private String userFolder;
    /**
     * Each loop thread ends by itself once its queue is empty. A new thread is created on the next
     * enqueue, because isAlive is false by then.
     */
    Thread updaterThread = null;
    Thread deleterThread = null;
    /**
     * Pause between polls of each loop, in milliseconds.
     */
    long loopIntervalMs = 5000;
    /**
     * Needed to launch element downloads and to handle any message; while it is null,
     * handleMessage drops everything.
     */
    private Webview1Activity activity = null;
    BlinkApp app = BlinkApp.getInstance();

    /**
     * Single permit: isBusy reports true while it is taken, and releasePermit gives it back.
     */
    Semaphore transferPermit = new Semaphore(1);

    /**
     * Selective download stays off until init reads the user settings.
     */
    private SelectiveDownloadManager() {
        selectiveDownloadEnabled = false;
    }

    /**
     * Returns null when the key has never been written, and init turns that into an empty
     * LinkedList. When the stored JSON fails to parse, it returns an empty LinkedList, so a
     * corrupt entry starts a fresh queue.
     */
    private Queue loadQueue(String key) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPref = BlinkApp.getInstance().getApplicationContext().getSharedPreferences(key, 0);
        String json = sharedPref.getString(key, null);
        Queue queue = null;

        Queue holder = new LinkedList();

        if (json == null) {
            AppLogger.setKey("Load " + key, json);
            DebugLog.debug("---> Load selective download: " + key + " : " + json);
            return queue;
        }
        try {
            Gson gson = new Gson();
            queue = gson.fromJson(json, Queue.class);
        } catch (Exception e) {
            DebugLog.error("---> Error load selective download: " + key + " : " + e.getMessage());
            AppLogger.log("Error load " + key + " : " + e.getMessage());
            DebugLog.logException(e, "Error load selective download: " + key + " : " + json, true);
            return holder;
        }

        AppLogger.setKey("---> Load selective download: " + key + " : ", queue != null ? queue.toString() : null);
        DebugLog.debug("---> Load selective download: " + key + " : " + queue);

        return queue;
    }

    /**
     * Moves the queues and elements stored in the legacy serialized files to SharedPreferences,
     * once, and deletes the legacy files.
     **/
    private void migrateLegacyData() {
        // The done flag makes this a one-time step; later starts go straight to loading from
        // SharedPreferences.
        if (LegacyMigration.isMigrationDone()) return;
        DebugLog.info("---> Migrate selective download from serialize to sharedPreferences");

        Queue loadedUpdateQueue = (Queue) LegacyMigration.loadLegacyObject(userFolder, "updatequeue.db");
        Queue loadedDeleteQueue = (Queue) LegacyMigration.loadLegacyObject(userFolder, "deletequeue.db");
        HashMap loadedElements = (HashMap) LegacyMigration.loadLegacyObject(userFolder, "elements.db");


        // Only legacy collections that were found replace the fields. Missing ones leave the field
        // null, and the writers skip null collections.
        if (loadedUpdateQueue != null) {
            updateQueue = loadedUpdateQueue;
        }
        if (loadedDeleteQueue != null) {
            deleteQueue = loadedDeleteQueue;
        }
        if (loadedElements != null) {
            elements = loadedElements;
        }
        LegacyMigration.markMigrationDone();
        LegacyMigration.deleteLegacyFiles(userFolder, "updatequeue.db");
        LegacyMigration.deleteLegacyFiles(userFolder, "deletequeue.db");
        LegacyMigration.deleteLegacyFiles(userFolder, "elements.db");

        // Writing the migrated collections here lets loadState read them back from
        // SharedPreferences right after, as on any normal start.
        persistUpdateQueue();
        persistDeleteQueue();
        persistElements();

    }


    /**
     * Called from handleMessage with FileDeleter's progress; a key with no known element is
     * ignored.
     */
    private void onDeleterStatus(String idUnique, FileDeleter.DeleteStatus status) {
        DownloadItem element = (DownloadItem) elements.get(idUnique);
        if (element == null) {
            return;
        }
        if (status == FileDeleter.DeleteStatus.DELETING) {
            element.setState(DownloadItem.DownloadState.DELETING);
            persistElements();
        }
        // An error ends the deletion the same way success does. No queue entry or element is left
        // behind either way, and the deleter loop moves on to the next key.
        if (status == FileDeleter.DeleteStatus.DELETED || status == FileDeleter.DeleteStatus.ERROR) {
            //cuando se termine de borrar deberia removerse de la cola y completamente del array de elementos
            removeElement(element);
        }
    }

    /**
     * Maps an updater result onto the element, copying the phase for every status. OK and WORKING
     * mark it WORKING and leave the key queued. UPLOADED and NO_UPDATES mark it UPDATED and
     * dequeue it. Each other error sets ERROR with a matching DownloadError and dequeues it, apart
     * from the ABORTED case below. A failed item is not retried until it is queued again. The map
     * is saved at the end in every case.
     */
    private void onUpdaterStatus(String idUnique, AppConfig.SyncResult status, DownloadItem.DownloadPhase phase, long lastUpdated) {
        DebugLog.debug("on change status idUnique:" + idUnique + " new status" + status);
        DownloadItem element = (DownloadItem) elements.get(idUnique);
        if (element == null) {
            return;
        }
        element.setPhase(phase);
        switch (status) {
            case OK:
                element.setState(DownloadItem.DownloadState.WORKING);
                break;
            case UPLOADED:
                element.setState(DownloadItem.DownloadState.UPDATED);
                // -1 is the value handleMessage uses when the message carried no lastUpdate, so in
                // that case the stored timestamp is kept.
                if (lastUpdated != -1) {
                    DebugLog.debug("+++++++++++ LAST UPDATED SETTING in element:" + lastUpdated);
                    element.setLastUpdate(lastUpdated);
                }
                removeFromUpdateQueue(idUnique);
                break;
            case NO_UPDATES:
                element.setState(DownloadItem.DownloadState.UPDATED);
                if (lastUpdated != -1) {
                    DebugLog.debug("+++++++++++ LAST UPDATED SETTING in element:" + lastUpdated);
                    element.setLastUpdate(lastUpdated);
                }
                removeFromUpdateQueue(idUnique);
                break;
            case WORKING:
                element.setState(DownloadItem.DownloadState.WORKING);
                break;
            case ERROR_DIFF:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.UNKNOWN);
                removeFromUpdateQueue(idUnique);
                break;
            case ERROR_CONNECTION:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.ERROR_CONNECTION);
                removeFromUpdateQueue(idUnique);
                break;
            case NO_CONNECTION:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.NO_CONNECTION);
                removeFromUpdateQueue(idUnique);
                break;
            case ERROR_UNZIP:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.ERROR_UNZIP);
                removeFromUpdateQueue(idUnique);
                break;
            case ABORTED:
                // A transfer stopped because its element is paused or being deleted must not be
                // marked as failed.
                if (element.getState() != DownloadItem.DownloadState.PAUSED && element.getState() != DownloadItem.DownloadState.DELETING && element.getState() != DownloadItem.DownloadState.READY_TO_DELETE) {
                    element.setState(DownloadItem.DownloadState.ERROR);
                    element.setError(DownloadItem.DownloadError.ABORTED);
                    removeFromUpdateQueue(idUnique);
                }
                break;
            case NO_SPACE:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.NO_SPACE);
                removeFromUpdateQueue(idUnique);
                break;
            case UNKNOWN:
                element.setState(DownloadItem.DownloadState.ERROR);
                element.setError(DownloadItem.DownloadError.UNKNOWN);
                removeFromUpdateQueue(idUnique);
                break;
        }

        persistElements();
    }

    /**
     * A key already in the queue is ignored. Queueing also starts the deleter loop, which does
     * nothing while that loop is still alive.
     */
    private void addToDeleteQueue(String idUnique) {
        if (!deleteQueue.contains(idUnique)) {
            deleteQueue.add(idUnique);
            startDeleterThread();
            persistDeleteQueue();
        }
    }

    private synchronized void removeFromDeleteQueue(String idUnique) {
        deleteQueue.remove(idUnique);
        persistDeleteQueue();
    }

    /**
     * A key already in the queue is ignored. Queueing also starts the updater loop, which does
     * nothing while that loop is still alive.
     */
    private void addToUpdateQueue(String idUnique) {
        if (!updateQueue.contains(idUnique)) {
            updateQueue.add(idUnique);
            startUpdaterThread();
            persistUpdateQueue();
        }
    }

    private synchronized void removeFromUpdateQueue(String idUnique) {
        updateQueue.remove(idUnique);
        persistUpdateQueue();
    }

    /**
     * Final step of a deletion: drops the key from the delete queue and the element from the map,
     * then saves the map.
     */
    private void removeElement(DownloadItem element) {
        removeFromDeleteQueue(element.getKey());
        elements.remove(element.getKey());
        persistElements();
    }

    private synchronized void persistDeleteQueue() {
        writeQueue(deleteQueuePrefKey, deleteQueue);
    }

    /**
     * Serializes the map as one JSON object keyed by element key; each value holds the fields
     * loadElements reads back. loadElements parses the enum fields with valueOf, so their stored
     * text must match the constant names. An element that throws while being built is logged and
     * left out, and the rest are still saved. A null map writes nothing, so the previous saved
     * value stays.
     */
    private void writeElements(HashMap elements) {

        SharedPreferences sharedPref = BlinkApp.getInstance().getApplicationContext().getSharedPreferences(
                elementsPrefKey, 0);

        SharedPreferences.Editor editor = sharedPref.edit();
        if (elements == null) {
            DebugLog.verbose("---> Selective download not saved because is null: " + elementsPrefKey + " : " + elements);
            return;
        }
        JSONObject arrayObj = new JSONObject();

        for (Map.Entry item : (Set<Map.Entry>) elements.entrySet()) {

            DownloadItem element = (DownloadItem) item.getValue();

            JSONObject obj = new JSONObject();

            try {
                obj.put("idUnique", element.getKey());
                obj.put("elemid", element.getId());
                obj.put("elem", element.getKind());
                obj.put("downloadType", element.getMode());
                obj.put("status", element.getState());
                obj.put("status_phase", element.getPhase());
                obj.put("status_error", element.getError());
                obj.put("statusValue", element.getProgress());
                obj.put("lastupdate", element.getLastUpdate());

                arrayObj.put((String) item.getKey(), obj);

            } catch (Exception ex) {
                DebugLog.error("---> Error parse element to json");
                AppLogger.log("Error parse element to json : " + elements);
                DebugLog.logException(ex, "Error parse element to json : " + elements, true);

            }

        }

        DebugLog.verbose("---> Save selective download: " + elementsPrefKey + " : " + arrayObj);
        editor.putString(elementsPrefKey, arrayObj.toString());
        // apply commits the edit in memory at once and writes it to disk in the background.
        editor.apply();
    }

    /**
     * Gson writes the queue as a JSON array of keys in queue order. A null queue leaves the stored
     * value unchanged.
     */
    private void writeQueue(String prefKey, Queue queue) {
        SharedPreferences sharedPref = BlinkApp.getInstance().getApplicationContext().getSharedPreferences(
                prefKey, 0);

        SharedPreferences.Editor editor = sharedPref.edit();
        if (queue == null) {
            DebugLog.verbose("---> Selective download not saved because is null: " + prefKey + " : " + queue);
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(queue);
        DebugLog.verbose("---> Save selective download: " + prefKey + " : " + json);
        editor.putString(prefKey, json);
        editor.apply();


    }

    private synchronized void persistUpdateQueue() {
        writeQueue(updateQueuePrefKey, updateQueue);
    }

    /**
     * Peeks without removing: the key leaves the queue only when the deletion reports back. A key
     * with no element in the map yields null, and the loop starts nothing that round.
     */
    private synchronized DownloadItem headDeleteElement() {
        if (deleteQueue.isEmpty()) return null;
        return (DownloadItem) elements.get(deleteQueue.element());
    }

    /**
     * Peeks without removing: the key stays queued until onUpdaterStatus dequeues it. A key with
     * no element yields null.
     */
    private synchronized DownloadItem headUpdateElement() {
        if (updateQueue.isEmpty()) return null;
        return (DownloadItem) elements.get(updateQueue.element());
    }

    /**
     * Lazily creates the single instance. Because it is a Handler built with the no-argument
     * constructor, it is bound to the looper of the thread that makes the first call.
     */
    public static SelectiveDownloadManager getInstance() {
        if (instance == null) {
            instance = new SelectiveDownloadManager();
        }
        return instance;
    }

    private boolean isDeleterAlive() {
        return null != deleterThread && deleterThread.isAlive();
    }

    private boolean isUpdaterAlive() {
        return null != updaterThread && updaterThread.isAlive();
    }

    /**
     * Starts a full sync over all scopes with this manager as the message handler. Its ALL-scope
     * reply makes handleMessage launch the head element of the update queue.
     */
    private void syncAllScopes() {
        DebugLog.debug(" LAUNCHING ALL Scope Synchro from manager");
        ContentUpdater.getInstance().startUpdate(AppConfig.CourseScope.ALL, true, this, new ProgressNotifier(AppConfig.ContentViewType.ALL.ordinal(), true), activity);
    }

    /**
     * Does nothing when the queue is empty or its head key has no element.
     */
    private void launchFirstUpdate() {
        DebugLog.debug(" LAUNCHING first updater element in queue");
        DownloadItem element = headUpdateElement();
        if (element == null) return;
        launchElement(element, this);
    }

    /**
     * Without an activity nothing starts and the element keeps its current state. Otherwise the
     * element is marked WORKING and CONNECTING and saved before the transfer starts.
     * ContentUpdater then gets the key, id, kind, mode and last update time, and posts its replies
     * to handler.
     */
    private void launchElement(DownloadItem headElement, Handler handler) {

        if (activity == null) {
            DebugLog.error("Activity null when launching element");
            return;
        }
        DebugLog.debug("--> Launching element:" + headElement.getId());
        headElement.setState(DownloadItem.DownloadState.WORKING);
        headElement.setPhase(DownloadItem.DownloadPhase.CONNECTING);
        ProgressNotifier mProgressNotifier = new ProgressNotifier(AppConfig.ContentViewType.ALL.ordinal(), true);
        DebugLog.debug("++++++++++ Launching element with LAST UPDATED:" + headElement.getLastUpdate());
        persistElements();
        ContentUpdater.getInstance().startUpdateElement(AppConfig.CourseScope.COURSES, false, handler, mProgressNotifier, activity, headElement.getKey(), headElement.getId(), headElement.getKind(), headElement.getMode(), headElement.getLastUpdate());

    }

    /**
     * Migration must run first, because it may write legacy data to SharedPreferences that the
     * loads below then read. Any of the three results may be null; init replaces nulls with empty
     * collections.
     */
    private void loadState() {
        migrateLegacyData();
        DebugLog.info("---> Loading selective download data");
        updateQueue = loadQueue(updateQueuePrefKey);
        deleteQueue = loadQueue(deleteQueuePrefKey);
        elements = loadElements();

    }

    /**
     * Returns null when nothing was saved. On a JSONException, entries parsed before the failure
     * are kept and the rest are dropped. Each entry's map key is the JSON object key.
     */
    private HashMap loadElements() {
        SharedPreferences sharedPref = BlinkApp.getInstance().getApplicationContext().getSharedPreferences(
                elementsPrefKey, 0);
        String json = sharedPref.getString(elementsPrefKey, null);

        HashMap items = null;


        if (json == null) {
            AppLogger.setKey("Load: " + elementsPrefKey + " : ", json);
            DebugLog.debug("---> Load selective download: " + elementsPrefKey + " : " + json);
            return items;
        }
        items = new HashMap();


        // Rebuilt only to log what was loaded.
        JSONObject arrayObj = new JSONObject();

        try {
            JSONObject jsonObj = new JSONObject(json);

            Iterator<?> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();


                JSONObject obj = new JSONObject(jsonObj.get(key).toString());

                int elemid = obj.getInt("elemid");
                DownloadItem.ItemKind elem = DownloadItem.ItemKind.valueOf(obj.getString("elem"));
                DownloadItem.DownloadMode downloadMode = DownloadItem.DownloadMode.valueOf(obj.getString("downloadType"));
                DownloadItem.DownloadState state = DownloadItem.DownloadState.valueOf(obj.getString("status"));
                DownloadItem.DownloadPhase phase = DownloadItem.DownloadPhase.valueOf(obj.getString("status_phase"));
                DownloadItem.DownloadError dError = DownloadItem.DownloadError.valueOf(obj.getString("status_error"));
                long lastUpdate = obj.getLong("lastupdate");
                int statusValue = obj.getInt("statusValue");
                DownloadItem item = new DownloadItem(elemid, elem, downloadMode, state, phase, dError, lastUpdate);
                // Progress is not a constructor argument, so it is restored separately.
                item.setProgress(statusValue);

                items.put(key, item);
                arrayObj.put(key, obj);

            }

        } catch (final JSONException e) {
            DebugLog.error("---> Error parse elements to load selective download : " + e.getMessage());
            AppLogger.log("Error parse elements to load selective download : " + e.getMessage());
            DebugLog.logException(e, "Error parse elements to load selective download : " + json, true);
        }

        AppLogger.setKey("Load: " + elementsPrefKey, arrayObj.toString());
        DebugLog.debug("---> Load selective download: " + elementsPrefKey + " : " + arrayObj);

        return items;

    }

    /**
     * elem indexes ItemKind.values(), so a value outside that range throws
     * ArrayIndexOutOfBoundsException. Unknown items and items already UPDATED are left alone.
     */
    public void pauseElement(int elem, int id) {
        String key = DownloadItem.keyOf(DownloadItem.ItemKind.values()[elem], id);
        DownloadItem element = (DownloadItem) elements.get(key);
        if (element == null || element.getState() == DownloadItem.DownloadState.UPDATED) return;
        // PAUSED is set before the cancel so an ABORTED report from the stopped transfer is not
        // turned into an error. It is set again afterwards so the element ends PAUSED.
        element.setState(DownloadItem.DownloadState.PAUSED);
        cancelElement(element);
        element.setState(DownloadItem.DownloadState.PAUSED);
        DebugLog.debug("pausing element: " + key);

    }

    /**
     * Drops the key from the update queue and, when ContentUpdater is working on this element,
     * asks it to stop. The element's state is left to the caller.
     */
    public void cancelElement(DownloadItem element) {
        removeFromUpdateQueue(element.getKey());
        if (ContentUpdater.getInstance().isUpdatingElement(element)) {
            ContentUpdater.getInstance().pauseFromBackground();
        }
        persistUpdateQueue();
        persistElements();
    }

    public synchronized void persistElements() {
        writeElements(elements);
    }

    /**
     * Releases only while the permit is taken, so extra calls cannot raise available permits above
     * one.
     */
    public void releasePermit() {
        if (isBusy()) {
            getSemaphore().release();
        }
    }

    /**
     * Changes only memory; the new progress reaches storage with the next persistElements call.
     */
    public void setElementProgress(String key, int progress) {
        DownloadItem element = (DownloadItem) elements.get(key);
        if (element == null) {
            return;
        }
        element.setProgress(progress);
    }

    public void setActivity(Webview1Activity act) {
        activity = act;
    }

    /**
     * Polls every loopIntervalMs while the delete queue is non-empty, and starts FileDeleter on
     * the head element only when it is idle. The head is not removed here: FileDeleter's DELETED
     * or ERROR message removes it, so a later poll sees the next key. Interrupts are swallowed and
     * the loop keeps polling.
     */
    public void startDeleterThread() {
        if (isDeleterAlive()) return;
        deleterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!getDeleteQueue(SelectiveDownloadManager.this).isEmpty()) {
                    DownloadItem head = getHeadDeleteElement(SelectiveDownloadManager.this);
                    if (head != null && !FileDeleter.getInstance().isRunning()) {
                        FileDeleter.getInstance().startDeletion(head);
                    }
                    try {
                        Thread.sleep(loopIntervalMs);
                    } catch (InterruptedException e) {
                    }
                }
                DebugLog.debug("delete queue empty. Stop deleter loop thread");
            }
        }, "deleteManagerLoopThread");
        // As a daemon thread it does not keep the process alive, and it runs at the lowest
        // priority.
        deleterThread.setDaemon(true);
        deleterThread.setPriority(Thread.MIN_PRIORITY);
        deleterThread.start();
    }

    /**
     * Same polling pattern, but instead of launching the head element it starts a full sync when
     * ContentUpdater is idle. The element itself is launched from handleMessage once that sync
     * reports back. A key stays queued until onUpdaterStatus removes it.
     */
    public void startUpdaterThread() {
        if (isUpdaterAlive()) return;
        DebugLog.debug("Starting and creating updater loop");
        updaterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!getUpdateQueue(SelectiveDownloadManager.this).isEmpty()) {
                    DownloadItem head = getHeadUpdateElement(SelectiveDownloadManager.this);
                    if (head != null && !ContentUpdater.getInstance().isRunning()) {
                        try {
                            invokeSyncAll(SelectiveDownloadManager.this);
                        } catch (Exception ex) {
                            DebugLog.logException(ex, "Error launching element", false);
                        }
                    }
                    try {
                        Thread.sleep(loopIntervalMs);
                    } catch (InterruptedException e) {
                    }
                }
                DebugLog.debug("update queue empty. Stop updater loop thread");
            }
        }, "updaterManagerLoopThread");
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    /**
     * Each remote entry's summary is matched against local keys, and entries with no local item
     * are ignored. A local item is queued when its stored lastUpdate is older than the remote
     * updatedAt and it is not paused. For example, local 100 and remote 200 queues it, while equal
     * values do not. Afterwards, local items missing from the remote list are sent for deletion.
     */
    public void updateElementsFromRemote(List elements) {
        if (elements == null) return;

        DebugLog.debug(" ----> Checking updateElements");
        boolean dirty = false;


        SElementToCheckUpdate item;

        for (Object e : elements) {

            item = (SElementToCheckUpdate) e;

            if (this.elements.containsKey(item.summary)) {
                //por cada uno confirma si el elemento es mayor o menor al de la lista.

                DownloadItem element = (DownloadItem) this.elements.get(item.summary);
                DebugLog.debug("    ----> element:" + element.getKey() + " lastupdate:" + element.getLastUpdate() + "   - remote lastupdate:" + item.updatedAt);
                if (element.getLastUpdate() < item.updatedAt && element.getState() != DownloadItem.DownloadState.PAUSED) {
                    // Solo agrega a la lista de actualización los paquetes con lastupdate menor que los obtenidos
                    addToUpdateQueue(element.getKey());
                    dirty = true;
                }
            }
        }

        if (dirty) {
            persistUpdateQueue();
        }

        // The list was checked for null above, so an empty remote list still reaches this call and
        // marks every local item for deletion.
        deleteRemovedElements(elements);

    }

    /**
     * Ignores unknown keys and keys already queued for deletion, so repeated calls queue one
     * deletion. The element is marked READY_TO_DELETE before its transfer is cancelled, so the
     * ABORTED report is not recorded as an error.
     */
    public void deleteElement(int elem, int id) {
        String key = DownloadItem.keyOf(DownloadItem.ItemKind.values()[elem], id);
        DownloadItem element = (DownloadItem) elements.get(key);
        if (element == null || deleteQueue.contains(key)) return;
        element.setState(DownloadItem.DownloadState.READY_TO_DELETE);
        cancelElement(element);
        addToDeleteQueue(key);
        DebugLog.debug("adding to delete element: " + key);
        persistElements();
    }

    /**
     * elem and downloadType index ItemKind.values() and DownloadMode.values(). The new item starts
     * with lastUpdate 0, so any later remote updatedAt above 0 queues it for update.
     */
    public void queueDownload(int elem, int id, int downloadType) {

        DownloadItem.ItemKind elemKind = DownloadItem.ItemKind.values()[elem];
        DownloadItem.DownloadMode downloadMode = DownloadItem.DownloadMode.values()[downloadType];

        DownloadItem element = new DownloadItem(id, elemKind, downloadMode, DownloadItem.DownloadState.READY_TO_DOWNLOAD, DownloadItem.DownloadPhase.CONNECTING, DownloadItem.DownloadError.UNKNOWN, 0);

        enqueueElement(element);

    }

    /**
     * Replaces any item already stored under the same key, which resets that item's state and
     * lastUpdate, then queues the key if it is not queued yet.
     */
    public void enqueueElement(DownloadItem element) {
        DebugLog.debug("adding to upload queue element:" + element.getId());
        elements.put(element.getKey(), element);
        addToUpdateQueue(element.getKey());
        persistElements();
        persistUpdateQueue();
    }

    /**
     * msg.what is compared with DownloadTrigger ordinals, so senders and this class must share
     * that enum order. Every message is dropped while no activity is set.
     */
    @Override
    public void handleMessage(Message msg) {
        if (activity == null) return;

        if (msg.what == AppConfig.DownloadTrigger.NEW_MESSAGES.ordinal()) {
            activity.setNewMessages(msg.getData().getInt("newMessages"));
            return;
        }

        if (msg.what == AppConfig.DownloadTrigger.USER_BLOCKED.ordinal()) {
            LoginRedirectHandler.handleLoginError(msg, activity);

            return;
        }

        if (msg.what == AppConfig.DownloadTrigger.FROM_BDELETER.ordinal()) {
            String idUnique = msg.getData().getString("idUnique");
            FileDeleter.DeleteStatus status = FileDeleter.DeleteStatus.values()[msg.getData().getInt("status")];
            DebugLog.debug("->message from bdeleter:" + idUnique + " status:" + status);
            onDeleterStatus(idUnique, status);
        }

        // Both updater message kinds carry scope, status, key, element id, phase and an optional
        // lastUpdate; status and phase arrive as enum ordinals.
        if (msg.what == AppConfig.DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD.ordinal() || msg.what == AppConfig.DownloadTrigger.FROM_BUPDATER_SELECTIVE_DOWNLOAD.ordinal()) {
            DebugLog.debug("->message from bupdater");
            int scope = msg.getData().getInt("scope");
            AppConfig.SyncResult status = AppConfig.SyncResult.values()[msg.getData().getInt("status")];
            String idUnique = msg.getData().getString("idUnique");
            int elemid = msg.getData().getInt("elemid");
            DownloadItem.DownloadPhase phase = DownloadItem.DownloadPhase.values()[msg.getData().getInt("phase")];
            long lastUpdated = msg.getData().get("lastUpdate") != null ? msg.getData().getLong("lastUpdate") : -1;

            // A traditional-download result for the ALL scope is the reply to the sync started by
            // the updater loop. This is the point where the head element gets launched.
            if (msg.what == AppConfig.DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD.ordinal() &&
                    scope == AppConfig.CourseScope.ALL.ordinal()) {
                launchFirstUpdate();
            }

            // For traditional downloads an OK result is treated as final and recorded as UPLOADED,
            // so the element becomes UPDATED and leaves the queue.
            if (msg.what == AppConfig.DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD.ordinal() && status == AppConfig.SyncResult.OK) {
                status = AppConfig.SyncResult.UPLOADED;
            }

            // Messages without a key, or with element id 0, stop here after any launch above.
            if (idUnique == null || elemid == 0) return;
            DebugLog.debug("elemid:" + elemid + "status bupdater:" + status + " phase:" + phase);
            onUpdaterStatus(idUnique, status, phase, lastUpdated);
        }
        if (msg.what == AppConfig.DownloadTrigger.OFFLINE_PACKAGE_DOWNLOAD_REST.ordinal()) {

            int id = msg.getData().getInt("elemid");


            int elem = msg.getData().getInt("elem");
            int downloadType = msg.getData().getInt("downloadType");

            queueDownload(elem, id, downloadType);

        }
        if (msg.what == AppConfig.DownloadTrigger.OFFLINE_PACKAGE_DOWNLOAD_STOP_REST.ordinal() ||
                msg.what == AppConfig.DownloadTrigger.OFFLINE_PACKAGE_UNINSTALL_REST.ordinal()) {
            int id = msg.getData().getInt("elemid");
            int elem = msg.getData().getInt("elem");

            deleteElement(elem, id);
        }
        if (msg.what == AppConfig.DownloadTrigger.SET_UPDATE_ELEMENTS.ordinal()) {

            // Entries are SElementToCheckUpdate items, each carrying summary and updatedAt.
            List list = msg.getData().getParcelableArrayList("elementsToCheckUpdate");
            updateElementsFromRemote(list);
            return;

        }

        if (msg.what == AppConfig.DownloadTrigger.SET_PROGRESS_VALUE.ordinal()) {

            // Progress messages use the key name elemidUnique rather than idUnique.
            String idUnique = msg.getData().getString("elemidUnique");
            int progressCurrent = msg.getData().getInt("progressCurrent");

            setElementProgress(idUnique, progressCurrent);

        }
        if (msg.what == AppConfig.DownloadTrigger.OFFLINE_PACKAGE_PAUSE_REST.ordinal()) {

            int id = msg.getData().getInt("elemid");
            int elem = msg.getData().getInt("elem");

            pauseElement(elem, id);

        }

        if (msg.what == AppConfig.DownloadTrigger.OFFLINE_PACKAGE_CONTINUE_REST.ordinal()) {

            int id = msg.getData().getInt("elemid");
            int elem = msg.getData().getInt("elem");

            resumeElement(elem, id);

        }

    }

    /**
     * Only PAUSED items resume. They go back to READY_TO_DOWNLOAD and are enqueued like a new
     * download, keeping their lastUpdate.
     */
    public void resumeElement(int elem, int id) {

        String key = DownloadItem.keyOf(DownloadItem.ItemKind.values()[elem], id);
        DownloadItem element = (DownloadItem) elements.get(key);

        if (element == null || element.getState() != DownloadItem.DownloadState.PAUSED) return;
        element.setState(DownloadItem.DownloadState.READY_TO_DOWNLOAD);
        enqueueElement(element);

        DebugLog.debug("continue element: " + key);
    }

    /**
     * Fresh empty collections replace the old ones and are saved. Running loops see the empty
     * queues on their next poll and end.
     */
    public void clearAll() {
        DebugLog.debug("Deleting selective download queues!!");
        elements = new HashMap();
        updateQueue = new LinkedList();
        deleteQueue = new LinkedList();
        persistElements();
        persistDeleteQueue();
        persistUpdateQueue();
        DebugLog.debug("Try deleting database content!!");
        FileDeleter.getInstance().clearDatabase();

    }

    /**
     * Matches each local key against every remote key (summary), so the cost is local count × remote
     * count.
     */
    public void deleteRemovedElements(List elements_remote) {
        /* Logica para eliminar carpetas locales cuyo id no se encuentra en el remoto */
        Boolean isPresent = false;
        // deleteElement does not remove map entries itself, because removal waits for
        // FileDeleter's reply, so iterating the live values here is not disturbed by it.
        Collection<DownloadItem> items_local_synced = elements.values();
        for (DownloadItem itemLocal : items_local_synced) {
            isPresent = false;
            // The inner loop keeps scanning after a match; one match is enough to set isPresent.
            for (Object elementRemote : elements_remote) {
                SElementToCheckUpdate elementRemoteSync = (SElementToCheckUpdate) elementRemote;
                if (itemLocal.getKey().equals(elementRemoteSync.summary))
                    isPresent = true;
            }
            if (!isPresent) {
                DebugLog.verbose("----> element to delete: " + itemLocal.getKey());
                deleteElement(itemLocal.getKind().ordinal(), itemLocal.getId());
            }
        }
    }

    /**
     * Package-level accessors called by the loop threads' anonymous Runnables.
     */
    static Queue getDeleteQueue(SelectiveDownloadManager m) {
        return m.deleteQueue;
    }

    static Queue getUpdateQueue(SelectiveDownloadManager m) {
        return m.updateQueue;
    }

    /**
     * These go through the synchronized head methods, so reading the queue head uses the same lock
     * as removals from the queues.
     */
    static DownloadItem getHeadDeleteElement(SelectiveDownloadManager m) {
        return m.headDeleteElement();
    }

    static DownloadItem getHeadUpdateElement(SelectiveDownloadManager m) {
        return m.headUpdateElement();
    }

    static void invokeSyncAll(SelectiveDownloadManager m) {
        m.syncAllScopes();
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap getElements() {
        return elements;
    }

    public Semaphore getSemaphore() {
        return transferPermit;
    }

    public boolean isBusy() {
        return getSemaphore().availablePermits() == 0;
    }

    /**
     * Repeat calls return at once. The folder is set before loadState because legacy migration
     * reads its files from it.
     */
    public void init() {
        if (initialized) {
            DebugLog.debug("init updater manager already initiated");
            return;
        }

        DebugLog.debug("Init update manager");

        userFolder = app.internalFolder;


        // Enabled when there is no user data, or when the settings contain the key at all; the
        // setting's value is not checked.
        selectiveDownloadEnabled = BlinkApp.getInstance().userData == null || BlinkApp.getInstance().userData.settings.get(SELECTIVE_DOWNLOAD_ACTIVE) != null;

        loadState();

        if (elements == null) {
            DebugLog.debug("---> selective download elements init");
            elements = new HashMap();
        }
        if (updateQueue == null) {
            DebugLog.debug("---> selective download updateQueue init");
            updateQueue = new LinkedList();
        }
        if (deleteQueue == null) {
            DebugLog.debug("---> selective download deleteQueue init");
            deleteQueue = new LinkedList();
        }
        // FileDeleter is initialized with this manager only after all three collections exist.
        FileDeleter.getInstance().init(this);

        initialized = true;
    }

    public boolean isSelectiveEnabled() {
        return selectiveDownloadEnabled;
    }

}
