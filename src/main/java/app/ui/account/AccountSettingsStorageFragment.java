/*
 * Shows storage quota, trash usage and subscription state, and drives trash emptying, upgrading
 * and termination of a subscription through an MVI view model. User actions and lifecycle points
 * are pushed as CancelEvent values into one PublishSubject, which onStart binds to the view model.
 * The view model answers with view states, drawn by renderState, and with CancelEffect values,
 * each sent by type to a toast, dialog or navigation handler. Dialog callbacks push further events
 * into the same subject, so a confirmation loops back to the view model. onStart subscribes to
 * states and effects under lifecycle disposables before it binds the intents.
 */
package app.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.PlansRepository;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.mvi.MviFactory;

import account.settings.storage.AccountSettingsStorageViewModel;
import account.settings.storage.AccountSettingsStorageViewState;
import account.settings.storage.AccountSettingsStorageViewState.SubscriptionViewState;
import account.settings.storage.CancelEffect;
import account.settings.storage.CancelEvent;

import app.di.ServiceFactory;
import app.messages.MessageResolver;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;

public class AccountSettingsStorageFragment extends BaseFragment {

    /**
     * Single channel for every intent sent to the view model; a PublishSubject delivers only to
     * current subscribers, so an event emitted before bindIntents has subscribed is not replayed.
     */
    private PublishSubject<CancelEvent> actionSubject = PublishSubject.create();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This is only called because onCreateView turns on setHasOptionsMenu.
        inflater.inflate(R.menu.menu_account_storage, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_account_settings_storage, container, false);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_account_storage_empty_trash) {
            AnalyticsRegistry.monitor.logEvent(Event.EMPTY_TRASH);
            // Emptying trash is requested only with a connection (else a toast says there is none).
            // The analytics event is tracked either way, and the item is always consumed.
            if (Controller.getInstance().getUiState().checkConnectedOrToast()) {
                actionSubject.onNext(CancelEvent.Reload.INSTANCE);
            }
            return true;
        }
        // Returning false lets the host or other fragments handle menu items that this fragment
        // does not own.
        return false;
    }

    private void renderState(AccountSettingsStorageViewState state) {
        // A state can arrive when no view exists; in that case rendering is skipped instead of
        // failing on findViewById.
        if (getView() == null) {
            return;
        }
        View emptyView = getView().findViewById(R.id.account_settings_loading);
        emptyView.setVisibility(state.getLoading() ? View.VISIBLE : View.GONE);

        ((TextView) getView().findViewById(R.id.account_settings_storage_size_title)).setText(state.getSubscriptionSize());
        ((ProgressBar) getView().findViewById(R.id.account_settings_storage_size_percentage)).setProgress(state.getSubscriptionPercentage());
        ((ProgressBar) getView().findViewById(R.id.account_settings_storage_size_percentage)).setVisibility(state.getProgressVisible() ? View.VISIBLE : View.INVISIBLE);
        ((TextView) getView().findViewById(R.id.account_settings_storage_size_used)).setText(state.getSubscriptionSizeUsed());
        ((TextView) getView().findViewById(R.id.account_settings_storage_size_trash)).setText(state.getSubscriptionTrashUsed());

        // The upgrade and terminate buttons use GONE so the layout collapses, while the progress
        // bar above uses INVISIBLE and keeps its space.
        getView().findViewById(R.id.account_settings_upgrade).setVisibility(state.getUpgradeVisible()
                ? View.VISIBLE
                : View.GONE);
        getView().findViewById(R.id.account_settings_terminate_subscription).setVisibility(state.getTerminateVisible()
                ? View.VISIBLE
                : View.GONE);
        View activeSubscriptionLayout = getView().findViewById(R.id.account_settings_active_subscription);
        // Both subscription blocks are hidden first and shown again only by renderSubscription
        // when the state holds a value, so a state without one clears a block left over from an
        // earlier render.
        activeSubscriptionLayout.setVisibility(View.GONE);
        state.getActiveSubscription().ifPresent((SubscriptionViewState subscriptionViewState) -> this.renderSubscription(activeSubscriptionLayout, subscriptionViewState));

        View unactiveSubscriptionLayout = getView().findViewById(R.id.account_settings_inactive_subscription);
        unactiveSubscriptionLayout.setVisibility(View.GONE);
        state.getUnactiveSubscription().ifPresent((SubscriptionViewState subscriptionViewState) -> this.renderSubscription(unactiveSubscriptionLayout, subscriptionViewState));

        TextView statusText = (TextView) getView().findViewById(R.id.account_settings_terminate_status_text);
        // The status text is shown only when a message is present; when it is absent the old text
        // stays but is hidden.
        statusText.setVisibility(state.getTerminateStatusMessage().isPresent() ? View.VISIBLE : View.GONE);
        state.getTerminateStatusMessage().ifPresent(statusText::setText);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Upgrade and terminate clicks are mapped to Launch and Update events. These subscriptions
        // are not added to lifecycle disposables.
        RxView.clicks(view.findViewById(R.id.account_settings_upgrade))
                .map(ignore -> CancelEvent.Launch.INSTANCE)
                .subscribe(actionSubject);

        RxView.clicks(view.findViewById(R.id.account_settings_terminate_subscription))
                .map(ignore -> CancelEvent.Update.INSTANCE)
                .subscribe(actionSubject);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset is sent on every resume. Because onStart runs before onResume and binds the
        // subject there, the view model is already subscribed and receives it.
        actionSubject.onNext(CancelEvent.Reset.INSTANCE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // MviFactory.create is given createStorageViewModel as the way to build the model with all
        // its collaborators.
        AccountSettingsStorageViewModel viewModel = MviFactory.create(this, AccountSettingsStorageViewModel.class, this::createStorageViewModel);
        // distinctUntilChanged drops a state equal to the previous one, so renderState runs only
        // on changes, and observeOn moves rendering to the main thread that view updates need.
        Observable<AccountSettingsStorageViewState> states = viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
        // Adding to the lifecycle disposables ties the subscription to the fragment lifecycle;
        // errors are logged through LOG_ERROR instead of crashing.
        getLifecycleDisposables().add(states.subscribe(this::renderState, DisposableUtils.LOG_ERROR));

        // The effect stream is split with ofType so that each effect class goes to one handler:
        // Hide to the promoted plan, Dismissed to the success toast, ConfirmationRequired to the
        // terminate dialog, Navigate to the empty-trash dialog, Show and Close to toasts, and
        // Failed to the error dialog.
        Observable<CancelEffect> events = viewModel.getEvents()
                .observeOn(AndroidSchedulers.mainThread());
        getLifecycleDisposables().add(events.ofType(CancelEffect.Hide.class).subscribe(this::handlePromotedPlan, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.Dismissed.class).subscribe(this::showUpdateSucceeded, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.ConfirmationRequired.class).subscribe(this::showTerminateDialog, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.Navigate.class).subscribe(this::showEmptyTrashDialog, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.Show.class).subscribe(this::showTrashMessage, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.Close.class).subscribe(this::showEmptyTrashFailed, DisposableUtils.LOG_ERROR));
        getLifecycleDisposables().add(events.ofType(CancelEffect.Failed.class).subscribe(this::showError, DisposableUtils.LOG_ERROR));

        // The callback passed to bindIntents feeds a Load event back into the same subject.
        viewModel.bindIntents(actionSubject, () -> {
            actionSubject.onNext(CancelEvent.Load.INSTANCE);
            return Unit.INSTANCE;
        });

        TextView trashText = (TextView) getView().findViewById(R.id.account_settings_storage_item_trash_expire);
        // The expiry is cast to int. The message is built even for zero days, but the text is
        // shown only for a positive count; for example 30 shows it and 0 hides it.
        int trashDays = (int) Controller.getInstance().getSystemInformation().getTrashExpireTimeInDays();
        trashText.setText(Controller.getInstance().getCoreServices().getMessageForVariant("item_trash_expire_message", trashDays));
        trashText.setVisibility(trashDays > 0 ? View.VISIBLE : View.GONE);
    }

    private void showEmptyTrashFailed(CancelEffect.Close close) {
        // Reports a failed trash emptying as a long toast with a looked-up message.
        Controller.getInstance().getUiState().showLongToast(Controller.getInstance().getCoreServices().lookup("accountsettings_storage_empty_trash_failed"));
    }

    /**
     * Shows the looked-up trash message as a long toast.
     */
    private void showTrashMessage(CancelEffect.Show show) {
        Controller.getInstance().getUiState().showLongToast(Controller.getInstance().getCoreServices().lookup("accountsettings_trash_message"));
    }

    private void showEmptyTrashDialog(CancelEffect.Navigate navigate) {
        ScreenNavigator navigator = Controller.getInstance().getUiState();
        MessageResolver localization = Controller.getInstance().getCoreServices();
        // The positive choice sends Finish; the negative button has a null action, so cancelling
        // sends nothing.
        Runnable onPositiveChoice = () -> {
            // With no connection a toast says so and the confirmation is ignored.
            if (!navigator.checkConnectedOrToast()) {
                return;
            }
            actionSubject.onNext(CancelEvent.Finish.INSTANCE);
        };
        Runnable onNegativeChoice = null;
        // The hosting activity is cast to ScreenContext, so it must implement that type or the
        // cast throws.
        PlatformLocator.getScheduler().showTwoButtonDialog(
                (ScreenContext) AccountSettingsStorageFragment.this.getAppCompatActivity(),
                localization.lookup("accountsettings_dialog_trash_title"),
                localization.lookup("accountsettings_dialog_trash_message"),
                localization.lookup("accountsettings_dialog_empty_trash_Ok"),
                onPositiveChoice,
                localization.lookup("accountsettings_dialog_empty_trash_Cancel"),
                onNegativeChoice);
    }

    private void showTerminateDialog(CancelEffect.ConfirmationRequired confirmationRequired) {
        String terminateMessage = confirmationRequired.getMessage();
        String proceedText = Controller.getInstance().getCoreServices().lookup("terminate_service_dialog_proceed");
        String cancelText = Controller.getInstance().getCoreServices().lookup("terminate_service_dialog_cancel");
        // Proceeding sends ConfirmCancel; cancelling, with a null action, sends nothing.
        Runnable onProceed = () -> {
            actionSubject.onNext(CancelEvent.ConfirmCancel.INSTANCE);
        };
        Runnable onCancel = null;

        // No title is passed; the body text comes from the effect itself, and only the button
        // labels are looked up.
        PlatformLocator.getScheduler().showTwoButtonDialog((ScreenContext) AccountSettingsStorageFragment.this.getAppCompatActivity(), null, terminateMessage,
                proceedText, onProceed, cancelText, onCancel);
    }

    private void showUpdateSucceeded(CancelEffect.Dismissed dismissed) {
        // The looked-up text is shown as a long toast to confirm the update.
        String tag = Controller.getInstance().getCoreServices().lookup("choosesubscription_msgUpdateSucceeded");
        Controller.getInstance().getUiState().showLongToast(tag);
    }

    /**
     * Logs the error with its cause, then shows a dialog whose text
     * ChooseSubscriptionScreenController derives from that same error.
     */
    private void showError(CancelEffect.Failed failed) {
        AppLogger.error("AndroidAccountSettingsStorageFragment", () -> "Received error", failed.getError());
        new AndroidDialogManager().showMessage(AccountSettingsStorageFragment.this.getAppCompatActivity(), ChooseSubscriptionScreenController.getErrorMessage(failed.getError()));
    }

    private void handlePromotedPlan(CancelEffect.Hide hide) {
        PlansRepository promotedPlanRepo = new PlansRepository();
        // blockingGet waits on the calling thread, which here is the main thread, until the
        // repository answers; a non-null plan opens the promoted plan screen, and otherwise the
        // general subscription flow opens.
        if (promotedPlanRepo.getPromotedPlanOrEmpty().blockingGet() != null) {
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            SubscriptionHelper.create().openSubscription(OptionalValue.of((ScreenContext) getAppCompatActivity()));
        }
    }

    /**
     * Fills one subscription block and makes it visible last. Active subscriptions get the accent
     * color and the active title and hide the expiration description; inactive ones get the light
     * foreground color and show it. A missing expiration is drawn as empty text.
     */
    private void renderSubscription(View view, SubscriptionViewState subscriptionViewState) {
        ((TextView) view.findViewById(R.id.subscription_title)).setText(subscriptionViewState.getTitle());
        int color = getResources().getColor(subscriptionViewState.isActive() ? R.color.accent : R.color.custom_main_foreground_light_color);
        ((TextView) view.findViewById(R.id.subscription_title)).setTextColor(color);

        String text = Controller.getInstance().getCoreServices().lookup(subscriptionViewState.isActive()
                ? "account_settings_active_subscription_title"
                : "account_settings_inactive_subscription_title");
        ((TextView) view.findViewById(R.id.subscription_type)).setText(text);
        ((TextView) view.findViewById(R.id.subscription_expiration)).setText(subscriptionViewState.getExpiration().orElse(""));
        view.findViewById(R.id.subscription_expiration_description).setVisibility(subscriptionViewState.isActive() ? View.GONE : View.VISIBLE);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Called through MviFactory from onStart. Each call builds new QuotaHandler and
     * SubscriptionHandler instances from the Controller configuration, together with the trash
     * service, core services, LRU cache and analytics monitor.
     */
    private AccountSettingsStorageViewModel createStorageViewModel() {
        return new AccountSettingsStorageViewModel(
                new QuotaHandler(Controller.getInstance().getConfiguration()),
                new SubscriptionHandler(Controller.getInstance().getConfiguration()),
                new SubscriptionHelper(),
                ServiceFactory.createTrashService(),
                Controller.getInstance().getCoreServices(),
                Controller.getInstance().getLruCache(),
                AnalyticsRegistry.monitor
        );
    }
}
