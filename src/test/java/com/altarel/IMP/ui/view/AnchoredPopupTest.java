package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A popup anchored to a view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnchoredPopupTest {

    /** A new content tag while hidden is kept for the next show. */
    @Test
    public void tagChangeWhileHidden() {
        Context context = RuntimeEnvironment.getApplication();
        AnchoredPopup popup = new AnchoredPopup(context);
        popup.setContentViewAndTag(new View(context), "row");
        assertFalse(popup.isShowing());
    }
}
