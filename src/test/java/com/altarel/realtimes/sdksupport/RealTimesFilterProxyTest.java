/*
 * Writes a RealTimesFilterProxy that holds the NOIR filter through Java serialization into a byte
 * array, reads it back, and expects getValue to return NOIR again.
 */
package com.altarel.realtimes.sdksupport;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** A story theme's filter is stored by name and read back as the same filter. */
public class RealTimesFilterProxyTest {

    @Test
    public void aStoredNoirFilterReadsBackAsNoir() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes the object before its bytes are read
        // back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NOIR));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(RealTimesFilterProxy.RealTimesFilter.NOIR, ((RealTimesFilterProxy) in.readObject()).getValue());
        }
    }
}
