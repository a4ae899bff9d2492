package com.gallavio.platform.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An address whose path has no file extension gives none: the host's last label is no extension. */
@RunWith(RobolectricTestRunner.class)
public class AndroidMimeTypeInfoTest {

    @Test
    public void addressWithoutExtensionGivesNoneFromItsHost() {
        AndroidMimeTypeInfo info = new AndroidMimeTypeInfo();

        assertEquals("", info.getUrlExtension("https://media.example.com/items/42"));
        assertEquals("jpg", info.getUrlExtension("https://media.example.com/items/beach.jpg"));
    }
}
