package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Albums (labels): the albums that an account made and those that it joined from their link, with
 * their items (the owner's and those that members added), cover, users and join token. Getting them
 * by ids or page by page, creating, renaming, collaboration, adding and removing items, the cover,
 * deleting (a member leaves), joining, merging, counting, and ending the sharing.
 */
final class LabelArea {

    static final String OWN = "omh";
    static final String SHARED = "shared_label";
    /** Albums a page. */
    static final int PAGE = 100;

    /** One album: its owner, its items in order with the account that holds each, and its members. */
    static final class Label {
        final long id;
        final Store.Account owner;
        final long created;
        String name;
        String origin = OWN;
        final Map<Long, Store.Account> items = new LinkedHashMap<>();
        final Set<String> types = new LinkedHashSet<>();
        final Set<Store.Account> members = new LinkedHashSet<>();
        long coverId;
        long modified;
        boolean collaborative;
        /** The token of its join link; a new one ends the old link. */
        String token = UUID.randomUUID().toString();

        Label(long id, Store.Account owner, String name, long created) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.created = created;
            this.modified = created;
        }

        boolean visibleTo(Store.Account account) {
            return owner == account || members.contains(account);
        }
    }

    /** Every album of the server, by id. */
    static final class Labels {
        final Map<Long, Label> byId = new LinkedHashMap<>();
    }

    void register(CloudServer server) {
        server.on("/sapi/label", "get", this::get);
        server.on("/sapi/label", "count", this::count);
        server.on("/sapi/label", "save", this::save);
        server.on("/sapi/label", "add-item", call -> changeItems(call, true));
        server.on("/sapi/label", "remove-item", call -> changeItems(call, false));
        server.on("/sapi/label", "set-cover", this::setCover);
        server.on("/sapi/label", "delete", this::delete);
        server.on("/sapi/label", "join", this::join);
        server.on("/sapi/label", "merge", this::merge);
        server.on("/sapi/label", "remove-from-sets", this::removeFromSets);
    }

    static Labels labels(Call call) {
        return call.store.area(Labels.class);
    }

    /** The album of the given id that the caller may see, or null. */
    static Label label(Call call, JsonElement id) {
        Label label = id == null || id.isJsonNull() ? null : labels(call).byId.get(id.getAsLong());
        return label != null && label.visibleTo(call.account) ? label : null;
    }

    /** The account that holds the item of the given id in an album that the caller owns or joined, or null. */
    static Store.Account ownerOf(Call call, long itemId) {
        synchronized (labels(call)) {
            for (Label label : labels(call).byId.values()) {
                if (label.visibleTo(call.account) && label.items.containsKey(itemId)) return label.items.get(itemId);
            }
        }
        return null;
    }

    /** The album's join link: the app's client action, with the album's name and the types of its items. */
    static String joinUrl(Call call, Label label) {
        return call.baseUrl() + "/client-action/label/join/?joinLabelToken=" + label.token
                + "&sourceName=" + URLEncoder.encode(label.name, StandardCharsets.UTF_8)
                + "&sourceTypes=" + String.join(",", label.types);
    }

    /**
     * The album as the caller reads it (LabelUtils, LabelsSyncManager): its own origin for the
     * owner, shared_label for a member; the owner's items, and the members' ones apart as shared
     * items when asked for; a member sees all its items.
     */
    static JsonObject json(Call call, Label label, boolean sharedItems) {
        boolean owner = label.owner == call.account;
        JsonObject json = new JsonObject();
        json.addProperty("labelid", label.id);
        json.addProperty("name", label.name);
        json.addProperty("origin", owner ? label.origin : SHARED);
        json.addProperty("date", label.modified);
        json.addProperty("created", label.created);
        json.addProperty("status", "N");
        JsonArray items = new JsonArray();
        JsonArray shared = new JsonArray();
        for (Map.Entry<Long, Store.Account> item : label.items.entrySet()) {
            (owner && item.getValue() != call.account ? shared : items).add(item.getKey());
        }
        json.add("items", items);
        if (owner && sharedItems) json.add("shareditems", shared);
        JsonArray types = new JsonArray();
        label.types.forEach(types::add);
        json.add("types", types);
        json.addProperty("coverid", label.coverId);
        JsonObject cover = new JsonObject();
        cover.addProperty("id", label.coverId);
        json.add("cover", cover);
        json.addProperty("collaborative", label.collaborative);
        // The owner's link of the album (MediaSetArea), which the app keeps as the album's set id.
        MediaSetArea.MediaSet set = owner ? MediaSetArea.setOf(label) : null;
        if (set != null) json.addProperty("setid", set.id);
        JsonArray users = new JsonArray();
        users.add(user(label.owner, true));
        for (Store.Account member : label.members) users.add(user(member, false));
        json.add("users", users);
        return json;
    }

    private static JsonObject user(Store.Account account, boolean owner) {
        JsonObject user = new JsonObject();
        user.addProperty("userid", account.user);
        user.addProperty("firstname", account.firstName);
        user.addProperty("lastname", account.lastName);
        user.addProperty("owner", owner);
        return user;
    }

    /** Answers an error that the app reads from the body of the answer. */
    static void refuse(Call call, String code, String message) throws IOException {
        call.error(200, code, message);
    }

    private static List<String> strings(JsonObject request, String name) {
        List<String> values = new ArrayList<>();
        if (request.has(name) && request.get(name).isJsonArray()) request.getAsJsonArray(name).forEach(value -> values.add(value.getAsString()));
        return values;
    }

    /**
     * The albums of the body's labelids that the caller may see, whatever their origin, or all its
     * albums of the origins asked (all without any), a page from the offset.
     */
    private void get(Call call) throws IOException {
        JsonObject request = call.data();
        List<String> origins = strings(request, "origin");
        List<Label> found = new ArrayList<>();
        JsonArray labels = new JsonArray();
        int offset = (int) call.longParam("offset", 0);
        synchronized (labels(call)) {
            if (request.has("labelids")) {
                for (JsonElement id : request.getAsJsonArray("labelids")) {
                    Label label = label(call, id);
                    if (label != null) found.add(label);
                }
            } else {
                for (Label label : labels(call).byId.values()) {
                    String origin = label.owner == call.account ? label.origin : SHARED;
                    if (label.visibleTo(call.account) && (origins.isEmpty() || origins.contains(origin))) found.add(label);
                }
            }
            for (Label label : found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size()))) {
                labels.add(json(call, label, "true".equals(call.param("shared_items"))));
            }
        }
        JsonObject data = new JsonObject();
        data.add("labels", labels);
        data.addProperty("more", offset + PAGE < found.size());
        call.data(data);
    }

    private void count(Call call) throws IOException {
        int count = 0;
        synchronized (labels(call)) {
            for (Label label : labels(call).byId.values()) {
                String origin = label.owner == call.account ? label.origin : SHARED;
                if (label.visibleTo(call.account) && (call.param("origin") == null || call.param("origin").equals(origin))) count++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        call.data(data);
    }

    /** Adds the caller's items of the ids to the album, the first of them its cover when it has none. */
    private static void add(Call call, Label label, List<String> ids) {
        for (String id : ids) {
            Store.Item item = call.account.items.get(Long.parseLong(id));
            if (item == null || item.trashed || !item.uploaded) continue;
            label.items.put(item.id, call.account);
            label.types.add(item.mediaType);
            if (label.coverId == 0) label.coverId = item.id;
        }
    }

    private static void changed(Label label, char kind) {
        label.owner.changed("label", label.id, kind);
        for (Store.Account member : label.members) member.changed("label", label.id, kind);
    }

    private static void answer(Call call, Label label) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("labelid", label.id);
        data.addProperty("coverid", label.coverId);
        call.data(data);
    }

    /**
     * Creates an album of the name with the caller's items of the ids; or, for an album's labelid,
     * renames it, sets its collaboration or moves it to another origin (a highlight made an album).
     */
    private void save(Call call) throws IOException {
        JsonObject request = call.data();
        synchronized (labels(call)) {
            Label label;
            if (!request.has("labelid")) {
                String name = request.has("name") ? request.get("name").getAsString().trim() : "";
                if (name.isEmpty()) {
                    refuse(call, "LAB-1001", "An album needs a name");
                    return;
                }
                label = new Label(call.store.newId(), call.account, name, call.store.now());
                add(call, label, strings(request, "items"));
                labels(call).byId.put(label.id, label);
                changed(label, 'N');
            } else {
                label = label(call, request.get("labelid"));
                if (label == null) {
                    refuse(call, "LAB-1002", "No album " + request.get("labelid"));
                    return;
                }
                if (label.owner != call.account) {
                    refuse(call, "LAB-1008", "Cannot modify label");
                    return;
                }
                if (request.has("name")) label.name = request.get("name").getAsString().trim();
                if (request.has("collaborative")) label.collaborative = request.get("collaborative").getAsBoolean();
                if (request.has("origin")) label.origin = request.get("origin").getAsString();
                label.modified = call.store.now();
                changed(label, 'U');
            }
            answer(call, label);
        }
    }

    /** Adds the caller's items to the album (a member only to a collaborative one), or takes items out of it. */
    private void changeItems(Call call, boolean add) throws IOException {
        JsonObject request = call.data();
        synchronized (labels(call)) {
            Label label = label(call, request.get("labelid"));
            if (label == null) {
                refuse(call, "LAB-1002", "No album " + request.get("labelid"));
                return;
            }
            if (label.owner != call.account && !label.collaborative) {
                refuse(call, "LAB-1017", "The album is not collaborative");
                return;
            }
            if (add) {
                add(call, label, strings(request, "items"));
            } else {
                for (String id : strings(request, "items")) {
                    Long item = Long.valueOf(id);
                    if (label.owner == call.account || label.items.get(item) == call.account) label.items.remove(item);
                }
                if (!label.items.containsKey(label.coverId)) label.coverId = label.items.isEmpty() ? 0 : label.items.keySet().iterator().next();
            }
            label.modified = call.store.now();
            changed(label, 'U');
            answer(call, label);
        }
    }

    private void setCover(Call call) throws IOException {
        JsonObject request = call.data();
        synchronized (labels(call)) {
            Label label = label(call, request.get("labelid"));
            long cover = request.get("coverid").getAsLong();
            if (label == null || label.owner != call.account || !label.items.containsKey(cover)) {
                refuse(call, "LAB-1008", "Cannot modify label");
                return;
            }
            label.coverId = cover;
            label.modified = call.store.now();
            changed(label, 'U');
            JsonObject data = new JsonObject();
            data.add("cover", json(call, label, false).get("cover"));
            call.data(data);
        }
    }

    /** Deletes the caller's album, or takes a member out of one it joined. */
    private void delete(Call call) throws IOException {
        synchronized (labels(call)) {
            Label label = call.param("labelid") == null ? null : label(call, new com.google.gson.JsonPrimitive(call.param("labelid")));
            if (label == null) {
                refuse(call, "LAB-1002", "No album " + call.param("labelid"));
                return;
            }
            if (label.owner == call.account) {
                changed(label, 'D');
                labels(call).byId.remove(label.id);
                MediaSetArea.dropSetsOf(call, label);
            } else {
                label.members.remove(call.account);
                call.account.changed("label", label.id, 'D');
            }
            call.data(new JsonObject());
        }
    }

    /** Makes the caller a member of the album of the link's token: its labelid. */
    private void join(Call call) throws IOException {
        synchronized (labels(call)) {
            for (Label label : labels(call).byId.values()) {
                if (label.token.equals(call.param("token"))) {
                    if (label.owner != call.account && label.members.add(call.account)) {
                        label.modified = call.store.now();
                        changed(label, 'U');
                    }
                    JsonObject data = new JsonObject();
                    data.addProperty("labelid", label.id);
                    call.data(data);
                    return;
                }
            }
        }
        refuse(call, "LAB-1002", "No album for the link");
    }

    /** Moves the items of the caller's albums of the labelids into the one of "to" (the first without it) and deletes the others: the merged album. */
    private void merge(Call call) throws IOException {
        JsonObject request = call.data();
        synchronized (labels(call)) {
            List<Label> merged = new ArrayList<>();
            for (JsonElement id : request.getAsJsonArray("labelids")) {
                Label label = label(call, id);
                if (label == null || label.owner != call.account) {
                    refuse(call, "LAB-1008", "Cannot modify label " + id);
                    return;
                }
                merged.add(label);
            }
            Label target = request.has("to") ? label(call, request.get("to")) : merged.get(0);
            if (target == null || target.owner != call.account) {
                refuse(call, "LAB-1008", "Cannot modify label " + request.get("to"));
                return;
            }
            for (Label label : merged) {
                if (label == target) continue;
                label.items.forEach(target.items::putIfAbsent);
                target.types.addAll(label.types);
                target.members.addAll(label.members);
                changed(label, 'D');
                labels(call).byId.remove(label.id);
                MediaSetArea.dropSetsOf(call, label);
            }
            if (target.coverId == 0 && !target.items.isEmpty()) target.coverId = target.items.keySet().iterator().next();
            target.modified = call.store.now();
            changed(target, 'U');
            call.data(json(call, target, true));
        }
    }

    /** Ends the sharing of the caller's album: its members leave, its links end and it is no longer collaborative. */
    private void removeFromSets(Call call) throws IOException {
        synchronized (labels(call)) {
            Label label = label(call, call.data().get("labelid"));
            if (label == null || label.owner != call.account) {
                refuse(call, "LAB-1008", "Cannot modify label");
                return;
            }
            for (Store.Account member : label.members) member.changed("label", label.id, 'D');
            label.members.clear();
            label.token = UUID.randomUUID().toString();
            label.collaborative = false;
            label.modified = call.store.now();
            label.owner.changed("label", label.id, 'U');
            MediaSetArea.dropSetsOf(call, label);
            call.data(new JsonObject());
        }
    }
}
