/*
 * Holds the download status of one course or activity: its identity, mode, state, phase, error,
 * progress and last update time. The key is built once from kind and id. Every other status field
 * except kind, id and mode can be changed through setters. getDisplayState folds most states into
 * UPDATED for display. The class is Serializable, so its fields and enum values take part in any
 * serialized copy.
 */
package com.pelvilio.base.classes;

import java.io.Serializable;

public class DownloadItem implements Serializable {
    public enum ItemKind {
        course, activity
    }

    public enum DownloadMode {
        TRADITIONAL, LIGHT, FULL
    }

    /**
     * These are the raw states. Callers that show a state to the user go through getDisplayState,
     * which keeps only some of them.
     */
    public enum DownloadState {
        READY_TO_DOWNLOAD, UPDATED, NO_UPDATES,
        WORKING  , ERROR, READY_TO_DELETE, DELETING, PAUSED
    }

    public enum DownloadPhase {
        UPLOADING,
        CONNECTING,
        DOWNLOADING,
        INSTALLING,
        MOVING_FILES,
        DELETING
    }

    public enum DownloadError {
        ERROR_CONNECTION,
        NO_CONNECTION,
        ERROR_UNZIP,
        NO_SPACE,
        ABORTED,
        UNKNOWN,
        ERROR_DELETING
    }

    private int id;
    private ItemKind kind;
    private DownloadMode mode;
    private String key;
    private long lastUpdate;
    private DownloadState state;
    private int progress;
    private DownloadError error;
    private DownloadPhase phase;

    /**
     * The state, phase, error and last update are assigned through their setters. Progress is not
     * a parameter and starts at the int default of 0.
     */
    public DownloadItem(int id, ItemKind kind, DownloadMode mode, DownloadState state, DownloadPhase phase, DownloadError error, long lastUpdate) {
        this.id = id;
        this.kind = kind;
        this.mode = mode;
        this.setState(state);
        setPhase(phase);
        setError(error);
        this.setLastUpdate(lastUpdate);
        // The key is computed last and never reassigned. Kind and id have no setters, so the key
        // always matches them.
        this.key = DownloadItem.keyOf(kind, id);
    }

    /**
     * The real state is kept only for an item that was never updated or that is deletable. For
     * example, with lastUpdate 5 and state WORKING this returns UPDATED, while with lastUpdate 0
     * it returns WORKING.
     */
    public DownloadItem.DownloadState getDisplayState() {
        return this.isNeverUpdated() || this.isDeletable() ? this.getState() : DownloadItem.DownloadState.UPDATED;
    }

    /**
     * This joins the enum name and the id with a dash, so course with id 12 gives "course-12". A
     * null kind throws NullPointerException.
     */
    public static String keyOf(ItemKind kind, int id) {
        return kind.toString().concat("-").concat(String.valueOf(id));
    }

    public DownloadMode getMode() {
        return mode;
    }

    public ItemKind getKind() {
        return kind;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public DownloadState getState() {
        return this.state;
    }

    public int getProgress() {
        return progress;
    }

    public DownloadItem.DownloadError getError() {
        return error;
    }

    public DownloadItem.DownloadPhase getPhase() {
        return phase;
    }

    public boolean isDeletable() {
        return this.getState() == DownloadState.READY_TO_DELETE || this.getState() == DownloadState.DELETING;
    }

    /**
     * A lastUpdate of exactly 0 is the only value that counts as never updated.
     */
    public boolean isNeverUpdated() {
        return 0 == this.getLastUpdate();
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setError(DownloadError error) {
        this.error = error;
    }

    public void setPhase(DownloadPhase phase) {
        this.phase = phase;
    }
}
