/*
 * Turns user actions on labels (delete, leave, share, rename, collaboration, adding items,
 * merging, removing a share) into confirmation dialogs, toasts and the local and remote updates
 * behind them. Most public entry points first pass isActionAllowed, which needs a connection and a
 * non-null label, and then show a dialog whose positive callback makes the change. Deleting and
 * leaving follow one sequence: mark the record deleted and dirty in Labels, run the caller's
 * callback, post a DELETED LabelsBusMessage, then ask the platform label operations to delete.
 * Static helpers reach shared state through Controller.getInstance(), while instance methods use
 * the injected strings, dialogs, screen and source.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.sapi.MediaSetService;
import com.gallavio.sapisync.sapi.MediaSetServiceFactory;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

import app.db.SourceContext;
import app.messages.MessageResolver;
import app.share.ShareIntentBuilder;

import java.util.List;
import java.util.Vector;

/**
 * Handle most common actions on labels. Transform each actions to UI visible events, such as
 * displaying toasts or alerts.
 */
public class LabelActionsHandler {

    private final Controller controller;

    private final SourceContext source;

    private final ScreenContext screen;

    private final MessageResolver strings;

    private final DialogManager dialogs;

    /**
     * Use {@link #LabelActionsHandler(Controller, SourceContext, ScreenContext, MessageResolver, DialogManager)} instead
     */
    @Deprecated
    public LabelActionsHandler(Controller controller, SourceContext source, ScreenContext screen) {
        // Takes the message resolver from the controller's core services and the dialog manager
        // from the platform scheduler.
        this(controller, source, screen, controller.getCoreServices(), PlatformLocator.getScheduler());
    }

    /**
     * Internal constructor. To use as a Dependency Injection tool, when required.
     */
    public LabelActionsHandler(Controller controller,
                               SourceContext source,
                               ScreenContext screen,
                               MessageResolver strings,
                               DialogManager dialogs) {
        this.controller = controller;
        this.source = source;
        this.screen = screen;
        this.strings = strings;
        this.dialogs = dialogs;
    }

    private static boolean isActionAllowed(Label label) {
        // hasConnection runs first, so the connection check happens even when the label is null.
        return hasConnection() && label != null;
    }

    public void confirmDeleteLabel(Label label, Runnable onConfirm) {
        if (!isActionAllowed(label)) {
            return;
        }

        // The stored record's set_id column holds -1 for a label that is not shared; any other
        // value selects the shared-label warning text.
        final StorageRecord record = Controller.getInstance().getLabels().getLabelRecord(label.getId());
        final int idxName = record.getColumnIndex("set_id");
        final long idValue = record.getLong(idxName).longValue();
        final boolean isSharedLabel = idValue != -1;

        String messageKey = isSharedLabel ? "sourcefilteredview_delete_shared" : "sourcefilteredview_delete";

        String okMessage = "delete_label_confirm_delete";
        // Highlight and face labels get their own text and a discard button; the face check runs
        // last, so a label that is both gets the face text.
        if (label.isHighlight()) {
            messageKey = "sourcefilteredview_delete_highlight";
            okMessage = "common_discard";
        }
        if (label.isFace()) {
            messageKey = "sourcefilteredview_delete_face";
            okMessage = "common_discard";
        }

        // The message is looked up with the source name as fallback context, then ${LABEL_NAME} is
        // replaced with the label's name.
        String message = strings.getFallbackMessage(messageKey, source.getName());
        String finalMessage = StringUtils.replaceAllOccurrences(
                message,
                "${LABEL_NAME}",
                label.getName()
        );
        String key = "delete_label_cancel_delete";
        // Confirming deletes the label and shows a toast; the cancel button has no action, so
        // cancelling changes nothing.
        dialogs.showDialog(screen, null, finalMessage, strings.lookup(okMessage), () -> deleteLabel(label, onConfirm, true), strings.lookup(key), null);
    }

    /**
     * Maps the label type to the word used in the collaboration dialog title: gallery gives the
     * album text, docs gives the set text, and any other type gives an empty string.
     */
    private String getLabelTypeName(Label label) {
        String labelType = label.getLabelType();
        switch (labelType) {
            case "gallery":
                return strings.lookup("share_collaboration_dialog_label_type_album");
            case "docs":
                return strings.lookup("share_collaboration_dialog_label_type_set");
            default:
                return "";
        }
    }

