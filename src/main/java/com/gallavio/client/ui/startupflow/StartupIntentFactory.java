/*
 * Builds the Android Intent for the screen that should follow a given startup screen. An
 * AppFlowNavigator built from the constructor's configuration and customization objects picks the
 * next startup phase. A static table maps that phase to a ScreenID, and the ScreenNavigator turns
 * the ScreenID into the activity class for the Intent. The PURCHASE_SINGLE_PLAN phase skips the
 * table and is built by PurchaseSinglePlan's builder. As a Mapper, apply starts from the splash
 * screen. The addHomeExtras setting decides whether a home-screen Intent gets new-task flags.
 */
package com.gallavio.client.ui.startupflow;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.IntentFlags;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.functional.Mapper;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository;
import com.gallavio.ui.purchaseuponsignup.PurchaseSinglePlan;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

public class StartupIntentFactory implements Mapper<Context, Intent> {

    private final AppFlowNavigator navigator;

    private final ScreenNavigator   viewProvider;

    /**
     * Static, so every factory shares one table. A phase with no entry here, such as
     * PURCHASE_SINGLE_PLAN, gets null from get, so createIntent must catch such phases before the
     * lookup.
     */
    private static final Map<AppFlowNavigator.StartupPhase, ScreenID> phaseToScreen = createPhaseScreenMap();

    /**
     * Defaults to true and is read only when the resolved screen is the home screen; it has no
     * effect on any other screen.
     */
    private boolean addHomeExtras = true;

    public StartupIntentFactory(
            Configuration configuration,
            Customization    customization,
            OnboardingCustomization onboardingCustomization,
            SkipWelcomeScreenCustomization skipWelcomeScreenCustomization,
            BackupModeSelectionCustomization backupModeSelectionCustomization,
            ScreenNavigator viewProvider,
            ValueSupplier<Single<Boolean>> termsFlagSupplier,
            TermsAndConditionsRepository termsAndConditionsRepository) {
        // Each factory owns its own navigator, built from the same objects the caller passed in;
        // the factory does not keep those objects itself.
        this.navigator = new AppFlowNavigator(
                configuration,
                customization,
                onboardingCustomization,
                skipWelcomeScreenCustomization,
                backupModeSelectionCustomization,
                termsFlagSupplier,
                termsAndConditionsRepository);
        this.viewProvider = viewProvider;
    }

    private static Map<AppFlowNavigator.StartupPhase, ScreenID> createPhaseScreenMap() {

        Map<AppFlowNavigator.StartupPhase, ScreenID> map = new HashMap<>();

        map.put(AppFlowNavigator.StartupPhase.HOME, ScreenID.HOME_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.LOGIN, ScreenID.LOGIN_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.OAUTH_LOGIN, ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);

        map.put(
            AppFlowNavigator.StartupPhase.MOBILE_CONNECT_LOGIN,
            ScreenID.MOBILECONNECT_LOGIN_SCREEN);

        map.put(AppFlowNavigator.StartupPhase.SPLASH, ScreenID.SPLASH_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.WELCOME, ScreenID.WELCOME_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.ONBOARDING, ScreenID.ONBOARDING_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.EMAIL_REQUEST, ScreenID.EMAIL_REQUEST_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.TERMS_OF_SERVICE, ScreenID.TERMS_OF_SERVICE_SCREEN_ID);

        map.put(
            AppFlowNavigator.StartupPhase.SELECT_DEVICE_BACKUP,
            ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);

        map.put(AppFlowNavigator.StartupPhase.UNDEFINED, ScreenID.UNDEFINED_SCREEN_ID);

        return map;
    }

    /**
     * Returns this so it can be chained right after the constructor; the flag stays changed for
     * every later createIntent call on this instance.
     */
    public StartupIntentFactory setAddHomeExtras(boolean addHomeExtras) {
        this.addHomeExtras = addHomeExtras;
        return this;
    }

    /**
     * nextPhase is computed outside the try block, so exceptions thrown by the navigator pass
     * through unwrapped. Only failures while building the Intent are rethrown with the phase and
     * the current screen in the message, and the original exception is kept as the cause.
     */
    public Intent createIntent(ScreenID currentScreenID, Context context) {
        AppFlowNavigator.StartupPhase nextPhase = navigator.nextPhase(currentScreenID);
        try {
            // This phase has no entry in phaseToScreen, so it must be handled before
            // createIntentForPhase does its lookup.
            if (nextPhase == AppFlowNavigator.StartupPhase.PURCHASE_SINGLE_PLAN) {
                return PurchaseSinglePlan.newBuilder().build(context);
            }
            return createIntentForPhase(nextPhase, context);
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "error trying to generate intent for phase " + nextPhase +
                            " current screen id is " +currentScreenID , e);
        }
    }

    private Intent createIntentForPhase(
            AppFlowNavigator.StartupPhase phase,
            Context context) {

        ScreenID screenID = phaseToScreen.get(phase);

        Intent intent = new Intent(context, viewProvider.getScreenClass(screenID));

        // Both conditions must hold. For example, after setAddHomeExtras(false) a HOME phase still
        // yields an Intent for the home screen class, but without the new-task flags; LOGIN never
        // gets them.
        if (screenID == ScreenID.HOME_SCREEN_ID && addHomeExtras) {
            IntentFlags.addNewTaskFlags(intent);
        }
        return intent;
    }

    @Override
    public Intent apply(Context context) {
        // Treats the splash screen as the current screen, so the navigator chooses the first
        // screen after splash.
        return createIntent(ScreenID.SPLASH_SCREEN_ID, context);
    }
}
