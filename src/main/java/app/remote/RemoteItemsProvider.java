/*
 * Fetches remote items as a JSON array for given search fields.
 */
package app.remote;

import com.gallavio.org.json.me.JSONArray;

import java.util.List;

public interface RemoteItemsProvider {
    JSONArray fetchRemoteItems(List<String> fields, String sharedLabel);
}
