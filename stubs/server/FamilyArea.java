package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Families: the family that an account made or joined, its members and the invitations that its
 * owner sent by e-mail or as a link, and the items that members share with it. Getting it,
 * creating it, sending, cancelling and accepting invitations, the invitation link, taking a member
 * out, leaving, deleting, and sharing items with it or taking them back.
 */
final class FamilyArea {

    /** Days that an invitation stays open. */
    static final int INVITE_DAYS = 7;

    static final class Invite {
        final String email;
        final long expires;
        /** P while pending, A once accepted. */
        String status = "P";

        Invite(String email, long expires) {
            this.email = email;
            this.expires = expires;
        }
    }

    static final class Family {
        final long id;
        final Store.Account owner;
        final String linkToken = UUID.randomUUID().toString();
        String name;
        final Set<Store.Account> members = new LinkedHashSet<>();
        final List<Invite> invites = new ArrayList<>();
        /** The items shared with the family, with the account that holds each. */
        final Map<Long, Store.Account> media = new LinkedHashMap<>();

        Family(long id, Store.Account owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            members.add(owner);
        }
    }

    /** Every family of the server, by id; guarded by the albums' lock, as all that accounts share. */
    static final class Families {
        final Map<Long, Family> byId = new LinkedHashMap<>();
    }

    void register(CloudServer server) {
        server.on("/sapi/family", "get", this::get);
        server.on("/sapi/family", "save", this::save);
        server.on("/sapi/family", "exit", call -> leave(call, call.account));
        server.on("/sapi/family", "delete", this::delete);
        server.on("/sapi/family/invite", "send", call -> invite(call, true));
        server.on("/sapi/family/invite", "remove", call -> invite(call, false));
        server.on("/sapi/family/invite", "get-link", this::link);
        server.on("/sapi/family/invite", "accept", this::accept);
        server.on("/sapi/family/user", "remove", this::removeUser);
        server.on("/sapi/family/media", "share", call -> share(call, true));
        server.on("/sapi/family/media", "unshare", call -> share(call, false));
    }

    private static Object lock(Call call) {
        return LabelArea.labels(call);
    }

    /** The family that the account belongs to, or null. */
    private static Family familyOf(Call call, Store.Account account) {
        for (Family family : call.store.area(Families.class).byId.values()) {
            if (family.members.contains(account)) return family;
        }
        return null;
    }

    /** The account that holds the item of the id shared with the caller's family, or null. */
    static Store.Account ownerOf(Call call, long itemId) {
        synchronized (lock(call)) {
            Family family = familyOf(call, call.account);
            return family == null ? null : family.media.get(itemId);
        }
    }

    /** The items shared with the caller's family, newest first. */
    static List<Store.Item> items(Call call) {
        List<Store.Item> items = new ArrayList<>();
        synchronized (lock(call)) {
            Family family = familyOf(call, call.account);
            if (family != null) {
                family.media.forEach((id, holder) -> {
                    Store.Item item = holder.items.get(id);
                    if (item != null && item.uploaded && !item.trashed) items.add(item);
                });
            }
        }
        items.sort((a, b) -> Long.compare(b.creationDate, a.creationDate));
        return items;
    }

    /** The family as the app reads it (FamilyHelper.familyFromJson). */
    private static JsonObject json(Family family) {
        JsonObject json = new JsonObject();
        json.addProperty("id", family.id);
        json.addProperty("name", family.name);
        JsonArray users = new JsonArray();
        for (Store.Account member : family.members) {
            JsonObject user = new JsonObject();
            user.addProperty("userid", member.user);
            user.addProperty("firstname", member.firstName);
            user.addProperty("lastname", member.lastName);
            user.addProperty("emailaddress", member.email);
            user.addProperty("owner", member == family.owner);
            users.add(user);
        }
        json.add("users", users);
        json.add("invites", invites(family));
        return json;
    }

    private static JsonArray invites(Family family) {
        JsonArray invites = new JsonArray();
        for (Invite invite : family.invites) {
            JsonObject json = new JsonObject();
            json.addProperty("email", invite.email);
            json.addProperty("status", invite.status);
            json.addProperty("expiredate", invite.expires);
            invites.add(json);
        }
        return invites;
    }

    private static List<String> emails(Call call) {
        List<String> emails = new ArrayList<>();
        for (JsonElement invite : call.data().getAsJsonArray("invites")) {
            JsonObject json = invite.getAsJsonObject();
            if (json.has("email")) emails.add(json.get("email").getAsString().trim());
        }
        return emails;
    }

