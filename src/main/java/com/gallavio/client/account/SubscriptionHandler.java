/*
 * Talks to the server's subscription API to read the current subscription and its history, list
 * the plans, look up one plan, and change or cancel the plan. Each call goes through callSapi to
 * the shared SapiHandler. On an error response it goes to throwError, which always throws a
 * SapiException. Responses become Subscription2 objects through parseSubscription, and
 * SubscriptionPlan objects inside fetchPlans and fetchPlan. refreshSubscription combines the
 * current subscription with the plan list and writes the premium flags and the display name into
 * the configuration.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ProfilePropertyKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SubscriptionHandler {
    private final Configuration configuration;
    private final SapiHandler sapiHandler;
    /**
     * Decides whether fetchPlans keeps plans that the server marks as not activateable. It is
     * fixed at construction.
     */
    private final boolean includeInactivePlans;

    public SubscriptionHandler(Configuration configuration) {
        this.configuration = configuration;
        // createSapiHandler is protected, so a subclass can replace it. This call runs before
        // includeInactivePlans is assigned.
        sapiHandler = createSapiHandler(configuration);
        if (configuration != null) {
            this.includeInactivePlans = configuration.isMontagePlayed();
        } else {
            // Without a configuration, every plan is listed, inactive ones included.
            this.includeInactivePlans = true;
        }
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * Returns null when the response is null or has no data object. An error response throws from
     * throwError instead.
     */
    public Subscription2 fetchCurrentSubscription() throws NotSupportedCallException, IOException, Exception {
        JSONObject items = callSapi("subscription", "get", null, null, null, "GET");
        if (items == null) {
            return null;
        }
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
            return null;
        }
        JSONObject data = items.getJSONObject("data");
        if (data != null) {
            return parseSubscription(data.getJSONObject("subscription"));
        } else {
            AppLogger.error("SubscriptionHandler", () -> "Cannot find current subscription in server response");
        }
        return null;
    }

    /**
     * A missing response gives an empty list and a missing data object gives null. Otherwise the
     * result holds one Subscription2 per array entry, in server order.
     */
    public List<Subscription2> fetchSubscriptionHistory() throws Exception {
        JSONObject items = callSapi("subscription/history", "get", null, null, null, "GET");
        if (items == null) {
            return new ArrayList<>();
        }
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
            return null;
        }
        List<Subscription2> subscriptions = new ArrayList<>();
        JSONObject data = items.getJSONObject("data");
        if (data != null) {
            JSONArray subs = data.getJSONArray("subscriptions");
            for (int i = 0; i < subs.length(); i++) {
                subscriptions.add(parseSubscription(subs.getJSONObject(i)));
            }
            return subscriptions;
        } else {
            AppLogger.error("SubscriptionHandler", () -> "Cannot find subscription history in server response");
        }
        return null;
    }

    /**
     * Any exception, whether from the network or from parsing, is logged and swallowed. In that
     * case the configuration is left unchanged.
     */
    public void refreshSubscription() {
        try {
            Subscription2 subscription = fetchCurrentSubscription();
            // The unsorted list is enough here, because it is only searched by name.
            List<Plan> plans = fetchPlans(false);
            String countryPlanName = "";
            if (plans != null) {
                // The last plan whose name matches the subscription's plan and whose display name
                // is not the empty string wins. With no match, an empty display name is stored.
                for (Plan plan : plans) {
                    if (subscription.getPlanName().equals(plan.getName())
                            && !"".equals(plan.getDisplayname())) {
                        countryPlanName = plan.getDisplayname();
                    }
                }
            }
            storeSubscriptionInfo(subscription.isPremiumEnabled(), subscription.getPremiumTo(), countryPlanName);
        } catch (Exception e) {
            AppLogger.error("SubscriptionHandler", () -> "Cannot find current Subscription Info", e);
        }
    }

    /**
     * Returns null for a null response and an empty list when the data object is missing. Each
     * plan needs name, displayname, description, activateable and price, and a plan that is kept
     * also needs default. The keys messagecode, currency, quota, period, paymenttype, nolimit and
     * isautorenewal are optional.
     */
    public List<Plan> fetchPlans(boolean ascendingPlanPrice) throws NotSupportedCallException, IOException, Exception {
        Vector<Plan> availablePlans = new Vector<>();
        JSONObject items = callSapi("subscription/plan", "get", null, null, null, "GET");
        if (items == null) {
            AppLogger.error("SubscriptionHandler", () -> "Cannot find available subscriptions");
            return null;
        }
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
            return null;
        }
        JSONObject data = items.getJSONObject("data");
        if (data != null) {
            JSONArray plans = data.getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject planInfo = plans.getJSONObject(i);
                String name = planInfo.getString("name");
                String displayName = planInfo.getString("displayname");
                String description = planInfo.getString("description");
                String messageCode = planInfo.has("messagecode") ? planInfo.getString("messagecode") : null;
                boolean activateable = planInfo.getBoolean("activateable");
                // Inactive plans are skipped unless includeInactivePlans is set. The fields after
                // this point are read only for plans that are kept.
                if (activateable || includeInactivePlans) {
                    // The price arrives as a string. A value that does not parse throws
                    // NumberFormatException out of fetchPlans.
                    double price = Double.parseDouble(planInfo.getString("price"));
                    String currency = planInfo.has("currency") ? planInfo.getString("currency") : null;
                    String quota = planInfo.has("quota") ? planInfo.getString("quota") : null;
                    String period = planInfo.has("period") ? planInfo.getString("period") : null;
                    boolean isDefault = planInfo.getBoolean("default");
                    boolean isNoLimit = planInfo.has("nolimit")
                            && planInfo.getBoolean("nolimit");
                    String paymentType = planInfo.has("paymenttype") ? planInfo
                            .getString("paymenttype") : null;
                    // Defaults to true when the key is absent.
                    boolean autoRenewal = planInfo.optBoolean("isautorenewal", true);
                    SubscriptionPlan plan = new SubscriptionPlan(name, displayName, description, messageCode, price, activateable, currency, quota, period, isDefault, autoRenewal);
                    plan.setNolimit(isNoLimit);
                    plan.setPaymentType(paymentType);
                    boolean plan_inserted = false;
                    // Sorts by insertion: each plan goes before the first stored plan with a
                    // strictly higher price, so plans with equal prices keep server order. Prices
                    // arriving as 5, 2, 5, 1 give the list 5, then 2,5, then 2,5,5, then 1,2,5,5.
                    if (ascendingPlanPrice) {
                        int index = 0;
                        while (index < availablePlans.size()) {
                            // The cast holds because only SubscriptionPlan objects are ever added
                            // to availablePlans.
                            if (price < ((SubscriptionPlan) availablePlans.get(index)).getPrice()) {
                                availablePlans.insertElementAt(plan, index);
                                plan_inserted = true;
                                break;
                            }
                            index++;
                        }
                    }
                    // Reached when sorting is off or no higher price was found, so the plan goes
                    // at the end.
                    if (plan_inserted == false) {
                        availablePlans.addElement(plan);
                    }
                }
            }
        }
        return availablePlans;
    }

    /**
     * plan and status are read with getString, so they are required. nextrenewal, deletedate and
     * remainingtime fall back to null, migratetoplan falls back to the empty string, and
     * isautorenewal falls back to true.
     */
    private Subscription2 parseSubscription(JSONObject info) throws JSONException {
        String planName = info.getString("plan");
        String nextRenewal = info.has("nextrenewal") ? info.getString("nextrenewal") : null;
        String deleteDate = info.has("deletedate") ? info.getString("deletedate") : null;
        String status = info.getString("status");
        boolean autoRenewal = info.optBoolean("isautorenewal", true);
        Long remainingTime = ProfilePropertyKeys.getLongOrDefault(info, "remainingtime", (Long) null);
        String migrateToPlan = ProfilePropertyKeys.getStringOrDefault(info, "migratetoplan", "");
        JSONObject premiumInfo = info.has("premium") ? info.getJSONObject("premium") : null;
        Subscription2 subscription;
        // Only a premium object that is present selects the constructor that records
        // premiumEnabled and premiumTo. When it is present, its enabled, from and to keys are all
        // read.
        if (premiumInfo != null) {
            boolean premiumEnabled = premiumInfo.getBoolean("enabled");
            String premiumFrom = premiumInfo.getString("from");
            String premiumTo = premiumInfo.getString("to");
            subscription = new Subscription2(planName, nextRenewal, deleteDate, status, premiumEnabled, premiumFrom, premiumTo, remainingTime, migrateToPlan, autoRenewal);
        } else {
            subscription = new Subscription2(planName, nextRenewal, deleteDate, status, remainingTime, migrateToPlan, autoRenewal);
        }
        return subscription;
    }

    /**
     * Sends a POST to subscription save whose body is a data object holding a subscription object.
     * That object's plan is the given plan's name, and the response is parsed into a
     * SubscriptionInfo.
     */
    public SubscriptionInfo changePlan(Plan plan) throws Exception {
        JSONObject changePlanJson = new JSONObject();
        JSONObject planJson = new JSONObject();
        // The cast selects the Object overload of put.
        planJson.put("plan", (Object) plan.getName());
        changePlanJson.put("subscription", planJson);
        JSONObject fullJson = new JSONObject();
        fullJson.put("data", changePlanJson);
        JSONObject edited = callSapi("subscription", "save", null, null, fullJson, "POST");
        if (SapiErrorResponse.hasError(edited)) {
            throwError(edited);
            return null;
        }
        return SubscriptionInfo.parse(edited);
    }

    public io.reactivex.Completable changePlanAsync(final Plan plan) {
        // Runs changePlan on the io scheduler once subscribed; its result is
        // discarded.
        return io.reactivex.Completable.fromCallable(() -> changePlan(plan)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * This is protected, so a subclass can override it. It sets the three configuration values and
     * nothing else.
     */
    protected void storeSubscriptionInfo(boolean premiumEnabled,
                                         String premiumTo, String planName) {
        configuration.setSubscriptionPremiumEnabled(premiumEnabled);
        configuration.setSubscriptionPremiumTo(premiumTo);
        configuration.setCurrentSubscription(planName);
    }

    /**
     * Asks for a single plan by name and builds a SubscriptionPlan from the first array entry
     * only. It does not apply the activateable filter that fetchPlans uses, and it returns null
     * when the response has no data object.
     */
    public SubscriptionPlan fetchPlan(String planName) throws Exception {
        SubscriptionPlan plan = null;
        Vector<String> qps = new Vector<>();
        // The plan name is appended exactly as given.
        qps.addElement("name=" + planName);
        JSONObject items = callSapi("subscription/plan", "get", qps, null, null, "GET");
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
            return null;
        }
        JSONObject data = items.getJSONObject("data");
        if (data != null) {
            JSONArray plans = data.getJSONArray("plans");
            JSONObject planInfo = plans.getJSONObject(0);
            String name = planInfo.getString("name");
            String displayname = planInfo.getString("displayname");
            String description = planInfo.getString("description");
            String messagecode = planInfo.has("messagecode") ? planInfo.getString("messagecode") : null;
            boolean activateable = planInfo.getBoolean("activateable");
            double price = Double.parseDouble(planInfo.getString("price"));
            String currency = planInfo.has("currency") ? planInfo.getString("currency") : null;
            String quota = planInfo.has("quota") ? planInfo.getString("quota") : null;
            String period = planInfo.has("period") ? planInfo.getString("period") : null;
            boolean isDefault = planInfo.getBoolean("default");
            boolean isNoLimit = planInfo.has("nolimit")
                    && planInfo.getBoolean("nolimit");
            String paymentType = planInfo.has("paymenttype") ? planInfo
                    .getString("paymenttype") : null;
            boolean autoRenewal = planInfo.optBoolean("isautorenewal", true);

            plan = new SubscriptionPlan(name, displayname, description, messagecode, price, activateable, currency, quota, period, isDefault, autoRenewal);
            plan.setNolimit(isNoLimit);
            plan.setPaymentType(paymentType);
        }
        return plan;
    }

    /**
     * The response is used only to detect an error.
     */
    public void cancelSubscription () throws Exception {
        JSONObject items = callSapi("subscription", "cancel", null, null, null, "POST");
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
        }
    }

    private JSONObject callSapi(
            String api, String action, Vector<String> queryParameters,
            Hashtable<String, String> headers, JSONObject jsonParameters, String httpMethod) throws Exception {
        return sapiHandler.query(api, action, queryParameters, headers, jsonParameters, httpMethod);
    }

    /**
     * For the codes SUB-1000, SUB-1001 and SUB-1002, the first response parameter replaces the
     * code when it starts with OLU-. For example, SUB-1001 with the parameters OLU-17 and x throws
     * a SapiException coded OLU-17. Any other non-empty code is thrown as it is, and an empty code
     * becomes SapiException.Unknown.
     */
    private void throwError(JSONObject items) throws SapiException {
        SapiErrorResponse errorResponse = SapiErrorResponse.fromJson(items);
        List<String> supportedManyCodes = Arrays.asList("SUB-1000", "SUB-1001", "SUB-1002");
        String errorCode = errorResponse.getCode();
        if (supportedManyCodes.contains(errorCode)) {
            AppLogger.trace(String.format("result error %s supports custom error code in parameters, checking if we have it", errorCode));
            if (errorResponse.getParameters() != null && !errorResponse.getParameters().isEmpty()) {
                // Only the first parameter is considered, and the cast assumes that it is a
                // string.
                String providedCode = (String) errorResponse.getParameters().get(0);
                if (providedCode != null && providedCode.startsWith("OLU-")) {
                    errorResponse.setCode(providedCode);
                    AppLogger.trace(String.format("found possible custom error code (%s) returning exception with this error code", providedCode));
                }
            }
        }
        if (!errorResponse.getCode().isEmpty()) {
            throw new SapiException(errorResponse.getCode(), errorResponse.getCause());
        } else {
            throw new SapiException.Unknown();
        }

    }

    /**
     * Holds the result of changePlan: the subscription fields from the save response, each kept as
     * a string.
     */
    public static class SubscriptionInfo {
        private String planName;
        private String migrateToPlan;
        private String activated;
        private String nextRenewal;
        private String status;
        private String lastStatusChange;


        /**
         * Expects a data object holding a subscription object. status and plan are required, while
         * laststatuschange, migratetoplan, nextrenewal and activated default to null.
         */
        public static SubscriptionInfo parse(JSONObject result) throws JSONException {
           SubscriptionInfo subscriptionInfo = new SubscriptionInfo();

            JSONObject data = result.getJSONObject("data");

            JSONObject subscription = data.getJSONObject("subscription");

            subscriptionInfo.setLastStatusChange(ProfilePropertyKeys.getStringOrDefault(subscription, "laststatuschange", (String) null));
            subscriptionInfo.setMigrateToPlan(ProfilePropertyKeys.getStringOrDefault(subscription, "migratetoplan", (String) null));
            subscriptionInfo.setStatus(subscription.getString("status"));
            subscriptionInfo.setNextRenewal(ProfilePropertyKeys.getStringOrDefault(subscription, "nextrenewal", (String) null));
            subscriptionInfo.setActivated(ProfilePropertyKeys.getStringOrDefault(subscription, "activated", (String) null));
            subscriptionInfo.setPlanName(subscription.getString("plan"));

            return subscriptionInfo;
        }


        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getPlanName() {
            return planName;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }

        public void setPlanName(String planName) {
            this.planName = planName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "Plan: " + planName + ", " +
                    "Migrate to Plane: " + migrateToPlan + ", " +
                    "Activated: " + activated + ", " +
                    "Next Renewal: " + nextRenewal + ", " +
                    "Status: " + status + ", " +
                    "Last Status Change: " + lastStatusChange;
        }

        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }
    }
}
