package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The account's folders: the root (the "magic" folder that new uploads land in), the subfolders of
 * a folder, folders by id or all page by page, creating and renaming (save), moving to the trash (soft delete), and
 * adding items to a folder or taking them out (back to the root).
 */
final class FolderArea {

    void register(CloudServer server) {
        server.on("/sapi/media/folder/root", "get", this::root);
        server.on("/sapi/media/folder", "list", this::list);
        server.on("/sapi/media/folder", "get", this::get);
        server.on("/sapi/media/folder", "save", this::save);
        server.on("/sapi/media/folder", "softdelete", this::softDelete);
        server.on("/sapi/media/folder", "add-item", call -> move(call, true));
        server.on("/sapi/media/folder", "remove-item", call -> move(call, false));
    }

    static JsonObject json(Store.Account account, Store.Folder folder) {
        JsonObject json = new JsonObject();
        json.addProperty("id", folder.id);
        json.addProperty("name", folder.name);
        json.addProperty("date", folder.modified);
        json.addProperty("magic", folder.id == account.rootFolderId);
        if (folder.parentId != 0) json.addProperty("parentid", folder.parentId);
        json.addProperty("status", folder.trashed ? "D" : "N");
        FolderLinkArea.addLinkId(account, folder.id, json);
        return json;
    }

    private static void folders(Call call, List<Store.Folder> folders) throws IOException {
        JsonArray array = new JsonArray();
        for (Store.Folder folder : folders) array.add(json(call.account, folder));
        JsonObject data = new JsonObject();
        data.add("folders", array);
        call.data(data);
    }

    private void root(Call call) throws IOException {
        folders(call, List.of(call.account.folders.get(call.account.rootFolderId)));
    }

    private void list(Call call) throws IOException {
        long parent = call.longParam("parentid", call.account.rootFolderId);
        List<Store.Folder> children = new ArrayList<>();
        for (Store.Folder folder : call.account.folders.values()) {
            if (folder.parentId == parent && !folder.trashed) children.add(folder);
        }
        children.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        folders(call, children);
    }

    /** The folders of the body's ids, or the one of the id parameter, or with neither a page (limit, offset) of all in the order they were made. */
    private void get(Call call) throws IOException {
        List<Long> ids = ids(call);
        List<Store.Folder> found = new ArrayList<>();
        for (long id : ids) {
            Store.Folder folder = call.account.folders.get(id);
            if (folder != null) found.add(folder);
        }
        if (ids.isEmpty()) {
            for (Store.Folder folder : call.account.folders.values()) {
                if (!folder.trashed) found.add(folder);
            }
            found.sort((a, b) -> Long.compare(a.id, b.id));
            int offset = (int) Math.min(found.size(), call.longParam("offset", 0));
            found = found.subList(offset, (int) Math.min(found.size(), offset + call.longParam("limit", found.size())));
        }
        folders(call, found);
    }

    private static List<Long> ids(Call call) {
        List<Long> ids = new ArrayList<>();
        JsonObject body = call.data();
        if (body.has("ids")) {
            for (JsonElement id : body.getAsJsonArray("ids")) ids.add(id.getAsLong());
        } else if (call.param("id") != null) {
            ids.add(call.longParam("id", -1));
        }
        return ids;
    }

    /** Renames the folder of the given id, or creates one of the name under the given parent (the root by default). */
    private void save(Call call) throws IOException {
        JsonObject request = call.data();
        String name = request.has("name") ? request.get("name").getAsString().trim() : "";
        if (name.isEmpty()) {
            call.error(400, "MED-1020", "A folder needs a name");
            return;
        }
        Store.Folder folder;
        if (request.has("id")) {
            folder = call.account.folders.get(request.get("id").getAsLong());
            if (folder == null) {
                call.error(404, "MED-1002", "No folder " + request.get("id"));
                return;
            }
        } else {
            long parent = request.has("parentid") && !request.get("parentid").isJsonNull() ? request.get("parentid").getAsLong() : call.account.rootFolderId;
            if (!call.account.folders.containsKey(parent)) {
                call.error(404, "MED-1002", "No folder " + parent);
                return;
            }
            folder = new Store.Folder(call.store.newId(), name, parent, call.store.now());
        }
        for (Store.Folder sibling : call.account.folders.values()) {
            if (sibling != folder && sibling.parentId == folder.parentId && !sibling.trashed && sibling.name.equalsIgnoreCase(name)) {
                call.error(409, "MED-1019", "A folder named " + name + " is there");
                return;
            }
        }
        folder.name = name;
        folder.modified = call.store.now();
        boolean created = call.account.folders.putIfAbsent(folder.id, folder) == null;
        call.account.changed("folder", folder.id, created ? 'N' : 'U');
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        answer.addProperty("id", folder.id);
        answer.addProperty("lastupdate", folder.modified);
        call.json(200, answer);
    }

    /** Moves the folders, with their subfolders and items, to the trash. */
    private void softDelete(Call call) throws IOException {
        for (long id : ids(call)) {
            Store.Folder folder = call.account.folders.get(id);
            if (folder == null || id == call.account.rootFolderId) {
                call.error(404, "MED-1002", "No folder " + id);
                return;
            }
            trash(call, folder);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        call.json(200, answer);
    }

    private static void trash(Call call, Store.Folder folder) {
        folder.trashed = true;
        call.account.changed("folder", folder.id, 'D');
        for (Store.Item item : call.account.items.values()) {
            if (item.folderId == folder.id && !item.trashed) {
                item.trashed = true;
                call.account.changed(item.mediaType, item.id, 'D');
            }
        }
        for (Store.Folder child : call.account.folders.values()) {
            if (child.parentId == folder.id && !child.trashed) trash(call, child);
        }
    }

    /** Puts the items into the folder, or takes them out of it into the root. */
    private void move(Call call, boolean add) throws IOException {
        JsonObject request = call.data();
        long folderId = request.get("folderid").getAsLong();
        if (!call.account.folders.containsKey(folderId)) {
            call.error(404, "MED-1002", "No folder " + folderId);
            return;
        }
        for (JsonElement id : request.getAsJsonArray("items")) {
            Store.Item item = call.account.items.get(id.getAsLong());
            if (item == null) continue;
            if (add) {
                item.folderId = folderId;
            } else if (item.folderId == folderId) {
                item.folderId = call.account.rootFolderId;
            }
            call.account.changed(item.mediaType, item.id, 'U');
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        call.json(200, answer);
    }
}
