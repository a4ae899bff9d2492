package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Opening an item: the screen that a tap in the gallery starts pages through the gallery and shows the tapped picture. */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenCollectionScreenTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void showsTheTappedPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg");
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        MediaBaseThumbnailView third = ScreenTestSupport.findView(list.getLayoutManager().findViewByPosition(2), MediaBaseThumbnailView.class);
        third.performClick();
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();

        AndroidOpenCollectionScreen screen = Robolectric.buildActivity(AndroidOpenCollectionScreen.class, open).setup().get();
        ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() != null);

        assertFalse(screen.isFinishing());
        assertTrue(screen.getPreviewFragment() instanceof PictureSourceHolderFragment);
        assertEquals(third.getItemId().longValue(), screen.getPreviewFragment().getArguments().getLong("item_id"));
    }
}