    private void shareLabel(Label label) {
        if (!isActionAllowed(label)) {
            return;
        }

        ShareIntentBuilder builder = ShareIntentBuilder.create(screen.getActivity2(), controller);
        builder.withLabel(label, getShareService());
        builder.build();
    }

    /**
     * A label counts as shared if it has been shared or its origin string differs from
     * Labels.Origin.DEFAULT.
     */
    private boolean isSharedLabel(Label label) {
        return label.haveBeenShared() || !Labels.Origin.DEFAULT.toString().equals(label.getOrigin());
    }

    public void confirmLeaveLabel(Label label, Runnable onConfirm) {
        if (!isActionAllowed(label)) {
            return;
        }

        // The title text is chosen by label type, and the label name then fills ${LABEL_NAME}.
        String title = strings.getMessageWithDetail("message_leave_label", label.getLabelType());
        title = StringUtils.replaceAllOccurrences(
                title,
                "${LABEL_NAME}",
                label.getName());

        Runnable action = () -> leaveLabel(label, onConfirm);
        // The label is left only if the user takes the offered action.
        controller.getUiState().showActionMessage(screen, title, action, null, 0L);
    }


    /**
     * checkConnection is passed the no-connection toast text along with the check.
     */
    public static boolean hasConnection() {
        return Controller.getInstance().getUiState().checkConnection(Controller.getInstance().getCoreServices().lookup("no_connection_toast"));
    }

    /**
     * Makes no connection check of its own; confirmDeleteLabel checks before it shows its dialog.
     * The local deleted and dirty flags are set before onConfirm runs and before the bus message,
     * so listeners reading Labels already see the label as deleted; the platform delete comes
     * last.
     */
    public static void deleteLabel(Label label, Runnable onConfirm, boolean showToast) {
        Labels labelsHandler = Controller.getInstance().getLabels();
        Long id = label.getId();
        labelsHandler.setDeleted(id, true);
        labelsHandler.setDirty(id, true);
        if (onConfirm != null) {
            onConfirm.run();
        }
        BusRegistry.post(new LabelsBusMessage(id, BusMessage.Action.DELETED));
        PlatformLocator.getLabelOperations().deleteLabel(label);
        if (showToast) {
            showDeleteToast(label);
        }
    }

    public static void saveLabel(Label label, SourceContext sourceContext) {
        if (!isActionAllowed(label)) {
            return;
        }

        // The rename goes to the platform label operations together with the id of the given
        // source.
        PlatformLocator.getLabelOperations().renameLabel(label, sourceContext.getId());
    }

    public void updateLabel(Label label) {
        saveLabel(label, source);
    }

    /**
     * The dialog title is resolved from the source name and the label origin. The label is renamed
     * and saved only when the entered text differs from its current name, and saveLabel still
     * returns early without a connection.
     */
    public static void editFaceLabelName(Activity activity, Label label, SourceContext source) {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        final String title = strings.resolveWithFallback("label_view_menu_name_face", new String[]{source.getName(), label.getOrigin()});
        final String actionLabel = strings.lookup("label_view_name_face_dialog_ok");
        final String negativeLabel = strings.lookup("dialog_cancel");
        PlatformLocator.getScheduler().showInputDialog(activity, title, label.getName(), false, actionLabel, newLabelName -> {
            if (!newLabelName.equals(label.getName())) {
                label.setName(newLabelName);
                saveLabel(label, source);
            }
        }, negativeLabel, null);
    }

    public void saveLabelForSource(Long itemId, Label label) {
        if (!isActionAllowed(label)) {
            return;
        }

        // Sets the item with the given id as the label's cover, scoped to this handler's source.
        PlatformLocator.getLabelOperations().setLabelCover(itemId, label, source.getId());
    }

