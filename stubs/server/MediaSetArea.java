package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Media sets: the links by which an account shares some of its items or one of its albums. Saving
 * one (its id and URL; an album's URL is its join link), getting its items, listing the account's
 * links page by page, and deleting them.
 */
final class MediaSetArea {

    /** A shared link: the items or the album (labelId) that it shows. */
    static final class MediaSet {
        final long id;
        final long created;
        final String token = UUID.randomUUID().toString();
        final List<Long> items = new ArrayList<>();
        long labelId;

        MediaSet(long id, long created) {
            this.id = id;
            this.created = created;
        }
    }

    /** An account's sets, by id. */
    static final class Sets {
        final Map<Long, MediaSet> byId = new LinkedHashMap<>();
    }

    void register(CloudServer server) {
        server.on("/sapi/media/set", "save", this::save);
        server.on("/sapi/media/set", "get", this::get);
        server.on("/sapi/media/set", "list-media-sets", this::list);
        server.on("/sapi/media/set", "delete", this::delete);
    }

    /** Deletes the sets of the album (it is gone, or no longer shared); the caller holds the albums' lock, which guards the sets too. */
    static void dropSetsOf(Call call, LabelArea.Label label) {
        label.owner.area(Sets.class).byId.values().removeIf(set -> set.labelId == label.id);
    }

    /** The set that the album's owner made for it, or null. */
    static MediaSet setOf(LabelArea.Label label) {
        for (MediaSet set : label.owner.area(Sets.class).byId.values()) {
            if (set.labelId == label.id) return set;
        }
        return null;
    }

    /** The items that the set shows: the album's, or its own. */
    private static List<Long> items(Call call, MediaSet set) {
        LabelArea.Label label = set.labelId == 0 ? null : LabelArea.labels(call).byId.get(set.labelId);
        return label == null ? set.items : new ArrayList<>(label.items.keySet());
    }

    private static String url(Call call, MediaSet set) {
        LabelArea.Label label = set.labelId == 0 ? null : LabelArea.labels(call).byId.get(set.labelId);
        return label == null ? call.baseUrl() + "/set/" + set.token : LabelArea.joinUrl(call, label);
    }

    /**
     * A set of the caller's items of data.set.items, or the set of its album of data.set.labelid
     * (the same set each time): {"success","id","url"}.
     */
    private void save(Call call) throws IOException {
        JsonObject request = call.data().getAsJsonObject("set");
        Sets sets = call.account.area(Sets.class);
        MediaSet set = null;
        synchronized (LabelArea.labels(call)) {
            if (request.has("labelid")) {
                LabelArea.Label label = LabelArea.label(call, request.get("labelid"));
                if (label == null || label.owner != call.account) {
                    call.error(404, "LAB-1002", "No album " + request.get("labelid"));
                    return;
                }
                set = setOf(label);
                if (set == null) {
                    set = new MediaSet(call.store.newId(), call.store.now());
                    set.labelId = label.id;
                }
            } else {
                set = new MediaSet(call.store.newId(), call.store.now());
                for (JsonElement id : request.getAsJsonArray("items")) {
                    Store.Item item = call.account.items.get(id.getAsLong());
                    if (item != null && item.uploaded && !item.trashed) set.items.add(item.id);
                }
            }
            sets.byId.put(set.id, set);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", "true");
            answer.addProperty("id", String.valueOf(set.id));
            answer.addProperty("url", url(call, set));
            call.json(200, answer);
        }
    }

    /** The caller's set of the id with its items. */
    private void get(Call call) throws IOException {
        Sets sets = call.account.area(Sets.class);
        JsonArray found = new JsonArray();
        synchronized (LabelArea.labels(call)) {
            MediaSet set = sets.byId.get(call.longParam("id", -1));
            if (set != null) {
                JsonArray items = new JsonArray();
                for (long id : items(call, set)) {
                    Store.Item item = SharedItems.find(call, id);
                    if (item != null && !item.trashed) items.add(MediaArea.json(call, item));
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", set.id);
                json.add("items", items);
                found.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("sets", found);
        call.data(data);
    }

    /** The caller's links, newest first, a page of limit from the cursor (an offset); the cursor of the next page when there is one. */
    private void list(Call call) throws IOException {
        Sets sets = call.account.area(Sets.class);
        JsonArray links = new JsonArray();
        int offset = (int) call.longParam("cursor", 0);
        int end;
        int size;
        synchronized (LabelArea.labels(call)) {
            List<MediaSet> all = new ArrayList<>(sets.byId.values());
            java.util.Collections.reverse(all);
            size = all.size();
            end = (int) Math.min(size, offset + call.longParam("limit", size));
            for (MediaSet set : all.subList(Math.min(offset, size), end)) {
                List<Store.Item> items = new ArrayList<>();
                for (long id : items(call, set)) {
                    Store.Item item = SharedItems.find(call, id);
                    if (item != null && !item.trashed) items.add(item);
                }
                JsonObject link = new JsonObject();
                link.addProperty("id", set.id);
                link.addProperty("creationdate", set.created);
                link.addProperty("from", items.stream().mapToLong(item -> item.creationDate).min().orElse(0));
                link.addProperty("to", items.stream().mapToLong(item -> item.creationDate).max().orElse(0));
                link.addProperty("numberofmedia", items.size());
                if (!items.isEmpty()) {
                    JsonObject cover = new JsonObject();
                    cover.addProperty("id", items.get(0).id);
                    cover.addProperty("name", items.get(0).name);
                    cover.addProperty("type", items.get(0).mediaType);
                    link.add("cover", cover);
                }
                link.addProperty("url", url(call, set));
                links.add(link);
            }
        }
        JsonObject data = new JsonObject();
        data.add("links", links);
        if (end < size) data.addProperty("cursor", String.valueOf(end));
        call.data(data);
    }

    private void delete(Call call) throws IOException {
        Sets sets = call.account.area(Sets.class);
        for (JsonElement id : call.data().getAsJsonArray("ids")) sets.byId.remove(id.getAsLong());
        call.data(new JsonObject());
    }
}
