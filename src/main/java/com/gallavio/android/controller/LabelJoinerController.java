/*
 * Asks the user whether to join a shared label and carries out the answer. The constructor creates
 * a JoinLabelAsyncTask for the shared label id, with this controller as observer, and fills in the
 * texts from the message resolver. Accepting runs the task, disables the widget and clears the
 * join global properties. Declining only does the last two. When the task reports back, a
 * successful join opens a screen chosen from the category derived from labelSourceTypes, and
 * anything else shows a keyed message.
 */
package com.gallavio.android.controller;

import android.os.Bundle;
import android.view.View;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.JoinLabelAsyncTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MessageHelper;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import java.util.Arrays;

public class LabelJoinerController extends JoinerWidgetController implements JoinLabelAsyncTask.LabelJoinObserver {

    private String labelName;
    private String labelSourceTypes;
    private final JoinLabelAsyncTask joinTask;

    public LabelJoinerController(View rootView, String sharedLabelId) {
        super(rootView);
        // An AsyncTask can be executed only once, so this single task allows only one join per
        // controller.
        joinTask = JoinLabelAsyncTask.create(sharedLabelId, this);
        refreshTexts();
    }

    public static LabelJoinerController create(View rootView, String sharedLabelId) {
        return new LabelJoinerController(rootView, sharedLabelId);
    }

    private static AndroidDisplayManager getDisplayManager() {
        return (AndroidDisplayManager) Controller.getInstance().getUiState();
    }

    /**
     * Removes the stored join token, label name and source types from the global properties.
     */
    private void clearJoinExtras() {
        Controller.getInstance();
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
        Controller.getInstance();
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
        Controller.getInstance();
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
    }

    private void refreshTexts() {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        String token = strings.lookup("label_join_question");
        // Substitutes the label name into the question. For example, "Join ${LABEL_NAME}?" with
        // labelName "Trip" becomes "Join Trip?".
        token = StringUtils.replaceAllOccurrences(token, "${LABEL_NAME}", labelName);
        setToken(token);
        setName(strings.lookup("label_accept_join"));
        setSourceTypes(strings.lookup("label_decline_join"));
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
        refreshTexts();
    }

    public void setLabelSourceTypes(String sourceTypes) {
        // This is only stored here. It is read when the join completes, so it must be set before
        // then to pick the right screen or message.
        this.labelSourceTypes = sourceTypes;
    }

    @Override
    protected Runnable createFallbackAction() {
        return () -> {
            setEnabled(false);
            clearJoinExtras();
        };
    }

    @Override
    protected Runnable createAction(String labelName) {
        return () -> {
            // The task runs asynchronously and its result arrives in onJoinCompleted. Meanwhile
            // the widget is disabled and the extras are cleared at once.
            joinTask.execute(new Void[0]);
            setEnabled(false);
            clearJoinExtras();
        };
    }

    @Override
    public void onJoinCompleted(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result, Label joinedLabel) {
        // An OK result with a null label falls through to handleJoinResult. Since it is not
        // LabelOwner, that shows the generic failure message.
        if (result.equals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.OK) && joinedLabel != null) {
            openJoinedLabel(joinedLabel);
        } else {
            handleJoinResult(result);
        }
    }

    private void handleJoinResult(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result) {
        if (result.equals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.LabelOwner)) {
            // The message key gets a category suffix, e.g. "docs" gives
            // "join_own_label_toast__docs". Blank source types use the plain key.
            String message = StringUtils.isBlank(labelSourceTypes) ? "join_own_label_toast" :
                    "join_own_label_toast__" + Labels.categoryFromTypes(Arrays.asList(StringUtils.splitByChars(labelSourceTypes, ",")));
            MessageHelper.showKeyedMessage(message);
        } else {
            MessageHelper.showKeyedMessage("label_join_failed_message");
        }
    }

    private void openJoinedLabel(Label joinedLabel) {
        try {
            // Any exception in this block, such as a null category making the String switch throw
            // NullPointerException, is logged and not propagated.
            String category = Labels.categoryFromTypes(Arrays.asList(StringUtils.splitByChars(labelSourceTypes, ",")));

            switch (category) {
                case "docs":
                    // Document labels open the set collection screen with origin, id and name.
                    // Gallery labels also pass item count and cover id to the album screen.
                    final Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    bundle.putString("EXTRA_LABEL_ID", joinedLabel.getGuid());
                    bundle.putString("EXTRA_LABEL_NAME", joinedLabel.getName());
                    getDisplayManager().showScreen(Controller.ScreenID.SET_COLLECTION_SCREEN_ID, bundle);
                    break;
                case "gallery":
                    Bundle bundleAlbum = new Bundle();
                    bundleAlbum.putString("EXTRA_LABEL_NAME", joinedLabel.getName());
                    bundleAlbum.putString("EXTRA_LABEL_ID", joinedLabel.getGuid());
                    bundleAlbum.putInt("EXTRA_ALBUM_ITEMS_COUNT", joinedLabel.getItemsCount());
                    bundleAlbum.putLong("EXTRA_ALBUM_COVER_ID", joinedLabel.getCoverId());
                    bundleAlbum.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    getDisplayManager().showScreen(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, bundleAlbum);
                    break;
                default:
                    // For any other category, nothing opens and only an error is logged.
                    AppLogger.error("AndroidLabelJoinerController", "Unsupported sourceTypes: " + labelSourceTypes);
            }
        } catch (Exception e) {
            AppLogger.error("AndroidLabelJoinerController", "Failed to handle label join action", e);
        }
    }
}
