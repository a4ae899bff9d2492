/*
 * Sends one merge request for a fixed list of label ids, optionally naming the label they merge
 * into, then applies the outcome locally. mergeLabels posts the built body through a lazily
 * created SapiHandler; on a data reply it marks every listed label except the kept one as deleted,
 * then hands the reply data to the selection data. Error replies and exceptions end in a message
 * shown to the user, and mergeLabelsAsync runs the same path on an io thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages the label merge operation.
 * Creates and sends the request to the backend, and handles the response.
 */
class LabelMergeTask {

    private SapiHandler sapiHandler;
    private final List<Long> labelIds;
    private final Long targetLabelId ;

    public LabelMergeTask(List<Long> labelIds, Long targetLabelId) {
        this.labelIds = labelIds;
        this.targetLabelId = targetLabelId;
    }

    /**
     * Builds the body of the merge request.
     */
    private JSONObject buildMergeRequest() {
        JSONObject request = new JSONObject();
        try {
            JSONObject dataJsonObject = new JSONObject();

            Vector<Long> labelIdsJsonArray = new Vector<Long>(labelIds);
            dataJsonObject.put("labelids", labelIdsJsonArray);

            if (targetLabelId != null) {
                dataJsonObject.put("to", targetLabelId);
            }
            request.put("data", dataJsonObject);
        } catch (JSONException ex) {
            AppLogger.error("LabelMergeTask", "error creating json object");
        }
        return request;
    }
    

    /**
     * handles the response from the merge label operation:
     * removes the merged source labels locally and passes
     * the response data to the label merge handler
     * @param response
     * @throws Exception
     */
    protected void handleMergeResponse(JSONObject response) throws Exception {
        JSONObject data = response.getJSONObject("data");
        // The kept label comes from the reply's labelid, not from targetLabelId, so a merge sent
        // without a to field still learns which label survived.
        String targetLabelId = data.getString("labelid");

        List<Long> labelsToDelete = new ArrayList<Long>(this.labelIds.size()-1);

        for (Long sourceLabelId : this.labelIds){
            // For labelIds [3, 7, 9] and a reply labelid of "7", labels 3 and 9 are deleted; a
            // labelid that does not parse as a number throws here, and mergeLabels shows the
            // generic error.
            if (!sourceLabelId.equals(Long.valueOf(targetLabelId))) {
                labelsToDelete.add(sourceLabelId);
            }
        }

        removeLocalLabels(labelsToDelete);

        Controller.getInstance().getSelectionData().createLabel(data);
    }

    protected SapiHandler getSapiHandler() {
        // Created on first use and reused for later requests from this task; subclasses can supply
        // another by overriding createSapiHandler.
        if (sapiHandler == null) {
            sapiHandler = createSapiHandler();
        }
        return sapiHandler;
    }

    /**
     * Sends the merge request to the backend and processes the response.
     */
    public void mergeLabels() {
        try {
            JSONObject request = buildMergeRequest();

            JSONObject response = getSapiHandler().query("label", "merge", null, null, request, "POST");
            // A reply holding data counts as success even if it also carries an error; a reply
            // with neither is silently ignored.
            if (response.has("data")) {
                handleMergeResponse(response);
            } else if (SapiErrorResponse.hasError(response)) {
                SapiErrorResponse error = SapiErrorResponse.fromJson(response);

                String message = Controller.getInstance().getCoreServices().getErrorMessage(error.getCode(), "merge_labels");
                Controller.getInstance().getUiState().showMessage(message);
            }
        } catch (Exception e) {
            // Covers request failures and anything thrown while applying the reply, including
            // after some local labels were already deleted.
            Controller.getInstance().getUiState().showMessage(Controller.getInstance().getCoreServices().getGenericErrorMessage("merge_labels"));
        }
    }

    /**
     * Merges labels in a background thread and processes the response.
     */
    public void mergeLabelsAsync() {
        // The subscription is not kept, and since mergeLabels catches its own exceptions, the
        // error handler only sees what escapes it.
        Completable.fromAction( () -> mergeLabels() )
                .subscribeOn( Schedulers.io() )
                .subscribe( DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }

    private void removeLocalLabels(List<Long> labelsToDelete) {
        Labels labels = Controller.getInstance().getLabels();
        for (Long labelIdToDelete: labelsToDelete){
            // Local labels are matched by guid against the id's decimal string; ids with no local
            // label are skipped.
            Label label = labels.getLabelByGuid(labelIdToDelete.toString());
            if (label!=null) {
                labels.setDeleted(label.getId(), true);
            }
        }
    }

    protected SapiHandler createSapiHandler() {
        Configuration config = Controller.getInstance().getConfiguration();
        return new SapiHandler(config, config.createCredentialsProvider());
    }

}
