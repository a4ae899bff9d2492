/*
 * Item task message for uploads that adds an uploaded byte count and a content status, both zero
 * until their setters run.
 */
package com.gallavio.client.engine;

public class UploadTaskMessage extends ItemTaskMessage {

    /**
     * Only this counter has a getter; the content status is stored but cannot be read from
     * outside.
     */
    private long bytesUploaded;

    private long contentStatus;

    public UploadTaskMessage(int type, ItemTask item) {
        super(type, item);
    }

    public void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }

    public void setContentStatus(long contentStatus) {
        this.contentStatus = contentStatus;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }
}
