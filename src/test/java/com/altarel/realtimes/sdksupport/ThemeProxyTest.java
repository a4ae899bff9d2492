/*
 * Serializes a ThemeProxy that has a title, a target duration of 30000 and a null title alignment,
 * then reads it back with Java serialization. The test checks that the title and the duration
 * survive the round trip and that the alignment stays null.
 */
package com.altarel.realtimes.sdksupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A story theme stored without a title alignment (as themes of the older versions are read) is stored again and read back. */
@RunWith(RobolectricTestRunner.class)
public class ThemeProxyTest {

    @Test
    public void aThemeWithoutTitleAlignmentIsStoredAndReadBack() throws Exception {
        // Only the title, the target duration and a few primitive arguments are set; every other
        // argument is null, zero or false.
        ThemeProxy theme = new ThemeProxy("Holiday", null, null, null, null, null, null, 30_000L,
                null, null, 7L, false, false, false, null, 0, null, 0L, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream flushes the object before the bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(theme);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            ThemeProxy read = (ThemeProxy) in.readObject();
            assertEquals("Holiday", read.getPresentationTitle());
            assertEquals(30_000L, read.getTargetDuration());
            assertNull(read.getTitleAlignment());
        }
    }
}
