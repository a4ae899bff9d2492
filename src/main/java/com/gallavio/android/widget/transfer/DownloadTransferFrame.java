/*
 * Download variant of TransferFrame. The constructor builds a download ItemTransferController from
 * the frame's intents stream, and subscribe passes that controller to the base class's subscribe.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.transfer.ItemTransferController;

import io.reactivex.disposables.Disposable;

public class DownloadTransferFrame extends TransferFrame {
    private final ItemTransferController itemController;

    public DownloadTransferFrame(Context context, ScreenContext screenContext) {
        super(context, screenContext);
        // Runs after super, so intents() is read from the fully built base frame.
        this.itemController = TransferComponentFactory.createDownloadHandler(context, intents());
    }

    @Override
    public Disposable subscribe() {
        return subscribe(itemController);
    }
}
