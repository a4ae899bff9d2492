/*
 * Builds its layout in code and gets a PlanViewModel through a factory. It renders each state that
 * model emits on the main thread, and feeds each button click back into the model as a PlanAction.
 * Start and loading states show the spinner and disable the button, and a ready state shows the
 * plan description. An error state shows a failure dialog. A processing state works out the next
 * startup intent off the main thread, opens it and finishes this activity.
 */
package com.gallavio.ui.purchaseuponsignup;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.ScreenBaseActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.common.IntentBuilder;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.mvi.ViewModelFactories;
import com.jakewharton.rxbinding2.view.RxView;

import app.di.ServiceFactory;
import app.subscription.PlanAction;
import app.subscription.PlanState;
import app.subscription.PlanViewModel;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The purchase that the startup flow asks for right after signup when the account has no plan
 * yet: it shows the plan that can be activated and buys it. The flow goes on only once the
 * purchase has gone through; leaving the screen leaves the app.
 */
public class PurchaseSinglePlan extends ScreenBaseActivity {

    private static final String TAG = "PurchaseSinglePlan";

    private TextView descriptionView;
    private Button purchaseButton;
    private ProgressBar progressBar;

    public static IntentBuilder newBuilder() {
        return new IntentBuilder(PurchaseSinglePlan.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px, rounded to the nearest whole
        // pixel.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        descriptionView = new TextView(this);
        descriptionView.setGravity(Gravity.CENTER);
        purchaseButton = new Button(this);
        purchaseButton.setText(R.string.ok);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        root.addView(descriptionView);
        root.addView(purchaseButton);
        root.addView(progressBar);
        setContentView(root);
        setTitle(ServiceFactory.getDispatcher().lookup("choosesubscription_title"));

        // ViewModelProviders keeps the model across configuration changes, so the factory lambda
        // runs only when this activity has no model yet. A recreated activity subscribes again to
        // the same model.
        PlanViewModel viewModel = ViewModelProviders.of(this, ViewModelFactories.Companion.createFactory(
                () -> new PlanViewModel(ServiceFactory.createActivablePlanExtractor(),
                        ServiceFactory.getPlanUpdater(),
                        ServiceFactory.createPlanDescriptionFormatter())))
                .get(PlanViewModel.class);
        // An error in the state stream is logged by LOG_ERROR and ends this subscription, so the
        // screen stops rendering after that.
        getLifecycleSubscriptions().add(viewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, DisposableUtils.LOG_ERROR));
        // This runs in every onCreate, so a recreated activity binds its new button to the kept
        // model.
        viewModel.bindActions(RxView.clicks(purchaseButton).map(click -> PlanAction.create()));
    }

    private void render(PlanState state) {
        // Only start and loading count as busy. Error and ready leave the button enabled, so after
        // the failure dialog the user can press it again to retry.
        boolean busy = state instanceof PlanState.LoadingState || state instanceof PlanState.StartState;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        purchaseButton.setEnabled(!busy);
        if (state instanceof PlanState.ReadyState) {
            descriptionView.setText(((PlanState.ReadyState) state).getPlanDescription());
        } else if (state instanceof PlanState.ErrorState) {
            ServiceFactory.getDialogManager().showMessage(this,
                    ServiceFactory.getDispatcher().lookup("choosesubscription_msgUpdateFailed"));
        } else if (state instanceof PlanState.ProcessingState) {
            // The plan is bought: the startup flow is worked out again and goes on past this screen.
            purchaseButton.setEnabled(false);
            // The startup intent is built on an io thread and used on the main thread. If building
            // it fails, the error is only logged and the button stays disabled.
            getLifecycleSubscriptions().add(
                    Single.fromCallable(() -> ServiceFactory
                            .createStartupIntentFactory(false, getApplicationContext())
                            .apply(getApplicationContext()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(nextIntent -> {
                                startActivity(nextIntent);
                                finish();
                            }, error -> AppLogger.error(TAG, () -> "Cannot open the screen after the purchase", error)));
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
}
