/*
 * Holds one subscription as read from the server: the plan name, the renewal and delete dates as
 * strings, the status, the premium window, the remaining time and any pending plan change.
 * SubscriptionHandler.parseSubscription builds it and picks the premium constructor only when the
 * response has a premium object. Neither constructor sets the matching SubscriptionPlan, which
 * stays null until setPlan is called.
 */
package com.gallavio.client.account;

import com.gallavio.functional.OptionalValue;
import com.gallavio.util.StringUtils;

public class Subscription2 {
    private String planName;
    private String nextRenewal;
    private String deleteDate;
    private String status;
    private boolean premiumEnabled;
    private String premiumTo;
    /**
     * Wraps the remainingtime value from the response, which may be null.
     */
    private OptionalValue<Long> remainingTime;
    private SubscriptionPlan plan = null;
    private final boolean autoRenewal;
    /**
     * Never null after construction, because a missing value becomes the empty string.
     */
    private String migrateToPlan;

    /**
     * Used when the response has no premium data, so premiumEnabled is false and premiumTo stays
     * null.
     */
    public Subscription2(String planName, String nextRenewal, String deleteDate, String status, Long remainingTime, String migrateToPlan, boolean autoRenewal) {
        this.planName = planName;
        this.nextRenewal = nextRenewal;
        this.status = status;
        this.deleteDate = deleteDate;
        this.premiumEnabled = false;
        this.remainingTime = OptionalValue.of(remainingTime);
        this.autoRenewal = autoRenewal;
        setMigrateToPlan(migrateToPlan);
    }

    /**
     * Both constructors go through this method, so hasMigrateToPlan can rely on a non-null value.
     */
    private void setMigrateToPlan(String migrateToPlan) {
        this.migrateToPlan = migrateToPlan;
        if (migrateToPlan == null) {
            this.migrateToPlan = "";
        }
    }

    public Subscription2(String planName, String nextRenewal, String deleteDate, String status,
            boolean premiumEnabled, String premiumFrom, String premiumTo, Long remainingTime, String migrateToPlan, boolean autoRenewal) {
        this.planName = planName;
        this.nextRenewal = nextRenewal;
        this.deleteDate = deleteDate;
        this.status = status;
        this.premiumEnabled = premiumEnabled;
        this.premiumTo = premiumTo;
        this.remainingTime = OptionalValue.of(remainingTime);
        this.autoRenewal = autoRenewal;
        setMigrateToPlan(migrateToPlan);
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getPlanName() {
        return planName;
    }

    public boolean isPremiumEnabled() {
        return premiumEnabled;
    }

    public String getPremiumTo() {
        return premiumTo;
    }

    public OptionalValue<Long> getRemainingTime() {
        return remainingTime;
    }

    public String getStatus() {
        return status;
    }

    public SubscriptionPlan getPlan() {
        return plan;
    }

    public boolean isAutoRenewal() {
        return autoRenewal;
    }

    /**
     * Returns false while no plan has been set.
     */
    public boolean isDefaultPlan() {
        return this.plan != null && this.plan.getDefault();
    }

    /**
     * There is a pending plan change
     * @return true if there is a subscription plan change pending
     */
    public boolean hasMigrateToPlan() {
        return !StringUtils.isBlank(this.migrateToPlan);
    }

    public void setPlan(SubscriptionPlan plan) {
        this.plan = plan;
    }

    public boolean hasStatus(String status) {
        return StringUtils.equalsNullSafe(getStatus(), status);
    }

    public String getNextRenewal() {
        return nextRenewal;
    }
}
