package com.gallavio.transfer;

import io.reactivex.Observable;

import java.util.List;

/**
 * Storage of pending transfers; pendingItems emissions drive TransferService2.
 */
public interface TransferRepository<PT extends PendingTransfer> {

    public Observable<List<PT>> pendingItems();

    public void remove(PT pendingTransfer);

    public PT getNextForcedItem();

    public void update(PT pendingTransfer);

    public void reset();

    public boolean hasWaitingItems();

    /**
     * Gate for the periodic trigger; clearStorageFullFlags is called on each tick it lets through.
     */
    public boolean hasStorageFullItems();

    public void clearStorageFullFlags();

    public boolean hasPendingRetry();

    public PT getNext();

    public PT getNextSmallItem();

    public void refresh();
}