    /**
     * onDone runs on every path: at once when the label is already shared, after enabling
     * collaboration on the positive button, or directly as the negative button's action.
     */
    protected void showCollaborationDialog(Label label, Runnable onDone) {
        if (label.haveBeenShared()) {
            AppLogger.debug("LabelActionsHandler", () -> "label already has been shared, collaborative edit dialog not required");
            onDone.run();
            return;
        }
        PlatformLocator.getScheduler().showDialog(screen, strings.lookup("share_collaboration_dialog_title").replace("$LABEL_TYPE$", getLabelTypeName(label)), strings.lookup("share_collaboration_dialog_msg"), strings.lookup("share_collaboration_dialog_positive"), () -> {
            // flagSetId is false here, so enabling collaboration from this dialog shows no
            // progress toast.
            updateCollaboration(label, true, false);
            onDone.run();
        }, strings.lookup("share_collaboration_dialog_negative"), onDone);
    }

    public void setCollaboration(Label label, boolean collaborate, boolean flagSetId) {
        if (!isActionAllowed(label)) {
            return;
        }

        // The update is not run directly; it goes through IntroduceYourselfUtil with code 125 and
        // params for the label type.
        Runnable runnable = () -> updateCollaboration(label, collaborate, flagSetId);
        IntroduceYourselfUtil.create()
                .show(screen, 125, runnable, IntroduceYourselfUtil.actionOnLabelParams(label.getLabelType()));
    }

    private void updateCollaboration(Label label, boolean collaborate, boolean flagSetId) {
        // The connection is checked again because this can run later, from a dialog or the
        // introduce flow.
        if (!isActionAllowed(label)) {
            return;
        }

        if (flagSetId) {
            if (collaborate) {
                MessageHelper.showKeyedMessage(strings.lookup("enabling_collaboration_label_toast"));
            } else {
                MessageHelper.showKeyedMessage(strings.lookup("disabling_collaboration_label_toast"));
            }
        }
        // The server update runs on a new thread. On failure it publishes a permanent error
        // notification whose title matches the direction (enabling or disabling); a success shows
        // nothing more here.
        new Thread(() -> {
            try {
                getLabelService().updateLabel(label, collaborate);
            } catch (Exception e) {
                String error = collaborate ? strings.lookup("enabling_collaboration_label_toast_error") : strings.lookup("disabling_collaboration_label_toast_error");
                ErrorNotification.create(error,
                        strings.lookup("enable_disable_collaboration_detail_error"),
                        ErrorNotification.PersistenceType.PERMANENT
                ).publish();
            }
        }).start();
    }

    /**
     * Overridable so another LabelSource can be supplied.
     */
    protected LabelSource getLabelService(){
        return CollaborativeLabelsManager.create();
    }

    public void confirmShareLabel(Label label) {
        if (!isActionAllowed(label)) {
            return;
        }

        // Sharing runs in order: collaboration dialog, then IntroduceYourselfUtil with code 126,
        // then shareLabel, which checks the connection again.
        showCollaborationDialog(label, () -> {
            Runnable action = () -> shareLabel(label);
            IntroduceYourselfUtil.create().show(screen, 126, action, IntroduceYourselfUtil.actionOnLabelParams(label.getLabelType()));
        });
    }

    protected MediaSetService getShareService() {
        return MediaSetServiceFactory.create(source).build();
    }

    public void addItemsToLabel(Vector<Long> items, Label label, boolean bwsForced) {
        if (!isActionAllowed(label)) {
            return;
        }

        // An id of -1 skips the lookup and sends the label as given; any other id loads the stored
        // copy through a new Labels.
        if (label.getId() != -1) {
            Labels labels = new Labels();
            Label storedLabel = labels.getLabelById(label.getId());
            // Shared labels go through IntroduceYourselfUtil first; the type passed there is read
            // from the argument, while the stored copy is what gets the items.
            if (isSharedLabel(storedLabel)) {
                String labelType = label.getLabelType();
                Runnable runnable = () -> sendItemsToLabel(items, storedLabel, bwsForced);
                IntroduceYourselfUtil.create()
                        .show(screen, 128, runnable, IntroduceYourselfUtil.actionOnLabelParams(labelType));
                return;
            }
            // For a label that is not shared, the stored copy replaces the argument before
            // sending.
            label = storedLabel;
        }
        sendItemsToLabel(items, label, bwsForced);
    }

