package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.gallavio.platform.PlatformEnvironmentHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing files (a picture of the day, a story): each file provider authority that the code names resolves to a provider that types the file. */
@RunWith(RobolectricTestRunner.class)
public class RTFileProviderTest {

    /** The file provider forgets the folders of an earlier test's application. */
    @Before
    public void forgetEarlierFolders() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void bothAuthoritiesServeACachedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        for (String authority : new String[] {PlatformEnvironmentHolder.getFileProviderAuthority(), app.getPackageName() + ".RTFileProvider"}) {
            Uri uri = FileProvider.getUriForFile(app, authority, file);
            assertEquals(authority, uri.getAuthority());
            assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        }
    }
}
