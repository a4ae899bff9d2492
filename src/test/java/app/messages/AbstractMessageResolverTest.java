package app.messages;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gallavio.android.AndroidLocalization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Error messages looked up by operation and status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbstractMessageResolverTest {

    /** A language file without the generic error text answers an unknown error with the generic key, as any missing entry does. */
    @Test
    public void missingGenericErrorText() {
        MessageResolver resolver = new AndroidLocalization(RuntimeEnvironment.getApplication()) {
            @Override
            public String lookup(String key) {
                return key.startsWith("user_message_for_error__generic") ? key : super.lookup(key);
            }
        };
        assertEquals("user_message_for_error__generic", resolver.getErrorMessage("sync_up", "500"));
    }
}
