/*
 * Keeps the forced-download flag in the controller's notifier under one key. It writes the flag
 * with put, reads it back with get and streams it with observe, and both reads default to false
 * when nothing is stored.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import io.reactivex.Observable;

/**
 * Stores and observes whether a forced download is requested.
 */
public class ForcedDownloadSettings {

    private static final String FORCED_DOWNLOAD_KEY = "forced_download_store_key";

    private static ForcedDownloadSettings instance;

    private ForcedDownloadSettings() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static ForcedDownloadSettings getInstance() {
        if (instance == null) {
            instance = new ForcedDownloadSettings();
        }
        return instance;
    }

    public void setForcedDownload(boolean forceDownload) {
        Controller.getInstance().getNotifier().put(FORCED_DOWNLOAD_KEY, forceDownload);
    }

    public Observable<Boolean> observeForcedDownload() {
        return Controller.getInstance().getNotifier().observe(FORCED_DOWNLOAD_KEY, Boolean.class, false);
    }

    public Boolean isForcedDownload() {
        return Controller.getInstance().getNotifier().get(FORCED_DOWNLOAD_KEY, Boolean.class, false);
    }
}
