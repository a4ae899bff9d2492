/*
 * Fetches the account storage quota from the server, saves it in the configuration and announces
 * it to observers. refreshQuota drives the flow. fetchQuota queries media get-storage-space with
 * softdeleted=true and picks a parser by whether the response data has a nolimit key. saveQuota
 * then writes the four fields, schedules a save and publishes through QuotaNotifier. loadQuota
 * rebuilds a Quota from the saved fields, and clearQuota resets them without publishing.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Prefere using the {@link QuotaNotifier} in order to listen for the events
 */
public class QuotaHandler {
    private final Configuration configuration;
    private final SapiHandler sapiHandler;

    public QuotaHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
        this.configuration = configuration;
    }
    
    /**
     * Parses a quota that may be unlimited from the "data" object of a server response.
     */
    private Quota parseStorageQuota(JSONObject data) throws JSONException {
        boolean isUnlimited = data.getBoolean("nolimit");
        long storageUsed    = data.getLong("used");
        long softDeleted    = data.getLong("softdeleted");
        // An unlimited account gets -1 as its quota and the quota key is never read. Callers must
        // check isUnlimited before they use getQuota.
        long storageQuota   =  isUnlimited ? -1L :data.getLong("quota");
        return new Quota( storageQuota, storageUsed, softDeleted, isUnlimited);
    }

    private Quota fetchQuota() throws Exception {
        // APIs to get quota size properties
        Vector<String> qps = new Vector<>();
        qps.add("softdeleted=true");
        JSONObject items = callSapi("media", "get-storage-space", qps, null, null, "GET");
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
            return null;
        } else if (items != null) {
            JSONObject data = items.getJSONObject("data");
            if (data != null) {
                // A response without nolimit goes to parseLegacyQuota, which derives used from
                // free. A response with nolimit goes to parseStorageQuota.
                boolean isLiveQuota = data.has("nolimit") == false;
                if (isLiveQuota) {
                    return parseLegacyQuota(data);
                } else {
                    return parseStorageQuota(data);
                }
            } else {
                AppLogger.error("AccountQuotaHandler", () -> "Cannot find account quota in server response");
                return null;
            }
        } else {
            return null;
        }
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * Fetching, saving and publishing happen in that order on the calling thread. The Quota
     * returned is the one that was just published.
     */
    public Quota refreshQuota() throws Exception {
        Quota quota = fetchQuota();
        saveQuota(quota);
        return quota;
    }

    /**
     * Reads back the values that saveQuota wrote. After clearQuota, this gives a quota, used and
     * soft-deleted size of -1 and a limited account.
     */
    public Quota loadQuota () {
        return new Quota( configuration.getOldSpaceQuota(),
                          configuration.getOldSpaceUsed(),
                          configuration.getOldSpaceSoftDelete(),
                          configuration.isOldSpaceUnlimited());
    }

    /**
     * Every field of quota is read, so the argument must not be null. Observers are notified only
     * after the save has been scheduled.
     */
    public void saveQuota(Quota quota) {
        configuration.setOldSpaceQuota(quota.getQuota());
        configuration.setOldSpaceSoftDelete(quota.getSoftDeleted());
        configuration.setOldSpaceUsed(quota.getUsed() );
        configuration.setOldSpaceUnlimited(quota.isUnlimited());
        configuration.scheduleSave();
        QuotaNotifier.getInstance().publish(quota);
    }

    /**
     * Unlike saveQuota, this publishes nothing, so observers keep the last Quota they received.
     */
    public void clearQuota() {
        configuration.setOldSpaceQuota(-1);
        configuration.setOldSpaceSoftDelete(-1);
        configuration.setOldSpaceUsed(-1);
        configuration.setOldSpaceUnlimited(false);
        configuration.scheduleSave();
    }

    private JSONObject callSapi(String api, String action, Vector<String> queryParameters,
                              Hashtable<String, String> headers, JSONObject jsonParameters, String httpMethod) throws Exception {
        return sapiHandler.query(api, action, queryParameters, headers, jsonParameters, httpMethod);
    }

    /**
     * Always throws. The response content is never inspected, so every server error becomes
     * SapiException.Unknown.
     */
    private void throwError(JSONObject items) throws SapiException {
        AppLogger.error("AccountQuotaHandler", () -> "Error in sapi call");
        throw new SapiException.Unknown();
    }

    /**
     * Parses a quota from the "quota", "free" and "softdeleted" fields of a server response.
     */
    private Quota parseLegacyQuota(JSONObject authMessage) throws JSONException {
        long quota = authMessage.getLong("quota");
        long free = authMessage.getLong("free");
        long softDeleted = authMessage.getLong("softdeleted");
        return new Quota(quota, free, softDeleted);
    }
}