    /** The caller's family, or null once it is refused (it has none, or is not its owner when the owner is needed). */
    private static Family family(Call call, boolean owner) throws IOException {
        Family family = familyOf(call, call.account);
        if (family == null) {
            LabelArea.refuse(call, "FAM-1002", "No family");
            return null;
        }
        if (owner && family.owner != call.account) {
            LabelArea.refuse(call, "FAM-1003", "Only the owner of the family may do that");
            return null;
        }
        return family;
    }

    private void get(Call call) throws IOException {
        JsonArray families = new JsonArray();
        synchronized (lock(call)) {
            Family family = familyOf(call, call.account);
            if (family != null) families.add(json(family));
        }
        JsonObject data = new JsonObject();
        data.add("families", families);
        call.data(data);
    }

    /** Creates a family of the caller, of data.family.name. */
    private void save(Call call) throws IOException {
        JsonObject request = call.data().getAsJsonObject("family");
        synchronized (lock(call)) {
            if (familyOf(call, call.account) != null) {
                LabelArea.refuse(call, "FAM-1001", "Already in a family");
                return;
            }
            Family family = new Family(call.store.newId(), call.account, request.get("name").getAsString());
            call.store.area(Families.class).byId.put(family.id, family);
            JsonObject data = new JsonObject();
            data.add("family", json(family));
            call.data(data);
        }
    }

    private void delete(Call call) throws IOException {
        synchronized (lock(call)) {
            Family family = family(call, true);
            if (family == null) return;
            call.store.area(Families.class).byId.remove(family.id);
            call.data(new JsonObject());
        }
    }

    /** Takes the account out of the caller's family, with the items it shared; the owner cannot leave (it deletes the family). */
    private void leave(Call call, Store.Account account) throws IOException {
        synchronized (lock(call)) {
            Family family = family(call, account != call.account);
            if (family == null) return;
            if (account == family.owner || !family.members.contains(account)) {
                LabelArea.refuse(call, "FAM-1004", "Not a member that can leave");
                return;
            }
            family.members.remove(account);
            family.media.values().removeIf(holder -> holder == account);
            call.data(new JsonObject());
        }
    }

    private void removeUser(Call call) throws IOException {
        Store.Account account = call.store.account(call.data().get("userid").getAsString());
        if (account == null) {
            LabelArea.refuse(call, "FAM-1004", "No user " + call.data().get("userid"));
            return;
        }
        leave(call, account);
    }

    /** Invites the addresses (again, for one already invited), or cancels their pending invitations: all the invitations of the family. */
    private void invite(Call call, boolean send) throws IOException {
        synchronized (lock(call)) {
            Family family = family(call, true);
            if (family == null) return;
            for (String email : emails(call)) {
                family.invites.removeIf(invite -> invite.email.equalsIgnoreCase(email) && "P".equals(invite.status));
                if (send) family.invites.add(new Invite(email, call.store.now() + INVITE_DAYS * 24L * 3600_000L));
            }
            JsonObject data = new JsonObject();
            data.add("invites", invites(family));
            call.data(data);
        }
    }

    /** The family's invitation link, as the app's client action takes it. */
    private void link(Call call) throws IOException {
        synchronized (lock(call)) {
            Family family = family(call, true);
            if (family == null) return;
            JsonObject answer = new JsonObject();
            answer.addProperty("success", "true");
            answer.addProperty("data", call.baseUrl() + "/client-action/family/invite/?familyInvite=" + family.linkToken);
            call.json(200, answer);
        }
    }

    /**
     * The caller joins the family of the invitation link's token (the link that its invitation
     * carries): the pending invitation of its e-mail is accepted.
     */
    private void accept(Call call) throws IOException {
        synchronized (lock(call)) {
            if (familyOf(call, call.account) != null) {
                LabelArea.refuse(call, "FAM-1001", "Already in a family");
                return;
            }
            for (Family family : call.store.area(Families.class).byId.values()) {
                if (family.linkToken.equals(call.param("token"))) {
                    for (Invite invite : family.invites) {
                        if (invite.email.equalsIgnoreCase(call.account.email) && "P".equals(invite.status)) invite.status = "A";
                    }
                    family.members.add(call.account);
                    call.data(new JsonObject());
                    return;
                }
            }
        }
        LabelArea.refuse(call, "FAM-1005", "No family for the invitation");
    }

    /** Shares the caller's items of data.fdoids with its family, or takes them back. */
    private void share(Call call, boolean share) throws IOException {
        synchronized (lock(call)) {
            Family family = family(call, false);
            if (family == null) return;
            for (JsonElement element : call.data().getAsJsonArray("fdoids")) {
                long id = element.getAsLong();
                Store.Item item = call.account.items.get(id);
                if (share && item != null && item.uploaded) {
                    family.media.put(id, call.account);
                } else if (!share && (family.media.get(id) == call.account || family.owner == call.account)) {
                    family.media.remove(id);
                }
            }
            call.data(new JsonObject());
        }
    }
}
