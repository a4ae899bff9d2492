/*
 * Turns the result Intent of a label-picking screen into a label action. Each of the two static
 * handlers checks that the required extras are present, then resolves the source context from the
 * plugin id. It converts the item ids from strings to longs and passes them, with the flag read
 * from PARAM_BWS_FORCED, to a handler object. One path adds the items to an existing serialized
 * Label, and the other creates a new label by name. A missing extra or any Exception ends in a
 * logged error, and nothing is returned to the caller.
 */
package com.gallavio.android;

import android.content.Intent;

import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.ScreenContext;

import app.db.SourceContext;

import com.gallavio.util.AppLogger;

import java.util.List;
import java.util.Vector;

public class ActivityResultUtils {

    /**
     * Expects data to carry REFRESHABLE_PLUGIN_ID_PARAM, PARAM_ITEMS_TO_ADD (a string list of
     * numeric ids) and RESULT_LABEL_SELECTED (a serialized Label). The checks run in that order,
     * and each one returns at once, so only the first missing extra is logged.
     */
    public static void handleAddItemsToLabel(Intent data,
                                             ScreenContext background, Controller controller) {
        // The catch turns any Exception into a log entry, so the caller never sees one. This
        // covers a null data Intent, a non-numeric id and a failed cast to Label.
        try {
            // check required params
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                AppLogger.error("ActivityResultUtils", () -> "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot add items to label");
                return;
            }
            if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                AppLogger.error("ActivityResultUtils", () -> "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot add items to label");
                return;
            }
            if (!data.hasExtra("RESULT_LABEL_SELECTED")) {
                AppLogger.error("ActivityResultUtils", () -> "LabelPickerScreen.RESULT_LABEL_SELECTED not found in Intent data. Cannot add items to label");
                return;
            }
            // get the source
            int pluginId = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            // The default 0 passed to getIntExtra is never used, because the presence of the extra
            // was checked above.
            SourceContext refreshablePlugin = controller.getContentStore().getSourceContext(pluginId);
            // determine what label was selected
            Label label = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
            AppLogger.debug("ActivityResultUtils", () -> "Selected label result: " + label);
            // determine what items should be added to the label
            List<String> paramItemsToAdd = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            Vector<Long> itemsToAdd = new Vector<>();
            // Each id string goes through Long.parseLong, so "42" becomes 42L. A single bad entry
            // such as "abc" throws NumberFormatException and aborts the whole call before any item
            // is labeled.
            for (String item : paramItemsToAdd) {
                itemsToAdd.add(Long.parseLong(item));
            }

            // check if BWS is forced
            boolean forceBWS = data.getBooleanExtra("PARAM_BWS_FORCED", false);

            // A new LabelActionsHandler is built on every call from the controller, the source and
            // the screen context, and nothing is kept between calls.
            LabelActionsHandler labeler = new LabelActionsHandler(controller, refreshablePlugin, background);
            labeler.addItemsToLabel(itemsToAdd, label, forceBWS);
        } catch (Exception e) {
            AppLogger.error("ActivityResultUtils", () -> "Error adding items to label", e);
        }
    }

    /**
     * Uses the same validation and id conversion as handleAddItemsToLabel, but the third required
     * extra is RESULT_CREATE_NEW_LABEL, read as the name of the label to create. The work goes to
     * AddToLabelHandler, which receives the screen context when the method is called rather than
     * when it is constructed.
     */
    public static void handleCreateLabelWithItems(Intent data,
                                                  ScreenContext screenContext, Controller controller) {
        try {
            // check required params
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                AppLogger.error("ActivityResultUtils", () -> "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot create new label with items");
                return;
            }
            if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                AppLogger.error("ActivityResultUtils", () -> "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot create new label with items");
                return;
            }
            if (!data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                AppLogger.error("ActivityResultUtils", () -> "LabelPickerScreen.RESULT_CREATE_NEW_LABEL not found in Intent data. Cannot create new label with items");
                return;
            }
            // get the source
            int pluginId = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            SourceContext refreshablePlugin = controller.getContentStore().getSourceContext(pluginId);
            // get the name of the new label that must be created
            String newLabelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
            // determine what items should be added to the label
            List<String> paramItemsToAdd = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            Vector<Long> itemsToAdd = new Vector<>();
            for (String item : paramItemsToAdd) {
                itemsToAdd.add(Long.parseLong(item));
            }
            // check if BWS is forced
            boolean forceBWS = data.getBooleanExtra("PARAM_BWS_FORCED", false);

            AddToLabelHandler labeler = new AddToLabelHandler(refreshablePlugin, controller);
            labeler.addItemsToNewLabelList(itemsToAdd, newLabelName, forceBWS, screenContext);
        } catch (Exception e) {
            AppLogger.error("ActivityResultUtils", () -> "Error creating new label with items", e);
        }
    }

}
