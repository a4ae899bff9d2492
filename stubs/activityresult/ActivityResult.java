/*
 * Part of the activity-result stand-in (see RxActivityResult): the result code and data that the
 * started activity returned.
 */
package activityresult;

import android.app.Activity;
import android.content.Intent;

public final class ActivityResult {

    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public Intent getData() {
        return data;
    }

    public boolean isOk() {
        return resultCode == Activity.RESULT_OK;
    }
}
