package com.altarel.IMP.photoeditor.rotation;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rotation screen's transforms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageTransformTest {

    /** A turn returns a new transform and leaves the one it was made from as it was. */
    @Test
    public void rotateLeavesTheSourceTransformAsItWas() {
        ImageTransform original = new ImageTransform(40, 20);
        original.rotateRight();
        assertTrue(original.getMatrix().isIdentity());
    }
}
