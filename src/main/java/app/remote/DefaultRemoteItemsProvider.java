/*
 * Fetches items from the remote item service as a JSON array. fetchRemoteItems drops blank search
 * field names and takes the ItemRetriever held by the source context. When a shared label is
 * given, it restricts the retriever to that label. It then queries with the search fields plus a
 * fixed list of fields to return. Any failure is logged and turned into a null result.
 */
package app.remote;

import app.db.SourceContext;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultRemoteItemsProvider implements RemoteItemsProvider {
    private final SourceContext storage;

    public DefaultRemoteItemsProvider(SourceContext sourceContext) {
        this.storage = sourceContext;
    }

    @Override
    public JSONArray fetchRemoteItems(List<String> fields, String sharedLabel) {
        JSONArray searchFields = new JSONArray();
        for (String fieldName : fields) {
            if (StringUtils.isNotBlank(fieldName)) {
                searchFields.append(fieldName);
            }
        }

        // Every exception, not only SapiException, is caught, logged and turned into null, so
        // callers must check for null.
        try {
            ItemRetriever.ListResult result = querySapi(searchFields, sharedLabel);
            return result.page.items;

        } catch (Exception exception) {
            AppLogger.error("DefaultRemoteItemsProvider", () -> "Failed to retrieve remote items", exception);
            return null;
        }
    }

    private ItemRetriever.ListResult querySapi(JSONArray fieldsToSearch, String sharedLabel) throws SapiException {
        return newSapiRequest(sharedLabel).getItemsWithQuery(fieldsToSearch, requestedFields());
    }

    private ItemRetriever newSapiRequest(String sharedLabel) {
        ItemRetriever sapiSync = storage.getSapiSyncSource();

        // With a non-blank label, the retriever's item metadata is set to that label and its item
        // keys to an empty list. Because the retriever comes from the source context, these
        // settings are made on that shared object. With a blank or null label it is returned
        // unchanged.
        if (StringUtils.isNotBlank(sharedLabel)) {
            Map<String, String> map = new HashMap<>();
            map.put("shared_labelid", sharedLabel);
            sapiSync.setItemMetadata(map);
            sapiSync.setItemKeys(new ArrayList<>());
        }

        return sapiSync;
    }

    /**
     * Five return fields are always requested and a sixth is added depending on a server feature
     * flag.
     */
    private JSONArray requestedFields() {
        final JSONArray fields = new JSONArray();

        fields.append("creationdate");
        fields.append("thumbnails");
        fields.append("playbackurl");
        fields.append("url");
        fields.append("videometadata");

        // 'clientproperties' is requested only when the server supports that field
        if (FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.CLIENT_PROPERTIES_FIELD_ON_SERVER)) {
            fields.append("clientproperties");
        }

        return fields;
    }
}
