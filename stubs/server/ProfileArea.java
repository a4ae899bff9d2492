/*
 * Answers the app's profile calls by reading and changing the caller's account in place: each
 * handler registered in register takes the parsed call, updates account fields such as names,
 * e-mail, properties, photo, devices and push tokens, and replies through call.data or call.error.
 * E-mail validation is ordered: saveEmail stores the address as "not yet validated", validateEmail
 * sets a fresh token and the "validating" status, and confirmEmail succeeds only with that token,
 * then clears it and marks the address "valid". Birthday, sex, mailing list and timezone are
 * answered as fixed values rather than read from the account. The photo upload keeps only the body
 * of the first multipart part, the bytes between its blank header line and the next boundary.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The account's profile: its names, e-mail (saved, validated by a token, confirmed), terms,
 * properties, photo, roles and phones (devices), the changes since an anchor, and the external
 * services it is connected to.
 */
final class ProfileArea {

    void register(CloudServer server) {
        server.on("/sapi/profile", "get", this::profile);
        server.on("/sapi/profile/generic", "update", this::updateGeneric);
        server.on("/sapi/profile/role", "get", this::roles);
        server.on("/sapi/profile/properties", "get", this::properties);
        server.on("/sapi/profile/properties", "set", this::setProperties);
        server.on("/sapi/profile/email", "save", this::saveEmail);
        server.on("/sapi/profile/email", "validate", this::validateEmail);
        server.on("/sapi/profile/email", "confirm", this::confirmEmail);
        server.on("/sapi/profile/terms", "accept", this::acceptTerms);
        server.on("/sapi/profile/photo", "photosave", this::savePhoto);
        server.on("/sapi/profile/photo", "photodownload", this::photo);
        server.on("/sapi/profile/device", "add", this::addDevice);
        server.on("/sapi/profile/device", "update", this::updateDevice);
        server.on("/sapi/profile/device", "delete", this::deleteDevice);
        server.on("/sapi/profile/device/token", "save", this::saveDeviceToken);
        server.on("/sapi/profile/changes", "get", this::changes);
        server.on("/sapi/externalservice", "get", this::externalServices);
    }

