/*
 * Transfer state mapper that identifies itself with the tag "download" through getTransferTag.
 */
package com.gallavio.client.ui.transfer;

import app.messages.MessageResolver;

public class DownloadItemHandler extends TransferStateMapper {

    public DownloadItemHandler(MessageResolver messageResolver) {
        super(messageResolver);
    }

    @Override
    protected String getTransferTag() {
        return "download";
    }
}
