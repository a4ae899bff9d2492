package server;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The items that a caller may see beyond its own: those of the albums that it owns or joined and
 * those shared with its family, with the account that holds each; for the media, download and
 * timeline calls.
 */
final class SharedItems {

    private SharedItems() {
    }

    /** The account that holds the item of the id, if the caller may see it, or null. */
    static Store.Account owner(Call call, long id) {
        if (call.account.items.containsKey(id)) return call.account;
        Store.Account owner = LabelArea.ownerOf(call, id);
        return owner != null ? owner : FamilyArea.ownerOf(call, id);
    }

    /** The caller's item of the id, or one that it may see, or null. */
    static Store.Item find(Call call, long id) {
        Store.Account owner = owner(call, id);
        return owner == null ? null : owner.items.get(id);
    }

    /** The user id of the item's holder (the caller for items of no account, the server's own). */
    static String userId(Call call, Store.Item item) {
        Store.Account owner = owner(call, item.id);
        return owner != null ? owner.user : call.account.user;
    }

    /** The items that a timeline request lists: those shared with the caller's family for the source "family", else its own. */
    static List<Store.Item> timeline(Call call, JsonObject request) {
        boolean family = request.has("source") && "family".equals(request.get("source").getAsString());
        return family ? FamilyArea.items(call) : call.account.items(false);
    }
}
