/*
 * Maps the positional values that SubscriptionHandler parses onto the setters of Plan, so the
 * object can be passed wherever a Plan is expected. Quota and period are kept as strings. Nolimit
 * and the payment type are not constructor arguments, so the caller sets them afterwards.
 */
package com.gallavio.client.account;

import com.gallavio.subscription.model.Plan;

@Deprecated
public class SubscriptionPlan extends Plan {
    
    public SubscriptionPlan(
        String name,
        String displayName,
        String description,
        String messageCode,
        double price,
        boolean activateable,
        String currency,
        String quota,
        String period,
        boolean _default,
        boolean autoRenewal) {
        
        setName(name);
        setDisplayname(displayName);
        setDescription(description);
        setActivateable(activateable);
        setPrice(price);
        setMessagecode(messageCode);
        setCurrency(currency);
        setQuota(quota);
        setPeriod(period);
        setDefault(_default);
        setAutoRenewal(autoRenewal);
    }

    /**
     * Delegates to Plan's getDisplayname.
     */
    public String getDisplayName() {
        return getDisplayname();
    }
}
