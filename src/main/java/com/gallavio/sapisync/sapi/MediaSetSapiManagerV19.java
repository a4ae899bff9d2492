/*
 * Builds media-set save requests and posts them through the base class. One path shares a list of
 * item ids, using either the caller's description or a count-aware resolved message containing the
 * user's display name. The other path shares an existing label by its name and numeric id. Both
 * wrap the set as {"data": {"set": ...}}, log any exception and return null for it.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.shared.domain.label.LabelLinkResult;
import app.messages.MessageResolver;
import app.db.SourceContext;

import java.util.List;

public class MediaSetSapiManagerV19 extends BaseMediaSetSapiManager {

    private static final String TAG = "MediaSetSapiManager_v19";

    private final MessageResolver messageResolver;
    /**
     * Only read by saveMediaSetForItems when the description is blank, to supply the source name
     * for the generated text.
     */
    private final SourceContext refreshablePlugin;
    private final Configuration configuration;

    public MediaSetSapiManagerV19(SapiHandler handler, MessageResolver aMessageResolver,
                                  Configuration aConfiguration, SourceContext aRefreshablePlugin) {
        super(handler);
        this.messageResolver = aMessageResolver;
        this.configuration = aConfiguration;
        refreshablePlugin = aRefreshablePlugin;
    }

    @Override
    public LabelLinkResult saveMediaSetForItems(List<String> theItems, String theDescription) {
        final String METHOD_NAME = "saveMediaSetForItems";
        // Tracing only happens when AppLogger reports level 3 as loggable.
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG, () -> METHOD_NAME);
        }

        try {
            JSONObject jsonRequest = new JSONObject();

            JSONObject data = new JSONObject();

            JSONObject setRequest = new JSONObject();

            JSONArray itemsRequest = new JSONArray();
            // Ids are added in the order of the given list.
            for (String idItem : theItems) {
                itemsRequest.append(idItem);
            }

            // A blank description leads to a generated one. If refreshablePlugin is null, the
            // IllegalArgumentException is caught below, so the method returns null.
            if (!StringUtils.isBlank(theDescription)) {
                setRequest.put("description", theDescription);
            } else if (refreshablePlugin == null) {
                throw new IllegalArgumentException("refreshablePlugin cannot be null");
            } else {
                // The message is resolved with the source name and the item count, then every
                // ${USER} placeholder in it is replaced with the profile display name.
                String share_via_email_description = messageResolver.getMessageForCount("share_via_email_description", refreshablePlugin.getName(), theItems.size());
                String description = StringUtils.replaceAllOccurrences(share_via_email_description, "${USER}", ProfileHelper.getDisplayName(configuration));
                setRequest.put("description", description);
            }

            setRequest.put("items", itemsRequest);
            data.put("set", setRequest);
            jsonRequest.put("data", data);

            // The catch below covers both request building and anything postMediaSetRequest lets
            // through.
            return postMediaSetRequest(jsonRequest);
        } catch (Exception e) {
            AppLogger.error(TAG, () -> "Error creating the JSON request", e);
        }

        return null;
    }

    @Override
    public LabelLinkResult saveMediaSetForLabel(Label aLabel) {

        final String METHOD_NAME = "saveMediaSetForLabel";
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG, () -> METHOD_NAME);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            JSONObject data = new JSONObject();

            JSONObject setRequest = new JSONObject();
            setRequest.put("description", aLabel.getName());
            // The label guid must be numeric. Otherwise Long.valueOf throws NumberFormatException,
            // which the catch turns into a null result, as it does for a null label.
            setRequest.put("labelid", Long.valueOf(aLabel.getGuid()));

            data.put("set", setRequest);
            jsonRequest.put("data", data);

            return postMediaSetRequest(jsonRequest);
        } catch (Exception e) {
            AppLogger.error(TAG, () -> "Error creating the JSON request", e);
        }

        return null;
    }
}
