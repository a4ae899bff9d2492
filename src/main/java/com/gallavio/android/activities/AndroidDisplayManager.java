/*
 * Implements the app's screen navigator on Android. It resolves each screen id to an activity
 * class, builds intents from the application context and starts them, alone, as a back stack, or
 * for a result from an activity or fragment. It shows progress and choice dialogs, either as
 * DialogFragments or as classic managed dialogs. Each dialog is known by an integer code that the
 * show call returns and that later progress, max and dismiss calls must pass back. That code keys
 * the shared dialogsById table, which the fragment path guards together with pendingDialogCodes.
 * The class also posts status-bar notifications, shows toasts, snackbars and croutons, and checks
 * connectivity.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.android.activities.puzzle.PuzzleActivity;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.controller.FamilyDocsQueryResultProvider;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationBuilder;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.RunnableStub;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.IntentFlags;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.RunnableScheduler;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.folders.ui.FolderLinksScreen;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.folders.ui.FoldersSearchScreen;
import com.gallavio.picoftheday.ui.POTDPreviewActivity;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.ui.mobileconnect.MobileConnectLoginScreen;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.ui.webview.NoCookieCallbackWebView;
import com.gallavio.util.AppLogger;
import com.gallavio.util.JavaUtils;
import com.google.android.material.snackbar.Snackbar;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import app.db.SourceContext;
import app.messages.MessageResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Android implementation of the ScreenNavigator interface.
 */
public class AndroidDisplayManager implements ScreenNavigator {

    /**
     * Application context taken in the constructor; every startActivity made through it needs
     * FLAG_ACTIVITY_NEW_TASK, which createScreenIntent and launchLabelActivity add because an
     * application context is not an Activity.
     */
    private final Context appContext;
    /**
     * Kept only to be handed to ChannelIdProvider when a notification picks its channel id.
     */
    private MessageResolver strings;
    /**
     * Maps a dialog code to either a DialogFragment or a plain Dialog, so every reader checks the
     * type first; entries are removed when the dialog is dismissed through this class. The
     * fragment path also locks on this object to keep it consistent with pendingDialogCodes.
     */
    private  Hashtable<Integer, Object> dialogsById = new Hashtable<Integer, Object>();
    /**
     * Codes returned by showProgressForFragmentActivity whose UI-thread runnable has not yet run;
     * a dismiss that removes a code from here stops that dialog from ever being shown. Read and
     * written only while holding the lock on dialogsById.
     */
    private final Set<Integer> pendingDialogCodes = new HashSet<Integer>();
    /**
     * Activities added by trackActivity and removed by untrackActivity; closeScreen(ScreenID)
     * scans it to find the activities to finish.
     */
    private List<Activity> openActivities = new ArrayList<Activity>();
    /**
     * Activities added by registerActivity and removed by unregisterActivity; while it is empty
     * isPaused returns true and isReady and canNavigate return false.
     */
    private List<Activity> registeredActivities = new ArrayList<Activity>();

    public AndroidDisplayManager(Context appCtx, MessageResolver strings) {
        // Only the application context is kept, so holding this navigator does not keep the
        // passed-in activity alive.
        this.appContext = appCtx.getApplicationContext();
        this.strings = strings;
    }

