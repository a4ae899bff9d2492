package shared.core.contacts;

import android.content.Context;

/**
 * Tells whether contacts may be synced, that is whether the contacts permission is granted.
 */
public interface SyncStatusCheck {

    boolean isGranted(Context context);
}
