/*
 * Wraps a byte array for serialization, writing a version int and then the bytes through the
 * paired StreamCodecs byte helpers, which readFields mirrors on the way back.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.altarel.realtimes.internal.StreamCodecs;

public class SignatureProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] mBytes;

    /**
     * Stores the given array reference, and getBytes returns that same reference, so changes made
     * to the array through either side are seen by the other.
     */
    public SignatureProxy(byte[] bytes) {
        mBytes = bytes;
    }

    // ===========================================================
    // Serialization
    // ===========================================================
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The version is read only to skip it; version 1 is the only layout.
        ois.readInt(); //version
        readFields(ois); // Version 1 just used fields
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(1); // version = 1
        writeFields(oos); // Version 1 just used fields
    }

    // ===========================================================
    // Getters/Setters
    // ===========================================================
    public byte[] getBytes() {
        return mBytes;
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private void readFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mBytes = StreamCodecs.readNullableBytes(ois);
    }

    private void writeFields(ObjectOutputStream oos) throws IOException {
        StreamCodecs.writeNullableBytes(oos, mBytes);
    }
}