    private void closeActivity(Activity activity) {
        // A screen without an activity reaches here with null and is ignored.
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void showScreen(Controller.ScreenID screenId) {
        // getScreenClass returns null for unknown ids and launchScreen then starts nothing; only
        // AndroidMainScreen gets the new-task flags through startScreenWithAction.
        startScreenWithBundle(getScreenClass(screenId), null);
    }

    /**
     * Disable notifications
     */
    @Override
    public void dismissAll() {
        AppLogger.trace("AndroidDisplayManager", () -> "disableNotifications");

        // Cancels the notification with id 64 through setFlags, then stops the background music
        // service; nothing here stops later notifications from being posted.
        setFlags(64);
        BackgroundMusicPlayerService.stop(appContext);
    }

    private NotificationManager getNotificationManager() {
        Object o = appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return (NotificationManager) o;
    }

    /**
     * The single point where most screen starts end: a null class, as returned for unknown ids, is
     * skipped without any error beyond the log written by getScreenClass.
     */
    public void launchScreen(Class<? extends ScreenContext> screenClass, String action, Set<String> categories, Bundle extras, boolean startInNewTask) {
        if (screenClass != null) {
            Intent screenIntent = createScreenIntent(screenClass, action, categories, extras, startInNewTask);
            appContext.startActivity(screenIntent);
        }
    }

    /**
     * Gets a Dialog object by its id. Whether a DialogFragment or a classic Dialog was stored, it returns a Dialog
     * object. Once the dialog is dismissed its id is forgotten.
     * @param dialogId The dialog id.
     * @return The Dialog associated to the dialogId if any.
     */
    public Dialog getDialog(final int dialogId) {

        // A DialogFragment entry yields the Dialog it currently holds, which is null until the
        // fragment has created it, and that case is logged as an unknown id.
        Object dlgObj = dialogsById.get(dialogId);
        Dialog dlg = null;
        if(dlgObj != null) {
            if (dlgObj instanceof DialogFragment) {
                dlg = ((DialogFragment)dlgObj).getDialog();
            }
            else {
                dlg = ((Dialog) dlgObj);
            }
        }
        if(dlg != null) {
            // Each call installs a new dismiss listener, replacing any listener set earlier on the
            // same dialog, so that dismissing it from anywhere drops its code from dialogsById.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogsById.remove(dialogId);
                }
            });
            return dlg;
        }
        else {
            AppLogger.debug("AndroidDisplayManager", () -> "Unknown dialog id: " + dialogId);
            return null;
        }
    }

    /**
     * Removes every entry equal to the activity, so an activity registered twice is fully removed
     * by one call.
     */
    public void unregisterActivity(Activity a) {
        Iterator i = registeredActivities.iterator();
        while(i.hasNext()){
            Activity a2 = (Activity) i.next();
            if(a2.equals(a)) {
                i.remove();
            }
        }
    }

    /**
     * Returns the next dialog code from a counter shared by all instances.
     * @return The next dialog code.
     */
    private static int requestCodeCounter = 0;
    private int nextRequestCode() {
        return requestCodeCounter++;
    }

    public void untrackActivity(Activity a) {
        // Walks from the end and compares by reference, removing only the most recently tracked
        // copy of the activity and stopping there.
        for (int i = openActivities.size()-1; i >= 0; i--) {
            Activity loopActivity = openActivities.get(i);
            if(loopActivity == a){
                openActivities.remove(i);
                break;
            }
        }
    }

    @Override
    @Deprecated
    public int showConfirmation(ScreenContext screen, String message, Runnable onPositive, Runnable onNegative, long expires) {
        // Reaches showConfirmDialog with a null middle text, so the labels are the OK and Cancel
        // strings.
        return showConfirmDialog(screen, message, onPositive, onNegative, null, expires);
    }

    @Override
    public int showProgressForScreen(ScreenContext screen, String message) {
        // With showCancelButton true the classic path shows an indeterminate spinner; without a
        // cancel runnable the dialog cannot be cancelled by the user.
        return showProgressForScreen(screen, message, true);
    }

    private View findDialogAnchorView(Activity activity){
        // Tries the drawer's coordinator layout before the plain content view, so snackbars in
        // drawer screens sit inside a CoordinatorLayout and applySnackbarMargins can adjust them.
        return JavaUtils.firstNonNull(
            () -> activity.findViewById(R.id.drawer_coordinator_layout),
            () -> activity.findViewById(android.R.id.content)
        );
    }

    /**
     * Finishes the activity of the given screen.
     * */
    @Override
    public void closeScreen(ScreenContext screen) {
        if (screen != null) {
            // getActivity2 may return null; closeActivity then does nothing.
            closeActivity(screen.getActivity2());
        }

    }

    @Override
    public int showProgressDialog(Activity activity, String message) {
        // Same as the screen variant but starting from an activity; no cancel runnable, so the
        // dialog is not cancelable and only a dismiss call with the returned code closes it.
        return showProgressForActivityFull(activity, message, true, null);
    }

    @Override
    public boolean checkConnectedOrToast() {
        // The message is looked up by the key no_connection_toast and, when offline, shown as a
        // long toast that needs no activity.
        String message = Controller.getInstance().getCoreServices().lookup("no_connection_toast");
        return checkConnection(message);
    }

    @Override
    public boolean isPaused(){
        // Paused means no activity is currently registered; it reads the list without a lock, so
        // it is meant for the main thread where registration happens.
        return this.registeredActivities.isEmpty();
    }

    public void setDialogProgress(int dialogId, int progress) {
        // Works only on progress dialogs: a fragment entry's dialog is cast to ProgressDialog. An
        // unknown code, a code still pending on the fragment path, or a fragment not yet created
        // makes the call a no-op; for example a call made right after
        // showProgressForFragmentActivity returns but before its runnable runs changes nothing.
        Object dlgObj = dialogsById.get(dialogId);
        if(dlgObj != null) {
            if (dlgObj instanceof DialogFragment) {
                DialogFragment dlgFrag = (DialogFragment) dlgObj;
                ProgressDialog dlg = (ProgressDialog) dlgFrag.getDialog();
                if(dlg != null) {
                    dlg.setProgress(progress);
                }
            }
            else if (dlgObj instanceof ProgressDialog) {
                ProgressDialog dlg = (ProgressDialog) dlgObj;
                dlg.setProgress(progress);
            }
        }
    }

    public void openSettingsLayout(int layout){
        // The target screen reads the layout resource from the int extra named layout.
        Bundle b = new Bundle();
        b.putInt("layout", layout);
        showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID, b);
    }

    @Override
    public void showScreen(Controller.ScreenID screenId, boolean showOutsideAppStack) {
        // showOutsideAppStack true starts the screen in a new task through
        // IntentFlags.addNewTaskFlags.
        showScreenWithActionAndFlag(screenId, null, null, showOutsideAppStack);
    }

    @Override
    public void showScreen(Controller.ScreenID screenId, Hashtable<String, String> params) {
        // Every value becomes a string extra; a Hashtable never holds null keys or values, so each
        // put receives a real string.
        Bundle b = new Bundle();
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            b.putString(entry.getKey(), entry.getValue());
        }
        showScreen(screenId, b);
    }

    public void registerActivity(Activity activity) {
        // No duplicate check; a second register of the same activity adds a second entry, which
        // unregisterActivity later removes along with the first.
        registeredActivities.add(activity);
    }

    @Override
    public void showToast(ScreenContext context, String message) {
        // A null context or empty message shows nothing; the message must not be null, since
        // isEmpty is called on it.
        if (context != null) {
            if(!message.isEmpty()) {
                showToast(context.getActivity2(), message);
            }
        }
    }

    @Override
    public void showScreen(Controller.ScreenID screenId, String action, Set<String> categories) {
        // Action and categories go onto the intent as given; a null categories set adds none.
        startScreenWithAction(getScreenClass(screenId), action, categories, null);
    }

    /**
     * Starts the new activity as specified by the screenId parameter.
     *
     * When showOutsideAppStack is true the intent gets the new-task flags.
     *
     * @param screenId
     * @param action
     * @param categories
     * @param showOutsideAppStack
     */
    public void showScreenWithActionAndFlag(Controller.ScreenID screenId, String action, Set<String> categories, boolean showOutsideAppStack) {
        // Unlike startScreenWithAction, the new-task choice comes from the caller rather than from
        // the screen class.
        launchScreen(getScreenClass(screenId), action, categories, null, showOutsideAppStack);
    }

    public void showToast(Activity a, final String message) {
        if (a != null) {
            if(!message.isEmpty()) {
                // runOnUiThread lets callers on any thread use this; the toast itself is built
                // from the application context, the activity only supplies the UI thread.
                a.runOnUiThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
            }
        }
    }

    @Override
    public void showScreenForSource(Controller.ScreenID screenID, SourceContext source) {
        // A null source sends an empty bundle, so the screen receives no
        // REFRESHABLE_PLUGIN_ID_PARAM extra.
        Bundle extra = new Bundle();
        if (source != null) {
            int sourceId = source.getId();
            extra.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceId);
        }
        startScreenWithBundle(getScreenClass(screenID), extra);
    }

    @Override
    public void showLongToast(final String message) {
        // Needs no activity: the toast is posted to the main looper through runOnMainThread.
        runOnMainThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Opens a shared label
     */
    protected void openSharedLabel(Label label, String notificationType) {
        // When offline the connection toast is shown and nothing opens.
        if (checkConnectedOrToast()) {
            Bundle b = new Bundle();
            Controller.ScreenID id;
            BaseSyncSource source = Controller.getInstance().getLabels().getSourcePluginForLabel(Controller.getInstance().getContentStore(), label);
            // Gallery labels open the album collection screen, which also receives the cover id
            // and item count; labels of any other source open the set collection screen.
            if (source.getName().equals("gallery")) {
                id = Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
                b.putLong("EXTRA_ALBUM_COVER_ID", label.getCoverId());
                b.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
            }
            else {
                id = Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
            }

            b.putString("EXTRA_LABEL_ID", label.getGuid());
            b.putString("EXTRA_LABEL_NAME", label.getName());
            b.putString("EXTRA_LABEL_ORIGIN", label.getOrigin());
            // The notification type is added only when one was given, so the screen can tell a
            // notification-driven open from a plain one.
            if (notificationType != null) {
                b.putString("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
            }
            showScreen(id, b);
        }
    }

    @Override
    public void clearAll() {
        try {
            NotificationManager manager = getNotificationManager();
            // Cancels every notification this app has posted; any failure is only logged.
            manager.cancelAll();
        }
        catch (Exception e) {
            AppLogger.debug("AndroidDisplayManager",
                    () -> "Error removing all notifications", e);
        }
    }

    @Override
    public void showScreens(List<Controller.ScreenID> screenIds) {
        // Builds one back stack: the first id ends at the bottom and the last id on top, so for
        // [HOME_SCREEN_ID, SETTINGS_SCREEN_ID] the settings screen shows with home behind it.
        // TaskStackBuilder refuses to start an empty stack, so the list needs at least one id.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        for (Controller.ScreenID screenId : screenIds) {
            Intent intent = new Intent(appContext, getScreenClass(screenId));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stackBuilder.addNextIntent(intent);
        }
        stackBuilder.startActivities();
    }

    @Override
    public void openInBrowser(String url) {
        AppLogger.info("AndroidDisplayManager", () -> "opening url " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag is needed because the browser is started from the application context;
        // with no app able to view the URL the ActivityNotFoundException reaches the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @Override
    public void showScreenForResult(Controller.ScreenID screenId, ScreenContext screenContext, Map<String, Object> extras) {
        // The request code is the screen id's ordinal, so onActivityResult can tell which screen
        // returned; a context that is not an Activity, or an id without a class, starts nothing.
        Bundle b = toBundle(extras);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (screenContext instanceof Activity && cls != null) {
            Activity a = (Activity) screenContext;
            Intent intent = new Intent(a, cls);
            intent.putExtras(b);
            a.startActivityForResult(intent, screenId.ordinal());
        }
    }

    @Override
    public void showScreen(Controller.ScreenID screenId, Activity activity, Map<String, Object> extra) {
        // Same ordinal request code as above, but the activity is given directly and must not be
        // null.
        Bundle b = toBundle(extra);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (cls != null) {
            Intent intent = new Intent(activity, cls);
            intent.putExtras(b);
            activity.startActivityForResult(intent, screenId.ordinal());
        }
    }

    public void trackActivity(Activity a) {
        // No duplicate check; untrackActivity removes only the latest copy.
        openActivities.add(a);
    }

    /**
     * Handles the dismissal of dialogs and fragment dialogs.
     * Plain dialogs stored under the code are dismissed and forgotten; otherwise the dialog fragment of the
     * activity is dismissed.
     *
     * @param activity The activity where the Dialog/DialogFragment is being shown.
     * @param dialogCode The dialog id as assigned on showing the dialog. It must be unique.
     */
    private void dismissSelectionDialog(final Activity activity, final int dialogCode) {
        // Only DialogFragment and ProgressDialog entries are dismissed here; any other stored
        // Dialog, such as an AlertDialog from AlertDialogRunnable, falls through to the fragment
        // path.
        Object dlgObj = dialogsById.get(dialogCode);
        Dialog dlg = null;
        if (dlgObj != null) {
            if (dlgObj instanceof DialogFragment) {
                dlg = ((DialogFragment) dlgObj).getDialog();
            }
            else if(dlgObj instanceof ProgressDialog) {
                dlg = ((Dialog) dlgObj);
            }
        }
        if(dlg != null) {
            AppLogger.debug("AndroidDisplayManager", () -> "Dismissing selection dialog " + dialogCode);
            // Failures while dismissing are swallowed, and the code is forgotten whether or not
            // the dialog was still showing.
            if (dlg.isShowing()) {
                try {
                    dlg.dismiss();
                }
                catch (Exception e) {
                }
            }
            dialogsById.remove(dialogCode);
        }
        else {
            // With no usable entry the dismissal is left to dismissDialogFragment, which also
            // clears a code still pending on the fragment path.
            if (activity instanceof androidx.fragment.app.FragmentActivity) {
                dismissDialogFragment((androidx.fragment.app.FragmentActivity) activity, dialogCode);
            }
        }
    }

    public void showScreenFromFragment(Controller.ScreenID screenId, Fragment fragment, Map<String, Object> extras) {
        // The result goes back to the fragment, not its activity; the request code is again the
        // screen id's ordinal.
        Bundle b = toBundle(extras);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (cls != null) {
            Intent intent = new Intent(fragment.getContext(), cls);
            intent.putExtras(b);
            fragment.startActivityForResult(intent, screenId.ordinal());
        }
    }

    @Override
    public void showScreenForResult(Controller.ScreenID screenId, Map<String, Object> extras, int requestCode, LifecycleScreen lifecycleScreen) {
        // Only a Fragment starts the screen, with the caller's request code; any other
        // LifecycleScreen starts nothing.
        Bundle b = toBundle(extras);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (lifecycleScreen instanceof Fragment) {
            Fragment fragment = (Fragment)lifecycleScreen;
            Intent intent = new Intent(fragment.getContext(), cls);
            intent.putExtras(b);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    private PendingIntent createDismissIntent(PendingIntent pendingIntent, NotificationAnalytics.Events events) {
        // The inner intent may be null; showNotification passes null and uses the result as the
        // delete intent.
        return NotificationAnalytics.createDismissIntent(events, pendingIntent, appContext);
    }

    @Override
    public boolean hasFlag(int flag) {
        try {
            // Before API 23 NotificationManager has no getActiveNotifications, so the check
            // answers false there.
            boolean notImplemented =  Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            if (notImplemented) {
                return false;
            }

            NotificationManager manager = getNotificationManager();
            StatusBarNotification[] allNotifications = manager.getActiveNotifications();
            // Matches on notification id only, not on tag; the id is the one passed to notify in
            // showNotification.
            for (StatusBarNotification sbn : allNotifications) {
                int sbnId = sbn.getId();
                if (sbnId == flag) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            AppLogger.debug("AndroidDisplayManager", () -> "", e);
        }
        return false;
    }


    @Override
    public void showScreenForResultCode(Controller.ScreenID screenId, Map<String, Object> extras, final int resultCode, ScreenContext screenContext) {
        // Despite its name, resultCode is used as the request code of startActivityForResult.
        Bundle b = toBundle(extras);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (screenContext instanceof Activity) {
            Activity a = (Activity) screenContext;
            Intent intent = new Intent(a, cls);
            intent.putExtras(b);
            a.startActivityForResult(intent, resultCode);
        } else if (screenContext instanceof Fragment) {
            // The result comes back to the fragment that asked for it.
            Fragment f = (Fragment) screenContext;
            // The intent is built from the fragment's activity; the fragment must be attached,
            // since getActivity is used as the context.
            Intent intent = new Intent(f.getActivity(), cls);
            intent.putExtras(b);
            f.startActivityForResult(intent, resultCode);
        }
    }

    /**
     * Only logs that notifications are enabled.
     *
     */
    @Override
    public void resumeAll() {
        AppLogger.trace("AndroidDisplayManager", () -> "enableNotifications");
    }

    @Override
    public void showScreen(Controller.ScreenID screenId, Map<String, Object> extras, final int resultCode, ScreenContext screenContext, Runnable r) {
        // The extras bundle is built before the context type is checked, so a context that is not
        // an Activity discards it and starts nothing.
        Bundle b = toBundle(extras);

        Class<? extends ScreenContext> cls = getScreenClass(screenId);
        if (screenContext instanceof Activity) {
            Activity a = (Activity) screenContext;

            // The runnable is handed to the screen under the same code before the screen starts,
            // so it is in place when that result arrives; a null runnable is skipped without a
            // log.
            if (screenContext instanceof RunnableScheduler) {
                RunnableScheduler rna = (RunnableScheduler) screenContext;
                if(r != null) {
                    rna.runDelayed(r, resultCode);
                    AppLogger.debug("AndroidDisplayManager", () -> "Runnable set for requestCode " + resultCode);
                }
            }
            else {
                // The screen still opens in this case; only the runnable is lost.
                AppLogger.error("AndroidDisplayManager", () -> "showScreenForRunnable: cannot set the Runnable because the screen does not implement the RunnableOnActivityResult interface");
            }
            Intent intent = new Intent(a, cls);
            intent.putExtras(b);
            a.startActivityForResult(intent, resultCode);
        }
    }

    public Crouton buildCrouton(CroutonContent croutonContent, Activity activity) {
        // The text is also logged at info level and later parsed as HTML, so markup in it is
        // rendered.
        final String message = croutonContent.getText();
        AppLogger.info("AndroidDisplayManager", () -> "Showing crouton with text: \"" + message + "\"");

        Configuration.Builder builder = new Configuration.Builder();
        // -1 is the Crouton library's infinite duration: the crouton stays until one of the
        // listeners below hides it or cancelAllCroutons runs.
        builder.setDuration(-1);
        Configuration style = builder.build();
        Resources resources = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();

        View customView = inflater.inflate(R.layout.crouton_custom_layout, null);
        TextView croutonMessage = (TextView)customView.findViewById(R.id.crouton_message);
        LinearLayout croutonLayout = (LinearLayout) customView.findViewById(R.id.crouton_layout);
        ImageView croutonCloseBtn = (ImageView)customView.findViewById(R.id.crouton_close_btn);
        LinearLayout actionBarHolder = (LinearLayout)customView.findViewById(R.id.action_bar_holder);
        croutonMessage.setText(Html.fromHtml(message));

        // The value of getGravity is used as the background colour, with -1 meaning the default
        // notification bar colour.
        if(croutonContent.getGravity() != -1) {
            croutonLayout.setBackgroundColor(croutonContent.getGravity());
        }
        else {
            croutonLayout.setBackgroundColor(resources.getColor(R.color.notificationbar_background_default));
        }

        // Both branches end with the background alpha equal to getAlpha, for example 128 gives 128
        // and 255 gives 255.
        if(croutonContent.getAlpha() != 255) {
            croutonLayout.getBackground().setAlpha(croutonContent.getAlpha());
        }
        else {
            croutonLayout.getBackground().setAlpha(255);
        }

        // The value of getDuration is used as the text colour, with -1 meaning the default
        // foreground colour.
        if(croutonContent.getDuration() != -1) {
            croutonMessage.setTextColor(croutonContent.getDuration());
        }
        else {
            croutonMessage.setTextColor(resources.getColor(R.color.notificationbar_foreground_default));
        }


        actionBarHolder.setVisibility(View.GONE);

        Crouton croutonObj;
        // Looks for a view tagged with the crouton anchor string anywhere in the window; when none
        // exists the library places the crouton in its default position in the activity.
        ViewGroup anchor= (ViewGroup)activity.getWindow().getDecorView().findViewWithTag(activity.getResources().getString(R.string.tag_crouton_anchor));
        if(anchor == null) {
            croutonObj = Crouton.make(activity, customView);
        }
        else {
            croutonObj = Crouton.make(activity, customView, anchor);
        }

        // The lambdas below need an effectively final reference, and croutonObj is assigned in two
        // branches.
        final Crouton croutonObj2 = croutonObj;
        // Tapping the message hides the crouton only when croutonContent.accepts returns true for
        // the screen; an activity that is not a ScreenContext ignores the tap.
        croutonMessage.setOnClickListener(v -> {
            if(activity instanceof ScreenContext) {
                if(croutonContent.accepts((ScreenContext) activity)){
                    Crouton.hide(croutonObj2);
                }
            }
        });

        // The close button first hands the click to croutonContent and then always hides the
        // crouton, again only for ScreenContext activities.
        croutonCloseBtn.setOnClickListener(v -> {
            if(activity instanceof ScreenContext) {
                croutonContent.dispatchClick((ScreenContext) activity);
                Crouton.hide(croutonObj2);
            }
        });
        croutonObj.setConfiguration(style);

        return croutonObj;
    }

    @Override
    public void showScreenWithMap(Controller.ScreenID screenId, Map<String, Object> extras) {
        // The map-based start never leaves the app stack unless showScreenWithMapAndFlag is called
        // directly.
        boolean showOutsideAppStack = false;
        showScreenWithMapAndFlag(screenId, extras, showOutsideAppStack);
    }
    
    public void showScreenWithMapAndFlag(Controller.ScreenID screenId, Map<String, Object> extras, boolean showOutsideAppStack) {
        Bundle b = toBundle(extras);
        launchScreen(getScreenClass(screenId), null, null, b, showOutsideAppStack);
    }

    /**
     * Copies the content of the Map extras into a new Bundle.
     * @param extras The Map with the values.
     * @return The Bundle with the values from the Map.
     */
    private Bundle toBundle(Map<String, Object> extras) {
        // A null map yields an empty bundle.
        Bundle b = new Bundle();
        if (extras != null) {
            Iterator itr = extras.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                Object extra = extras.get(key);
                // String, Integer, Long and Boolean are all Serializable, so they are tested first
                // to get typed extras; a map of count 3, start 5L and an ArrayList becomes putInt,
                // putLong and putSerializable. Null values and any other type are dropped.
                if (extra instanceof String) {
                    b.putString(key, (String)extra);
                }
                else if (extra instanceof Integer) {
                    b.putInt(key, ((Integer)extra).intValue());
                }
                else if (extra instanceof Long) {
                    b.putLong(key, ((Long)extra).longValue());
                }
                else if (extra instanceof Boolean) {
                    b.putBoolean(key, ((Boolean)extra).booleanValue());
                }
                else if (extra instanceof Serializable) {
                    b.putSerializable(key, (Serializable) extra);
                }
            }
        }
        return b;
    }

    @Override
    public void openItem(SourceContext sourceContext, SourceQuery cursor, int position, LifecycleScreen startOpenItemScreenFrom, PreviewerOption previewerOption) {
        Bundle extras = new Bundle();
        // The collection screen is the default; the three source id checks below can each replace
        // it, and only one of them can match a given id.
        Class screenCls = AndroidOpenCollectionScreen.class;

        // The null check guards the extra. The source id checks below are skipped for a null
        // sourceContext.
        if (sourceContext != null) {
            int sourceId = sourceContext.getId();
            extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceId);
        }
        // Source id 512 opens the track screen and 256 the item screen.
        if (sourceContext != null && sourceContext.getId() == 512) {
            screenCls = AndroidOpenTrackScreen.class;
        }
        if (sourceContext != null && sourceContext.getId() == 256) {
            screenCls = AndroidOpenItemScreen.class;
        }
        // Source 1024 opens the item screen only when the cursor is a
        // FamilyDocsQueryResultProvider; any other cursor keeps the collection screen.
        if (sourceContext != null && sourceContext.getId() == 1024) {
            if (cursor instanceof FamilyDocsQueryResultProvider) {
                screenCls = AndroidOpenItemScreen.class;
            }
        }

        // Always stored, even when null.
        extras.putSerializable("PreviewerOption", previewerOption);

        if (cursor != null) {

            // The count check runs only when a fragment starts the screen, and that screen object
            // must be a Fragment, since its context opens the cursor.
            if(startOpenItemScreenFrom != null) {
                // Checking for empty galleries
                RecordCursor rs = null;
                try {
                    rs = cursor.createCursor(((Fragment)startOpenItemScreenFrom).getContext());
                    int count = rs.getCount();
                    if(count == 0) {
                        // Don't show the preview
                        throw new IndexOutOfBoundsException("Cursor is empty");
                    }
                }
                finally {
                    if(rs != null) {
                        rs.close();
                    }
                }
            }
            // The cursor must also be an AndroidQueryResultProvider to be stored as the parcelable
            // extra.
            extras.putParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider) cursor);
        }

        // -1 means no position, and then the extra is left out.
        if (position != -1) {
            extras.putInt("PARENT_VIEW_PARAM", position);
        }

        if(startOpenItemScreenFrom != null) {
            // The result returns to the fragment under the OPEN_ITEM_SCREEN_ID ordinal; without a
            // fragment the screen starts from the application context and no result is delivered.
            Fragment f = (Fragment) startOpenItemScreenFrom;
            Intent intent = new Intent(f.getActivity(), screenCls);
            intent.putExtras(extras);
            f.startActivityForResult(intent, Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal());

        }
        else {
            startScreenWithBundle(screenCls, extras);
        }
    }

    @Override
    public void openItem(SourceContext sourceContext, SourceQuery cursor, int position, LifecycleScreen startOpenItemScreenFrom) {
        // Supplies a default previewer option for callers that have none.
        PreviewerOption previewerOption = new PreviewerOption();
        openItem(sourceContext, cursor, position, startOpenItemScreenFrom, previewerOption);
    }

    public void startScreenWithBundle(Class<? extends ScreenContext> screenClass, Bundle b) {
        // The new-task decision is left to startScreenWithAction, which grants it only to the main
        // screen.
        startScreenWithAction(screenClass, null, null, b);
    }

    /**
     * Starts the new activity as specified by the screenClass parameter.
     *
     * When appStackExitFlag is true the intent gets the new-task flags.
     *
     * @param screenClass specifies which class should implement the new activity
     * @param extras specifies the list of extras to be passed to the new activity
     * @param appStackExitFlag specifies if the new activity should be enclosed
     *                         in a brand new task (outside of the app stack)
     */
    @Override
    public void startScreen(Class<? extends ScreenContext> screenClass, Bundle extras, boolean appStackExitFlag) {
        // Unlike startScreenWithBundle, the caller decides whether the screen leaves the app
        // stack.
        launchScreen(screenClass, null, null, extras, appStackExitFlag);
    }

     /**
     * Starts the new activity as specified by the screenClass parameter.
     * The main screen is started in a new task.
     *
     * @param screenClass specifies which class should implement the new activity
     * @param action specifies if the new activity implements a specific action
     * @param categories the categories added to the intent
     * @param extras specifies the list of extras to be passed to the new activity
     */
    public void startScreenWithAction(Class<? extends ScreenContext> screenClass,  String action, Set<String> categories, Bundle extras) {
        // Class identity comparison: only AndroidMainScreen itself, not a subclass, starts in a
        // new task.
        boolean newTask = (screenClass == AndroidMainScreen.class);
        launchScreen(screenClass, action, categories, extras, newTask);
    }

    protected Intent createScreenIntent(Class<? extends ScreenContext> screenClass, String action, Set<String> categories, Bundle extras, boolean startInNewTask) {
        Intent screenIntent = new Intent(appContext, screenClass);
        // Null action and null categories leave the intent without them.
        if (action != null) {
            screenIntent.setAction(action);
        }
        if (categories != null) {
            for (String category : categories) {
                screenIntent.addCategory(category);
            }
        }
        // These new-task flags come from IntentFlags and are separate from the plain NEW_TASK flag
        // added below for non-activity contexts.
        if (startInNewTask) {
            IntentFlags.addNewTaskFlags(screenIntent);
        }
        if (extras != null) {
            screenIntent.putExtras(extras);
        }

        // With the application context this check always passes, so every intent from here carries
        // FLAG_ACTIVITY_NEW_TASK, including the one openSearch starts from an activity.
        if (!(appContext instanceof Activity)){
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return screenIntent;
    }

    @Override
    public Class<? extends ScreenContext> getScreenClass(Controller.ScreenID screenID) {
        // Unknown ids and OPEN_ITEM_SCREEN_ID return null after an error log; callers that pass
        // the result straight into an Intent need an id that maps to a class.
        switch(screenID) {
            case SETTINGS_SCREEN_ID: return AndroidSettingsScreen.class;
            case SPLASH_SCREEN_ID: return AndroidHomeScreen.class;
            case LOGIN_SCREEN_ID: return AndroidLoginScreen.class;
            case SIGNUP_SCREEN_ID: return AndroidSignupScreen.class;
            case EMAIL_REQUEST_SCREEN_ID: return AndroidEmailRequestScreen.class;
            case TERMS_OF_SERVICE_SCREEN_ID: return AndroidTermsOfServiceScreen.class;
            case ABOUT_SCREEN_ID: return AboutActivity.class;
            case SELECTIVE_UPLOAD_SCREEN_ID: return AndroidSelectiveUploadScreen.class;
            case SERVICE_AUTHENTICATOR_SCREEN_ID: return AndroidServiceAuthenticatorScreen.class;
            case HOME_SCREEN_ID: return AndroidMainScreen.class;
            case WELCOME_SCREEN_ID: return AndroidWelcomeScreen.class;
            case ONBOARDING_SCREEN_ID: return OnboardingActivity.class;
            case ACCOUNT_SETTINGS_SCREEN_ID: return AndroidAccountSettingsScreen.class;
            case CHOOSE_SUBSCRIPTION_SCREEN_ID: return AndroidChooseSubscriptionScreen.class;
            case RECEIVE_SHARE_SCREEN_ID: return AndroidReceiveShare.class;
            case OAUTH2_WEBVIEW_SCREEN_ID: return AndroidOAuth2WebViewScreen.class;
            // Opening an item needs its source to choose between the collection, track and item
            // screens, which openItem does, so the id alone gives no class.
            case OPEN_ITEM_SCREEN_ID: {
                        AppLogger.error(
                            "AndroidDisplayManager",
                            () ->
                                "Screen ID " + screenID + " must be combined with source plugin for "
                                        + "the display manager to know which source-specific "
                                        + "screen has to be displayed");
                return null;
            }
            case LABEL_PICKER_SCREEN_ID: return AndroidLabelPickerScreen.class;
            case SAVE_TO_SCREEN_ID: return AndroidSaveToScreen.class;
            case TRACK_PLAYBACK_QUESTION_SCREEN_ID: return TrackPlaybackQuestion.class;
            case WEB_VIEW_SCREEN_ID: return NoCookieCallbackWebView.class;
            case SERVICE_SETTINGS_SCREEN_ID: return AndroidServiceSettingsScreen.class;
            case SERVICE_VIEW_CONNECTION_SCREEN_ID: return AndroidServiceViewConnectionScreen.class;
            case SECURE_STUFF_SCREEN_ID: return AndroidSecureStuffScreen.class;
            case RESET_SCREEN_ID: return ResetActivity.class;
            case DEBUG_TOOL_ID: return AndroidDebugToolScreen.class;
            case WEBVIEW_ERROR_SCREEN_ID: return WebviewGenericError.class;
            case MY_CONNECTIONS_SCREEN_ID: return AndroidMyConnectionsScreen.class;
            case INVITE_FAMILY_MEMBERS_SCREEN_ID: return AndroidFamilyInviteScreen.class;
            case INTRODUCE_YOURSELF_SCREEN_ID: return IntroduceYourselfEditProfileActivity.class;
            case BASIC_EDIT_PROFILE_SCREEN_ID: return SimpleEditProfileActivity.class;
            case EXPAND_PHONE_SCREEN_ID: return ExpandPhoneActivity.class;
            case WATCHFOLDER_SELECTION_SCREEN_ID: return AndroidWatchfolderSelectionScreen.class;
            case CONTACTS_SCREEN_ID: return AndroidContactsScreen.class;
            case CONFIGURATION_SCREEN_ID: return AndroidConfigurationScreen.class;
            case SEARCH_SCREEN_ID: return AndroidSearchScreen.class;
            case SEARCH_SCREEN_GALLERY_ID: return AndroidSearchScreenGallery.class;
            case SEARCH_SCREEN_FILES_ID: return AndroidSearchScreenFilesAndAudio.class;
            case SOURCE_FILTERED_VIEW_SCREEN_ID: return AndroidSourceFilteredView.class;
            case LABELS_SCREEN: return AndroidLabelsScreen.class;
            case COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID: return AndroidCollectionMediaItemPreview.class;
            case COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID: return AndroidCollectionFileItemPreview.class;
            case ALBUM_COLLECTION_SCREEN_ID: return AndroidAlbumCollectionScreen.class;
            case SET_COLLECTION_SCREEN_ID: return AndroidSetCollectionScreen.class;
            case SHARED_LABEL_SCREEN_ID: return SharedLabelScreen.class;
            case LABEL_MEMBERS_SCREEN_ID: return AndroidLabelMembersScreen.class;
            case PIC_OF_THE_DAY_PREVIEW_SCREEN_ID: return PicOfTheDayItemPreviewerScreen.class;
            case SMS_BACKUP_SCREEN: return AndroidSmsBackupScreen.class;
            case PICK_ITEMS_FROM_SOURCE_SCREEN_ID: return AndroidPickItemsFromSource.class;
            case CALL_LOG_BACKUP_SCREEN: return AndroidCallLogBackupScreen.class;
            case APP_LIST_BACKUP_SCREEN: return AndroidAppListBackupScreen.class;
            case APP_LIST_RESTORE_SCREEN: return AndroidAppListRestoreScreen.class;
            case PROMOTED_PLAN_SCREEN_ID: return AndroidPromotedPlanScreen.class;
            case MOBILECONNECT_LOGIN_SCREEN: return MobileConnectLoginScreen.class;
            case FAMILY_INVITATION_INTERMEDIATE_SCREEN:  return FamilyIntermediateScreen.class;
            case PRIVACY_WEBVIEW:  return PrivacyWebViewScreen.class;
            case DOCS_SCREEN:  return DocsScreen.class;
            case MUSIC_SCREEN:  return MusicScreen.class;
            case FOLDERS_SEARCH_SCREEN: return FoldersSearchScreen.class;
            case FOLDERS_PICKER: return FoldersPickerScreen.class;
            case BLOG_SCREEN: return MainBlogActivity.class;
            case FAMILY_SCREEN: return FamilyActivity.class;
            case FOLDER_LINKS_SCREEN_ID: return FolderLinksScreen.class;
            case FOLDER_SCREEN_ID: return FoldersScreen.class;
            case POTD_PREVIEW_SCREEN_ID: return POTDPreviewActivity.class;
            case PUZZLE_SCREEN_ID: return PuzzleActivity.class;
            case MARKETING_FRAMES_SCREEN_ID: return MarketingFramesScreen.class;
            case SELECT_DEVICE_BACKUP_SCREEN_ID: return SelectDeviceBackupScreen.class;
            case MANUAL_BACKUP_SCREEN_ID: return ManualBackupActivity.class;
            case SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID: return SubscriptionPlanUpdateConfirmationActivity.class;
            default: {
                AppLogger.error("AndroidDisplayManager", () -> "Cannot show unknown screen: " + screenID);
                return null;
            }
        }
    }

    @Override
    public void openSearch(Activity sourceActivity, SourceContext sourceContext, String searchHint) {

        Controller.ScreenID screenID = Controller.ScreenID.SEARCH_SCREEN_ID;
        // Source 2048 uses the gallery search and sources 256 and 512 the files search; every
        // other id keeps the generic search. sourceContext must not be null.
        switch (sourceContext.getId()) {
            case 2048: {
                screenID = Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
                break;
            }
            case 256:
            case 512: {
                screenID = Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
                break;
            }
        }

        Bundle b = new Bundle();
        b.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceContext.getId());
        b.putString("EXTRA_SEARCH_HINT",searchHint);
        // The intent is built without the screen's new-task flags but started from the given
        // activity with a shared-element animation.
        Intent i = createScreenIntent(getScreenClass(screenID), null, null, b, false);
        // The search view and app bar are paired with the transition names header:search:box and
        // header:appbar, which the search screen must give its matching views; both views must
        // exist in the source activity.
        ContextCompat.startActivity(sourceActivity, i, ActivityOptionsCompat.makeSceneTransitionAnimation(sourceActivity,
            Pair.create(sourceActivity.findViewById(R.id.searchView), "header:search:box"),
            Pair.create(sourceActivity.findViewById(R.id.appbar), "header:appbar")).toBundle());
    }

    @Override
    public void showScreen(Controller.ScreenID screenID, Bundle extras) {
        // Bundle variant; a null bundle adds no extras.
        startScreenWithBundle(getScreenClass(screenID), extras);
    }

    public int showCrouton(Activity a,  final String title, final String message, Runnable leftAction,  final String actionText, Runnable rightAction, long expires) {
        // Shows the platform scheduler's dialog with title, message, left action, action text and
        // right action; the returned -1 gives callers no code to dismiss it with.
        PlatformLocator.getScheduler().showDialog(a, null, title, message, leftAction, actionText, rightAction);
        return -1;
    }

    @Override
    @Deprecated
    public int showConfirmDialog(final ScreenContext screen, String message, Runnable leftAction, Runnable rightAction, long expires) {
        // OK and Cancel labels, no middle text.
        String yesText = appContext.getString(R.string.dialog_ok);
        String noText = appContext.getString(R.string.dialog_cancel);
        return showTwoButtonDialogWithText(screen, message, leftAction, yesText, rightAction, noText, null, expires);
    }

    @Override
    @Deprecated
    public int showConfirmDialog(final ScreenContext screen, String message, Runnable leftAction, Runnable rightAction, String middleText, long expires) {
        // Yes and No labels, used when a middle text is given.
        String yesText = appContext.getString(R.string.dialog_yes);
        String noText = appContext.getString(R.string.dialog_no);
        return showTwoButtonDialogWithText(screen, message, leftAction, yesText, rightAction, noText, middleText, expires);
    }

    @Deprecated
    public int showThreeButtonDialogFull(final ScreenContext screen, final String title, final Runnable leftAction1, final String leftText,
                                final Runnable leftAction2, final String leftText2, Runnable rightAction, final String rightText, String cancelText, long expires) {
        // Only part of the arguments reach the scheduler: title as the title, leftText2 as the
        // message, then leftAction2, rightText and rightAction. Through showTwoButtonDialog this
        // means the message, left text, left action, right text and right action. The result is
        // always -1.
        PlatformLocator.getScheduler().showDialog(screen, null, title, leftText2, leftAction2, rightText, rightAction);
        return -1;
    }


    @Override
    @Deprecated
    public int showTwoButtonDialog(final ScreenContext screen,  final String message, Runnable leftAction,  final String leftText, Runnable rightAction, final String rightText, long expires) {
        // The message becomes the title argument and the left pair moves into the second left
        // slot.
        return showThreeButtonDialogFull(screen, message, null, null, leftAction, leftText, rightAction, rightText, null, expires);
    }

    @Override
    @Deprecated
    public int showLinkDialog(final ScreenContext screen, final String message, final Runnable leftAction1, final String leftText1, final Runnable leftAction2, final String leftText2, final Runnable rightAction,  final String rightText, long expires) {
        // The link dialog passes both left pairs, but only the second pair reaches the scheduler.
        return showThreeButtonDialogFull(screen, message, leftAction1, leftText1, leftAction2, leftText2, rightAction, rightText, null, expires);
    }

    @Deprecated
    public int showTwoButtonDialogWithText(final ScreenContext screen, final String message, Runnable leftAction,  final String leftText, Runnable rightAction, final String rightText, final String middleText, long expires) {
        // middleText is passed on as the cancel text.
        return showThreeButtonDialogFull(screen, message, null, null, leftAction, leftText, rightAction, rightText, middleText, expires);
    }

    public int showProgressForScreen(final ScreenContext screen, String message, boolean showCancelButton) {
        // No cancel runnable: the dialog is not cancelable by the user.
        return showProgressForScreenFull(screen, message, showCancelButton, null);
    }

    @Override
    public int showProgressDialog(final ScreenContext screen, String message, Runnable onCancelRunnable) {
        // The cancel button is shown and the runnable makes the dialog cancelable.
        return showProgressForScreenFull(screen, message, true, onCancelRunnable);
    }

    public int showProgressForScreenFull(final ScreenContext screen, final String message, final boolean showCancelButton, final Runnable onCancelRunnable) {
        if (screen != null) {
            // -1 signals that no dialog was started; dismiss calls with -1 find nothing in
            // dialogsById.
            return showProgressForActivityFull(screen.getActivity2(), message, showCancelButton, onCancelRunnable);
        } else {
            AppLogger.trace("AndroidDisplayManager", () ->  "Cannot show progress dialog, the screen reference is null");
            return -1;
        }
    }

    public int showProgressForActivityFull(final Activity activity, final String message, final boolean showCancelButton, final Runnable onCancelRunnable) {
        // FragmentActivities use the DialogFragment path; any other activity uses a managed
        // ProgressDialog on its UI thread. The activity must not be null.
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            return showProgressForFragmentActivity((androidx.fragment.app.FragmentActivity) activity, message, showCancelButton, onCancelRunnable);
        }
        else {
            // The code is returned before the dialog exists; it is stored in dialogsById only when
            // the runnable runs.
            int code = nextRequestCode();
            activity.runOnUiThread(new ProgressDialogRunnable(activity, code, message, showCancelButton, onCancelRunnable));
            return code;
        }
    }

    private int showProgressForFragmentActivity(final androidx.fragment.app.FragmentActivity activity, final String message, final boolean showCancelButton, final Runnable onCancelRunnable) {
        // The code is marked pending before the runnable is posted, so a dismiss called right
        // after this method returns finds it and cancels the show.
        final int code = nextRequestCode();
        synchronized (dialogsById) {
            pendingDialogCodes.add(code);
        }
        // Without a cancel runnable no listener is made and the dialog is not cancelable.
        final DialogCancelListener cancelListener = onCancelRunnable != null ?  new DialogCancelListener(code, onCancelRunnable, true) : null;
        activity.runOnUiThread(() -> {
                        synchronized (dialogsById) {
                            // A dismiss made before this runnable runs drops the pending code, and
                            // the dialog is then not shown.
                            if (!pendingDialogCodes.remove(code)) {
                                return;
                            }
                            DialogFragment progress = AlertDialogFragment.DialogFactory.newProgressDialog(null, message, showCancelButton, cancelListener);
                            progress.setCancelable(cancelListener != null);
                            showDialogFragment(activity, progress);
                            // The fragment is stored under its code only after it has been handed to
                            // the fragment manager, on the UI thread. A setDialogProgress call made
                            // before this runnable runs finds no entry for the code.
                            dialogsById.put(code, progress);
                        }
                    });
        return code;
    }

    /**
     * Runs when the user cancels a progress dialog: it drops the dialog's bookkeeping by code,
     * then runs the caller's runnable. isFragment picks between the fragment and classic dismissal
     * paths.
     */
    private class DialogCancelListener implements DialogInterface.OnCancelListener {
        private int requestCode;
        private Runnable onCancelRunnable;
        private boolean isFragment;

        public DialogCancelListener(int requestCode, Runnable onCancelRunnable, boolean isFragment) {
            this.requestCode = requestCode;
            this.onCancelRunnable = onCancelRunnable;
            this.isFragment = isFragment;
        }
        
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // The owner activity stays null when the interface is not a Dialog.
            Activity activity = null;
            if (dialogInterface instanceof  Dialog) {
                activity = ((Dialog)dialogInterface).getOwnerActivity() ;
            }
            if (isFragment) {
                dismissDialogFragment(((androidx.fragment.app.FragmentActivity) activity), requestCode);
            }
            else {
                dismissSelectionDialog(activity, requestCode);
            }
            // Runs after the dismissal bookkeeping, so the runnable sees the code already
            // forgotten.
            onCancelRunnable.run();
        }
    }

    @Override
    public void dismissProgressForScreen(final ScreenContext screen, final int dialogCode) {
        if (screen != null) {
            // The screen's activity may be null; dismissProgressDialog then only logs.
            dismissProgressDialog(screen.getActivity2(), dialogCode);
        } else {
            AppLogger.trace("AndroidDisplayManager", () ->  "Cannot dismiss progress dialog, the screenreference is null");
        }
    }

    @Override
    public void dismissProgressDialog(final Activity activity, final int dialogCode) {
        if (activity != null) {
            if (activity instanceof androidx.fragment.app.FragmentActivity) {
                dismissDialogFragment((androidx.fragment.app.FragmentActivity) activity, dialogCode);
            }
            else {
                // Managed dialogs are removed on the UI thread, while the code is forgotten
                // immediately on the calling thread.
                activity.runOnUiThread(() -> {
                    try {
                        activity.removeDialog(dialogCode);
                    } catch (Exception ex) {
                        AppLogger.debug("AndroidDisplayManager", () -> "Failed at dismissing dialog " + dialogCode, ex);
                    }
                });
                dialogsById.remove(dialogCode);
            }
        } else {
            AppLogger.trace("AndroidDisplayManager",  () -> "Cannot dismiss progress dialog, the activity is null");
        }
    }


    /**
     * Sets the maximum value of a ProgressDialog shown with showProgress.
     */
    public void setDialogMax(int dialogCode, int max) {
        // Same lookup as setDialogProgress; it only affects dialogs shown with showCancelButton
        // false, which use the horizontal bar.
        Object dlgObj = dialogsById.get(dialogCode);
        if (dlgObj != null) {
            if (dlgObj instanceof DialogFragment) {
                DialogFragment dlgFrag = (DialogFragment) dlgObj;
                ProgressDialog dlg = (ProgressDialog) dlgFrag.getDialog();
                if(dlg != null) {
                    dlg.setMax(max);
                }
            }
            else if (dlgObj instanceof ProgressDialog) {
                ProgressDialog dlg = (ProgressDialog) dlgObj;
                dlg.setMax(max);
            }
        }
    }

    public int showMultiChoiceDialog(ScreenContext screen, String title, String buttonText, String optionalText, String[] items, boolean[] values, ScreenNavigator.NavigatorListener navListener) {
        // Each checkbox toggle reaches onFinished with the item index and new state; the fragment
        // path passes a null dialog.
        DialogInterface.OnMultiChoiceClickListener dlgListener = (dialogInterface, item, value) -> {
                    navListener.onFinished(dialogInterface, item, value);
                };

        // The positive button reports onBusy.
        DialogInterface.OnClickListener onOk = (dialogInterface, item) -> {
                navListener.onBusy(dialogInterface);
            };

        DialogInterface.OnClickListener onCancel = null;
        // Without optional text no negative listener exists, and in the fragment path the cancel
        // button only closes the dialog.
        if (optionalText != null) {
            onCancel = (dialogInterface, item) -> {
                navListener.onUpdated(dialogInterface);
            };
        }
       
        return showMultiChoiceDialogWithListeners(screen, title, buttonText, optionalText, items, values, dlgListener, onOk, onCancel);
    }

    public void runOnMainThread(Runnable runnable) {
        // A new Handler per call; post queues the runnable even when already on the main thread,
        // so it runs later, not inline.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            AppLogger.error("AndroidDisplayManager", () -> "null main looper, cannot dispatch runnable");
            return;
        }
        Handler handler = new Handler(mainLooper);
        handler.post(runnable);
    }

    @Override
    public void openLabel(Label label) {
        // The cast picks the String overload, which opens without auto-play.
        openLabel(label, (String) null);
    }

    @Override
    public void openLabel(Label label, String notificationType) {
       boolean isAutoPlay = false;
       // Labels opened with a notification type never auto-play.
       launchLabelActivity(label, notificationType, isAutoPlay);
    }

    @Override
    public void openLabel(Label label, boolean isAutoPlay) {
       // No notification type; auto-play as requested.
       launchLabelActivity(label, null, isAutoPlay);
    }

    private void launchLabelActivity(Label label, String notificationType, boolean isAutoPlay) {
       
       // A null label opens nothing.
       if (label == null) {
           return;
       }

       try{
            // Shared labels take the connectivity-checked path in openSharedLabel and stop here.
            if(Labels.Origin.SHARED == Labels.Origin.from(label.getOrigin())) {
                openSharedLabel(label, notificationType);
                return;
            }
        } 
        catch (Labels.Origin.InvalidOriginException ex) {
            // An unrecognised origin is printed and the label is then opened as a non-shared one.
            ex.printStackTrace();
        }
   
        BaseSyncSource source = Controller.getInstance().getLabels().getSourcePluginForLabel(Controller.getInstance().getContentStore(), label);

        // The label screen class depends on the label's flags and its source, as decided in
        // getLabelScreenClass.
        Class itemClass = getLabelScreenClass(label, source);
    
        Intent i = new Intent(appContext, itemClass);

        // The screen receives the source id and label id as _sourceId and _label.
        i.putExtra("_sourceId", source.getId());
        i.putExtra("_label", label.getId());
      
        if (notificationType != null) {
           i.putExtra("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
        }
      
        // MONTAGE_AUTO_PLAY is added only when true; an absent extra means no auto-play.
        if(isAutoPlay) {
           i.putExtra("MONTAGE_AUTO_PLAY", isAutoPlay);
        }
      
        if (!(appContext instanceof Activity)) {
            AppLogger.info("AndroidDisplayManager", () -> "adding FLAG_ACTIVITY_NEW_TASK to activity intent");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        appContext.startActivity(i);
    }

    private Class getLabelScreenClass(Label label, BaseSyncSource source) {
        
        Class itemClass;

        // The checks run in order, so a label that both supports adding items and is a highlight
        // takes the first branch; in that branch gallery labels get the album view and others the
        // editable view.
        if (label.isAddAndRemoveItemsSupported()) {
            if (source.getName().equals("gallery")) {
                itemClass = AndroidAlbumView.class;
            } else {
                itemClass = AndroidEditableLabelView.class;
            }
        } else if (label.isHighlight()) {
            itemClass = AndroidSingleHighlightView.class;
        } else if (label.getOrigin().equals(Labels.Origin.FACE.toString())) {
            itemClass = AndroidFaceLabelView.class;
        } else {
            itemClass = AndroidSourceFilteredView.class;
        }
        return itemClass;
    }

    /**
     * Shows a classic managed ProgressDialog on the UI thread for activities that are not
     * FragmentActivities; it is posted by showProgressForActivityFull and its code is the one
     * already returned to the caller.
     */
    public class ProgressDialogRunnable implements Runnable {
        private Activity activity;
        private int requestCode;
        private String message;
        private boolean showCancelButton;
        private Runnable onCancelRunnable;

        public ProgressDialogRunnable(Activity activity, int requestCode, String message, boolean showCancelButton, Runnable onCancelRunnable) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.message = message;
            this.showCancelButton = showCancelButton;
            this.onCancelRunnable = onCancelRunnable;
        }
        @Override
        public void run() {
            AppLogger.debug("AndroidDisplayManager", () -> "Showing progress dialog: " + requestCode);
            ProgressDialog dlg = new ProgressDialog(activity);
            dlg.setMessage(message);
            // showCancelButton true gives an indeterminate spinner; false gives a horizontal bar
            // driven by setDialogProgress and setDialogMax.
            dlg.setIndeterminate(showCancelButton);

            int dialogStyle = ProgressDialog.STYLE_HORIZONTAL;
            if (showCancelButton) {
                dialogStyle = ProgressDialog.STYLE_SPINNER;
            }
            dlg.setProgressStyle(dialogStyle);

            // The dialog can be cancelled only when a cancel runnable is given.
            if (onCancelRunnable != null ) {
                DialogCancelListener dialogCancelListener = new DialogCancelListener(requestCode, onCancelRunnable, false);
                dlg.setCancelable(true);
                dlg.setOnCancelListener(dialogCancelListener);
            } else {
                dlg.setCancelable(false);
            }

            // Stored before showDialog is called, so the entry is already present in dialogsById
            // when the activity handles that id.
            dialogsById.put(requestCode, dlg);
            activity.showDialog(requestCode);
        }
    }

    /**
     * Private class to use as runnable to open the dialog
     */
    private class AlertDialogRunnable implements Runnable {
        private Dialog dialog;
        private Activity activity;
        private int requestCode;
        private AlertDialog.Builder builder;

        public AlertDialogRunnable(Activity activity, AlertDialog.Builder builder, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.builder = builder;
        }

        @Override
        public void run() {
            AppLogger.debug("AndroidDisplayManager", () -> "Showing dialog: " + requestCode);
            
            // A builder takes precedence; its AlertDialog is created here on the UI thread and
            // tinted when it shows.
            if (builder != null) {
                AlertDialog created = builder.create();
                AlertDialogFragment.setTintOnShow(created);
                dialogsById.put(requestCode, created);
            }
            else if (dialog != null) {
                AlertDialogFragment.setTintOnShow(dialog);
                dialogsById.put(requestCode, dialog);
            }
            
            activity.showDialog(requestCode);
        }
    }


    /**
     * Implements the multi-choice dialog as kind of equivalent of
     * AlertDialog.Builder.setMultiChoiceItems(), but more customizable.
     */
    private int showMultiChoiceDialogWithListeners(final ScreenContext screen, final String title,  final String buttonText, final String optionalText, final String[] items, final boolean[] values, 
            final DialogInterface.OnMultiChoiceClickListener selectListener, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        // The code is taken before either branch, so both paths return a code from the shared
        // counter.
        final int code = nextRequestCode();
        Activity internalActivity = screen.getActivity2();
        // FragmentActivities get a custom DialogFragment that is not stored in dialogsById; it is
        // closed through the shared fragment tag.
        if (internalActivity instanceof androidx.fragment.app.FragmentActivity) {

            DialogFragment fragment = AlertDialogFragment.DialogFactory.newCustomDialog(
                new DialogViewFactory(title, items, values, code, buttonText, optionalText, selectListener, okListener, cancelListener ), null);
            showDialogFragment((androidx.fragment.app.FragmentActivity) screen.getActivity2(), fragment);
        }
        else {
            // The classic path uses the standard multi-choice list with a title of size 18; the
            // negative button exists only when optional text is given.
            AlertDialog.Builder builder = new AlertDialog.Builder(internalActivity)
            .setCustomTitle(buildAlertTitle(internalActivity, title, null, 18, null))
            .setMultiChoiceItems(items, values, selectListener)
            .setPositiveButton(buttonText, okListener);
            if(optionalText != null){
                builder.setNegativeButton(optionalText, cancelListener);
            }

            internalActivity.runOnUiThread(new AlertDialogRunnable(internalActivity, builder, code));
        }
        return code;
    }

    /**
     * Holds the dialog's arguments until the fragment asks for its title and content, so the views
     * are built for the activity the fragment is attached to.
     */
    private class DialogViewFactory implements AlertDialogFragment.CustomViewProvider {

        private String title;
        private String[] items;
        private boolean[] values;
        private int requestCode;
        private String buttonText;
        private String optionalText;
        private DialogInterface.OnMultiChoiceClickListener selectListener;
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnClickListener cancelListener;

        public DialogViewFactory(String title, String[] items, boolean[] values, int requestCode,
                                 String buttonText, String optionalText, DialogInterface.OnMultiChoiceClickListener selectListener, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
            this.title = title;
            this.items = items;
            this.values = values;
            this.requestCode =requestCode;
            this.buttonText = buttonText;
            this.optionalText = optionalText;
            this.selectListener = selectListener;
            this.okListener = okListener;
            this.cancelListener = cancelListener;
        }

        @Override
        public View createContentView(androidx.fragment.app.FragmentActivity activity) {
            return createMultiChoiceView(activity, items, values, requestCode,
                    buttonText, optionalText, selectListener, okListener, cancelListener);
        }

        @Override
        public View createCustomTitle(androidx.fragment.app.FragmentActivity activity) {
            return buildAlertTitle(activity, title, null, 18, null);
        }

        @Override
        public View createEditContentView(FragmentActivity activity, EditText editText) {
            // This dialog has no edit field.
            return null;
        }
    }

    private View buildAlertTitle(Activity activity, String text, RunnableStub updateRequest, int size, String extraText) {
        // Title text and size come from the arguments; for size 18 the optional subtitle uses 16.
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup titleArea = (ViewGroup) inflator.inflate(R.layout.alert_custom_title, null);
        TextView lblAlertTitle = titleArea.findViewById(R.id.alert_title);
        SpannableStringBuilder spannableTitle = new SpannableStringBuilder();
       
        spannableTitle.append(text);

        if(updateRequest != null) {
            // runs the request, then fails with a NullPointerException
            updateRequest.run();
            throw null;
        }
        
        lblAlertTitle.setText(spannableTitle);
        lblAlertTitle.setTextSize(size);

        // The subtitle is a centred TextView with 5 dp padding on every side in the body-note
        // colour, added below the title.
        if (extraText != null) {
            TextView txtSubTitle = new TextView(activity);
            txtSubTitle.setText(extraText);
            txtSubTitle.setPadding(ViewUtils.dpToPx(5, activity), ViewUtils.dpToPx(5, activity), ViewUtils.dpToPx(5, activity), ViewUtils.dpToPx(5, activity));
            txtSubTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            txtSubTitle.setTextColor(activity.getResources().getColor(R.color.alert_body_note));
            txtSubTitle.setTextSize(size -2);
            txtSubTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleArea.addView(txtSubTitle);
        }
        
        return titleArea;
    }

    /**
     * Adapts a checkbox change to the multi-choice listener, passing a null dialog together with
     * the row's index.
     */
    private static class CheckedChangeForwarder implements CompoundButton.OnCheckedChangeListener {
        private DialogInterface.OnMultiChoiceClickListener listener;
        private int index;

        public CheckedChangeForwarder (DialogInterface.OnMultiChoiceClickListener listener, int index) {
            this.listener = listener;
            this.index = index;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            listener.onClick(null, index, isChecked);
        }
    }

    private View createMultiChoiceView(FragmentActivity activity, String[] items, boolean[] values, int code, String buttonText, String optionalText,
            final DialogInterface.OnMultiChoiceClickListener selectListener, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.vwdialogmultichoice, null, false);
        ViewGroup laySubitems = lay.findViewById(R.id.dialogmultichoice_layChoices);
        int i = 0;
        // One row per item, in order; values must be at least as long as items, since values[i]
        // presets each checkbox.
        for (String text : items) {
           ViewGroup subItem = (ViewGroup) inflater.inflate(R.layout.vwdialogmultichoiceitem, null);
           
           TextView label = subItem.findViewById(R.id.dialogmultichoiceitem_lblText);
            label.setText(text);
            CheckBox chkSelected = (CheckBox) subItem.findViewById(R.id.dialogmultichoiceitem_chkSelected);
            chkSelected.setChecked(values[i]);
            chkSelected.setOnCheckedChangeListener(new CheckedChangeForwarder(selectListener, i));
            i++;
            laySubitems.addView(subItem);
        }

        Button btnSave = lay.findViewById(R.id.dialogmultichoice_btnSave);
        Button btnCancel = lay.findViewById(R.id.dialogmultichoice_btnCancel);
        btnSave.setText(buttonText);
        // The cancel button is labelled even when optionalText is null.
        btnCancel.setText(optionalText);

        btnSave.setOnClickListener((View view) -> {
            // The dialog is read before the fragment is dismissed, so the listener still receives
            // it.
            Dialog dlg = findDialogFragment(activity).getDialog();
            dismissDialogFragment(activity, code);
            okListener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
        });
        
        btnCancel.setOnClickListener((View view) -> {
            Dialog dlg = findDialogFragment(activity).getDialog();
            dismissDialogFragment(activity, code);
            // cancelListener is null when no optional text was given. The cancel button then
            // only closes the dialog.
            if (cancelListener != null) {
                cancelListener.onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        return lay;
    }

    /**
     * A single tag for every dialog fragment this class shows, so each activity has at most one at
     * a time.
     */
    private static final String TAG = "dialog";

    public void showDialogFragment(final androidx.fragment.app.FragmentActivity activity, final DialogFragment fragment) {
        // A paused ScreenBasicFragmentActivity keeps the fragment to show on resume, since showing
        // it while paused is deferred there.
        if (activity instanceof ScreenBasicFragmentActivity) {
            ScreenBasicFragmentActivity basicActivity = (ScreenBasicFragmentActivity) activity;
            if (basicActivity.isPaused()) {
                basicActivity.showDialogOnResume(fragment);
                return;
            }
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Any previous dialog fragment is removed in the same transaction that shows the new one,
        // so the new dialog replaces the old one.
        DialogFragment prev = findDialogFragment(activity);
        if (prev != null) {
            try {
                ft.remove(prev);
            }
            catch (Exception ignore) {
                AppLogger.error("AndroidDisplayManager",() ->  "The fragment no longer exists, it probably was closed");
            }
        }
        // DialogFragment.show commits the transaction itself.
        fragment.show(ft, TAG);
    }

    private DialogFragment findDialogFragment(androidx.fragment.app.FragmentActivity activity) {
        // Returns null when nothing carries the tag or the tagged fragment is not a
        // DialogFragment.
        Fragment result = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (result instanceof DialogFragment) {
            return (DialogFragment)result;
        }
        else {
            return null;
        }
    }

    private void dismissDialogFragment(androidx.fragment.app.FragmentActivity activity, int requestCode) {
        AppLogger.debug("AndroidDisplayManager", () -> "Dismissing dialog " + requestCode);
        synchronized (dialogsById) {
            // A code still pending means its show runnable has not run; removing it makes that
            // runnable return without showing anything.
            if (pendingDialogCodes.remove(requestCode)) {
                return;
            }
        }
        try {
            // A DialogFragment stored under the code is dismissed and forgotten; errors here fall
            // through to the tag lookup.
            Object dlgObj = dialogsById.get(requestCode);
            if(dlgObj instanceof DialogFragment) {
                ((DialogFragment) dlgObj).dismiss();
                dialogsById.remove(requestCode);
                return;
            }
        }
        catch (Exception e) {
        }
        
        // Falls back to whatever dialog fragment carries the shared tag; this is how multi-choice
        // fragments, which are never stored by code, get closed.
        DialogFragment dlgFrag = findDialogFragment(activity);
        if (dlgFrag != null) {
            try {
                dlgFrag.dismiss();
            }
            catch (Exception errDismiss) {
                AppLogger.debug("AndroidDisplayManager", () -> "Cannot dismiss fragment dialog, hopefully it has already been dismissed", errDismiss);
            }
        }
        else {
            AppLogger.debug("AndroidDisplayManager",  () -> "No dialog associated this fragment, nothing to dismiss");
        }
    }

    public static ScreenNavigator getDisplayManager(final Context context) {
        // Resolves the navigator through AppInitializer for the given context.
        return AppInitializer.getInstanceForContext(context).getCurrentActivity();
    }


    /**
     * Returns true if the top activity of the first running task belongs to this application.
     * @return
     */
    @Override
    public boolean isShowing() {
        // Only the first running task is checked, and its top activity's package is compared
        // case-insensitively with this app's package.
        ActivityManager activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The result is taken from the first task returned; with no task (the app runs in the
        // background only) nothing is showing.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        return packageName.equalsIgnoreCase(appContext.getPackageName());
    }

    @Override
    public void showNotification(NotificationBuilder notificationData, NotificationAnalytics.Events events) {
        // Stops with a log line when the context or the notification data is missing.
        if(appContext == null) {
            AppLogger.info("AndroidDisplayManager",  () ->  "Cannot show notification because context reference is null");
            return;
        }

        if(notificationData == null) {
            AppLogger.info("AndroidDisplayManager",  () ->  "Cannot show notification because notification data is null");
            return;
        }

        AppLogger.debug("AndroidDisplayManager", () ->  "Show notification " + notificationData.getText());

        // The value of getPriority is used as the icon resource; 0 means none was given.
        int icon = notificationData.getPriority();
        // Notification id 12 with no icon gets the app logo.
        if(icon == 0 && notificationData.getNotificationId() == 12) {
            icon = R.drawable.ic_logo_notify;
        }
        if(icon == 0){
            // Icon ids 1 and 2 map to the system error icon and anything else to the app logo; for
            // example priority 0, id 5 and icon id 2 gives stat_notify_error.
            switch(notificationData.getIconId()) {
                case 1:
                case 2:
                    icon = android.R.drawable.stat_notify_error;
                    break;
                default:
                    icon = R.drawable.ic_logo_notify;
                    break;
            }
        }

        long when = System.currentTimeMillis();

        String contentTitle = notificationData.getTitle();
        String contentText = notificationData.getText();
        String info = notificationData.getSubtext();

        Class clazz = notificationData.getTargetClass();
        // The payload, when present, must be a Vector of ScreenIDs; it becomes a synthetic back
        // stack whose last id is the screen shown on tap.
        Vector screensStackVec = (Vector)notificationData.getPayload();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        PendingIntent contentIntent;
        if (screensStackVec != null) {
            // Create a synthetic back stack
            for (int screenIndx=0; screenIndx<screensStackVec.size(); screenIndx++) {
                AppLogger.debug("AndroidDisplayManager", screensStackVec::toString);
                Intent backIntent = new Intent(appContext, getScreenClass((Controller.ScreenID)screensStackVec.elementAt(screenIndx)));
                // Every intent in the stack receives the same extras.
                copyNotificationExtras(notificationData, backIntent);

                backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                stackBuilder.addNextIntent(backIntent);
            }
            // Request code 0 with FLAG_CANCEL_CURRENT cancels a matching earlier pending intent,
            // so a newer notification's tap intent replaces an older one's.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        } else if (clazz != null) {
            // A target class without a stack opens just that screen, with the same single-top and
            // clear-top flags.
            Intent i = new Intent(appContext, clazz);
            copyNotificationExtras(notificationData, i);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(appContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            Controller.ScreenID screenID = Controller.ScreenID.SPLASH_SCREEN_ID;
            // If there is no specific target screen specified, then we go to
            // the splash screen (default behaviour)
            Intent i = new Intent(appContext, getScreenClass(screenID));
            copyNotificationExtras(notificationData, i);
            contentIntent = PendingIntent.getActivity(appContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The tap intent is wrapped so that clicks are tracked through NotificationAnalytics.
        contentIntent = wrapPendingIntent(contentIntent, events);

        // Swiping the notification away fires an analytics dismiss intent with no inner intent.
        PendingIntent deleteIntent = createDismissIntent(null, events);

        // A notification without a channel goes to the default channel.
        ChannelIdProvider.Channel channel = notificationData.getChannel() != null ? notificationData.getChannel() : ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL;
        String channelID = ChannelIdProvider.create(appContext, strings).getChannelId(channel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, channelID);


        boolean isDismissible = notificationData.isDismissible();

        notificationBuilder.setColor(appContext.getResources().getColor(R.color.notification_background_color));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDeleteIntent(deleteIntent);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setWhen(when);
        // A dismissible notification auto-cancels on tap and can be swiped away; a non-dismissible
        // one is ongoing and stays.
        notificationBuilder.setOngoing(!isDismissible);
        notificationBuilder.setAutoCancel(isDismissible);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setSubText((CharSequence) info);

        Bitmap bitmap = notificationData.getLargeIcon();
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

            // Clearing the big large icon hides the thumbnail in the expanded view, so the picture
            // is not shown twice; the content text is used as the expanded title.
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            bigPictureStyle.bigPicture(bitmap);

            bigPictureStyle.setBigContentTitle(contentText);
            bigPictureStyle.setSummaryText(info);
            notificationBuilder.setStyle(bigPictureStyle);
        }
        else {
            // Without a bitmap the full text is shown when expanded, with the subtext as summary.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setSummaryText(info);
            bigTextStyle.bigText(contentText);
            notificationBuilder.setStyle(bigTextStyle);
        }

        Notification notification = notificationBuilder.build();
        // Default sound, vibration and lights follow isOngoing, separately from the ongoing flag
        // set from isDismissible.
        if (notificationData.isOngoing()) {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        NotificationManager nm = getNotificationManager();
        // Posting again with the same id replaces the earlier notification; setFlags cancels by
        // this id and hasFlag looks for it.
        nm.notify(notificationData.getNotificationId(), notification);

        NotificationAnalytics.trackShow(events, notification, appContext);
    }

    private PendingIntent wrapPendingIntent(PendingIntent pendingIntent, NotificationAnalytics.Events events) {
        return NotificationAnalytics.createClickIntent(events, pendingIntent, appContext);
    }

    private void copyNotificationExtras(NotificationBuilder dataBuilder, Intent intent) {

        Map<String, Object> extras = dataBuilder.getExtras();
        // The type of each extra is found by asking the data builder which typed getter returns a
        // value, in the order String, Boolean, Integer, Long, Serializable; an entry that none of
        // them returns is not copied.
        if(extras.size() > 0) {
           for(Map.Entry<String, Object> extra : extras.entrySet()) {
               String key = extra.getKey();
               if(dataBuilder.getStringExtra(key) != null) {
                   intent.putExtra(key, (String)extra.getValue());
               }
               else if(dataBuilder.getBooleanExtra(key) != null) {
                   intent.putExtra(key, (Boolean)extra.getValue());
               }
               else if(dataBuilder.getIntegerExtra(key) != null) {
                   intent.putExtra(key, (Integer)extra.getValue());
               }
               else if(dataBuilder.getLongExtra(key) != null) {
                   intent.putExtra(key, (Long)extra.getValue());
               }
               else if(dataBuilder.getSerializableExtra(key) != null) {
                   intent.putExtra(key, (Serializable)extra.getValue());
               }
           }
        }
    }

    @Override
    public void setFlags(int notificationId) {
        try {
            NotificationManager manager = getNotificationManager();
            // Cancels the notification posted under this id; failures are only logged.
            manager.cancel(notificationId);
        }
        catch (Exception e) {
            AppLogger.debug("AndroidDisplayManager", () -> "Error removing notification id: " + notificationId, e);
        }
    }

    @Override
    public void showCrouton(CroutonContent croutonContent, Activity activity) {
        activity.runOnUiThread(() -> {
            // Cancelling first leaves at most one crouton from this call on screen.
            Crouton.cancelAllCroutons();
            buildCrouton(croutonContent, activity).show();
        });
    }

    @Override
    public void attach(final Activity activity) {

        // Clears croutons left over from the previous screen when a new activity attaches.
        activity.runOnUiThread(() -> Crouton.cancelAllCroutons());
    }

    /**
     * Checks if there is connection.
     * If not, displays the given message as a Toast and returns false
     *
     * @param message the message to be displayed
     * @return true if there is connection
     */
    @Override
    public boolean checkConnection(final ScreenContext screen, final String message) {
        // Connectivity comes from the platform resources; when offline the toast is tied to the
        // screen and skipped for a null screen or empty message.
        if (!PlatformLocator.getResources().isConnected()) {
            showToast(screen, message);
            AppLogger.debug("AndroidDisplayManager", () -> "Connection not available, message displayed");
            return false;
        } else {
            AppLogger.debug("AndroidDisplayManager", () -> "Connection available, carrying on");
            return true;
        }
    }

    @Override
    public boolean checkConnection(final String message) {
        if (!PlatformLocator.getResources().isConnected()) {
            // This variant needs no activity: the message goes out as a long toast on the main
            // looper.
            showLongToast(message);
            AppLogger.debug("AndroidDisplayManager", () ->  "Connection not available, message displayed");
            return false;
        } else {
            AppLogger.debug("AndroidDisplayManager", () -> "Connection available, carrying on");
            return true;
        }
    }

    @Override
    public boolean checkConnection(final Activity activity, final String message) {
        if (!PlatformLocator.getResources().isConnected()) {
            // The activity supplies the UI thread; a null activity or empty message shows no toast
            // but still returns false.
            showToast(activity, message);
            AppLogger.debug("AndroidDisplayManager", () ->  "Connection not available, message displayed");
            return false;
        }
        else {
            AppLogger.debug("AndroidDisplayManager", () ->  "Connection available, carrying on");
            return true;
        }
    }

    @Override
    public void showSnackbar(ScreenContext screen, String title, String buttonText, Runnable rightAction, Runnable cancelAction) {
        // The screen's activity must not be null, since a snackbar needs an anchor view.
        showAlert(screen.getActivity2(), title, buttonText, rightAction, cancelAction);
    }

    @Override
    public void showAlert(Activity activity, String title, String buttonText, Runnable rightAction, Runnable cancelAction) {
        View anchorView = findDialogAnchorView(activity);
        showSnackbarWithDismiss(anchorView, title, buttonText, rightAction, cancelAction);
    }

    public void showSnackbar(View anchorView, String title, String buttonText, Runnable action) {
        showSnackbarWithDismiss(anchorView, title, buttonText, action, null);
    }

    private void showSnackbarWithDismiss(View anchorView, String title, String buttonText, Runnable action, Runnable dismissAction) {
        // The duration is 10000 milliseconds rather than one of the library's preset lengths.
        Snackbar snackbar = Snackbar.make(anchorView, title, 10000);
        View view = snackbar.getView();
        view.setBackgroundColor(appContext.getResources().getColor(R.color.snackbar_background_color));
        TextView txtTitle = snackbar.getView().findViewById(R.id.snackbar_text);
        txtTitle.setTextColor(appContext.getResources().getColor(R.color.snackbar_text_color));
        snackbar.setActionTextColor(appContext.getResources().getColor(R.color.snackbar_action_color));
        // The action button appears only with a non-empty label and a non-null action.
        if (buttonText != null && !buttonText.equals("") && action != null) {
            snackbar.setAction(buttonText, v -> {
                action.run();
            });
        }

        if (dismissAction != null) {
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // The dismiss action runs on every dismissal except a tap on the action
                    // button, for example after the 10 second timeout, a swipe or a newer snackbar
                    // replacing this one.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        dismissAction.run();
                    }
                   
                }
            });
        }
        applySnackbarMargins(view);
        snackbar.show();
    }

    private void applySnackbarMargins(View view) {

        // Margins are changed only when the snackbar sits in a CoordinatorLayout; for example
        // existing margins of 0 with a common padding of 16 px become left 16, top 0, right 16 and
        // bottom 16.
        if (view.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams snackBarLayout = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            int sideMargin = Math.round(appContext.getResources().getDimension(R.dimen.common_padding));
            snackBarLayout.setMargins(
                snackBarLayout.leftMargin  + sideMargin,
                snackBarLayout.topMargin,
                snackBarLayout.rightMargin + sideMargin,
                snackBarLayout.bottomMargin + sideMargin);
            view.setLayoutParams(snackBarLayout);
        }
    }

    /**
     * The display is ready while one of the app's screens is in the foreground.
     */
    @Override
    public boolean isReady() {
        return !isPaused();
    }

    @Override
    public int showDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration) {
        // Same mapping as showTwoButtonDialog: the scheduler receives the message, action label,
        // action, dismiss label and dismiss runnable.
        return showTwoButtonDialog(context, message, action, actionLabel, dismiss, dismissLabel, duration);
    }

    /**
     * A message with a single OK button that runs the action.
     */
    @Override
    public int showMessage(ScreenContext context, String message, Runnable action) {
        // No right action or label, and the -1 duration is not passed on by the dialog chain.
        return showTwoButtonDialog(context, message, action, appContext.getString(R.string.dialog_ok), null, null, -1);
    }

    @Override
    public int showChoiceDialog(ScreenContext context, String message, Runnable action, String dismissLabel, Runnable dismiss, String dimissNeutralLabel, long duration) {
        return showTwoButtonDialog(context, message, action, dismissLabel, dismiss, dimissNeutralLabel, duration);
    }

    /**
     * The screen is done: its activity is finished and the previous screen shows again.
     */
    @Override
    public void pushScreen(ScreenContext context) {
        closeScreen(context);
    }

    @Override
    public void dismissProgressDialog(ScreenContext context, int siblings) {
        // The second argument is the code returned when the progress dialog was shown.
        dismissProgressForScreen(context, siblings);
    }

    /**
     * Finishes every open activity that shows the given screen.
     */
    @Override
    public void closeScreen(Controller.ScreenID current) {
        // Iterates over a copy so the list can change while activities are being finished; only
        // ScreenContext activities whose screen id matches are finished.
        for (Activity activity : new ArrayList<Activity>(openActivities)) {
            if (activity instanceof ScreenContext && ((ScreenContext) activity).getScreenId() == current) {
                closeActivity(activity);
            }
        }
    }

    @Override
    public void showScreen(Controller.ScreenID screenID, ScreenContext screen, Map<String, Object> params) {
        // Starts for a result with the screen id's ordinal, and only when the screen is an
        // Activity.
        showScreenForResult(screenID, screen, params);
    }

    @Override
    public void showScreen(Controller.ScreenID screenID, Map<String, Object> params) {
        showScreenWithMap(screenID, params);
    }

    @Override
    public void showScreenForResult(Controller.ScreenID screenID, Map<String, Object> params, int flags, ScreenContext context) {
        // The value named flags is used as the request code.
        showScreenForResultCode(screenID, params, flags, context);
    }

    /**
     * Like checkConnection: true when the network is available, otherwise the message is shown.
     */
    @Override
    public boolean checkConnectedOrToast(String message) {
        // When offline the message is shown as a long toast.
        return checkConnection(message);
    }

    @Override
    public int showMessage(ScreenContext context, String message) {
        // The message is shown as a toast and -1 is returned, since there is no dialog to dismiss.
        showToast(context, message);
        return -1;
    }

    @Override
    public void showScreen(Controller.ScreenID screenID, Map<String, Object> params, int requestCode, ScreenContext context) {
        // Starts the screen for a result from an activity or fragment with the given request code.
        showScreenForResultCode(screenID, params, requestCode, context);
    }

    @Override
    public void showScreenWithParams(Controller.ScreenID screenID, Map<String, Object> params) {
        showScreenWithMap(screenID, params);
    }

    @Override
    public void showScreenForAction(Controller.ScreenID screenID, String action, Set<String> categories) {
        // New-task flags are given only when the id maps to the main screen.
        showScreen(screenID, action, categories);
    }

    @Override
    public void openScreen(Controller.ScreenID screenID) {
        showScreen(screenID);
    }

    @Override
    public void openScreen(Controller.ScreenID screenID, Map<String, Object> params, int requestCode, ScreenContext context) {
        // Same path as showScreenForResultCode, so fragments receive their own results.
        showScreenForResultCode(screenID, params, requestCode, context);
    }

    @Override
    public void navigateTo(Controller.ScreenID screenID) {
        showScreen(screenID);
    }

    @Override
    public void navigateTo(Controller.ScreenID screenID, SourceContext src) {
        // The source id travels as REFRESHABLE_PLUGIN_ID_PARAM when a source is given.
        showScreenForSource(screenID, src);
    }

    /**
     * Navigation is offered only while one of the app's screens is in the foreground.
     */
    @Override
    public boolean canNavigate() {
        return !isPaused();
    }

    @Override
    public void showLabel(Label label) {
        openLabel(label);
    }

    @Override
    public void showFamilyScreen() {
        // Starts the family screen from the application context.
        showScreen(Controller.ScreenID.FAMILY_SCREEN);
    }

    /**
     * The TV panel is opened by the main screen, which is asked for it with the OpenTvPanel extra.
     */
    @Override
    public void openPanel() {
        Bundle b = new Bundle();
        b.putBoolean("OpenTvPanel", true);
        // The main screen is the one that starts in a new task, as decided in
        // startScreenWithAction.
        showScreen(Controller.ScreenID.HOME_SCREEN_ID, b);
    }

    @Override
    public void openUrl(String url) {
        openInBrowser(url);
    }

    /**
     * Shows a progress dialog with the tag as its message; the returned id is given back to
     * restoreRegisteredScreen.
     */
    @Override
    public int registerScreen(ScreenContext screen, String tag) {
        // The returned code is the progress dialog code from the shared counter, or -1 for a null
        // screen.
        return showProgressForScreen(screen, tag);
    }

    @Override
    public void restoreRegisteredScreen(ScreenContext screen, int screenId) {
        // Dismisses the progress dialog shown by registerScreen with the same code.
        dismissProgressForScreen(screen, screenId);
    }

    /**
     * The screen gives way to the one before it.
     */
    @Override
    public void resumeScreen(ScreenContext screen) {
        closeScreen(screen);
    }

    /**
     * The menu of the screen is built again, so that it follows the screen's current state.
     */
    @Override
    public void reloadScreen(ScreenContext screen) {
        if (screen != null && screen.getActivity2() != null) {
            Activity activity = screen.getActivity2();
            // Menu invalidation is posted to the UI thread, so this can be called from any thread.
            activity.runOnUiThread(activity::invalidateOptionsMenu);
        }
    }

    @Override
    public void goBack(ScreenContext screen) {
        closeScreen(screen);
    }

    @Override
    public int showProgressDialog(ScreenContext context, String message) {
        // A cancel button is shown, but without a cancel runnable the dialog cannot be cancelled.
        return showProgressForScreen(context, message);
    }

    @Override
    public int showProgress(ScreenContext context, String message) {
        return showProgressForScreen(context, message);
    }

    @Override
    public int showProgress(ScreenContext context, String message, Runnable cancel) {
        // The cancel runnable makes the dialog cancelable and runs after its bookkeeping is
        // cleared.
        return showProgressDialog(context, message, cancel);
    }

    @Override
    public int showLoading(ScreenContext context, String message) {
        return showProgressForScreen(context, message);
    }

    @Override
    public int showWaitDialog(Activity activity, String message) {
        // Goes to the activity variant, which picks the fragment or classic path from the activity
        // type.
        return showProgressDialog(activity, message);
    }

    @Override
    public int showWaitDialog(ScreenContext context, String message, Runnable cancel) {
        return showProgressDialog(context, message, cancel);
    }

    @Override
    public void hideProgress(ScreenContext context, int dialogId) {
        // Each of these hide and dismiss variants ends in dismissProgressForScreen or
        // dismissProgressDialog with the code returned when showing.
        dismissProgressForScreen(context, dialogId);
    }

    @Override
    public void hideProgressDialog(ScreenContext context, int dialogId) {
        dismissProgressForScreen(context, dialogId);
    }

    @Override
    public void hideProgressDialog(Activity activity, int dialogId) {
        dismissProgressDialog(activity, dialogId);
    }

    @Override
    public void hideLoading(ScreenContext context, int dialogId) {
        dismissProgressForScreen(context, dialogId);
    }

    @Override
    public void dismissWaitDialog(ScreenContext context, int dialogId) {
        dismissProgressForScreen(context, dialogId);
    }

    @Override
    public void removeWaitDialog(Activity activity, int dialogId) {
        dismissProgressDialog(activity, dialogId);
    }

    @Override
    public int showConfirmDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration) {
        // These variants all reach showTwoButtonDialog, so only the message, labels and actions
        // reach the scheduler.
        return showTwoButtonDialog(context, message, action, actionLabel, dismiss, dismissLabel, duration);
    }

    @Override
    public int showActionDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration) {
        return showTwoButtonDialog(context, message, action, actionLabel, dismiss, dismissLabel, duration);
    }

    @Override
    public int showConfirmationDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration) {
        return showTwoButtonDialog(context, message, action, actionLabel, dismiss, dismissLabel, duration);
    }

    @Override
    public int showActionMessage(ScreenContext context, String message, Runnable action, Runnable dismiss, long duration) {
        // Uses the OK and Cancel labels of showConfirmDialog.
        return showConfirmDialog(context, message, action, dismiss, duration);
    }

    @Override
    public int askYesNoQuestion(ScreenContext context, String message, Runnable yes, Runnable no, long duration) {
        // Goes through showConfirmation, so the labels are OK and Cancel rather than Yes and No.
        return showConfirmation(context, message, yes, no, duration);
    }

    @Override
    public int showPaginatedDeletionPrompt(ScreenContext context, String message, Runnable action, Runnable dismiss, long duration) {
        return showConfirmDialog(context, message, action, dismiss, duration);
    }

    @Override
    public void showMessage(String message) {
        // Both plain-message variants show a long toast on the main looper, with no activity
        // needed.
        showLongToast(message);
    }

    @Override
    public void showToast(String message) {
        showLongToast(message);
    }

    @Override
    public void showError(ScreenContext context, String message) {
        // Errors and status lines are plain toasts tied to the screen, skipped for a null screen
        // or empty message.
        showToast(context, message);
    }

    @Override
    public void showErrorMessage(ScreenContext context, String message) {
        showToast(context, message);
    }

    @Override
    public void showStatus(ScreenContext context, String message) {
        showToast(context, message);
    }

    @Override
    public void showTitle(ScreenContext context, String title) {
        if (context != null && context.getActivity2() != null) {
            Activity activity = context.getActivity2();
            // The title is set on the UI thread; a null context or missing activity changes
            // nothing.
            activity.runOnUiThread(() -> activity.setTitle(title));
        }
    }

    @Override
    public void showCrouton(ScreenContext context, String message) {
        // This crouton variant is a toast; the action variant below is a snackbar.
        showToast(context, message);
    }

    @Override
    public void showCrouton(ScreenContext context, String message, String actionLabel, Runnable action, Runnable dismiss) {
        showSnackbar(context, message, actionLabel, action, dismiss);
    }

    @Override
    public void showSnackbar(Activity activity, String message, String actionLabel, Runnable action, Runnable dismiss) {
        showAlert(activity, message, actionLabel, action, dismiss);
    }

    @Override
    public void showUndoMessage(ScreenContext context, String message, String undoLabel, Runnable undo, Runnable dismiss) {
        showSnackbar(context, message, undoLabel, undo, dismiss);
    }

    @Override
    public boolean checkConnection() {
        // Uses the no_connection_toast message when offline.
        return checkConnectedOrToast();
    }

    @Override
    public boolean checkConnectedOrToast(Activity activity, String message) {
        return checkConnection(activity, message);
    }

    @Override
    public boolean showCrouton(Activity activity, String message) {
        // Returns whether the network is available and toasts the message when it is not; it shows
        // no crouton.
        return checkConnection(activity, message);
    }

    /**
     * Unlike the checks above, tells the user nothing.
     */
    @Override
    public boolean isConnectionAvailable() {
        return PlatformLocator.getResources().isConnected();
    }

    @Override
    public boolean isInForeground() {
        // Same foreground test as isShowing, through the first running task.
        return isShowing();
    }

    /**
     * The density of the screen, by which thumbnail sizes are scaled.
     */
    @Override
    public double getScreenScale() {
        // The display density of the app's resources, for example 2.0 on an xhdpi screen.
        return appContext.getResources().getDisplayMetrics().density;
    }

}
