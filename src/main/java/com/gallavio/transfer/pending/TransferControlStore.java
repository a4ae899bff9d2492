/*
 * Stores and reads the user's play/pause transfer state through the Controller's notifier under
 * one fixed key. Playing is the default when nothing is stored. observe returns a stream of the
 * value and load returns the current value.
 */
package com.gallavio.transfer.pending;

import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferControlStatus;

import io.reactivex.Observable;

public class TransferControlStore {

    private static TransferControlStore instance;

    protected TransferControlStore() {

    }

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static TransferControlStore getInstance() {
        if (instance == null) {
            instance = new TransferControlStore();
        }
        return instance;
    }

    public void save(TransferControlStatus status) {
        Controller.getInstance().getNotifier().put("download_transfer_control_status_key", status);
    }

    public Observable<TransferControlStatus> observe() {
        return Controller.getInstance().getNotifier().observe("download_transfer_control_status_key", TransferControlStatus.class, TransferControlStatus.Playing);
    }

    public TransferControlStatus load() {
        return Controller.getInstance().getNotifier().get("download_transfer_control_status_key", TransferControlStatus.class, TransferControlStatus.Playing);
    }
}
