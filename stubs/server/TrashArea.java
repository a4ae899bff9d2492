package server;

import com.google.gson.JsonObject;

import java.io.IOException;

/** The trash: how many items and folders it holds, and emptying it (they are gone for good). */
final class TrashArea {

    void register(CloudServer server) {
        server.on("/sapi/trash", "count", this::count);
        server.on("/sapi/media/trash", "empty", this::empty);
    }

    private void count(Call call) throws IOException {
        int folders = 0;
        for (Store.Folder folder : call.account.folders.values()) {
            if (folder.trashed) folders++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("media", call.account.items(true).size());
        data.addProperty("folder", folders);
        call.data(data);
    }

    private void empty(Call call) throws IOException {
        call.account.items.values().removeIf(item -> item.trashed);
        call.account.folders.values().removeIf(folder -> folder.trashed);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        call.json(200, answer);
    }
}
