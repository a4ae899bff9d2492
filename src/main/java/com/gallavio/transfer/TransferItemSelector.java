package com.gallavio.transfer;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;

/**
 * Chooses the next item from the repository by network status and transfer constraint.
 */
public class TransferItemSelector<PT extends PendingTransfer> {

    private final TransferRepository<PT> repository;

    protected TransferItemSelector(TransferRepository<PT> repository) {
        this.repository = repository;
    }

    public static <PT extends PendingTransfer> TransferItemSelector forRepository(TransferRepository<PT> repository) {
        return new TransferItemSelector<>(repository);
    }

    /**
     * Retrieve the next pending transfer to process based on the network status and constraint.
     */
    public PT selectNext(NetworkStatus status, NetworkConstraint constraint) {
        // Any status other than WIFI, 3G or roaming, and any unknown constraint, selects nothing.
        switch (status) {
            case CONNECTED_WIFI:
                return repository.getNext(); // any item can be transfered in wifi connection

            case CONNECTED_3G:
            case CONNECTED_ROAMING:
                switch (constraint) {
                    case ANY:
                        return repository.getNext(); // any item
                    case WIFI_ONLY:
                        return repository.getNextForcedItem(); // only items that should be transferred over 3G
                    case WIFI_ONLY_LARGE_ITEMS:
                        PT smallItem = repository.getNextSmallItem(); // try to get an item that is not considered large
                        // Small items are preferred; otherwise a forced one is taken so the
                        // mobile link is not idle.
                        return smallItem == null ? repository.getNextForcedItem() : smallItem; // otherwise fall back to the next forced item
                    default:
                        return null; // no item for any other constraint
                }

            default:
                return null; // no item to transfer for any other network status
        }
    }
}
