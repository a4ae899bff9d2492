/*
 * Keeps one static SDK instance, built by initialize from an Application and a client key; the
 * constructor registers lifecycle callbacks, hands the application to AppSession and checks the
 * key through KeyValidator, throwing InvalidSDKKeyException if it is not valid. Entry points call
 * validateKey, which fails unless that instance exists with a valid key. validateKey(Bundle) saves
 * the key's validity under "restarting_state", and isValid(Bundle) reads it back, so when the
 * instance is gone but saved state says the key was valid, the check is skipped. The other static
 * methods hand providers, custom actions and logging to their holders.
 */
package com.altarel.realtimes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.curation.CustomActionHolder;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.imagemanager.ImageProviderResolver;
import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.realtimes.aistories.TagsProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaProviderFactory;
import com.altarel.realtimes.sdksupport.KeyValidator;
import com.altarel.realtimes.sdksupport.RtLog;
import com.altarel.realtimes.tracking.SDKEvent;
import com.altarel.util.RtLogger;

/**
 * Main SDK bootstrapping and initialization class.
 */
public final class RealTimesSDK implements Application.ActivityLifecycleCallbacks {

    private static RealTimesSDK instance;
    /**
     * Set only by isValid from a saved "restarting_state"; validateKey(Bundle) writes it back
     * while no instance exists, so the flag carries through repeated save and restore cycles.
     */
    private static boolean restartingState; // on state lost for any reason, we will assume the previous key was valid

    private final KeyValidator keyManager;

    /**
     * Initializes RealTimesSDK with client key and context.
     * Multiple call to this will override previous initialization.
     *
     * @param context   Can only be android Application.
     * @param clientKey Client key of the SDK.
     * @throws IllegalArgumentException If wrong Context type.
     */
    public static synchronized void initialize(Context context, String clientKey) {

        // If the constructor throws, the assignment never happens and any earlier instance stays
        // in place.
        instance = new RealTimesSDK(context, clientKey);
    }

    private RealTimesSDK(Context context, String clientKey) {

        if (context == null) {
            throw new IllegalArgumentException("RealTimesSDK: missing context");
        }

        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("RealTimesSDK: wrong context type - expect getApplicationContext()");
        }

        Application app = (Application) context;
        // Registration and the AppSession hand-off happen before the key check, so they still take
        // effect when the constructor later throws for an invalid key.
        app.registerActivityLifecycleCallbacks(this);

        AppSession.getInstance().setApplication(app);
        keyManager = KeyValidator.create(context, clientKey);
        keyManager.validate();
        if (!keyManager.isValid()) {
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        }
        keyManager.requireValidKey();
    }

    public static boolean isInitialized() {
        return instance != null && instance.keyManager != null;
    }

    public static synchronized void isValid(Bundle savedInstanceState) {
        // The saved flag is only considered when no instance exists and the saved state contains
        // the "restarting_state" key; otherwise the full key check runs.
        boolean ignoreKey = instance == null && null != savedInstanceState;
        if (ignoreKey && null != savedInstanceState) {
            final Object saveKey = savedInstanceState.get("restarting_state");
            ignoreKey = null != saveKey;
        }

        // The assignment inside the condition runs only when ignoreKey is true; a saved true
        // returns early, while a saved false falls through to validateKey, which throws because
        // instance is null.
        if (ignoreKey && (restartingState = savedInstanceState.getBoolean("restarting_state", false))) {
            return;
        }

        validateKey();
    }

    public static synchronized void validateKey() {
        // throws unless the SDK is initialized with a valid key
        if (instance == null || !instance.keyManager.isValid()) {
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        }
    }

    public static synchronized void validateKey(Bundle savedInstanceState) {
        // The bundle is dereferenced unchecked, so it must not be null; with no instance, the flag
        // last restored by isValid is saved again.
        savedInstanceState.putBoolean("restarting_state",
                instance == null ? restartingState : instance.keyManager.isValid());
    }

    private void onSdkEvent(SDKEvent sdkEvent) {
    }

    public static void initEditorCustomAction(EditorCustomAction editorCustomAction) {
        CustomActionHolder.setEditorAction(editorCustomAction);
    }

    public static void initStoryCustomAction(StoryCustomAction customAction) {
        CustomActionHolder.setStoryAction(customAction);
    }

    public static synchronized void setPhotoSizeLimits(int desiredWidth, int desiredHeight) {
        // the height is limited to 1/16 of the heap size
        desiredHeight = Math.min(desiredHeight, (int) (Runtime.getRuntime().maxMemory() / 4.0 * .25f));
        // Example: with maxMemory of 268435456 bytes the height is capped at 16777216; the width
        // is never capped, and without an instance or an app config the call does nothing.
        if (instance != null && AppConfigProvider.getInstance() != null && AppConfigProvider.getInstance().getAppConfig() != null) {
            AppConfigProvider.getInstance().getAppConfig().setMaxPhotoWidth(desiredWidth);
            AppConfigProvider.getInstance().getAppConfig().setMaxPhotoHeight(desiredHeight);
        }
    }

    static synchronized void dispatchEvent(SDKEvent sdkEvent) {
        // With no instance the event is dropped.
        if (instance != null) {
            instance.onSdkEvent(sdkEvent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * This and the other static setters do not check the instance, so they work before initialize.
     */
    public static void setEnhancedStoryIgnoreTagConfidence(boolean isAllowed) {
        TagsProviderServiceLocator.setIgnoreConfidence(isAllowed);
    }

    public static void initTaggingProvider(TagsProvider tagsProvider) {
        TagsProviderServiceLocator.registerTagsProvider(tagsProvider);
    }

    public static void initExternalImageProvider(ExternalMediaProviderFactory factory) {
        ImageProviderResolver.setFactory(factory);
    }

    public static void initLog(RtLog rtLog) {
        RtLogger.setCustomLog(rtLog);
    }
}
