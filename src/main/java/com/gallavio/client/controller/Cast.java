/*
 * Holds shared state and listener plumbing for a cast session, leaving playback, discovery and
 * device control to subclasses through abstract methods. Media counts and a size limit are plain
 * fields that stay -1 until their setters run. notifyRefresh and notifyDisconnect call registered
 * CastListeners in insertion order. The crouton bar is shown or hidden by posting a
 * ToggleCroutonBarMessage on the global EventBus. needsUpload decides from an item's stored status
 * columns whether the item still has to be uploaded.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class Cast {

    public int maxSize = -1;
    public int pictureCount = -1;
    public int videoCount = -1;
    public int fileCount = -1;
    public int totalCount = -1;

    /**
     * Duplicates are allowed because addListener does not check for an existing entry, and null
     * entries are skipped when notifying.
     */
    private List<CastListener> listeners = new ArrayList<>();

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Player state values as reported by the implementation (see ChromecastController).
     */
    private int idleState;
    private int bufferingState;
    private int finishedState;
    private int pausedState;
    private int playingState;

    public void setIdleState(int idleState) {
        this.idleState = idleState;
    }

    public void setBufferingState(int bufferingState) {
        this.bufferingState = bufferingState;
    }

    public void setFinishedState(int finishedState) {
        this.finishedState = finishedState;
    }

    public void setPausedState(int pausedState) {
        this.pausedState = pausedState;
    }

    public void setPlayingState(int playingState) {
        this.playingState = playingState;
    }

    public List<CastListener> getListeners() {
        return listeners;
    }


    public int getTotalCount() {
        return totalCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void hideCroutonBar() {
        EventBus.getInstance().post(new ToggleCroutonBarMessage(false));
    }

    public void notifyDisconnect() {
        for (CastListener listener : listeners) {
            if (listener != null) {
                listener.onDisconnect();
            }
        }
    }

    public void showCroutonBar() {
        EventBus.getInstance().post(new ToggleCroutonBarMessage(true));
    }

    public void addListener(CastListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(CastListener listener) {
        // remove drops only the first matching entry, so a listener added twice stays registered
        // once.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    public boolean needsUpload(StorageRecord item) {

        // Read upload status from the item
        int altSyncStatusColumnId = item.getColumnIndex("sync_status");
        // A missing sync_status value is read as null and counts as not yet synced.
        Long altSyncStatusValue = item.getNullableLong(altSyncStatusColumnId);

        // For example, upload_content_status 2 with sync_status null or 1 gives true.
        // upload_content_status 2 with sync_status 2 gives false, and so does any other content
        // status.
        int uploadContentStatusColumnId = item.getColumnIndex("upload_content_status");
        long uploadContentStatus =
                item.getLong(uploadContentStatusColumnId).longValue();

        // Upload is needed when the content status is 2 and the sync status is not 2
        return uploadContentStatus == 2L &&
                (altSyncStatusValue == null ||
                        altSyncStatusValue.longValue() != 2L);
    }

    public void notifyRefresh(boolean upload) {
        // Listeners are called on the caller's thread in list order, and the upload flag is passed
        // through unchanged.
        for (CastListener l : listeners) {
            if (l != null) {
                l.onRefresh(upload);
            }
        }
    }

    public static class ToggleCroutonBarMessage extends BusMessage {
        /**
         * true asks receivers to show the bar and false asks them to hide it, matching
         * showCroutonBar and hideCroutonBar.
         */
        public final boolean notTransparent;

        /**
         * The flag is stored so receivers can tell whether to show or hide the bar.
         */
        public ToggleCroutonBarMessage(boolean notTransparent) {
            this.notTransparent = notTransparent;
        }
    }

    public static class DisconnectCastMessage extends BusMessage {

    }

    public interface CastListener {
        void onStatusUpdated();
        void onRefresh(boolean upload);
        void onDisconnect();
        void onMetadataUpdated();
    }

    public abstract int getState();
    public abstract boolean isEnabled();
    public abstract boolean isConnected();
    public abstract void play();
    public abstract String getType();
    public abstract void refresh();
    public abstract void reset();
    public abstract int getIdleReason();
    public abstract void startDiscovery();
    public abstract void stopDiscovery();
    public abstract void togglePlayPause();
    public abstract void pause();
    public abstract void close();
    public abstract void stopMedia();
    public abstract void volumeUp();
    public abstract void volumeDown();
    public abstract boolean isDeviceSelected();
    public abstract void castItem(SourceContext ctx, StorageRecord item);
    public abstract void setPendingCast(SourceContext ctx, StorageRecord item);
    public abstract boolean isCasting(StorageRecord item, SourceContext sourceContext);
    public abstract boolean isCasting(Long id, SourceContext sourceContext);
}