    private void sendItemsToLabel(Vector<Long> items, Label label, boolean bwsForced) {
        if (!isActionAllowed(label)) {
            return;
        }

        new AddToLabelHandler(this.source, controller).addItemsToLabel(items, label, bwsForced, this.screen);
    }

    public void mergeLabels(List<Long> labelIds, Long targetLabelId) {
        // No connection check happens here; LabelMergeTask does the merge asynchronously.
        LabelMergeTask labelMergeTask = new LabelMergeTask(labelIds, targetLabelId);
        labelMergeTask.mergeLabelsAsync();
    }

    public void removeShare(Label label) {
        removeShare(label, null);
    }

    public void removeShare(Label label, Runnable onConfirm) {
        if (!isActionAllowed(label)) {
            return;
        }

        Runnable action = () -> {
            // The source is cast to BaseSyncSource, so this handler must have been built with one
            // for the removal to run.
            new ExternalServiceHandler(controller)
                    .removeShare(label, (BaseSyncSource) source);

            AnalyticsExtras analyticsExtras = new AnalyticsExtras();
            String sourceName = source.getName();
            // Only gallery, music and files set the ITEM extra; any other source name logs
            // REMOVE_SHARE with no item.
            switch (sourceName) {
                case "gallery":
                    analyticsExtras.setValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_GALLERY);
                    break;
                case "music":
                    analyticsExtras.setValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_MUSIC);
                    break;
                case "files":
                    analyticsExtras.setValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_FILES);
                    break;
            }

            AnalyticsRegistry.monitor.logEventWithExtras(Event.REMOVE_SHARE, analyticsExtras);

            if (onConfirm != null) {
                onConfirm.run();
            }
        };
        // The removal message puts the label's name in place of ${ALBUM_NAME}.
        String str = strings.lookup("share_label_remove_message");
        String cancelRemoveText = StringUtils.replaceAllOccurrences(
                str,
                "${ALBUM_NAME}",
                label.getName()
        );
        str = strings.lookup("share_label_remove_action");
        String cancelCancelText = strings.lookup("dialog_cancel");
        // The action button uses the share_label_remove_action text; the cancel button has no
        // action.
        controller.getUiState().showActionDialog(screen, cancelRemoveText, action, str, null, cancelCancelText, 0L);
    }

    /**
     * Deletes the label locally and notifies its removal.
     *
     * @param label      the label to be deleted
     * @param onComplete the action to do on complete
     */
    public static void leaveLabel(Label label, Runnable onComplete) {
        // Unlike deleteLabel, it always shows a toast, here the leave toast.
        deleteLabelLocally(label);
        if (onComplete != null) {
            onComplete.run();
        }
        BusRegistry.post(new LabelsBusMessage(label.getId(), BusMessage.Action.DELETED));
        PlatformLocator.getLabelOperations().deleteLabel(label);
        showLeaveToast(label);
    }


    public static Long deleteLabelLocally(Label label) {
        return setLabelDeleted(label, true);
    }

    /**
     * The dirty flag is set whether deleted is true or false, so restoring a label is marked as
     * changed too. Returns the label id.
     */
    public static Long setLabelDeleted(Label label, boolean deleted) {
        Labels labelsHandler = Controller.getInstance().getLabels();
        Long id = label.getId();
        labelsHandler.setDeleted(id, deleted);
        labelsHandler.setDirty(id, true);
        return id;
    }

    private static void showLeaveToast(Label label) {
        final String leaveLabelToast = Controller.getInstance().getCoreServices().getMessageWithDetail("leave_label_toast", label.getLabelType());
        Controller.getInstance().getUiState().showToast(
                StringUtils.replaceAllOccurrences(
                        leaveLabelToast,
                        "${LABEL_NAME}",
                        label.getName())
        );
    }

    private static void showDeleteToast(Label label) {
        // The fallback keys are always gallery and the label's origin, whatever this handler's
        // source is.
        final String lookup = Controller.getInstance().getCoreServices().resolveWithFallback("delete_label_toast", new String[]{"gallery", label.getOrigin()});
        Controller.getInstance().getUiState().showToast(
                StringUtils.replaceAllOccurrences(lookup,
                        "${LABEL_NAME}",
                        label.getName()
                )
        );
    }
}
