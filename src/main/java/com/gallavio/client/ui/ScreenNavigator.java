package com.gallavio.client.ui;

import android.app.Activity;
import android.os.Bundle;

import app.db.SourceContext;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationBuilder;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.source.Label;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central entry point for showing screens, dialogs, croutons and notifications, and for closing
 * them.
 */
public interface ScreenNavigator {

    /**
     * define methods called when a navigator state changed
     */
    public interface NavigatorListener {
        /**
         * called when navigator is busy
         */
        void onBusy(Object sender);

           /**
         * called when processed items are updated
         */
        void onUpdated(Object sender);
    
        /**
         * called when navigator ends process
         *
         * @param processed
         * @param errors
         */
        void onFinished(Object sender, int processed, boolean errors);
    }

    /**
     * Cancels every crouton, on the UI thread of the given activity.
     */
    public void attach(Activity rootActivity);
    
    boolean isReady();

    void showNotification(NotificationBuilder notification, NotificationAnalytics.Events defaultEvent);

    /**
     * Dialog methods return an int id for the shown dialog; duration bounds how long it stays
     * visible.
     */
    int showDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration);
    int showMessage(ScreenContext context, String message, Runnable action);
    int showChoiceDialog(ScreenContext context, String message, Runnable action, String dismissLabel, Runnable dismiss, String dimissNeutralLabel, long duration);
    int showLinkDialog(ScreenContext context, String message, Runnable action, String dimissNeutralLabel, Runnable dimissNeutral, String dismissLabel, Runnable dismiss, String abortLabel, long duration);
    int showConfirmDialog(ScreenContext context, String message, Runnable dismiss, Runnable neutral, long duration);
    int showConfirmDialog(ScreenContext context, String message, Runnable action, Runnable dismiss, String actionLabel, long duration);
    int showConfirmation(ScreenContext context, String message, Runnable action, Runnable neutral, long duration);

    /**
     * origin is the activity that hosts the crouton.
     */
    void showCrouton(CroutonContent crouton, Activity origin);


    /**
     * Closes the screen, as closeScreen does.
     */
    void pushScreen(ScreenContext context);
    /**
     * flags and the calling screen control how the previewer is opened for the items selected by
     * payload.
     */
    void openItem(SourceContext src, SourceQuery payload, int flags, LifecycleScreen screen);
    void openItem(SourceContext src, SourceQuery payload, int flags, LifecycleScreen screen, PreviewerOption previewerOption);
    /**
     * siblings is passed as flags that decide how the new screen relates to screens already open.
     */
    void dismissProgressDialog(ScreenContext context, int siblings);


    /**
     * siblings decides which related screens are closed along with the activity.
     */
    void dismissProgressDialog(Activity payload, int siblings);
    void openLabel(Label source);
    public void openLabel(Label label, String className);
    /**
     * inhibitState set to true opens the label without restoring its saved state.
     */
    public void openLabel(Label label, boolean inhibitState);

    void openSearch(Activity activity, SourceContext srcContext, String className);
    public boolean checkConnection(Activity activity, String className);
    /**
     * Returns an int result for showing the screen of the given class name from the activity.
     */
    public int showProgressDialog(Activity activity, String className);
    public boolean checkConnection(ScreenContext context, String message);

    /**
     * The tags are attached to the destination screen, which is resolved by id and class name.
     */
    public void showScreen(Controller.ScreenID screenID, String className, Set<String> tags);
    public void showScreen(Controller.ScreenID screenID, boolean gesture);
    public void showScreen(Controller.ScreenID screenID, ScreenContext screen, Map<String, Object> params);
    public void showScreen(Controller.ScreenID screenID, Map<String, Object> params);
    /**
     * flags and previewer set how the screen is opened when leaving the previewer.
     */
    public void showScreenForResult(Controller.ScreenID screenID, Map<String, Object> params, int flags, LifecycleScreen previewer);
    public void showScreen(Controller.ScreenID screenID, Hashtable<String, String> intentParams);
    public void showScreenForResult(Controller.ScreenID screenID, Map<String, Object> params, int flags, ScreenContext context);
    /**
     * callback runs once the navigation has been started.
     */
    public void showScreen(Controller.ScreenID screenID, Map<String, Object> params, int flags, ScreenContext context, Runnable callback);
    public void closeScreen(Controller.ScreenID current);
    public void showScreens(List<Controller.ScreenID> checked);
    public void showScreen(Controller.ScreenID screenID, Activity payload, Map<String, Object> params);
    public void showScreenForSource(Controller.ScreenID screenID, SourceContext src);
    public void showScreen(Controller.ScreenID screenID, Bundle extra);
    /**
     * Resolves the concrete screen class registered for an id.
     */
    public Class<?> getScreenClass(Controller.ScreenID screenId);

    public void showAlert(Activity parent, String title, String message, Runnable confirm, Runnable dismiss);
    void showSnackbar(ScreenContext context, String title, String message, Runnable confirm, Runnable dismiss);
    /**
     * clearTop true closes screens above an existing instance instead of stacking a new one.
     */
    public void startScreen(Class<? extends ScreenContext> screenClass, Bundle extra, boolean clearTop);

    /**
     * setFlags cancels the notification with this id; hasFlag tells whether a notification with
     * this id is shown.
     */
    public void setFlags(int flags);

    public boolean hasFlag(int flag);


    /**
     * Only logs that notifications are enabled again.
     */
    void resumeAll();

    /**
     * showLongToast shows the text as a long toast; openInBrowser opens the URL in a browser;
     * checkConnectedOrToast checks the connection and, when there is none, shows the text (or, with
     * no text, the no-connection message) as a toast.
     */
    public void showLongToast(String message);
    public void openInBrowser(String url);
    public boolean checkConnectedOrToast(String message);

    /**
     * clearAll cancels every notification, while dismissAll cancels notification 64 and stops the
     * background music.
     */
    public void clearAll();

    boolean isPaused();

    public void dismissAll();

    public boolean checkConnectedOrToast();

    public int showMessage(ScreenContext context, String message);
    void showToast(ScreenContext contest, String message);

    /*
     * The forms below are those that the controllers and screens call besides the ones above.
     */

    /**
     * Screens by id; the overloads carry their parameters as intent extras or a result request.
     */
    void showScreen(Controller.ScreenID screenID);
    void showScreen(Controller.ScreenID screenID, Map<String, Object> params, int requestCode, ScreenContext context);
    void showScreenWithParams(Controller.ScreenID screenID, Map<String, Object> params);
    void showScreenWithMap(Controller.ScreenID screenID, Map<String, Object> params);
    void showScreenForResult(Controller.ScreenID screenID, ScreenContext context, Map<String, Object> params);
    void showScreenForResultCode(Controller.ScreenID screenID, Map<String, Object> params, int requestCode, ScreenContext context);
    void showScreenForAction(Controller.ScreenID screenID, String action, Set<String> categories);
    void openScreen(Controller.ScreenID screenID);
    void openScreen(Controller.ScreenID screenID, Map<String, Object> params, int requestCode, ScreenContext context);
    void navigateTo(Controller.ScreenID screenID);
    void navigateTo(Controller.ScreenID screenID, SourceContext src);
    boolean canNavigate();
    void showLabel(Label label);
    void showFamilyScreen();
    void openPanel();
    void openUrl(String url);

    /**
     * registerScreen shows a progress dialog with the tag as its message and returns its id, which
     * restoreRegisteredScreen dismisses; resumeScreen closes the screen.
     */
    int registerScreen(ScreenContext screen, String tag);
    void restoreRegisteredScreen(ScreenContext screen, int screenId);
    void resumeScreen(ScreenContext screen);
    void reloadScreen(ScreenContext screen);
    void closeScreen(ScreenContext screen);
    void goBack(ScreenContext screen);

    /**
     * Progress dialogs: each show method returns the id that the matching hide method takes.
     */
    int showProgressDialog(ScreenContext context, String message);
    int showProgressDialog(ScreenContext context, String message, Runnable cancel);
    int showProgress(ScreenContext context, String message);
    int showProgress(ScreenContext context, String message, Runnable cancel);
    int showProgressForScreen(ScreenContext context, String message);
    int showLoading(ScreenContext context, String message);
    int showWaitDialog(Activity activity, String message);
    int showWaitDialog(ScreenContext context, String message, Runnable cancel);
    void hideProgress(ScreenContext context, int dialogId);
    void hideProgressDialog(ScreenContext context, int dialogId);
    void hideProgressDialog(Activity activity, int dialogId);
    void hideLoading(ScreenContext context, int dialogId);
    void dismissProgressForScreen(ScreenContext context, int dialogId);
    void dismissWaitDialog(ScreenContext context, int dialogId);
    void removeWaitDialog(Activity activity, int dialogId);

    /**
     * Dialogs with a message, an action and a dismiss action, with or without button labels.
     */
    int showConfirmDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration);
    int showActionDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration);
    int showTwoButtonDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration);
    int showConfirmationDialog(ScreenContext context, String message, Runnable action, String actionLabel, Runnable dismiss, String dismissLabel, long duration);
    int showActionMessage(ScreenContext context, String message, Runnable action, Runnable dismiss, long duration);
    int askYesNoQuestion(ScreenContext context, String message, Runnable yes, Runnable no, long duration);
    int showPaginatedDeletionPrompt(ScreenContext context, String message, Runnable action, Runnable dismiss, long duration);

    /**
     * Messages, errors and snackbars.
     */
    void showMessage(String message);
    void showToast(String message);
    void showError(ScreenContext context, String message);
    void showErrorMessage(ScreenContext context, String message);
    void showStatus(ScreenContext context, String message);
    void showTitle(ScreenContext context, String title);
    void showCrouton(ScreenContext context, String message);
    void showCrouton(ScreenContext context, String message, String actionLabel, Runnable action, Runnable dismiss);
    void showSnackbar(Activity activity, String message, String actionLabel, Runnable action, Runnable dismiss);
    void showUndoMessage(ScreenContext context, String message, String undoLabel, Runnable undo, Runnable dismiss);

    /**
     * Connection checks: each returns true when the network is available and otherwise tells the
     * user with the message given.
     */
    boolean checkConnection();
    boolean checkConnection(String message);
    boolean checkConnectedOrToast(Activity activity, String message);
    boolean showCrouton(Activity activity, String message);
    boolean isConnectionAvailable();

    /**
     * State of the application's screens.
     */
    boolean isShowing();
    boolean isInForeground();
    double getScreenScale();
}
