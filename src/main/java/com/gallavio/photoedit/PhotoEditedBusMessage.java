package com.gallavio.photoedit;

import com.gallavio.util.bus.BusMessage;

/**
 * A {@link BusMessage} that indicates that a photo has been edited
 */
public class PhotoEditedBusMessage extends BusMessage {

    private long photoId;
    /**
     * Stays false until setEdited is called, because the constructor only records the photo id.
     */
    private boolean edited;

    public PhotoEditedBusMessage(long photoId) {
        this.photoId = photoId;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public long getPhotoId() {
        return photoId;
    }

    public boolean isEdited() {
        return edited;
    }
}
