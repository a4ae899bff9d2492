package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The sign-in services' pages, plain HTML for the app's web views: the sign-up page, which creates
 * an account and hands its user name and password back to the app (the page title, Base64 of
 * "user:password", as it moves to /signup/done, the app's sign-up callback); and the mobile-connect
 * operator's log-in page, which returns to the app's redirect address with a one-time code and the
 * state it was given, and the validation of that code (/sapi/credential/mobileconnect), which
 * gives the app the tokens of a session.
 */
final class SignInPages {

    void register(CloudServer server) {
        server.onPublic("/signup", null, this::signup);
        server.onPublic("/signup/done", null, call -> call.html("<body><p>Your account is ready.</p></body>"));
        server.onPublic("/mobileconnect/login", null, this::operatorLogin);
        server.onPublic("/sapi/credential/mobileconnect", "validate", this::validate);
    }

    private void signup(Call call) throws IOException {
        String user = call.param("username");
        String password = call.param("password");
        String error = "";
        if (user != null && call.exchange.getRequestMethod().equals("POST")) {
            if (user.isBlank() || password == null || password.length() < 6) {
                error = "<p>Choose a user name and a password of six characters or more.</p>";
            } else if (call.store.account(user) != null) {
                error = "<p>That user name is taken.</p>";
            } else {
                call.store.createAccount(user, password, call.param("email"));
                String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                call.html("<head><title>" + credentials + "</title><meta http-equiv=\"refresh\" content=\"0; url=/signup/done\"></head>"
                        + "<body><p>Account created.</p><a href=\"/signup/done\">Continue</a></body>");
                return;
            }
        }
        call.html("<head><title>Sign up</title></head><body>" + error
                + "<form method=\"post\" action=\"/signup\">"
                + "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"E-mail\"><button type=\"submit\">Sign up</button></form></body>");
    }

    /** The operator's page: the user signs in with the account's name and password, or cancels. */
    private void operatorLogin(Call call) throws IOException {
        String redirect = call.param("redirect_uri");
        String state = call.param("state");
        if (redirect == null || state == null) {
            call.error(400, "MC-1001", "redirect_uri and state are needed");
            return;
        }
        String back = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + encode(state);
        if (call.param("cancel") != null) {
            call.redirect(back + "&error=access_denied&error_description=" + encode("user cancelled"));
            return;
        }
        String user = call.exchange.getRequestMethod().equals("POST") ? call.param("username") : null;
        if (user != null) {
            Store.Account account = call.store.authenticate(user, String.valueOf(call.param("password")));
            if (account != null) {
                call.redirect(back + "&code=" + encode(call.store.newCode(account)));
                return;
            }
        }
        call.html("<head><title>Mobile Connect</title></head><body>" + (user != null ? "<p>Wrong user name or password.</p>" : "")
                + "<form method=\"post\" action=\"/mobileconnect/login\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + escape(state) + "\">"
                + "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button><button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></form></body>");
    }

    private void validate(Call call) throws IOException {
        JsonObject request = call.data();
        Store.Account account = call.store.redeemCode(request.has("code") ? request.get("code").getAsString() : null);
        if (account == null) {
            call.error(200, "MC-1002", "Invalid or used code");
            return;
        }
        JsonObject tokens = new JsonObject();
        tokens.addProperty("accesstoken", call.store.openSession(account));
        tokens.addProperty("refreshtoken", call.store.openSession(account));
        tokens.addProperty("expiresin", "86400");
        tokens.addProperty("lastrefreshdate", System.currentTimeMillis());
        tokens.addProperty("msisdn", account.devices.isEmpty() ? "" : account.devices.values().iterator().next().get("phonenumber").getAsString());
        call.data(tokens);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
