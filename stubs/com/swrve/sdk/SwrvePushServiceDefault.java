/*
 * Stand-in for Swrve's push handling (the Swrve Android SDK, package com.swrve.sdk), which is not
 * served here. A push is Swrve's when its data carries Swrve's push id key "_p"; such a push is
 * kept in memory (and logged) and reported as handled, but no notification is shown. Any other push
 * is left to the caller. Only the members that the app calls are here.
 */
package com.swrve.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwrvePushServiceDefault {

    private static final String TAG = "SwrvePush";
    private static final String SWRVE_PUSH_ID_KEY = "_p";

    private static final List<Map<String, String>> handledPushes = new ArrayList<>();

    private SwrvePushServiceDefault() {
    }

    /** True when the push was Swrve's (and so was taken here), false otherwise. */
    public static boolean handle(Context context, Map<String, String> data) {
        if (data == null || !data.containsKey(SWRVE_PUSH_ID_KEY)) {
            return false;
        }
        synchronized (handledPushes) {
            handledPushes.add(Collections.unmodifiableMap(new HashMap<>(data)));
        }
        Log.i(TAG, "Swrve push " + data.get(SWRVE_PUSH_ID_KEY) + " recorded locally, not shown");
        return true;
    }

    /** Stand-in only: the Swrve pushes taken so far, oldest first. */
    public static List<Map<String, String>> getHandledPushes() {
        synchronized (handledPushes) {
            return Collections.unmodifiableList(new ArrayList<>(handledPushes));
        }
    }
}
