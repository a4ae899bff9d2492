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
     * Binds the navigator to the root activity; isAttached reports whether this has happened.
     */
    public void attach(Activity rootActivity);
    
    boolean isAttached();

    void showNotification(NotificationBuilder notification, NotificationAnalytics.Events defaultEvent);

    /**
     * Dialog methods return an int id for the shown dialog; duration bounds how long it stays
     * visible.
     */
    int showDialog(Activity activity, String message, String actionLabel, Runnable action, String dismissLabel, Runnable dismiss, long duration);
    int showMessage(ScreenContext context, String message, Runnable action);
    int showChoiceDialog(ScreenContext context, String message, Runnable action, String dismissLabel, Runnable dismiss, String dimissNeutralLabel, long duration);
    int showMultiChoiceDialog(ScreenContext context, String message, Runnable action, String dimissNeutralLabel, Runnable dimissNeutral, String dismissLabel, Runnable dismiss, String abortLabel, long duration);
    int showConfirmDialog(ScreenContext context, String message, Runnable dismiss, Runnable neutral, long duration);
    int showLabeledConfirmDialog(ScreenContext context, String message, Runnable action, Runnable dismiss, String actionLabel, long duration);
    int showAlternateDialog(ScreenContext context, String message, Runnable action, Runnable neutral, long duration);

    /**
     * origin is the activity that hosts the crouton.
     */
    void showCrouton(CroutonContent crouton, Activity origin);


    void showScreen(ScreenContext context);
    /**
     * flags and the calling screen control how the previewer is opened for the items selected by
     * payload.
     */
    void openPreviewer(SourceContext src, SourceQuery payload, int flags, LifecycleScreen screen);
    void openPreviewerWithOption(SourceContext src, SourceQuery payload, int flags, LifecycleScreen screen, PreviewerOption previewerOption);
    /**
     * siblings is passed as flags that decide how the new screen relates to screens already open.
     */
    void showScreenWithFlags(ScreenContext context, int siblings);


    /**
     * siblings decides which related screens are closed along with the activity.
     */
    void closeActivity(Activity payload, int siblings);
    void openLabel(Label source);
    public void openLabelInClass(Label label, String className);
    /**
     * inhibitState set to true opens the label without restoring its saved state.
     */
    public void openLabelWithState(Label label, boolean inhibitState);

    void openSourceFromActivity(Activity activity, SourceContext srcContext, String className);
    public boolean isShowing(Activity activity, String className);
    /**
     * Returns an int result for showing the screen of the given class name from the activity.
     */
    public int show(Activity activity, String className);
    public boolean isShowingOnScreen(ScreenContext context, String message);

    /**
     * The tags are attached to the destination screen, which is resolved by id and class name.
     */
    public void goToScreenWithTags(Controller.ScreenID screenID, String className, Set<String> tags);
    public void goToScreenWithGesture(Controller.ScreenID screenID, boolean gesture);
    public void goToScreenFrom(Controller.ScreenID screenID, ScreenContext screen, Map<String, Object> params);
    public void goToScreen(Controller.ScreenID screenID, Map<String, Object> params);
    /**
     * flags and previewer set how the screen is opened when leaving the previewer.
     */
    public void goToScreenFromPreviewer(Controller.ScreenID screenID, Map<String, Object> params, int flags, LifecycleScreen previewer);
    public void goToScreenWithIntentParams(Controller.ScreenID screenID, Hashtable<String, String> intentParams);
    public void goToScreenFromContext(Controller.ScreenID screenID, Map<String, Object> params, int flags, ScreenContext context);
    /**
     * callback runs once the navigation has been started.
     */
    public void goToScreenFromContextWithCallback(Controller.ScreenID screenID, Map<String, Object> params, int flags, ScreenContext context, Runnable callback);
    public void closeScreen(Controller.ScreenID current);
    public void closeScreens(List<Controller.ScreenID> checked);
    public void goToScreenFromActivity(Controller.ScreenID screenID, Activity payload, Map<String, Object> params);
    public void goToScreenWithSource(Controller.ScreenID screenID, SourceContext src);
    public void goToScreenWithExtras(Controller.ScreenID screenID, Bundle extra);
    /**
     * Resolves the concrete screen class registered for an id.
     */
    public Class<?> getScreenClass(Controller.ScreenID screenId);

    public void showAlert(Activity parent, String title, String message, Runnable confirm, Runnable dismiss);
    void showAlertOnScreen(ScreenContext context, String title, String message, Runnable confirm, Runnable dismiss);
    /**
     * clearTop true closes screens above an existing instance instead of stacking a new one.
     */
    public void startScreen(Class<? extends ScreenContext> screenClass, Bundle extra, boolean clearTop);

    /**
     * setFlags replaces the navigator flags; hasFlag tests one bit of them.
     */
    public void setFlags(int flags);

    public boolean hasFlag(int flag);


    /**
     * Resumes every screen that the navigator has paused.
     */
    void resumeAll();

    /**
     * Tags are a set of strings checked with hasTag, for example by goToScreenWithTags.
     */
    public void removeTag(String tag);
    public void addTag(String tag);
    public boolean hasTag(String tag);

    /**
     * clearAll drops tracked screens, while dismissAll closes open dialogs.
     */
    public void clearAll();

    boolean isPaused();

    public void dismissAll();

    public boolean hasActive();

    public int showShortMessage(ScreenContext context, String message);
    void showToast(ScreenContext contest, String message);
}
