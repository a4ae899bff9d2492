/*
 * Lists subscription plans and lets the user switch, renew or cancel the current one, acting as
 * the view for ChooseSubscriptionScreenController. onCreate builds the presenter and starts
 * loading; the presenter then calls showPlans with the plans, the current subscription and an
 * expiry flag. showPlans fills a header that describes the current plan, sets the plan list
 * adapter and replaces the progress indicator with the content. User taps go back to the
 * presenter: the continue button and the renewal link through runAction with numeric ids, plan
 * buttons through selectPlan, and the renew link of an expired plan through updateSubscription.
 * The intent action changes which controls appear, and a "plan" extra starts an action for that
 * plan after the list is shown.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.di.ServiceFactory;
import app.di.TextViewUtils;
import app.messages.MessageResolver;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.Subscription2;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.UserRoleHandler;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.SubscriptionScreen;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.Iso8601Parser;

import java.util.Calendar;
import java.util.Vector;

/**
 * A Screen that shows available subscriptions of an Android device.
 * Also allows a user to manage his own subscription: update, cancel or enable renew.
 */
public class AndroidChooseSubscriptionScreen extends ScreenBasicFragmentActivity implements
    SubscriptionScreen {

    /**
     * Localized strings taken from AppInitializer; every label on the screen is looked up here.
     */
    private MessageResolver strings;
    /**
     * Its isRenewalManagementEnabled flag decides whether the current-plan header gets a renewal
     * link.
     */
    private Customization customization;

    /**
     * Header describing the current plan; it is attached to the list only when showPlans receives
     * a subscription that has a plan.
     */
    private View currentPlanView;
    /**
     * The intent action, read once in onCreate; showPlans compares it and the presenter receives
     * it.
     */
    private String action;
    private ChooseSubscriptionScreenController presenter;

    @Override
    public void close() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the presenter, whatever its request code.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer appInitializer = AppInitializer.getInstanceForContext(this);
        this.strings = appInitializer.getLocalization();
        this.customization = appInitializer.getCustomization();
        action = getIntent().getAction();

        // Inflated with no parent because it is attached later as a list header in showPlans.
        currentPlanView = getLayoutInflater().inflate(R.layout.subscription_item_current, null);
        setContentView(R.layout.actchoosesubscription);
        setTitle(strings.lookup("choosesubscription_title"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Controller controller = appInitializer.getController();
        // The presenter gets the controller, this screen as its view, the intent action, two
        // handlers built from the controller configuration, and two collaborators from
        // ServiceFactory.
        presenter = new ChooseSubscriptionScreenController(controller, this, action,
            new SubscriptionHandler(controller.getConfiguration()),
            new UserRoleHandler(controller.getConfiguration()),
                ServiceFactory.createTermsAndConditionsRepository(getApplicationContext()),
                ServiceFactory.createSubscriptionUpdateProvider(this));
        // Called only after the presenter exists; the loaded data comes back through showPlans.
        presenter.startLoading();

        // The continue button runs presenter action 4, and it is hidden below when the action is
        // "updatePlan" or "paymentRequired".
        final Button continueButton = findViewById(R.id.choosesubscription_btncontinue);
        // Continue action
        continueButton.setOnClickListener((view) -> presenter.runAction(4));

        // The null check comes first because an intent can arrive without an action.
        if (action != null && (action.equals("updatePlan") || action.equals("paymentRequired"))) {
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Manage toolbar's back button
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }

    @Override
    public void showPlans(final Vector<Plan> plans, final Subscription2 subscription,
                          final boolean expired) {
        // All view work is posted with runOnUiThread, so showPlans can be called from any thread.
        runOnUiThread(() -> {
            TextView paymentRequired = (TextView) findViewById(R.id.choosesubscription_paymentRequired);
            // The payment-required notice becomes visible only for the "paymentRequired" action;
            // for other actions it keeps its visibility from the layout.
            if (action != null && action.equals("paymentRequired")) {
                paymentRequired.setText(strings.lookup("choosesubscription_lblPaymentRequired"));
                paymentRequired.setVisibility(View.VISIBLE);
            }
            ListView plansListView = (ListView) findViewById(R.id.subscriptions_list);
            if (subscription != null && subscription.getPlan() != null) {

                // Set current plan
                presenter.setCurrentPlan(subscription.getPlan());
                // setCurrentPlan runs first, then formatPlanText builds the notice text; this
                // replaces the text for any action, but it changes no visibility.
                paymentRequired.setText(presenter.formatPlanText(strings.lookup("choosesubscription_lblPaymentRequired")));

                TextView title = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentLabel);
                TextView planTitle = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_title);
                TextView planDescription = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_description);

                title.setText(strings.lookup("choosesubscription_lblCurrentLabel"));
                planTitle.setText(subscription.getPlan().getDisplayName());

                // The plan description is rendered as HTML.
                TextViewUtils.setHtmlText(planDescription, subscription.getPlan().getDescription());
                // Set plan expiration
                String nextRenewal = subscription.getNextRenewal();
                // The renewal row is shown only when there is a next renewal date and the plan
                // period is not "forever"; otherwise the whole expiration layout is hidden.
                if (nextRenewal != null && !subscription.getPlan().getPeriod().equals("forever")) {
                    final TextView unsubscribe = currentPlanView.findViewById(R.id.choosesubscription_lblUnsubscribe);
                    // The ISO 8601 renewal string is parsed into a Calendar, and its epoch
                    // milliseconds go to getFallbackForId; the returned string is shown as the
                    // renewal text.
                    Calendar currentRenewal = Iso8601Parser.parse(nextRenewal);
                    String renewStatus = strings.getFallbackForId(currentRenewal.getTime().getTime());
                    TextView currentRenewalView = currentPlanView.findViewById(R.id.choosesubscription_lblexpiration);
                    currentRenewalView.setText(renewStatus);
                    TextView expirationText =
                        currentPlanView.findViewById(R.id.choosesubscription_lblexpirationText);
                    // If renewal management is disabled, the link stays hidden and only the date
                    // is shown.
                    if (customization.isRenewalManagementEnabled()) {
                        if (expired) {
                            expirationText.setText(strings.lookup("choosesubscription_lblExpired"));
                            // An expired default plan gets no renewal link, only the expired
                            // caption.
                            if (subscription.isDefaultPlan()) {
                                unsubscribe.setVisibility(View.GONE);
                            } else {
                                // An expired plan with auto renewal shows "Enable renewal", and
                                // one without shows "Renew"; both links call updateSubscription
                                // with the current plan.
                                String renewLbl =
                                    subscription.isAutoRenewal() ?
                                        strings.lookup("choosesubscription_lblEnable_renewal") :
                                        strings.lookup("choosesubscription_lblRenew");
                                SpannableString renew= new SpannableString(renewLbl);
                                // Underlined across the whole label so the text reads as a link.
                                renew.setSpan(new UnderlineSpan(), 0, renew.length(), 0);
                                unsubscribe.setText(renew);
                                unsubscribe.setOnClickListener(v ->
                                    presenter.updateSubscription(subscription.getPlan())
                                );
                                unsubscribe.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // For a plan that has not expired and renews automatically: status
                            // "active" gives the cancel label and action 6, and any other status
                            // gives the enable label, the expiration caption and action 7.
                            if (subscription.isAutoRenewal()) {
                                String value;
                                if (subscription.getStatus().equals("active")) {
                                    value = strings.lookup("choosesubscription_lblCancel_renewal");
                                } else {
                                    value = strings.lookup("choosesubscription_lblEnable_renewal");
                                    expirationText.setText(strings.lookup("choosesubscription_lblExpiration"));
                                }
                                // The constant comes first in equals, so a null status doesn't
                                // throw here; in the payment-required state both the date and its
                                // caption are hidden.
                                if ("payment_required".equals(subscription.getStatus())) {
                                    currentPlanView.findViewById(R.id.choosesubscription_lblexpiration)
                                        .setVisibility(View.GONE);
                                    currentPlanView.findViewById(R.id.choosesubscription_lblexpirationText)
                                        .setVisibility(View.GONE);
                                }
                                SpannableString unsubscribeText = new SpannableString(value);
                                unsubscribeText.setSpan(new UnderlineSpan(), 0,
                                    unsubscribeText.length(), 0);
                                unsubscribe.setText(unsubscribeText);
                                // The status is read again when the link is tapped, so the action
                                // id reflects the subscription object at tap time.
                                unsubscribe.setOnClickListener(v -> {
                                    int actionId;
                                    // Check if need to unsubscribe or renew
                                    if (subscription.getStatus().equals("active")) {
                                        actionId = 6;
                                    } else {
                                        actionId = 7;
                                    }
                                    presenter.runAction(actionId);
                                });
                                unsubscribe.setVisibility(View.VISIBLE);
                            } else {
                                // Without auto renewal only the expiration caption is shown, with
                                // no link.
                                expirationText.setText(strings.lookup("choosesubscription_lblExpiration"));
                                unsubscribe.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        unsubscribe.setVisibility(View.GONE);
                    }
                } else {
                    currentPlanView.findViewById(R.id.choosesubscription_layexpiration).setVisibility(View.GONE);
                }
                // Added only inside the current-plan branch, so with no subscription plan the list
                // has no header.
                plansListView.addHeaderView(currentPlanView);
            }

            // The adapter shares the presenter so each plan's button can report its choice.
            plansListView.setAdapter(new SubscriptionAdapter(plans, presenter));

            final LinearLayout progress = findViewById(R.id.choosesubscription_layprogress);
            // Progress is hidden and the content shown only after the header and the adapter are
            // in place.
            progress.setVisibility(View.GONE);

            final LinearLayout layoutSubcontainer = findViewById(R.id.choosesubscription_laysubcontainer);
            layoutSubcontainer.setVisibility(View.VISIBLE);

            // An optional "plan" extra runs action 1 for that plan name once the list is
            // populated.
            if (getIntent().getExtras() != null) {
                String planName = getIntent().getExtras().getString("plan");
                if (planName != null) {
                    presenter.runActionForName(1, planName);
                }
            }
        });
    }

    /**
     * Return current activity as Activity interface
     *
     * @return the activity
     */
    @Override
    public Activity getActivity2() {
        // Returns the same activity as getScreen.
        return this;
    }

    /**
     * The activity that plan updates are started from.
     */
    @Override
    public Activity getScreen() {
        return this;
    }


    /**
     * Adapts the plan Vector to list rows that show the name, an HTML description and a choose
     * button.
     */
    protected static class SubscriptionAdapter extends BaseAdapter {

        ChooseSubscriptionScreenController presenter;
        Vector<Plan> plans;

        public SubscriptionAdapter(Vector<Plan> plans, ChooseSubscriptionScreenController presenter) {
            this.presenter = presenter;
            this.plans = plans;
        }

        /**
         * Create the views of available plans in plan list
         */
        private View createItemView(ViewGroup parent) {
            return LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.subscription_item_available, parent,
                        false);
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Plan getItem(int pos) {
            return plans.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the item id.
            return pos;
        }

        @Override
        public View getView(int pos, View reused, ViewGroup parent) {
            View itemView;
            // A recycled row is reused as is; a new one is inflated only when none is given.
            if (reused != null) {
                itemView = reused;
            } else {
                itemView = createItemView(parent);
            }
            // bind data to views
            Plan plan = getItem(pos);
            // Every row is rebound, so a recycled row never shows the previous plan's data.
            bindItemView(itemView, plan);
            return itemView;
        }

        /**
         * Bind data to view.
         */
        private void bindItemView(View itemView, final Plan plan) {
            final TextView displayName =
                itemView.findViewById(R.id.subscriptions_item_available_display_name);
            final TextView description =
                itemView.findViewById(R.id.subscriptions_item_available_description);
            final Button chooseButton =
                itemView.findViewById(R.id.subscriptions_item_available_choose);

            displayName.setText(plan.getDisplayname());
            TextViewUtils.setHtmlText(description, plan
                .getDescription());
            // The listener is replaced at each bind, so it always captures the plan now shown in
            // this row.
            chooseButton.setOnClickListener((view) -> presenter.selectPlan(plan));
        }

    }
}