    private void profile(Call call) throws IOException {
        Store.Account account = call.account;
        JsonObject generic = new JsonObject();
        generic.addProperty("userid", account.user);
        generic.addProperty("firstname", account.firstName);
        generic.addProperty("lastname", account.lastName);
        generic.addProperty("useremail", account.email);
        generic.add("emails", emails(account));
        generic.addProperty("active", true);
        generic.addProperty("birthday", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        generic.addProperty("creationdate", format.format(new Date(account.created)));
        generic.addProperty("mailinglist", false);
        generic.addProperty("male", false);
        generic.addProperty("photo", account.photo != null);
        generic.addProperty("timezone", "UTC");
        generic.addProperty("acceptedtermsandconditions", account.termsAccepted);
        JsonObject user = new JsonObject();
        user.add("generic", generic);
        user.add("emails", emails(account));
        user.add("phones", phones(account));
        user.add("roles", roles(account));
        JsonObject data = new JsonObject();
        data.add("user", user);
        call.data(data);
    }

    private static JsonArray emails(Store.Account account) {
        JsonArray emails = new JsonArray();
        if (account.email != null) emails.add(email(account));
        return emails;
    }

    private static JsonObject email(Store.Account account) {
        JsonObject email = new JsonObject();
        email.addProperty("address", account.email);
        email.addProperty("status", account.emailStatus);
        email.addProperty("principal", true);
        return email;
    }

    private static JsonArray phones(Store.Account account) {
        JsonArray phones = new JsonArray();
        account.devices.values().forEach(phones::add);
        return phones;
    }

    private static JsonArray roles(Store.Account account) {
        JsonArray roles = new JsonArray();
        for (String name : account.roles) {
            JsonObject role = new JsonObject();
            role.addProperty("name", name);
            role.addProperty("description", name);
            roles.add(role);
        }
        return roles;
    }

    /** Changes the names (and, from the old profile screens, the e-mail); a password change needs the current password. */
    private void updateGeneric(Call call) throws IOException {
        JsonObject generic = call.data().getAsJsonObject("user").getAsJsonObject("generic");
        Store.Account account = call.account;
        if (generic.has("oldpassword") && !account.password.equals(generic.get("oldpassword").getAsString())) {
            call.error(200, "PRO-1103", "Wrong current password");
            return;
        }
        if (generic.has("firstname")) account.firstName = generic.get("firstname").getAsString();
        if (generic.has("lastname")) account.lastName = generic.get("lastname").getAsString();
        if (generic.has("useremail")) {
            account.email = generic.get("useremail").getAsString();
            account.emailStatus = "not yet validated";
        }
        call.data(new JsonObject());
    }

    private void roles(Call call) throws IOException {
        JsonObject data = new JsonObject();
        data.add("roles", roles(call.account));
        call.data(data);
    }

    /** The properties named in the body, or all of them. */
    private void properties(Call call) throws IOException {
        JsonObject body = call.data();
        JsonArray names = body.has("properties") ? body.getAsJsonArray("properties") : null;
        JsonArray properties = new JsonArray();
        for (Map.Entry<String, String> entry : call.account.properties.entrySet()) {
            boolean asked = names == null;
            for (int i = 0; names != null && i < names.size() && !asked; i++) {
                asked = names.get(i).getAsString().equals(entry.getKey());
            }
            if (asked) {
                JsonObject property = new JsonObject();
                property.addProperty("name", entry.getKey());
                property.addProperty("value", entry.getValue());
                properties.add(property);
            }
        }
        JsonObject data = new JsonObject();
        data.add("properties", properties);
        call.data(data);
    }

    private void setProperties(Call call) throws IOException {
        for (JsonElement element : call.data().getAsJsonArray("properties")) {
            JsonObject property = element.getAsJsonObject();
            call.account.properties.put(property.get("name").getAsString(), property.get("value").getAsString());
        }
        call.data(new JsonObject());
    }

    private void saveEmail(Call call) throws IOException {
        String address = call.data().getAsJsonObject("email").get("address").getAsString();
        if (!address.matches("[^@\\s]+@[^@\\s]+")) {
            call.error(400, "PRO-1101", "Invalid e-mail address");
            return;
        }
        call.account.email = address;
        call.account.emailStatus = "not yet validated";
        emailAnswer(call);
    }

    /**
     * Sends the validation message: the stand-in has no mail, so it prints the token that the
     * message would carry; confirming with it validates the address.
     */
    private void validateEmail(Call call) throws IOException {
        Store.Account account = call.account;
        account.emailToken = UUID.randomUUID().toString();
        account.emailStatus = "validating";
        System.out.println("CloudServer: e-mail to " + account.email + ": confirm with token " + account.emailToken);
        emailAnswer(call);
    }

    private void confirmEmail(Call call) throws IOException {
        Store.Account account = call.account;
        if (account.emailToken == null || !account.emailToken.equals(call.param("token"))) {
            call.error(400, "PRO-1102", "Invalid validation token");
            return;
        }
        account.emailToken = null;
        account.emailStatus = "valid";
        emailAnswer(call);
    }

    private static void emailAnswer(Call call) throws IOException {
        JsonObject data = new JsonObject();
        data.add("email", email(call.account));
        call.data(data);
    }

    private void acceptTerms(Call call) throws IOException {
        call.account.termsAccepted = true;
        call.data(new JsonObject());
    }

    /** Keeps the picture of the multipart form (part input_photo_0). */
    private void savePhoto(Call call) throws IOException {
        byte[] photo = Multipart.firstFile(call.body(), call.header("Content-Type"));
        if (photo == null) {
            call.error(400, "PRO-1104", "No picture");
            return;
        }
        call.account.photo = photo;
        call.data(new JsonObject());
    }

    private void photo(Call call) throws IOException {
        if (call.account.photo == null) {
            call.error(200, "PRO-1105", "No picture");
        } else {
            call.send(200, "image/jpeg", call.account.photo);
        }
    }

    private void addDevice(Call call) throws IOException {
        JsonObject phone = call.data().getAsJsonObject("user").getAsJsonObject("phone");
        long id = call.store.newId();
        call.account.devices.put(id, device(id, phone));
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceid", String.valueOf(id));
        JsonObject user = new JsonObject();
        user.add("phone", answer);
        JsonObject data = new JsonObject();
        data.add("user", user);
        call.data(data);
    }

    private static JsonObject device(long id, JsonObject phone) {
        JsonObject device = new JsonObject();
        device.addProperty("deviceid", id);
        device.addProperty("phonenumber", phone.get("phonenumber").getAsString());
        device.addProperty("modelid", phone.has("modelid") ? phone.get("modelid").getAsInt() : 0);
        device.addProperty("carrierid", phone.has("carrierid") ? phone.get("carrierid").getAsInt() : 0);
        device.addProperty("countrya2", phone.has("countrya2") ? phone.get("countrya2").getAsString() : "US");
        device.addProperty("active", true);
        device.addProperty("converttmz", 0);
        return device;
    }

    private void updateDevice(Call call) throws IOException {
        long id = call.longParam("deviceid", -1);
        if (!call.account.devices.containsKey(id)) {
            call.error(404, "PRO-1106", "No device " + id);
            return;
        }
        call.account.devices.put(id, device(id, call.data().getAsJsonObject("user").getAsJsonObject("phone")));
        call.data(new JsonObject());
    }

    private void deleteDevice(Call call) throws IOException {
        if (call.account.devices.remove(call.longParam("deviceid", -1)) == null) {
            call.error(404, "PRO-1106", "No device " + call.param("deviceid"));
            return;
        }
        call.data(new JsonObject());
    }

    /** Keeps the push token of the device that the app names by its id; a body without one (the app has none) drops it. */
    private void saveDeviceToken(Call call) throws IOException {
        JsonElement token = call.data().get("token");
        if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
            call.account.pushTokens.remove(call.param("deviceid"));
        } else {
            call.account.pushTokens.put(call.param("deviceid"), token.getAsString());
        }
        call.data(new JsonObject());
    }

    /**
     * The ids added (N), changed (U) and deleted (D) since the anchor "from", per type asked
     * ("picture,video" ...); the answer's responsetime is the next anchor.
     */
    private void changes(Call call) throws IOException {
        long from = call.longParam("from", 0);
        JsonObject data = new JsonObject();
        String types = call.param("type");
        for (String type : (types == null ? "" : types).split(",")) {
            if (!type.isEmpty()) data.add(type, call.account.changesSince(from, type));
        }
        if ("true".equals(call.param("externalservices"))) data.add("externalservices", new JsonArray());
        call.data(data);
    }

    /** The stand-in connects no external services: the account has none. */
    private void externalServices(Call call) throws IOException {
        if (call.param("servicename") != null) {
            call.error(404, "EXT-1001", "No service " + call.param("servicename"));
            return;
        }
        JsonObject data = new JsonObject();
        data.add("services", new JsonArray());
        call.data(data);
    }

    /** Reads the file of a multipart/form-data body. */
    static final class Multipart {
        static byte[] firstFile(byte[] body, String contentType) {
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) return null;
            byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String mark = new String(boundary, StandardCharsets.ISO_8859_1);
            int start = text.indexOf(mark);
            int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + mark, headersEnd);
            if (end < 0) return null;
            return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
