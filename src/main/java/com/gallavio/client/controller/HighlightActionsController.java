package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.picoftheday.FeatureUsageObserver;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;
import app.share.ShareIntentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This controller handles actions applicable to highlights such as converting
 * them into albums, moving their contents to another highlight and sharing.
 *
 */
public class HighlightActionsController {

    private SapiHandler sapiHandler;

    /**
     * Stores the converted highlight locally with its new name and default origin.
     *
     * @param action converted highlight
     * @param name updated name
     * @param callback call this callback when the label is saved
     */
    private void saveLabel(final Label action, final String name, final Runnable callback) {
        Controller controller = Controller.getInstance();
        Labels labels = controller.getLabels();
        Table table = labels.getLabelsTable();

        // Assumes the label record exists; a null record would throw here.
        StorageRecord item = labels.getLabelRecord(action.getId());
        item.setField(item.getFieldIndex("origin"), Labels.Origin.DEFAULT.toString());
        item.setField(item.getFieldIndex("name"), name);

        // A failed local update is swallowed, and the saved message and callback still follow.
        try {
            table.open();
            table.update(item);
            table.close();
        } catch (Exception e) {
        }
        EventBus.getInstance().post(new HighlightSavedMessage(labels.getLabelById(action.getId())));
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Moves the contents of one highlight into another one
     *
     * @param action moved highlight
     * @param target new enclosing highlight
     */
    public void moveToLabel(final Label action, final Label target) {
        moveToLabel(action, target, null);
    }

    /**
     * Asynchronously converts a highlight into an album, invoking the
     * callback when done. Does nothing when no connection is available.
     *
     * @param action highlight to convert
     * @param name desired album name
     * @param callback call when done
     */
    public void convertToAlbumAsync(final Label action, final String name, final Runnable callback) {
        // Without a connection nothing runs and the callback is never invoked.
        if (Controller.getInstance().getUiState().isConnectionAvailable()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    convertToAlbumSync(action, name, callback);
                }
            };
            thread.start();
        }
    }

    /**
     * Moves the contents of one highlight into another one and then
     * invoking the callback when done
     *
     * @param action moved highlight
     * @param target new enclosing highlight
     * @param callback call when done
     */
    public void moveToLabel(final Label action, final Label target, final Runnable callback) {
        Controller controller = Controller.getInstance();
        // Source type 2048 is the same one getTargetType() looks up.
        SourceContext type = controller.getContentStore().getSourceByType(2048);
        Vector<Long> newItems = getLabelItemIds(action);
        LabelActionsHandler lactions = new LabelActionsHandler(controller, type, null);
        // Items are added to the target before the source label is deleted, so they are not lost
        // if the later steps fail.
        lactions.addItemsToLabel(newItems, target, false);
        LabelActionsHandler.deleteLabel(action, null, false);
        EventBus.getInstance().post(new HighlightSavedMessage(target));
        // Emits the same usage code 6 as a successful album conversion.
        FeatureUsageObserver.Companion.getObservable().emit(6);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Shares immediately a one-off selection from a highlight.
     *
     * @param label highlight to share, may be null
     */
    public void shareLabel(final Label label, final Context context) {
        if (label != null) {
            Vector<Long> ids = getLabelItemIds(label);
            // Empty highlights share nothing and emit no usage event.
            if (ids.size() > 0) {
                FeatureUsageObserver.Companion.getObservable().emit(5);
                ArrayList<Long> sharedElems = new ArrayList<Long>(ids);
                ShareIntentBuilder builder = ShareIntentBuilder.create(context, Controller.getInstance());
                builder.withMediaIdsAndName(sharedElems, getTargetType(), label.getName());
                builder.build();
            }
        }
    }

    private SourceContext getTargetType() {
        Controller controller = Controller.getInstance();
        return controller.getContentStore().getSourceByType(2048);
    }

    /**
     * Shares immediately a one-off selection from a highlight.
     *
     * @param action highlight to share
     */
    public void shareLabelContents(final Label action, final Context context) {
        Vector<Long> ids = getLabelItemIds(action);
        if (ids.size() > 0) {
            FeatureUsageObserver.Companion.getObservable().emit(4);
            ArrayList<Long> sharedElems = new ArrayList<Long>(ids);
            ShareIntentBuilder builder = ShareIntentBuilder.create(context, Controller.getInstance());
            builder.withMediaIdsAndName(sharedElems, getTargetType(), action.getName());
            builder.build();
        }
    }

    /**
     * Asynchronously converts a highlight into an album.
     *
     * @param action highlight to convert
     * @param name desired album name
     */
    public void convertToAlbum(final Label action, final String name) {
        convertToAlbumAsync(action, name, null);
    }

    /**
     * Invoked by the async process for converting a highlight in SAPI.
     * The callback is only called if the conversion succeeds.
     *
     * @param action highlight to convert
     * @param name desired album name
     * @param callback call when done
     * @return conversion result
     */
    protected boolean convertToAlbumSync(final Label action, final String name, final Runnable callback) {
        AppLogger.debug("HighlightActionsController", "converting highlight into album");
        SapiHandler sapi = getSapiHandler();
        try {
            // The save request uses POST, with the label's guid, the new name and the DEFAULT
            // origin.
            JSONObject res = sapi.query(
                    "label", "save",
                    null, null, buildSaveRequest(action, name), "POST");
            // Success means a response is present and has no "error" key; only then is the local
            // label updated.
            if (res != null && !res.has("error")) {
                // saved on the server, now update the local label
                saveLabel(action, name, callback);
                FeatureUsageObserver.Companion.getObservable().emit(6);
                return true;
            } else if (SapiErrorResponse.hasError(res)) {
                AppLogger.error(
                        "HighlightActionsController",
                        "Unable to convert highlight into album due to error: "
                        + SapiErrorResponse.fromJson(res));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns an intialised SapiHandler instance
     *
     * @return Sapi handler
     */
    protected SapiHandler getSapiHandler() {
        // Built lazily on first use and then reused; this is not synchronised, so concurrent first
        // calls can create two handlers.
        if (sapiHandler == null) {
            Controller controller = Controller.getInstance();
            Configuration conf = controller.getConfiguration();
            sapiHandler = new SapiHandler(conf, conf.createCredentialsProvider());
        }
        return sapiHandler;
    }

    /**
     * Builds save request for a label in SAPI
     */
    private JSONObject buildSaveRequest(
            final Label label, final String name) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", (Object) label.getGuid());
        data.put("name", (Object) name);
        data.put("origin", (Object) Labels.Origin.DEFAULT.toString());
        body.put("data", data);
        return body;
    }

    /**
     *  Returns the list of items that are in this highlight
     *
     * @return list of of item ids
     */
    private Vector<Long> getLabelItemIds(final Label label) {
        Controller controller = Controller.getInstance();
        Labels labels = controller.getLabels();
        List<String> guids = labels.getStore().findItemGuidsByLabelId(Long.valueOf(label.getId()));
        // Guids with no matching media record in the target table are not part of the returned
        // ids.
        return new Vector<Long>(MediaMetadataUtils.getIdsByGuids(guids, getTargetType().getTable()));
    }

}
