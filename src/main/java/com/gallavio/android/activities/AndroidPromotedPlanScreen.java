/*
 * Shows a promoted plan by rendering a stream of status updates from a
 * PromotedPlanScreenController. onStart subscribes. Each update picks which of four views is
 * visible, and a RETRIEVED update also fills in the title, description and feature rows. The
 * subscription is held in the lifecycle subscriptions and cleared in onStop, so updates only
 * arrive between onStart and onStop, and each start creates a new controller. The confirm button
 * passes this screen, as its context, to SubscriptionHelper.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotedPlanScreenController;
import com.gallavio.client.controller.PromotedPlanScreenUpdate;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.DisposableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Presents the plan the operator promotes: its name, its description and what it brings (storage,
 * faces, montages ...). The upgrade button opens the subscription flow.
 */
public class AndroidPromotedPlanScreen extends ScreenBasicFragmentActivity {

    /**
     * At most one of these four views is visible after each render: the one whose status matches
     * the update's status.
     */
    private View container;
    private View loadingView;
    private View errorView;
    private View noConnectionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actpromotedplanscreen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        container = findViewById(R.id.promoted_plan_container);
        loadingView = findViewById(R.id.promoted_plan_loading);
        errorView = findViewById(R.id.promoted_plan_error);
        noConnectionView = findViewById(R.id.promoted_plan_no_connection);

        findViewById(R.id.confirm_button).setOnClickListener(v ->
                SubscriptionHelper.create().openSubscription(OptionalValue.of((ScreenContext) this)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // observeOn moves render onto the main thread, since render touches views. Errors are only
        // logged, so a failed stream leaves the last rendered state on screen.
        getLifecycleSubscriptions().add(new PromotedPlanScreenController()
                .getScreenUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, DisposableUtils.LOG_ERROR));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing drops the subscription made in onStart, so render never runs on a stopped
        // screen. The next onStart subscribes again with a new controller.
        getLifecycleSubscriptions().clear();
    }

    private void render(PromotedPlanScreenUpdate update) {
        PromotedPlanScreenUpdate.Status status = update.getStatus();
        container.setVisibility(status == PromotedPlanScreenUpdate.Status.RETRIEVED ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(status == PromotedPlanScreenUpdate.Status.LOADING ? View.VISIBLE : View.GONE);
        errorView.setVisibility(status == PromotedPlanScreenUpdate.Status.ERROR ? View.VISIBLE : View.GONE);
        noConnectionView.setVisibility(status == PromotedPlanScreenUpdate.Status.NO_CONNECTION ? View.VISIBLE : View.GONE);

        // Content is only refreshed on RETRIEVED. In the other states the hidden container keeps
        // whatever it held before.
        if (status == PromotedPlanScreenUpdate.Status.RETRIEVED) {
            setTitle(update.getTitle());
            ((TextView) findViewById(R.id.promoted_plan_description)).setText(update.getDescription());
            showFeatures(update);
        }
    }

    /**
     * One row per feature of the plan, under the description.
     */
    private void showFeatures(PromotedPlanScreenUpdate update) {
        ViewGroup features = findViewById(R.id.promoted_plan_features);
        // Old rows are removed first, so a repeated RETRIEVED update replaces the list instead of
        // appending to it. A null features list therefore leaves it empty.
        features.removeAllViews();
        if (update.getFeatures() == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        for (PromotedPlanScreenUpdate.VisibleFeature feature : update.getFeatures()) {
            // Each row uses the platform two-line list item, with the title in text1 and the
            // description in text2. attachToRoot is false because addView attaches the row below.
            View row = inflater.inflate(android.R.layout.simple_list_item_2, features, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(feature.getTitle());
            ((TextView) row.findViewById(android.R.id.text2)).setText(feature.getDescription());
            features.addView(row);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID;
    }
}
