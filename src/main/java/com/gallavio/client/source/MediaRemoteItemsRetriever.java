/*
 * Fetches media items from the server through the generic retriever and, when a fetched item
 * reports changed external services, refreshes those services locally. getLabelNames fixes which
 * item fields are requested, adding two of them only when the server advertises the matching
 * feature. getChanges first lets the superclass fetch the item, then for each service named in its
 * changedServices array it fetches the service, stores it and asks the tracker to update import
 * items for the media types given at construction.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ServiceImportStatusTracker;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {
    /**
     * Same Vector as the mediaTypes constructor argument; it is handed to the tracker on every
     * service update.
     */
    private final Vector<String> serviceNames;
    private final ExternalServiceStore serviceStore;
    private final ServiceImportStatusTracker updater;

    public MediaRemoteItemsRetriever(SapiClient sapiClient,
                                     Vector<String> mediaTypes,
                                     Vector<String> thumbnailSizes,
                                     List<String> extensionNames,
                                     String displayName,
                                     ExternalServiceStore serviceStore,
                                     ServiceImportStatusTracker updater) {
        // The mediaTypes vector is passed for two separate superclass parameters.
        super(
                sapiClient,
                "media",
                displayName,
                mediaTypes,
                mediaTypes,
                thumbnailSizes,
                extensionNames
        );
        this.serviceNames = mediaTypes;
        this.serviceStore = serviceStore;
        this.updater = updater;

        setEnabled(true);
    }

    @Override
    public List<String> getLabelNames() {
        // A fresh list is built on each call, so callers may change it. Seventeen fields are
        // always present, and uploaded and then clientproperties are appended only when their
        // feature checks pass, giving 17 to 19 names.
        List<String> labelNames = new ArrayList<String>();
        labelNames.add("name");
        labelNames.add("url");
        labelNames.add("creationdate");
        labelNames.add("modificationdate");
        labelNames.add("size");
        labelNames.add("exif");
        labelNames.add("playbackurl");
        labelNames.add("etag");
        labelNames.add("thumbnails");
        labelNames.add("folderid");
        labelNames.add("videometadata");
        labelNames.add("audiometadata");
        labelNames.add("transcodingstatus");
        labelNames.add("shared");
        labelNames.add("exported");
        labelNames.add("origin");
        labelNames.add("favorite");

        if (FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            labelNames.add("uploaded");
        }
        if (FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.CLIENT_PROPERTIES_FIELD_ON_SERVER)) {
            labelNames.add("clientproperties");
        }
        return labelNames;
    }

    @Override
    public ItemRetriever.ItemByIdResult getChanges(long id) throws SapiException {
        // A null result, a null item or an item without changedServices is returned untouched.
        ItemRetriever.ItemByIdResult r = super.getChanges(id);
        if (r != null && r.item != null && r.item.changedServices != null){
            try {
                final JSONArray changedServices = r.item.changedServices;
                for (int i = 0; i < changedServices.length(); i++) {
                    // getString may throw JSONException; the catch below then ends the loop, so
                    // services after the bad entry are skipped while r is still returned.
                    final String serviceName = changedServices.getString(i);
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info(MediaRemoteItemsRetriever.class.getSimpleName(),
                                "Service " + serviceName + " has changed");
                    }
                    // A service the store returns as null is skipped without any log entry.
                    final ServiceInfo service = serviceStore.fetchService(serviceName);

                    if (service != null) {
                        if (AppLogger.isLoggable(1)) {
                            AppLogger.info(MediaRemoteItemsRetriever.class.getSimpleName(),
                                    "Saving service: " + service.getDisplayName());
                        }
                        // Each fetched service is upserted and then passed with the media types to
                        // the import tracker; both calls run once per service inside the loop.
                        serviceStore.upsertService(service, false);
                        updater.updateImportItems(service, serviceNames);
                    }
                }
            } catch (JSONException e) {
                AppLogger.error(MediaRemoteItemsRetriever.class.getSimpleName(),
                        "Failed to check updated services", e);
            }
        }
        return r;
    }
}
