package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account's media: items by ids, by folder or page by page, the timeline of their ids, counts,
 * favourites, twins, validation status, storage space, the soft delete into the trash, and the
 * server's picture of the day.
 */
final class MediaArea {

    static final String[] TYPES = {"picture", "video", "audio", "file"};

    void register(CloudServer server) {
        server.on("/sapi/media", "get", this::items);
        server.on("/sapi/media/timeline", "get", this::timeline);
        server.on("/sapi/media/twins", null, this::twins);
        server.on("/sapi/media", "get-validation-status", this::validationStatus);
        server.on("/sapi/media", "get-storage-space", this::storageSpace);
        server.on("/sapi/media/picoftheday", "get", this::pictureOfTheDay);
        server.on("/sapi/media/picoftheday", "import", this::importPictureOfTheDay);
        for (String type : TYPES) {
            server.on("/sapi/media/" + type, "get", call -> itemsOfType(call, type));
            server.on("/sapi/media/" + type, "count", call -> count(call, type));
            server.on("/sapi/media/" + type, "delete", call -> delete(call));
        }
    }

    /** The JSON of an item as the app reads it (MediaItem2, Item), with the URLs of its bytes and thumbnails. */
    static JsonObject json(Call call, Store.Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(item.id));
        json.addProperty("name", item.name);
        json.addProperty("mediatype", item.mediaType);
        json.addProperty("mime", item.contentType);
        json.addProperty("contenttype", item.contentType);
        json.addProperty("size", item.size);
        json.addProperty("etag", item.etag);
        json.addProperty("creationdate", item.creationDate);
        json.addProperty("modificationdate", item.modificationDate);
        json.addProperty("date", item.creationDate);
        json.addProperty("uploaded", item.uploadDate);
        json.addProperty("userid", SharedItems.userId(call, item));
        json.addProperty("folderid", item.folderId);
        json.addProperty("folder", String.valueOf(item.folderId));
        json.addProperty("favorite", item.favorite);
        json.addProperty("shared", false);
        json.addProperty("status", item.uploaded ? "U" : "N");
        json.add("clientproperties", item.clientProperties);
        // The caller's session key goes with it, so that a device's player streams it without the app's headers.
        json.addProperty("url", call.baseUrl() + "/sapi/download/" + item.mediaType + "?action=get&id=" + item.id + "&validationkey=" + call.sessionKey);
        if (item.uploaded && !item.mediaType.equals("audio") && !item.mediaType.equals("file")) {
            JsonArray thumbnails = new JsonArray();
            int[] size = DownloadArea.imageSize(item.bytes);
            for (String type : new String[] {"s", "l"}) {
                int edge = type.equals("s") ? DownloadArea.SMALL : DownloadArea.LARGE;
                double scale = size == null ? 1 : Math.min(1, (double) edge / Math.max(size[0], size[1]));
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", call.baseUrl() + "/sapi/download/thumbnail?action=get&fdoid=" + item.id + "&type=" + type);
                thumbnail.addProperty("size", edge);
                thumbnail.addProperty("w", size == null ? 0 : (int) Math.round(size[0] * scale));
                thumbnail.addProperty("h", size == null ? 0 : (int) Math.round(size[1] * scale));
                thumbnail.addProperty("etag", item.etag);
                thumbnails.add(thumbnail);
            }
            json.add("thumbnails", thumbnails);
        }
        return json;
    }

    /**
     * Items by the ids of the body (data.ids), or those of a folder (folderid), or a page of all
     * (limit, offset), newest first; trashed items are left out.
     */
    private void items(Call call) throws IOException {
        JsonObject body = call.data();
        List<Store.Item> found = new ArrayList<>();
        if (body.has("ids")) {
            for (JsonElement id : body.getAsJsonArray("ids")) {
                Store.Item item = SharedItems.find(call, id.getAsLong());
                if (item != null && item.uploaded && !item.trashed) found.add(item);
            }
        } else {
            long folderId = call.longParam("folderid", -1);
            for (Store.Item item : call.account.items(false)) {
                if (folderId == -1 || item.folderId == folderId) found.add(item);
            }
        }
        page(call, found, "media");
    }

    private void itemsOfType(Call call, String type) throws IOException {
        JsonObject body = call.data();
        List<Store.Item> found = new ArrayList<>();
        for (Store.Item item : call.account.items("true".equals(call.param("onlysoftdelete")))) {
            if (!item.mediaType.equals(type)) continue;
            if (call.param("id") != null && item.id != call.longParam("id", -1)) continue;
            if ("true".equals(call.param("favorite")) && !item.favorite) continue;
            found.add(item);
        }
        if (body.has("ids")) {
            List<Long> ids = new ArrayList<>();
            body.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsLong()));
            found.removeIf(item -> !ids.contains(item.id));
        }
        if ("true".equals(call.param("favorite"))) {
            // The favourites' metadata, with the address that serves their bytes.
            JsonArray pictures = new JsonArray();
            for (Store.Item item : found) {
                JsonObject picture = new JsonObject();
                picture.addProperty("name", item.name);
                picture.addProperty("size", item.size);
                picture.addProperty("creationdate", item.creationDate);
                picture.addProperty("modificationdate", item.modificationDate);
                picture.addProperty("viewurl", "/sapi/download/" + item.mediaType + "?action=get&id=" + item.id);
                pictures.add(picture);
            }
            JsonObject data = new JsonObject();
            data.addProperty("mediaserverurl", call.baseUrl());
            data.add("pictures", pictures);
            call.data(data);
            return;
        }
        page(call, found, type.equals("audio") ? "audios" : type + "s");
    }

    private static void page(Call call, List<Store.Item> found, String key) throws IOException {
        int offset = (int) Math.min(found.size(), call.longParam("offset", 0));
        int end = (int) Math.min(found.size(), offset + call.longParam("limit", found.size()));
        JsonArray media = new JsonArray();
        for (Store.Item item : found.subList(offset, end)) media.add(json(call, item));
        JsonObject data = new JsonObject();
        data.add(key, media);
        data.addProperty("more", end < found.size());
        data.addProperty("total", found.size());
        call.data(data);
    }

    /** The ids of the items of the types asked (all when none is a media type), by year of creation, newest first. */
    private void timeline(Call call) throws IOException {
        JsonObject request = call.data();
        List<String> types = new ArrayList<>();
        if (request.has("types")) request.getAsJsonArray("types").forEach(type -> types.add(type.getAsString()));
        types.retainAll(List.of(TYPES));
        Map<String, JsonArray> years = new LinkedHashMap<>();
        for (Store.Item item : SharedItems.timeline(call, request)) {
            if (!types.isEmpty() && !types.contains(item.mediaType)) continue;
            String year = String.valueOf(ZonedDateTime.ofInstant(Instant.ofEpochMilli(item.creationDate), ZoneOffset.UTC).getYear());
            years.computeIfAbsent(year, y -> new JsonArray()).add(item.id);
        }
        JsonArray periods = new JsonArray();
        for (Map.Entry<String, JsonArray> year : years.entrySet()) {
            JsonObject period = new JsonObject();
            period.addProperty("period", year.getKey());
            period.add("ids", year.getValue());
            periods.add(period);
        }
        JsonObject data = new JsonObject();
        data.add("periods", periods);
        call.data(data);
    }

    private void count(Call call, String type) throws IOException {
        int count = 0;
        for (Store.Item item : call.account.items("true".equals(call.param("onlysoftdelete")))) {
            if (item.mediaType.equals(type)) count++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        call.data(data);
    }

    /** The ids of the account's items of the same name, size and type as the one the app is about to upload. */
    private void twins(Call call) throws IOException {
        JsonArray ids = new JsonArray();
        for (Store.Item item : call.account.items(false)) {
            if (item.name.equals(call.param("name")) && item.size == call.longParam("size", -1) && item.mediaType.equals(call.param("type"))) {
                ids.add(item.id);
            }
        }
        JsonObject data = new JsonObject();
        data.add("ids", ids);
        call.data(data);
    }

    /** U (uploaded) for an item whose bytes have all come, I (incomplete) while they are coming, D for an id it does not hold. */
    private void validationStatus(Call call) throws IOException {
        JsonArray statuses = new JsonArray();
        for (JsonElement element : call.data().getAsJsonArray("ids")) {
            long id = element.getAsJsonObject().get("id").getAsLong();
            Store.Item item = call.account.items.get(id);
            JsonObject status = new JsonObject();
            status.addProperty("id", id);
            status.addProperty("status", item == null ? "D" : item.uploaded ? "U" : "I");
            statuses.add(status);
        }
        JsonObject data = new JsonObject();
        data.add("ids", statuses);
        call.data(data);
    }

    private void storageSpace(Call call) throws IOException {
        Store.Account account = call.account;
        long used = account.used(false) + account.used(true);
        JsonObject data = new JsonObject();
        data.addProperty("quota", account.quota);
        data.addProperty("used", used);
        data.addProperty("free", Math.max(0, account.quota - used));
        data.addProperty("softdeleted", account.used(true));
        data.addProperty("nolimit", false);
        call.data(data);
    }

    /** Moves the items of the body's lists (data.pictures ...) to the trash, or removes them for good without softdelete. */
    private void delete(Call call) throws IOException {
        boolean soft = "true".equals(call.param("softdelete"));
        for (Map.Entry<String, JsonElement> list : call.data().entrySet()) {
            if (!list.getValue().isJsonArray()) continue;
            for (JsonElement id : list.getValue().getAsJsonArray()) {
                Store.Item item = call.account.items.get(id.getAsLong());
                if (item == null) continue;
                if (soft) {
                    item.trashed = true;
                } else {
                    call.account.items.remove(item.id);
                }
                call.account.changed(item.mediaType, item.id, 'D');
            }
        }
        call.data(new JsonObject());
    }

    /** The server's picture of the day: the one of its pictures for today's date, if it holds any. */
    private void pictureOfTheDay(Call call) throws IOException {
        JsonArray media = new JsonArray();
        Store.Item picture = call.store.pictureOfTheDay();
        if (picture != null) {
            JsonObject json = json(call, picture);
            json.addProperty("url", call.baseUrl() + "/sapi/download/picoftheday?action=get&id=" + picture.id);
            json.remove("thumbnails");
            // where the item comes from: the server's own pictures, not the user's ("omh")
            JsonObject origin = new JsonObject();
            origin.addProperty("name", "potd");
            json.add("origin", origin);
            media.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("media", media);
        call.data(data);
    }

    /** Copies today's picture into the account, as a new picture of it. */
    private void importPictureOfTheDay(Call call) throws IOException {
        JsonArray media = new JsonArray();
        Store.Item picture = call.store.pictureOfTheDay();
        if (picture != null) {
            Store.Item copy = call.store.addItem(call.account, picture.name, picture.contentType, picture.bytes, picture.creationDate);
            media.add(json(call, copy));
        }
        JsonObject data = new JsonObject();
        data.add("media", media);
        call.data(data);
    }
}
