/*
 * Converts service descriptions between three forms: the server's JSON, ServiceInfo objects, and
 * rows of the local external services table. fromJson serves ExternalServiceHandler, while
 * fromRecord and toRecord serve ExternalServiceStore. fromRecord and toRecord pair each
 * ServiceInfo field with the same column in both directions. Booleans are stored as 1 or 0 longs,
 * and list fields as one string joined with the ASCII unit separator.
 */
package com.gallavio.client.services;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtils;

import java.util.Vector;

public class ServiceMapper {
    /**
     * Creates a new service from the given JSON object
     * @param obj
     * @return ServiceInfo
     * @throws JSONException
     */
    public static ServiceInfo fromJson(JSONObject obj) throws JSONException {
        ServiceInfo m = new ServiceInfo();
        // JSON keys differ from both column and setter names; for example, hasalbums feeds
        // setEnabled, which toRecord writes to has_albums. A missing string key takes optString's
        // default instead of failing.
        m.setServiceKey(obj.optString("servicename"));
        m.setDisplayName(obj.optString("displayname"));
        m.setAccountName(obj.optString("accountname"));
        m.setUrl(obj.optString("authurl"));
        m.setIconUrl(obj.optString("authtype"));
        m.setDescription(obj.optString("lastuseditemprivacy"));
        m.setCategory(obj.optString("apikey"));

        // Boolean fields are set only when their key is present, so a missing key leaves the
        // ServiceInfo default.
        if (obj.has("hasalbums")) {
            m.setEnabled(obj.getBoolean("hasalbums"));
        }
        if (obj.has("hasprivacy")) {
            // required is set only when both hasprivacy and itemprivacy are present; for example,
            // hasprivacy alone leaves it unset.
            if (obj.has("itemprivacy")) {
                m.setRequired(obj.getBoolean("hasprivacy"));
            }
        }
        if (obj.has("supportrecipients")) {
            m.setHidden(obj.getBoolean("supportrecipients"));
        }
        if (obj.has("authorized")) {
            m.setAutoStart(obj.getBoolean("authorized"));
        }
        if (obj.has("itemattributes")) {
            JSONArray attributes = obj.getJSONArray("itemattributes");
            for (int i=0;i<attributes.length();i++) {
                m.addAllowedType(attributes.getString(i));
            }
        }

        if (obj.has("sources")) {
            JSONArray sources = obj.getJSONArray("sources");
            for (int i=0;i<sources.length();i++) {
                m.addExcludedType(sources.getString(i));
            }
        }
        if (obj.has("enabledimportsources")) {
            JSONArray sources = obj.getJSONArray("enabledimportsources");
            for (int i=0;i<sources.length();i++) {
                m.addPermission(sources.getString(i));
            }
        }
        if (obj.has("itemprivacy")) {
            JSONArray types = obj.getJSONArray("itemprivacy");
            for (int i=0;i<types.length();i++) {
                m.addSupportedType(types.getString(i));
            }
        }
        if (obj.has("exportmultiple")) {
            m.setVisibleInMenu(obj.getBoolean("exportmultiple"));
        }
        if (obj.has("connectionerror")) {
            m.setReady(obj.getBoolean("connectionerror"));
        }
        // A missing available key counts as true, the same default that addAvailableColumn gives
        // to existing rows.
        if(obj.has("available")){
            m.setLocalOnly(obj.getBoolean("available"));
        } else {
            m.setLocalOnly(true);
        }
        // This import status is the value activateImport compares with importing.
        m.setAuthority(obj.optString("importstatus"));
        // A missing importdate gives 0, the same value readLong returns for a null column.
        m.setLastSyncTime(obj.optLong("importdate", 0L));
        if (obj.has("albumattributes")) {
            JSONArray items = obj.getJSONArray("albumattributes");
            for (int i=0;i<items.length();i++) {
                m.addMimeType(items.getString(i));
            }
        }
        if (obj.has("albumprivacy")) {
            JSONArray items = obj.getJSONArray("albumprivacy");
            for (int i=0;i<items.length();i++) {
                m.addExcludedItem(items.getString(i));
            }
        }
        return m;
    }

