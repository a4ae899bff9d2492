/*
 * Builds the runnable transfer for a pending item; TransferRunner treats a null transfer as not
 * required.
 */
package com.gallavio.transfer;

public interface TransferFactory<ST extends Transfer2, PT extends PendingTransfer> {

    public ST create(PT pendingTransfer);
}
