/*
 * Lists highlight labels from source 2048 whose origin is FLASHBACK or EVENT, and offers share,
 * move, convert and discard actions on them. A move or convert takes two steps: beginLabelPick
 * stores the label and opens the picker, then confirmLabel or confirmLabelName acts on that stored
 * label and clears it. cancelLabelPick only clears it.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.SelectionView;

import java.util.HashMap;
import java.util.Map;

public class HighlightsLabelController extends LabelsViewController {

    private Label currentLabel;

    public HighlightsLabelController(SelectionView view, ScreenContext context,
                                     FamilyHubCallback callback) {
        super(view,
                Controller.getInstance().getContentStore().getSource(2048),
                Controller.getInstance(),
                context,
                new String[] { Labels.Origin.FLASHBACK.toString(), Labels.Origin.EVENT.toString() },
                "created",
                false,
                callback);
    }

    @Override
    public String getEmptyTitle() {
        return Controller.getInstance().getCoreServices().lookup("highlights_empty_view_title");
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getEmptyText() {
        return Controller.getInstance().getCoreServices().lookup("highlights_empty_view_text");
    }

    @Override
    public boolean isEmptyAndOnline() {
        // Always false, so this screen never reports the empty-and-online state.
        return false;
    }

    public void shareLabel(Label label, Context context) {
        new HighlightActionsController().shareLabel(label, context);
    }

    public void shareLabelContents(Label label) {
        new HighlightActionsController().shareLabelContents(label, screenContext.getActivity2());
    }

    public void beginLabelPick(Label label) {
        currentLabel = label;
        openLabelPicker(label);
    }

    /**
     * The picker gets request code 123 and the label name as default album name; screenContext
     * must be a LifecycleScreen or the cast throws ClassCastException.
     */
    private void openLabelPicker(Label label) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        params.put("PARAM_DEFAULT_ALBUM_NAME", label.getName());
        Controller.getInstance().getUiState().showScreenForResult(
                Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, 123, (LifecycleScreen) screenContext);
    }

    public void confirmLabel(Label label) {
        // The argument is the destination chosen in the picker, and the stored currentLabel is the
        // highlight moved into it.
        new HighlightActionsController().moveToLabel(currentLabel, label);
        currentLabel = null;
    }

    public void confirmLabelName(String name) {
        // The stored highlight is converted using the name the user entered.
        new HighlightActionsController().convertToAlbum(currentLabel, name);
        currentLabel = null;
    }

    public void cancelLabelPick() {
        // With the stored label dropped, a later confirm acts on null.
        currentLabel = null;
    }

    /**
     * The label is removed locally first; undo only clears the deleted flag, while the other
     * callback commits the deletion through commitDiscard.
     */
    public static void showDiscardUndo(Label selected, ScreenContext context) {
        LabelActionsHandler.deleteLabelLocally(selected);
        Controller.getInstance().getUiState().showUndoMessage(
                context,
                Controller.getInstance().getCoreServices().lookup("highlights_discarded"),
                Controller.getInstance().getCoreServices().lookup("highlights_undo_action"),
                () -> LabelActionsHandler.setLabelDeleted(selected, false),
                () -> commitDiscard(selected, false));
    }

    public static void commitDiscard(Label selected, boolean showToast) {
        // Deletes for good through LabelActionsHandler with a null second argument; the undo path
        // passes showToast as false.
        LabelActionsHandler.deleteLabel(selected, null, showToast);
    }
}
