/*
 * Upload variant of TransferFrame. The constructor builds an ItemTransferCoordinator from the
 * frame's intents stream, and subscribe hands it to the base class's subscribe.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.transfer.ItemTransferCoordinator;

import io.reactivex.disposables.Disposable;

public class UploadTransferFrame extends TransferFrame {
    private final ItemTransferCoordinator coordinator;

    public UploadTransferFrame(Context context, ScreenContext screenContext) {
        super(context, screenContext);
        // Built after super so that intents() comes from the initialised base frame.
        coordinator = TransferComponentFactory.createUploadCoordinator(context, intents());
    }

    @Override
    public Disposable subscribe() {
        return subscribe(coordinator);
    }
}
