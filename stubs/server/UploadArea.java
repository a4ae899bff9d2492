package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Uploads: save-metadata creates the item (or updates the one of the given id, whose bytes held
 * are dropped when its size changes: a changed content is sent again) and gives its id;
 * save with "Content-Range: bytes *&#47;size" tells how many bytes of it are held (308 with the
 * range so far, 200 with no body when all are); save with the bytes (from the range's start when
 * resuming) stores them, and once all have come the item is listed. The answer to the bytes that
 * complete an upload says that the server validates them ("V"); from the next time the app asks
 * (the validation status, the listings) the item is validated ("U").
 */
final class UploadArea {

    private static final DateTimeFormatter BASIC_ISO = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX");

    void register(CloudServer server) {
        for (String type : MediaArea.TYPES) {
            server.on("/sapi/upload/" + type, "save-metadata", call -> saveMetadata(call, type));
            server.on("/sapi/upload/" + type, "save", this::save);
        }
    }

    private void saveMetadata(Call call, String type) throws IOException {
        JsonObject request = call.data();
        Store.Account account = call.account;
        Store.Item item;
        if (request.has("id") && !request.get("id").isJsonNull()) {
            item = account.items.get(request.get("id").getAsLong());
            if (item == null) {
                call.error(404, "MED-1002", "No item " + request.get("id"));
                return;
            }
        } else {
            item = new Store.Item(call.store.newId(), type);
            item.folderId = account.rootFolderId;
        }
        item.name = request.get("name").getAsString();
        item.contentType = request.get("contenttype").getAsString();
        if (item.size != request.get("size").getAsLong()) item.bytes = new byte[0]; // new content comes from its start
        item.size = request.get("size").getAsLong();
        item.creationDate = date(request, "creationdate");
        item.modificationDate = date(request, "modificationdate");
        if (request.has("folderid") && account.folders.containsKey(request.get("folderid").getAsLong())) {
            item.folderId = request.get("folderid").getAsLong();
        }
        if (request.has("favorite")) item.favorite = request.get("favorite").getAsBoolean();
        if (request.has("clientproperties")) item.clientProperties = request.getAsJsonArray("clientproperties");
        if (account.items.putIfAbsent(item.id, item) != null && item.uploaded) {
            account.changed(item.mediaType, item.id, 'U');
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        answer.addProperty("id", String.valueOf(item.id));
        answer.addProperty("status", item.uploaded ? "U" : "N");
        call.json(200, answer);
    }

    private static long date(JsonObject request, String name) {
        return request.has(name) ? ZonedDateTime.parse(request.get(name).getAsString(), BASIC_ISO).toInstant().toEpochMilli() : 0;
    }

    private void save(Call call) throws IOException {
        Store.Item item = call.account.items.get(id(call));
        if (item == null) {
            call.error(404, "MED-1002", "No item " + call.header("x-gallavio-id"));
            return;
        }
        String range = call.header("Content-Range");
        if (range != null && range.startsWith("bytes */")) {
            held(call, item);
            return;
        }
        long from = range == null ? 0 : Long.parseLong(range.substring("bytes ".length(), range.indexOf('-')));
        if (from > item.bytes.length) {
            call.error(416, "MED-1010", "Bytes from " + from + " but " + item.bytes.length + " held");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(item.bytes, 0, (int) from);
        bytes.write(call.body());
        if (bytes.size() < item.size) {
            item.bytes = bytes.toByteArray();
            held(call, item);
            return;
        }
        if (bytes.size() > item.size) {
            call.error(400, "MED-1011", "More bytes than the item's size " + item.size);
            return;
        }
        call.store.received(call.account, item, bytes.toByteArray());
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        answer.addProperty("status", "V");
        answer.addProperty("etag", item.etag);
        answer.addProperty("lastupdate", item.uploadDate);
        call.json(200, answer);
    }

    private static long id(Call call) {
        String header = call.header("x-gallavio-id");
        return header == null ? -1 : Long.parseLong(header);
    }

    /** How much of the item is held: all (200, empty), or 308 with the range held so far (none: no range). */
    private static void held(Call call, Store.Item item) throws IOException {
        if (item.uploaded && item.bytes.length == item.size) {
            call.send(200, null, new byte[0]);
            return;
        }
        if (item.bytes.length > 0) {
            call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (item.bytes.length - 1));
        }
        call.send(308, null, new byte[0]);
    }
}
