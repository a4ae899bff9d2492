/*
 * Drives the subscription choice screen. A background load fetches the current subscription, the
 * plans and the user roles, then passes them to the screen. User choices come back as numbered
 * actions through handleAction, which chain terms acceptance, a confirm dialog and
 * updateSubscription. That last step either warns about auto renewal, reports a plan that can't be
 * activated, or hands the plan to a SubscriptionUpdateListener picked by payment type, which is
 * kept so onActivityResult can forward Android activity results to it. Canceling the current
 * subscription runs on its own thread behind a progress dialog whose id sits in a static field.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import app.messages.MessageResolver;

import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.account.Subscription2;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.account.UserRoleHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.SubscriptionScreen;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.subscription.SubscriptionUpdateListener;
import com.gallavio.subscription.SubscriptionUpdateProvider;
import com.gallavio.subscription.model.Plan;
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Iso8601Parser;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ChooseSubscriptionScreenController {

    private final Configuration configuration;
    private final MessageResolver strings;
    private final ScreenNavigator dialogs;
    private final DialogManager platform;

    private final SubscriptionScreen screen;

    /**
     * Id of the progress dialog opened by showPleaseWait, or -1 when none is recorded; being
     * static it is shared by every controller instance, so clearPendingProgress hides whichever
     * was shown last.
     */
    private static int pendingProgressId = -1;

    private final String source;

    private final SubscriptionHandler subscriptionService;
    private final UserRoleHandler accountProvider;
    private final TermsAndConditionsRepository termsRepository;
    private final SubscriptionUpdateProvider paymentFactory;

    /**
     * Plans the user can pick, refilled by LoadSubscriptionsThread without the current
     * subscription's plan; findPlan, the update listeners and the screen all read this same
     * Vector.
     */
    private final Vector<Plan> plans = new Vector<Plan>();

    /**
     * Set only through setCurrentPlan; the renewal dialogs, formatPlanText and the NA-005/NA-006
     * branch of updateSubscription call its getters directly, so it must be set before they run.
     */
    protected Plan currentPlan = null;

    protected Subscription2 currentSubscription = null;

    /**
     * Listener of the latest updateSubscription or subscribe call; while empty, onActivityResult
     * forwards nothing.
     */
    private OptionalValue<SubscriptionUpdateListener> resultSubject = OptionalValue.empty();

    public ChooseSubscriptionScreenController(Controller controller, SubscriptionScreen screen, String source, SubscriptionHandler subscriptionService, UserRoleHandler accountProvider, TermsAndConditionsRepository termsRepository, SubscriptionUpdateProvider paymentFactory) {
        this.configuration = controller.getConfiguration();
        this.strings = controller.getCoreServices();
        this.dialogs = controller.getUiState();
        this.platform = PlatformLocator.getScheduler();
        this.screen = screen;
        this.subscriptionService = subscriptionService;
        this.accountProvider = accountProvider;
        this.source = source;
        this.termsRepository = termsRepository;
        this.paymentFactory = paymentFactory;
    }
    

    /**
     * Each call starts a new UpdateSubscriptionThread, so the cancellation and its result dialogs
     * run off the caller's thread.
     */
    private void startUpdate() {
        new UpdateSubscriptionThread().start();
    }

    private void clearPendingProgress() {
        // Hides only when an id is recorded and resets it to -1, so a second call does nothing.
        if (pendingProgressId != -1) {
            dialogs.hideProgress(screen, pendingProgressId);
            pendingProgressId = -1;
        }
    }

    private String getActivationError(String code) {
        String messageTemplate = strings.lookup("choosesubscription_msgNotActivatable");
        // A blank message code gives the generic error; otherwise the code's message replaces
        // ${DETAILS} in the not-activatable template.
        return StringUtils.isBlank(code)
                ? strings.lookup("choosesubscription_generic_error")
                : StringUtils.replaceAllOccurrences(messageTemplate, "${DETAILS}", strings.getMessage(code));

    }

    private void showTermsDialog(Plan subscription) {
        String message = strings.lookup("accept_terms");
        String linkName = strings.lookup("common_lblTermsAndConditions");
        message = StringUtils.replaceAllOccurrences(message, "${TERMS_AND_CONDITIONS}", linkName);
        String okText = strings.lookup("accept_button");
        // Accepting blocks on the terms call and maps its result; a deleted user exits through
        // action 5. Otherwise, with no plan the screen exits, and with a plan it goes on to the
        // subscribe confirm (action 1).
        Runnable ok = () -> {
            if(AcceptTermsErrorMapper.fromThrowable(termsRepository.acceptTermsAndConditions().blockingGet())
                    == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
                runAction(5);
                return;
            }
            if(subscription == null) {
                runAction(5);
            } else {
                handleAction(1, subscription);
            }
        };
        String cancelText = strings.lookup("cancel_button");
        // Action -1 matches no case in handleAction, so canceling triggers nothing further.
        Runnable cancel = () -> runAction(-1);
        // The link goes through action 3, which opens the terms of service screen with this plan's
        // name.
        Runnable link = () -> handleAction(3, subscription);
        dialogs.showLinkDialog(screen, message, link, linkName, ok, okText, cancel, cancelText, 0L);
    }

    /**
     * Loads the plans and subscription. Can be called more than once,
     * if needed for some reason.
     */
    public void startLoading() {
        new LoadSubscriptionsThread().start();
    }
    
    private class LoadSubscriptionsThread extends Thread {

        public void run() {
            try {
                try {
                    // Loaded first because both the plan filter and the plan matching below depend
                    // on it.
                    currentSubscription = subscriptionService.fetchCurrentSubscription();
                } catch (SapiException ex) {
                    if( ex.getCode().equals("SUB-1002") ) {
                        // SUB-1002 is tolerated, currentSubscription stays null
                    } else {
                        // Any code other than SUB-1002 ends the load through the outer catch and
                        // onLoadFailed.
                        throw ex;
                    }
                }

                List<Plan> allPlans = subscriptionService.fetchPlans(true);
                // Example: with plans A, B and C and a current subscription on B, the selectable
                // list is A and C; with no subscription all three stay.
                List<Plan> selectablePlans = Observable.fromIterable(allPlans)
                        .filter(p -> currentSubscription == null
                                || !p.getName().equals(currentSubscription.getPlanName()))
                        .toList().blockingGet();

                // Clearing first makes a repeated startLoading replace the list rather than append
                // duplicates.
                plans.clear();
                plans.addAll(selectablePlans);

                // try to get the account quota
                QuotaHandler testAccount = new QuotaHandler(configuration);

                try {
                    // Quota and role failures are only logged, so the plans are still shown; a
                    // failed role lookup leaves isDefaultWebDav false.
                    testAccount.refreshQuota();
                } catch (Exception e) {
                    AppLogger.error("ChooseSubscriptionScreenController", () -> "unable to refresh account quota", e);
                }

                boolean isDefaultWebDav = false;
                try {
                    isDefaultWebDav = accountProvider.fetchRoles().contains(UserRole.DEFAULT);
                } catch (Exception e) {
                    AppLogger.error("ChooseSubscriptionScreenController", () -> "unable to get user roles", e);
                }
                if (currentSubscription == null) {
                    screen.showPlans(plans, null, isDefaultWebDav);
                } else {
                    String planName = currentSubscription.getPlanName();
                    // Searches the full list, since the filtered one no longer holds the current
                    // plan, and attaches the first name match cast to SubscriptionPlan.
                    for (Plan p : allPlans) {
                        if (planName.equals(p.getName())) {
                            currentSubscription.setPlan((SubscriptionPlan) p);
                            break;
                        }
                    }
                    if (currentSubscription.getPlan() == null) {
                        // the current subscription is not in the plan list,
                        // so its plan is fetched on its own
                        SubscriptionPlan subscriptionPlan = subscriptionService.fetchPlan(planName);
                        // If this lookup also returns null, the subscription is shown without a
                        // plan.
                        if(subscriptionPlan != null) {
                            currentSubscription.setPlan(subscriptionPlan);
                        }
                    }
                    screen.showPlans(plans, currentSubscription, isDefaultWebDav);
                }
            } catch (Exception e) {
                AppLogger.error("ChooseSubscriptionScreenController", () -> "Failed to retrieve subscriptions", e);
                onLoadFailed(e);
            }
        }

        private void onLoadFailed(Exception e) {
            AppLogger.debug("ChooseSubscriptionScreenController", () -> "Subscriptions init failed");
            String message = strings.lookup("choosesubscription_msgGetSubscriptionFailed");
            dialogs.showErrorMessage(screen, message);

            // When the screen was opened to update a plan, a failed load also navigates back after
            // the error message.
            if (source != null && source.equals("updatePlan")) {
                dialogs.goBack(screen);
            }
        }
    }

    protected class UpdateSubscriptionThread extends Thread {

        public void run() {
            try {
                // The progress dialog has no cancel action, and its id goes into the static field
                // that the finally block clears.
                showPleaseWait(null);
                subscriptionService.cancelSubscription();
                // Reached only if cancelSubscription returns without throwing.
                onUpdateSucceeded();
            } catch (Exception e) {
                AppLogger.error("ChooseSubscriptionScreenController", () -> "Failed to change subscription", e);
                onUpdateFailed(e);
            } finally {
                // Runs on success and on failure, so the progress dialog is hidden in both cases.
                clearPendingProgress();
            }
        }

        protected void onUpdateSucceeded() {
            AppLogger.debug("ChooseSubscriptionScreenController", () -> "Subscription update succeeded");
            // Pressing OK on the success message closes the screen through exit.
            PlatformLocator.getScheduler().showTitledMessageWithAction(screen, null,
                    strings.lookup("choosesubscription_msgUpdateSucceeded"),
                    strings.lookup("dialog_ok"),
                    ChooseSubscriptionScreenController.this::exit);
        }
    }

    public void updateSubscription(Plan plan) {
        AppLogger.trace("ChooseSubscriptionScreenController", () -> "updateSubscription: " + plan.getName());

        // Plans with message code NA-005 or NA-006 never reach a payment updater here; they only
        // lead to a warning or an info dialog.
        if ("NA-005".equals(plan.getMessagecode()) || "NA-006".equals(plan.getMessagecode())) {
            // Holds whether the current subscription has the "canceled" status; false when there
            // is no subscription.
            boolean hasActiveSubscription = currentSubscription != null
                    && currentSubscription.hasStatus("canceled");

            boolean isRenewalEnabled = currentSubscription != null && currentSubscription.isAutoRenewal();
            // don't show the warning if the subscription is already canceled
            if (hasActiveSubscription == false && isRenewalEnabled) {
                String message = strings.lookup("choosesubscription_auto_renewal_warning_title")
                        .replace("${NEW_PLAN}", plan.getDisplayname())
                        .replace("${CURRENT_PLAN}", currentPlan.getDisplayname());

                platform.showTwoButtonDialog(screen, null, message,
                        strings.lookup("choosesubscription_auto_renewal_warning_action_yes"),
                        () -> startUpdate(),
                        strings.lookup("choosesubscription_auto_renewal_warning_action_cancel"), null);
            } else {
                String message = strings.lookup("choosesubscription_auto_renewal_cancelled_warning_title")
                        .replace("${NEW_PLAN}", plan.getDisplayname()).replace("${CURRENT_PLAN}", 
                            currentPlan.getDisplayname());
                platform.showTitledMessage(screen, null, message, strings.lookup("common_ok"));
            }
        }
        //the plan cannot be activated
        else if (!plan.getActivateable()) {
            AppLogger.info("ChooseSubscriptionScreenController", () -> "The selected subscription is not activatable: " + plan.getDisplayname());
            platform.showMessage(screen, getActivationError(plan.getMessagecode()));
        }
        //the plan can be activated: hand it to the payment type's updater
        else {
            // The updater is picked by the plan's payment type and stored before updatePlan runs,
            // so activity results that the update triggers can be forwarded to it.
            SubscriptionUpdateListener listener = paymentFactory.getPlanUpdate(plan.getPaymentType());
            this.resultSubject = OptionalValue.of(listener);
            listener.updatePlan(plan, plans);
        }
    }

    public void selectPlan(Plan plan) {

        // && binds tighter than ||: a source of "updatePlan" goes to the confirm (action 1)
        // without querying the terms; otherwise the terms state chooses between action 1 and the
        // terms flow (action 0).
        if (source != null && source.equals("updatePlan") || (Boolean) termsRepository.isAccepted().blockingGet()) {
            handleAction(1, plan);
        } else {
            handleAction(0, plan);
        }
    }

    /**
     * Fills the current plan's name, price and currency into the given
     * template.
     */
    public String formatPlanText(String messageTemplate) {
        String message = StringUtils.replaceAllOccurrences(messageTemplate,
                "${CURRENT_PLAN}", currentPlan.getDisplayname());
        // Pads a single decimal digit: "9.9" becomes "9.90" and "10.0" becomes "10.00", while
        // "12.99" or a value without a point stays as it is.
        String fullPrice = String.valueOf(currentPlan.getPrice());
        if (fullPrice.contains(".") && fullPrice.substring(fullPrice.indexOf(".")).length() == 2) {
            fullPrice = fullPrice + "0";
        }
        message = StringUtils.replaceAllOccurrences(message,
                "${PRICE}", fullPrice);
        message = StringUtils.replaceAllOccurrences(message,
                "${CURRENCY}", currentPlan.getCurrency());
        return message;
    }

    protected void showSubscribeConfirm(Plan subscriptionSelected) {
        // With a current plan, the template names it under ${CURRENT_SUBSCRIPTION}; without one,
        // the plain subscribe text is used.
        String template = currentPlan != null
                ? StringUtils.replaceAllOccurrences(strings.lookup("dialog_subscribe_with_current_plan"),
                        "${CURRENT_SUBSCRIPTION}", currentPlan.getDisplayname())
                : strings.lookup("dialog_subscribe");
        // A null plan shows no dialog at all.
        if(subscriptionSelected != null) {
            String text = StringUtils.replaceAllOccurrences(template, "${SUBSCRIPTION}", subscriptionSelected.getDisplayname());
            // Confirming goes to updateSubscription through action 2.
            Runnable yes = () -> handleAction(2, subscriptionSelected);
            Runnable no = () -> runAction(-1);
            String extraText = strings.lookup("choosesubscription_unsubscription_confirmation_alert_message_2");
            dialogs.showConfirmDialog(screen, text, yes, no, extraText, 0L);
        }
    }

    protected void showCancelRenewalDialog() {
        Runnable yes = () -> startUpdate();
        Runnable no = () -> runAction(-1);
        String message = StringUtils.replaceAllOccurrences(strings.lookup("dialog_cancel_renewal"), "${CURRENT_PLAN}", currentPlan.getDisplayname());
        // Needs both currentPlan and currentSubscription; the parsed renewal date is passed as
        // epoch milliseconds to getFallbackForId to get its text.
        Calendar endCalendar = Iso8601Parser.parse(currentSubscription.getNextRenewal());
        String endText = strings.getFallbackForId(endCalendar.getTime().getTime());

        // The same date fills both ${EXPIRATION_DATE} and ${NEXT_RENEWAL}, so the template may use
        // either placeholder.
        message = StringUtils.replaceAllOccurrences(message, "${EXPIRATION_DATE}", endText);

        message = StringUtils.replaceAllOccurrences(message, "${NEXT_RENEWAL}", endText);
        String okText = strings.lookup("dialog_continue");
        String extraText = strings.lookup("dialog_cancel");
        dialogs.showChoiceDialog(screen, message, yes, okText, no, extraText, 0L);
    }

    protected void showEnableRenewalDialog() {
        // Continuing re-subscribes to the current plan through subscribe, with the updater
        // obtained without a payment type.
        Runnable yes = () -> subscribe(currentPlan);
        Runnable no = () -> runAction(-1);

        String message = StringUtils.replaceAllOccurrences(strings.lookup("dialog_enable_renewal"), "${CURRENT_PLAN}", currentPlan.getDisplayname());

        String fullPrice = String.valueOf(currentPlan.getPrice());
        if (fullPrice.contains(".") && fullPrice.substring(fullPrice.indexOf(".")).length() == 2) {
            fullPrice = fullPrice + "0";
        }

        message = StringUtils.replaceAllOccurrences(message, "${PRICE}", fullPrice);
        message = StringUtils.replaceAllOccurrences(message, "${CURRENCY}", currentPlan.getCurrency());
        Calendar endCalendar = Iso8601Parser.parse(currentSubscription.getNextRenewal());
        message = StringUtils.replaceAllOccurrences(message, "${RENEWAL_DATE}", strings.getFallbackForId(endCalendar.getTime().getTime()));

        String yesLabel = strings.lookup("dialog_continue");
        String noLabel = strings.lookup("dialog_cancel");
        dialogs.showChoiceDialog(screen, message, yes, yesLabel, no, noLabel, 0L);
    }

    public void setCurrentPlan(SubscriptionPlan plan) {
        this.currentPlan = plan;
    }

    private void showPleaseWait(Runnable cancel) {
        String message = strings.lookup("message_please_wait");
        // Stored in the static field so clearPendingProgress, in any instance, can hide it.
        ChooseSubscriptionScreenController.pendingProgressId = dialogs.showProgress(screen, message, cancel);
    }

    public void subscribe(Plan plan) {
        // Unlike updateSubscription, this skips the message-code and activatable checks and takes
        // the updater without a payment type.
        SubscriptionUpdateListener listener = paymentFactory.getPlanUpdate();
        this.resultSubject = OptionalValue.of(listener);
        listener.updatePlan(plan, plans);
    }

    public void exit() {
        AppLogger.trace("ChooseSubscriptionScreenController", () -> "exit");
        screen.close();
    }

    public void runAction(int action) {
        // Passes a null plan: action 3 then sends "notSpecifiedPlan", and the confirm of action 1
        // is not shown.
        handleAction(action, (Plan) null);
    }
    
    public void runActionForName(int action, String name) {
        // An unknown name gives a null plan, handled as in runAction.
        Plan p = findPlan(name);
        handleAction(action, p);
    }
    
    public void handleAction(int actionId, Plan subscription) {
        // Ids: 0 checks terms and then subscribes, 1 confirms a subscription, 2 updates, 3 opens
        // the terms screen, 4 exits once terms are accepted, 5 exits, 6 cancels renewal and 7
        // enables it; any other id, such as the -1 used by dialog cancel buttons, does nothing.
        switch (actionId) {
            case 0:
                if(!(Boolean) termsRepository.isAccepted().blockingGet()) {
                    showTermsDialog(subscription);
                    break;
                }
                // terms already accepted: continue as a subscribe request
            case 1:
                showSubscribeConfirm(subscription);
                break;
            case 2:
                updateSubscription(subscription);
                break;
            case 3: {
                Hashtable<String, String> params = new Hashtable<>();
                params.put("plan", subscription == null ? "notSpecifiedPlan" : subscription.getName());
                // Goes back from this screen before opening the terms of service screen with the
                // plan name as its "plan" parameter.
                dialogs.goBack(screen);
                dialogs.showScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, params);
                break;
            }
            case 4:
                // With terms not accepted, action 4 opens the terms dialog with no plan, and
                // accepting there exits through action 5.
                if(!(Boolean) termsRepository.isAccepted().blockingGet()) {
                    runAction(0);
                    break;
                }
                runAction(5);
                break;
            case 5:
                exit();
                break;
            case 6:
                showCancelRenewalDialog();
                break;
            case 7:
                showEnableRenewalDialog();
                break;
            default:
                break;
        }
    }

    protected Plan findPlan(String name) {
        // Linear scan that returns the first plan with the given name, or null; the current
        // subscription's plan is never found because it is filtered out of the list.
        for (int i = 0; i < plans.size(); ++i) {
            if (plans.get(i).getName().equals(name)) {
                return plans.get(i);
            }
        }
        return null;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards only to the listener of the most recent plan update, if there is one.
        resultSubject.ifPresent(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }

    private void onUpdateFailed(Exception e) {
        AppLogger.debug("ChooseSubscriptionScreenController", () -> "Subscription update failed");
        // Shows the mapped error text; the progress dialog is hidden separately by the thread's
        // finally block.
        PlatformLocator.getScheduler().showMessage(screen, getErrorMessage(e));
    }

    public static String getErrorMessage(Throwable e) {

        // Being static, it gets the resolver from the Controller singleton instead of the strings
        // field.
        MessageResolver message = Controller.getInstance().getCoreServices();
        // Order matters: payment and network errors fill ${MESSAGE} in the update-failed template,
        // and SapiException.Unknown is tested before the general SapiException branch, so it gets
        // the generic text. Other SapiExceptions use their code's message, and anything else gets
        // the generic text.
        if (e instanceof PaymentRequiredException) {
            return StringUtils.replaceAllOccurrences(message.lookup("choosesubscription_msgUpdateFailed"), "${MESSAGE}", message.lookup("status_payment_required"));
        } else if (e instanceof IOException) {
            return StringUtils.replaceAllOccurrences(message.lookup("choosesubscription_msgUpdateFailed"), "${MESSAGE}", message.lookup("status_network_error"));
        } else if (e instanceof SapiException.Unknown) {
            return message.lookup("choosesubscription_generic_error");
        } else if (e instanceof SapiException) {
            AppLogger.info("ChooseSubscriptionScreenController", () -> "trying to get string for code " + ((SapiException)e).getCode());
            String s = message.getMessage(((SapiException)e).getCode());
            AppLogger.info("ChooseSubscriptionScreenController", () -> "got " + s);
            // An empty message for the code falls back to the generic error.
            if (s.isEmpty()) {
                return message.lookup("choosesubscription_generic_error");
            }
            return s;

        }
        return message.lookup("choosesubscription_generic_error");
    }
}
