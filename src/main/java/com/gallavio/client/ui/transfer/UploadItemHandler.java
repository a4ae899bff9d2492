/*
 * Transfer state mapper that identifies itself with the tag "upload" through getTransferTag.
 */
package com.gallavio.client.ui.transfer;

import app.messages.MessageResolver;

public class UploadItemHandler extends TransferStateMapper {

    public UploadItemHandler(MessageResolver messageResolver) {
        super(messageResolver);
    }

    @Override
    protected String getTransferTag() {
        return "upload";
    }
}
