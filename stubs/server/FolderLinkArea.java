package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The links of an account's folders: creating one (create, or save with its permissions: password,
 * expiry, changes allowed), getting them with their permissions (of some folders, or all page by
 * page), and deleting those of folders.
 */
final class FolderLinkArea {

    /** A folder's link and its permissions. */
    static final class Link {
        final long id;
        final long folderId;
        final long created;
        long modified;
        /** When it ends (0: never). */
        long expiresAt;
        String password;
        boolean allowChanges;
        boolean subfolderAccess = true;
        boolean notifyUsed;
        int maxUsages;

        Link(long id, long folderId, long created) {
            this.id = id;
            this.folderId = folderId;
            this.created = created;
            this.modified = created;
        }
    }

    /** An account's links, by folder. */
    static final class Links {
        final Map<Long, Link> byFolder = new LinkedHashMap<>();
    }

    void register(CloudServer server) {
        server.on("/sapi/link/folder", "create", this::save);
        server.on("/sapi/link/folder", "save", this::save);
        server.on("/sapi/link", "get", this::get);
        server.on("/sapi/link", "delete", this::delete);
    }

    /** Gives the folder's JSON the id of its link (the app marks the folder shared), when it has one. */
    static void addLinkId(Store.Account account, long folderId, JsonObject folder) {
        Links links = account.area(Links.class);
        synchronized (links) {
            Link link = links.byFolder.get(folderId);
            if (link != null) folder.addProperty("linkid", link.id);
        }
    }

    private static String url(Call call, Link link) {
        return call.baseUrl() + "/link/" + link.id;
    }

    /** The link as the app reads it (FolderLink): expires in minutes from now, password whether one is set. */
    private static JsonObject json(Call call, Link link) {
        Store.Folder folder = call.account.folders.get(link.folderId);
        JsonObject json = new JsonObject();
        json.addProperty("id", link.id);
        json.addProperty("folderid", link.folderId);
        json.addProperty("name", folder == null ? "" : folder.name);
        json.addProperty("createddate", link.created);
        json.addProperty("lastupdate", link.modified);
        json.addProperty("expires", link.expiresAt == 0 ? 0 : Math.max(1, (link.expiresAt - call.store.now() + 59_999) / 60_000));
        json.addProperty("password", link.password != null);
        json.addProperty("allowchanges", link.allowChanges);
        json.addProperty("subfolderaccess", link.subfolderAccess);
        json.addProperty("notifyused", link.notifyUsed);
        json.addProperty("maxusages", link.maxUsages);
        json.addProperty("usages", 0);
        json.addProperty("url", url(call, link));
        return json;
    }

    /**
     * The link of the folder of data.folderid, made when it has none, with the permissions given:
     * expires in minutes from now (0 ends the expiry), password (empty removes it), allowchanges,
     * subfolderaccess, notifyused, maxusages. {"id","success","url"}.
     */
    private void save(Call call) throws IOException {
        JsonObject request = call.data();
        long folderId = request.get("folderid").getAsLong();
        Store.Folder folder = call.account.folders.get(folderId);
        if (folder == null || folder.trashed) {
            call.error(404, "MED-1002", "No folder " + folderId);
            return;
        }
        Links links = call.account.area(Links.class);
        JsonObject data = new JsonObject();
        synchronized (links) {
            Link link = links.byFolder.computeIfAbsent(folderId, id -> new Link(call.store.newId(), id, call.store.now()));
            if (request.has("expires")) {
                long minutes = request.get("expires").getAsLong();
                link.expiresAt = minutes == 0 ? 0 : call.store.now() + minutes * 60_000;
            }
            if (request.has("password")) {
                String password = request.get("password").getAsString();
                link.password = password.isEmpty() ? null : password;
            }
            if (request.has("allowchanges")) link.allowChanges = request.get("allowchanges").getAsBoolean();
            if (request.has("subfolderaccess")) link.subfolderAccess = request.get("subfolderaccess").getAsBoolean();
            if (request.has("notifyused")) link.notifyUsed = request.get("notifyused").getAsBoolean();
            if (request.has("maxusages")) link.maxUsages = request.get("maxusages").getAsInt();
            link.modified = call.store.now();
            data.addProperty("id", link.id);
            data.addProperty("success", "true");
            data.addProperty("url", url(call, link));
        }
        call.data(data);
    }

    /** The links of the folders of data.folderids, or all, a page of limit from the cursor (an offset); the next page's cursor. */
    private void get(Call call) throws IOException {
        JsonObject request = call.data();
        List<Long> folderIds = new ArrayList<>();
        if (request.has("folderids")) request.getAsJsonArray("folderids").forEach(id -> folderIds.add(id.getAsLong()));
        Links links = call.account.area(Links.class);
        JsonArray found = new JsonArray();
        int offset = request.has("cursor") && !request.get("cursor").isJsonNull() ? request.get("cursor").getAsInt() : 0;
        int end;
        int size;
        synchronized (links) {
            List<Link> all = new ArrayList<>();
            for (Link link : links.byFolder.values()) {
                if (folderIds.isEmpty() || folderIds.contains(link.folderId)) all.add(link);
            }
            size = all.size();
            end = Math.min(size, offset + (request.has("limit") ? request.get("limit").getAsInt() : size));
            for (Link link : all.subList(Math.min(offset, size), end)) found.add(json(call, link));
        }
        JsonObject data = new JsonObject();
        data.add("links", found);
        if (end < size) data.addProperty("cursor", String.valueOf(end));
        call.data(data);
    }

    private void delete(Call call) throws IOException {
        Links links = call.account.area(Links.class);
        int deleted = 0;
        synchronized (links) {
            for (JsonElement id : call.data().getAsJsonArray("folderids")) {
                if (links.byFolder.remove(id.getAsLong()) != null) deleted++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("success", "true");
        data.addProperty("deletedcount", deleted);
        call.data(data);
    }
}
