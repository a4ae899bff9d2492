/*
 * Carries a scored time span of a video (start, duration and score) through serialization, writing
 * a version int and then the three values in a fixed order that readObject consumes the same way.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class VideoSegmentScoreProxy implements Serializable {
    private long mStart;
    private long mDuration;
    private float mScore;

    private static final long serialVersionUID = 1L;

    public VideoSegmentScoreProxy(long start, long duration, float score) {
        mStart = start;
        mDuration = duration;
        mScore = score;
    }

    // ===========================================================
    // Serialization
    // ===========================================================
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The version is read only to skip it, since version 1 is the only layout.
        ois.readInt(); //version
        readFields(ois); // Version 1 just used fields
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(1); // version = 1
        writeFields(oos); // Version 1 just used fields
    }

    public long getDuration() {
        return mDuration;
    }

    public float getScore() {
        return mScore;
    }

    public long getStart() {
        return mStart;
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private void readFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Order must match writeFields exactly: start and duration as longs, then score as a
        // float; a mismatch shifts every value read.
        mStart = ois.readLong();
        mDuration = ois.readLong();
        mScore = ois.readFloat();
    }

    private void writeFields(ObjectOutputStream oos) throws IOException {
        oos.writeLong(mStart);
        oos.writeLong(mDuration);
        oos.writeFloat(mScore);
    }
}
