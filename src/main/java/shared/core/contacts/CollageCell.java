package shared.core.contacts;

import android.app.Notification;
import android.content.Context;

/**
 * Builds the notification shown while contacts are being synced.
 */
public interface CollageCell {

    Notification loadingContacts(Context context);
}
