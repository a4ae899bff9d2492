/*
 * Keeps one shared instance that registers for the "app.suspending" and "app.resumed"
 * notifications when it is created, and uses the suspended state it tracks to decide whether
 * toasts may appear. Show requests are dropped while suspended, and checked again on the UI thread
 * just before display. On suspend, the interruption-toast flag is set from a stored preference; on
 * resume it is cleared. Calling release unregisters the observer and clears the instance, so the
 * next getInstance call builds a fresh, registered one.
 */
package com.altarel.IMP.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import bd.com.robi.mydrive.R;

/**
 * Shows toast messages while the app is not suspended. Listens for the app's
 * suspend and resume notifications to track that state.
 */
public final class InterruptionToaster implements NotificationObserver {
    private static InterruptionToaster instance;

    private boolean interruptionToastEnabled = false;
    private boolean suspended = false;
    private Toast currentToast;

    private Context context;

    /**
     * Registering here means every new instance listens from the moment getInstance creates it.
     */
    private InterruptionToaster() {
        context = AppSession.getInstance().getApplicationContext();
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
    }

    /**
     * Does nothing when no instance exists, and ignores any exception thrown while unregistering.
     */
    public static void release() {
        if (instance != null) {
            try {
                instance.unregister();
            } catch (Exception e) {

            }
        }
    }

    private void unregister() {
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        // Clearing the instance after removing both observers means a later getInstance never
        // returns an observer that no longer receives notifications.
        clearInstance();
    }

    private static synchronized void clearInstance() {
        instance = null;
    }

    public static synchronized InterruptionToaster getInstance() {
        if (instance == null) {
            instance = new InterruptionToaster();
        }

        return instance;
    }

    private boolean readNotifyPreference() {
        Context context = AppSession.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been stored.
        return prefs.getBoolean("notify_when_interrupted", true);
    }

    @Override
    public void handleNotification(String name, Object notifier, Object userData) {
        // Any other notification name leaves both flags unchanged.
        if (name.equals("app.suspending")) {
            setSuspended(true);
            boolean isEnabled = readNotifyPreference();
            setInterruptionToastEnabled(isEnabled);
        } else if (name.equals("app.resumed")) {
            setSuspended(false);
            setInterruptionToastEnabled(false);
        }
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    public synchronized boolean isInterruptionToastEnabled() {
        return interruptionToastEnabled;
    }

    public synchronized void showToastResource(int toastMessageResourceId) {
        if (!isSuspended()) {
            Resources resources = context.getResources();
            String toastText = resources.getString(toastMessageResourceId);
            showToastMessage(toastText);
        }
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public synchronized void showToast(String text) {
        // Null or empty text is ignored, so no blank toast is shown.
        if (!isSuspended() && (text != null) && (text.length() > 0)) {
            showToastMessage(text);
        }
    }

    public synchronized void setInterruptionToastEnabled(boolean interruptionToastEnabled) {
        this.interruptionToastEnabled = interruptionToastEnabled;
    }

    /**
     * True while the last toast shown is still on screen.
     */
    public synchronized boolean isShowing() {
        // Each check guards the next call, so this returns false when no toast has been shown or
        // after dismiss.
        return currentToast != null && currentToast.getView() != null && currentToast.getView().isShown();
    }

    public synchronized void dismiss() {
        if (currentToast != null) {
            currentToast.cancel();
            // Clearing the reference makes isShowing return false and lets a second dismiss call
            // do nothing.
            currentToast = null;
        }
    }

    private void showToastMessage(final String message) {
        AppSession.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the app may become suspended between posting this task and
                // its run on the UI thread; in that case the queued message is dropped.
                if (!isSuspended()) {
                    View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
                    TextView text = (TextView) layout.findViewById(R.id.text);
                    text.setText(message);
                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                    // Only the newest toast is kept, so dismiss and isShowing act on it alone.
                    currentToast = toast;
                }
            }
        });
    }
}
