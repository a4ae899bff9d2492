/*
 * Carries one scene of a story through serialization: a media item plus its start time, duration
 * and selection flag. Custom readObject and writeObject replace default serialization with a
 * leading version int followed by the fields in a fixed order, and the getters expose the values
 * read back.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SceneProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private long mDuration;
    private MediaItemProxy mMediaItem;
    private boolean mIsSelected;
    private long mStartTime;

    public SceneProxy(MediaItemProxy mediaItem, long startTime, long duration,
                      boolean isSelected) {
        mMediaItem = mediaItem;
        mStartTime = startTime;
        mDuration = duration;
        mIsSelected = isSelected;
    }

    // ===========================================================
    // Serialization
    // ===========================================================
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The version number is read only to move past it; version 1 is the only layout, so its
        // value does not change what follows.
        ois.readInt(); //version
        readFields(ois); // Version 1 just used fields 
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Readers skip this int without checking it, so a layout change here would need readObject
        // to start using the value.
        oos.writeInt(1); // version = 1
        writeFields(oos); // Version 1 just used fields 
    }

    // ===========================================================
    // Getters/Setters
    // ===========================================================
    public long getDuration() {
        return mDuration;
    }

    public MediaItemProxy getMediaItem() {
        return mMediaItem;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private void readFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Reads must follow the exact order writeFields uses: media item, start time, duration,
        // then selection flag; reordering either side misaligns every later value.
        mMediaItem = (MediaItemProxy) ois.readObject();
        mStartTime = ois.readLong();
        mDuration = ois.readLong();
        mIsSelected = ois.readBoolean();
    }

    private void writeFields(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mMediaItem);
        oos.writeLong(mStartTime);
        oos.writeLong(mDuration);
        oos.writeBoolean(mIsSelected);
    }
}
