package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plans: the plans that the server offers, the account's current plan (the default one: billing
 * is not rebuilt here) and its history. A change to a paid plan is not paid, so it answers 402;
 * the mobile payment (aoc) gives the address of a plain page that takes no payment and returns to
 * the app with the transaction's aocTransID, whose confirmation answers 402 as well.
 */
final class PlanArea {

    /**
     * A plan: name, display name, price, currency, quota in bytes, period, whether it is the
     * default, and its payment type ("aoc": the mobile payment; "": none).
     */
    private static final String[][] PLANS = {
            {"free", "Free 5 GB", "0", "BDT", String.valueOf(5L << 30), "forever", "true", ""},
            {"premium", "Premium 100 GB", "99", "BDT", String.valueOf(100L << 30), "month", "false", "aoc"},
    };

    /** The mobile payments begun, by transaction id: the account and the plan. */
    static final class Transactions {
        final Map<String, Object[]> byId = new ConcurrentHashMap<>();
    }

    void register(CloudServer server) {
        server.on("/sapi/subscription", "get", this::subscription);
        server.on("/sapi/subscription/history", "get", this::history);
        server.on("/sapi/subscription/plan", "get", this::plans);
        server.on("/sapi/subscription", "save", this::change);
        server.on("/sapi/aoc", "getUserPaymentUrl", this::paymentUrl);
        server.on("/sapi/aoc", "confirmChangePlan", this::confirm);
        server.onPublic("/aoc/payment", null, this::paymentPage);
        server.onPublic("/aoc/return", null, call -> call.html("<body><p>Back to the app.</p></body>"));
    }

    private static String[] plan(String name) {
        for (String[] plan : PLANS) {
            if (plan[0].equals(name)) return plan;
        }
        return null;
    }

    /** The account's plan: the default one. */
    private static String[] current() {
        for (String[] plan : PLANS) {
            if (Boolean.parseBoolean(plan[6])) return plan;
        }
        throw new IllegalStateException("no default plan");
    }

    /** The account's subscription as the app reads it (SubscriptionHandler, Subscription). */
    private static JsonObject subscriptionJson(Call call) {
        String since = Instant.ofEpochMilli(call.account.created).toString();
        JsonObject subscription = new JsonObject();
        subscription.addProperty("plan", current()[0]);
        subscription.addProperty("status", "active");
        subscription.addProperty("activated", since);
        subscription.addProperty("laststatuschange", since);
        subscription.addProperty("isautorenewal", false);
        return subscription;
    }

    private void subscription(Call call) throws IOException {
        JsonObject data = new JsonObject();
        data.add("subscription", subscriptionJson(call));
        call.data(data);
    }

    private void history(Call call) throws IOException {
        JsonArray subscriptions = new JsonArray();
        subscriptions.add(subscriptionJson(call));
        JsonObject data = new JsonObject();
        data.add("subscriptions", subscriptions);
        call.data(data);
    }

    /** The plans (the one of the name, if given); the current one is not activatable (NA-000). */
    private void plans(Call call) throws IOException {
        JsonArray plans = new JsonArray();
        for (String[] plan : PLANS) {
            if (call.param("name") != null && !plan[0].equals(call.param("name"))) continue;
            boolean current = plan == current();
            JsonObject json = new JsonObject();
            json.addProperty("name", plan[0]);
            json.addProperty("displayname", plan[1]);
            json.addProperty("description", plan[1]);
            json.addProperty("price", plan[2]);
            json.addProperty("currency", plan[3]);
            json.addProperty("quota", plan[4]);
            json.addProperty("period", plan[5]);
            json.addProperty("default", Boolean.parseBoolean(plan[6]));
            json.addProperty("activateable", !current);
            if (current) json.addProperty("messagecode", "NA-000");
            json.addProperty("businessvalue", Double.parseDouble(plan[2]) > 0 ? 1 : 0);
            json.addProperty("nolimit", false);
            if (!plan[7].isEmpty()) json.addProperty("paymenttype", plan[7]);
            plans.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("plans", plans);
        call.data(data);
    }

    private static String requestedPlan(Call call) {
        JsonObject subscription = call.data().getAsJsonObject("subscription");
        return subscription != null && subscription.has("plan") ? subscription.get("plan").getAsString() : null;
    }

    /** A change to the current plan leaves it; to another plan it is not paid: 402. */
    private void change(Call call) throws IOException {
        String[] plan = plan(requestedPlan(call));
        if (plan == null) {
            call.error(404, "SUB-1001", "No plan " + requestedPlan(call));
        } else if (plan == current()) {
            subscription(call);
        } else {
            call.error(402, "SUB-1003", "Payment required");
        }
    }

    /** Begins a mobile payment of the plan: the address of its payment page. */
    private void paymentUrl(Call call) throws IOException {
        String[] plan = plan(requestedPlan(call));
        if (plan == null || plan == current()) {
            call.error(404, "SUB-1001", "No plan to pay " + requestedPlan(call));
            return;
        }
        String id = UUID.randomUUID().toString();
        call.store.area(Transactions.class).byId.put(id, new Object[] {call.account, plan});
        JsonObject data = new JsonObject();
        data.addProperty("userPaymentUrl", call.baseUrl() + "/aoc/payment?transaction=" + id);
        call.data(data);
    }

    /** The payment page: the plan and its price, no payment, and the way back to the app with the transaction's id. */
    private void paymentPage(Call call) throws IOException {
        String id = call.param("transaction");
        Object[] transaction = id == null ? null : call.store.area(Transactions.class).byId.get(id);
        if (transaction == null) {
            call.error(404, "SUB-1004", "No payment " + id);
            return;
        }
        String[] plan = (String[]) transaction[1];
        call.html("<body><h1>" + plan[1] + "</h1><p>" + plan[2] + " " + plan[3] + " a " + plan[5] + "</p>"
                + "<p>No payment can be made here.</p><p><a href=\"" + call.baseUrl() + "/aoc/return?aocTransID="
                + URLEncoder.encode(id, StandardCharsets.UTF_8) + "\">Back to the app</a></p></body>");
    }

    /** Confirms the change of the caller's payment of data.subscription.transactionId: it was not paid, 402. */
    private void confirm(Call call) throws IOException {
        JsonObject subscription = call.data().getAsJsonObject("subscription");
        String id = subscription != null && subscription.has("transactionId") ? subscription.get("transactionId").getAsString() : null;
        Object[] transaction = id == null ? null : call.store.area(Transactions.class).byId.get(id);
        if (transaction == null || transaction[0] != call.account) {
            call.error(404, "SUB-1004", "No payment " + id);
            return;
        }
        call.error(402, "SUB-1003", "Payment required");
    }
}
