package app.curation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sharing the chosen items through the system chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareControllerTest {

    @Test
    public void oneItemWithoutAFileStillOpensTheChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An item that is neither a photo nor a video has no file to attach.
        ShareController.shareAll(Collections.<MediaEntity>singleton(new MediaItem()), activity);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
