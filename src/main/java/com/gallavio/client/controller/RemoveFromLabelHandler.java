/*
 * Shows a toast about items being removed from a label, then asks the label operations to remove
 * them from that label for the bound source. removeItemsFromLabel takes local item ids and
 * converts them to guids through the source table, while removeFromJoinedLabel takes guids
 * directly.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;
import app.messages.MessageResolver;

import java.util.List;
import java.util.Vector;

public class RemoveFromLabelHandler {

    private final SourceContext sourceRepo;
    private final ScreenNavigator messageDisplay;
    private final MessageResolver strings;
    private final LabelOperations labelManager;

    /**
     * Uses the label operations supplied by PlatformLocator.
     */
    public RemoveFromLabelHandler(SourceContext source) {
        this(source, PlatformLocator.getLabelOperations());
    }

    /**
     * Remove items from a label or shared label.
     * @param itemKeys ids of the items to remove
     * @param label label to remove items from
     * @param presenter user interface instance
     */
    public void removeItemsFromLabel(Vector<Long> itemKeys, Label label, ScreenContext presenter) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("RemoveFromLabelHandler",
                    () -> "handleRemoveItemsFromLabel");
        }

        String message;
        // Shared labels use one count-based message. Other labels choose the single or multi
        // variant and fill in ${N}; for example, three ids give multi with ${N} set to 3, and one
        // id gives single.
        if (label.haveBeenShared()) {
            message = strings.getMessageForCount("remove_from_shared_label_adding_toast",
                    sourceRepo.getName(), itemKeys.size());
        } else {
            String messageKey = itemKeys.size() > 1 ? "multi" : "single";
            String sourceName = sourceRepo.getName();
            String parentSourceName = label.getOrigin();
            message = strings.resolveWithFallback("remove_from_label_adding_toast",
                    messageKey, sourceName, parentSourceName);
            message = StringUtils.replaceAllOccurrences(message, "${N}", String.valueOf(itemKeys.size()));
        }
        // Applied after both branches, so every ${LABEL_NAME} placeholder becomes the label's
        // name.
        message = StringUtils.replaceAllOccurrences(message, "${LABEL_NAME}", label.getName());
        // The toast appears before the guid lookup and the removal call, so it is shown even if
        // those steps throw.
        messageDisplay.showToast(presenter, message);

        Vector<String> guids = MediaMetadataUtils.getGuidsByIdVector(itemKeys, sourceRepo.getTable());
        // Label operations are looked up from PlatformLocator at call time here, while
        // removeFromJoinedLabel uses the labelManager field.
        PlatformLocator.getLabelOperations().removeItemsFromLabel(guids, label, sourceRepo.getId());
    }

    public RemoveFromLabelHandler(SourceContext source, LabelOperations labelManager) {
        this.sourceRepo = source;
        // The string resolver and screen navigator are read from Controller.getInstance() when the
        // handler is constructed.
        this.strings = Controller.getInstance().getCoreServices();
        this.messageDisplay = Controller.getInstance().getUiState();
        this.labelManager = labelManager;
    }

    public void removeFromJoinedLabel(List<String> itemsGuidList, Label label, ScreenContext presenter) {
        // Unlike removeItemsFromLabel, no placeholders are replaced and no id-to-guid conversion
        // is done.
        String message = strings.getMessageForCount("remove_from_joined_label_adding_toast",
                sourceRepo.getName(), itemsGuidList.size());
        messageDisplay.showToast(presenter, message);
        labelManager.removeItemsFromLabel(itemsGuidList, label, sourceRepo.getId());
    }
}
