package com.gallavio.client.ui;

import android.app.Activity;

import com.gallavio.client.account.Subscription2;
import com.gallavio.subscription.model.Plan;

import java.util.Vector;

/**
 * This interface represents the UI for the Subscription
 * screen.
 */
public interface SubscriptionScreen extends ScreenContext {
    void close();

    /**
     * hasCouponCode tells the screen whether to offer coupon entry next to the plans.
     */
    void showPlans(Vector<Plan> plans, Subscription2 sub, boolean hasCouponCode);

    /**
     * The activity that shows the screen.
     */
    Activity getScreen();
}