    public static ServiceInfo fromRecord(StorageRecord record) {
        ServiceInfo m = new ServiceInfo();
        // Each column is found by name through indexOf, so the order of columnNames does not
        // matter here.
        m.setServiceKey(readString(record,"name"));
        m.setDisplayName(readString(record,"display_name"));
        m.setAccountName(readString(record,"account_name"));
        m.setUrl(readString(record,"authUrl"));
        m.setIconUrl(readString(record,"authType"));
        m.setCategory(readString(record,"api_key"));
        m.setDescription(readString(record,"last_used_item_privacy_type"));
        m.setEnabled(readBoolean(record,"has_albums"));
        m.setRequired(readBoolean(record,"has_privacy"));
        m.setHidden(readBoolean(record,"supports_recipients"));
        m.setVisibleInMenu(readBoolean(record,"supports_export_multiple"));
        m.setAutoStart(readBoolean(record,"authorized"));
        m.setReady(readBoolean(record,"connection_error"));
        m.setLocalOnly(readBoolean(record,"available"));
        m.setAuthority(readString(record,"import_status"));
        m.setLastSyncTime(readLong(record,"last_import_date"));
        m.setAllowedTypes(splitList(readString(record,"item_attributes")));
        m.setExcludedTypes(splitList(readString(record,"item_sources")));
        m.setPermissions(splitList(readString(record,"import_sources")));
        m.setSupportedTypes(splitList(readString(record,"item_privacy_types")));
        m.setExcludedItems(splitList(readString(record,"album_privacy")));
        m.setMimeTypes(splitList(readString(record,"album_attributes")));
        return m;
    }

    public static void toRecord(StorageRecord r, ServiceInfo service) {
        r.setValue(r.indexOf("name"), service.getServiceKey());
        r.setValue(r.indexOf("display_name"), service.getDisplayName());
        r.setValue(r.indexOf("account_name"), service.getAccountName());
        r.setValue(r.indexOf("authUrl"), service.getUrl());
        r.setValue(r.indexOf("authType"), service.getIconUrl());
        r.setValue(r.indexOf("api_key"), service.getCategory());
        r.setValue(r.indexOf("last_used_item_privacy_type"), service.getDescription());
        r.setValue(r.indexOf("has_albums"), service.isEnabled() ? 1L : 0L);
        r.setValue(r.indexOf("has_privacy"), service.isRequired() ? 1L : 0L);
        r.setValue(r.indexOf("supports_recipients"), service.isHidden() ? 1L : 0L);
        r.setValue(r.indexOf("supports_export_multiple"), service.isVisibleInMenu() ? 1L : 0L);
        r.setValue(r.indexOf("authorized"), service.isAutoStart() ? 1L : 0L);
        r.setValue(r.indexOf("connection_error"),  service.isReady() ? 1L : 0L);
        // Writes 1 when localOnly is true and 0 otherwise, the same encoding as the other flags.
        r.setValue(r.indexOf("available"), !service.isLocalOnly()? 0L : 1L);

        r.setValue(r.indexOf("import_status"), service.getAuthority());
        r.setValue(r.indexOf("last_import_date"), service.getLastSyncTime());
        // Each list is flattened to one string. A null or empty list is stored as an empty string,
        // which splitList later reads back as null rather than an empty list.
        String list = joinList(service.getAllowedTypes());
        r.setValue(r.indexOf("item_attributes"), list);
        list = joinList(service.getExcludedTypes());
        r.setValue(r.indexOf("item_sources"), list);
        list = joinList(service.getPermissions());
        r.setValue(r.indexOf("import_sources"), list);
        list = joinList(service.getSupportedTypes());
        r.setValue(r.indexOf("item_privacy_types"), list);
        list = joinList(service.getExcludedItems());
        r.setValue(r.indexOf("album_privacy"), list);
        list = joinList(service.getMimeTypes());
        r.setValue(r.indexOf("album_attributes"), list);
    }


    private static boolean readBoolean (StorageRecord record, String column) {
        int index = record.indexOf(column);
        // True only for a stored value of exactly 1; a null column, 0 or any other number reads as
        // false.
        return (!record.isNull(index) && record.getLong(index) == 1);
    }

    private static String readString(StorageRecord record, String column) {
        String result = null;
        int index = record.indexOf(column);
        // A null column gives null, not an empty string.
        if (!record.isNull(index))
            result = record.getString(index);

        return result;
    }

    private static long readLong(StorageRecord record, String column) {
        long result = 0;
        int index = record.indexOf(column);
        if (!record.isNull(index))
            result = record.getLong(index);

        return result;
    }

    // Entries are separated by the ASCII "Unit Separator" character (US \x1F)
    private static Vector<String> splitList(String str) {
        Vector<String> tokens = null;
        // Null or empty input returns null. Otherwise each separated part becomes one entry; for
        // example, a, separator, b gives [a, b].
        if (str != null && !str.isEmpty()) {
            String sep = String.valueOf('\u001f');
            String[] parts = StringUtils.splitByChars(str, sep);
            tokens = new Vector<>();
            for (int i=0;i<parts.length;i++) {
                tokens.addElement(parts[i]);
            }
        }
        return tokens;
    }

    // Joins the entries with the ASCII "Unit Separator" character (US \x1F)
    private static String joinList(Vector<String> list) {
        StringBuffer result = new StringBuffer();
        if (list != null && !list.isEmpty()) {
            for (int i=0;i<list.size();i++) {
                // The separator goes only between entries, so [a, b] gives a, separator, b and [a]
                // gives just a.
                if (i > 0)
                    result.append('\u001f');
                result.append(list.get(i));
            }
        } else {
            result.append("");
        }
        return result.toString();
    }
}
