/*
 * Builds centered short toasts from a custom layout, using either a string or a string resource.
 * Throttled variants suppress a message already shown within the last 4000 ms. A static map, keyed
 * by the message string or the boxed resource id, stores when each was last shown and is pruned on
 * every check.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bd.com.robi.mydrive.R;

public final class ToastHelper {
    private static Map<Object, Long> recentMessages;

    public static Toast createToast(Context cx, String message) {
        return buildToast(cx, message, 0);
    }

    /**
     * Checks and stamps by the string itself, so equal strings throttle each other.
     */
    public static void showThrottled(Context cx, String message) {
        if (!wasRecentlyShown(message)) {
            createToast(cx, message).show();
            markShown(message);
        }
    }

    public static Toast createToast(Context cx, int resourceId) {
        return buildToast(cx, null, resourceId);
    }

    /**
     * A non-empty message wins; otherwise a nonzero resource id is used; with neither, the
     * layout's own text stays.
     */
    private static Toast buildToast(Context cx, String message, int resourceId) {
        View view = LayoutInflater.from(cx).inflate(R.layout.toast_layout, null);

        TextView text = (TextView) view.findViewById(R.id.text);
        if (IMPUtil.isNotEmpty(message)) {
            text.setText(message);
        }
        else if (resourceId != 0) {
            text.setText(resourceId);
        }

        Toast toast = new Toast(cx);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        return toast;
    }

    public static void showThrottled(Context cx, int resource) {
        if (!wasRecentlyShown(resource)) {
            createToast(cx, resource).show();
            markShown(resource);
        }
    }

    /**
     * Prunes entries older than 4000 ms before looking up the key. A message shown at 0 is
     * suppressed at 3000, still suppressed at exactly 4000, and shown again at 4001.
     */
    private static boolean wasRecentlyShown(Object obj) {
        if (recentMessages != null) {
            long now = System.currentTimeMillis();
            long bufferSize = 4000;

            Iterator<Map.Entry<Object, Long>> iterator = recentMessages.entrySet().iterator();
            while (iterator.hasNext()) {
                long then = iterator.next().getValue();
                if (then + bufferSize < now) {
                    iterator.remove();
                }
            }

            if (recentMessages.containsKey(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only shown messages are stamped, so suppressed repeats do not extend the window; a string
     * and a resource id with the same text are separate keys.
     */
    private static void markShown(Object obj) {
        if (recentMessages == null) {
            recentMessages = new HashMap<Object, Long>();
        }
        recentMessages.put(obj, Long.valueOf(System.currentTimeMillis()));
    }
}
