/*
 * Sets up process-wide state when the application starts. onCreate turns off night mode, sets the
 * JVM default locale from resources and registers the application context with holders. It then
 * builds the remote config provider from an AndroidCustomization and initializes the platform
 * database environment, analytics and the montage player. After that it optionally sets up the
 * custom font, StrictMode, the RxJava error handler and three tracking SDKs, each gated by its own
 * configuration value. The steps run in a fixed order with super.onCreate last, and montage player
 * failures and Swrve IllegalArgumentExceptions are logged without stopping startup.
 */
package com.gallavio.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import bd.com.robi.mydrive.R;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.androidsync.SyncConstants;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.rx.RxErrorHandler;
import com.swrve.sdk.config.SwrveStack;
import com.swrve.sdk.SwrveNotificationConfig;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

import app.di.ServiceFactory;
import app.montage.MontagePlayer;
import app.core.services.AppServices;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Locale;
import java.util.Map;

public class CustomApplication extends MultiDexApplication {

	private static final String TAG_LOG = "CustomApplication";

	/**
	 * Takes the database name from a fresh AndroidCustomization and passes it to the global
	 * platform environment. The cast requires the holder to return a PlatformEnvironmentImpl and
	 * throws ClassCastException otherwise.
	 */
	private void initPlatform(Context context) {
		AndroidCustomization customization = new AndroidCustomization(context);
		String databaseName = customization.getSqliteDbName();

		PlatformEnvironmentImpl platformEnvironmentImpl =
				(PlatformEnvironmentImpl) PlatformEnvironmentHolder.getEnvironment();
		platformEnvironmentImpl.init(context, databaseName);
	}

	/**
	 * Both switches come from boolean resources, so they can vary per build variant or resource
	 * qualifier without any code change.
	 */
	private boolean isCustomFontEnabled() {
		return getResources().getBoolean(R.bool.use_custom_font);
	}

	private boolean isStrictModeEnabled() {
		return getResources().getBoolean(R.bool.use_strict_mode);
	}

	/**
	 * Sets the default locale of the JVM to the one defined in the resources
	 */
	private void setDefaultLocale() {
		// Reads the same locale_language and locale_country resources as
		// AndroidLocalization.getLocale, so later formatting that uses Locale.getDefault follows
		// the resource language. Any failure is logged and leaves the device locale in place.
		try {
			String localeLanguage = getApplicationContext().getString(R.string.locale_language);
			String localeCountry  = getApplicationContext().getString(R.string.locale_country);
			Locale.setDefault(new Locale(localeLanguage, localeCountry));
		} catch (Throwable t) {
			AppLogger.error(TAG_LOG, () -> "Failed to set default locale", t);
		}
	}

	/**
	 * Sets custom font when needed
	 */
	private void initViewPump() {
		// initialize ViewPump
		ViewPump.Builder builder = ViewPump.builder();

		// The interceptor makes inflated views use customFont.ttf from the assets unless a view
		// sets the fontPath attribute. It only takes effect once ViewPump.init runs below.
		builder.addInterceptor(new CalligraphyInterceptor(
				new CalligraphyConfig.Builder()
						.setDefaultFontPath("customFont.ttf") // set font file located in asset folder.
						.setFontAttrId(R.attr.fontPath)		  // set font attr id
						.build()));

		ViewPump.init(builder.build());
	}

	/**
	 * Sets the custom RxJava error handler.
	 */
	private void initRxErrorHandler() {
		RxJavaPlugins.setErrorHandler(new RxErrorHandler());
	}

	@Override
	public void onCreate() {
		// Loaded before any other initialization step. An UnsatisfiedLinkError here is not caught
		// by onCreate.
		System.loadLibrary("NativeImageProcessor");
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		setDefaultLocale();

		Context appContext = this.getApplicationContext();

		AppContextHolder.INSTANCE.init(appContext);

		// This single customization instance feeds the remote config provider here and the three
		// SDK initializers further down.
		Customization customization = new AndroidCustomization(appContext);
		applyCustomization(customization);

		AppInitializer.setApplicationContext(appContext);
		initPlatform(appContext);
		AnalyticsConfig.Companion.initAnalytics(appContext);

		try {
			// Init of the montage player
			MontagePlayer.initSdk(appContext, SyncConstants.secondController);
		} catch (Exception throwable) {
			AppLogger.error(TAG_LOG, () -> "Failed to init montage player ", throwable);
		}

		// Custom font initialization
		if (isCustomFontEnabled()) {
			initViewPump();
		}

		if (isStrictModeEnabled()) {
			enableStrictMode();
		}

		initRxErrorHandler();

		// Registers a method reference, so AppInitializer.getInstance runs only when AppServices
		// calls the supplier.
		AppServices.setAppInitializerSupplier(AppInitializer::getInstance);

		initAppsFlyer(appContext, customization);
		initSwrve(appContext, customization);
		initAdjust(customization);

		// The superclass onCreate runs last, after every setup step above.
		super.onCreate();
	}

	/**
	 * Swrve starts only when the app id, the API key and the stack are all present. A blank id or
	 * key counts as absent, and the stack must be exactly "eu" or "us". If only some are set, for
	 * example id "123" with a blank key and stack "eu", an error is logged and nothing is
	 * initialized. A NumberFormatException from parsing a non-numeric id is an
	 * IllegalArgumentException, so it falls into the catch below.
	 */
	private void initSwrve(Context appContext, Customization customization) {
		try {
			OptionalValue<Integer> appId = OptionalValue.ofNullable(customization.getSwrveAppId())
					.flatMap(id -> StringUtils.isNotBlank(id) ? OptionalValue.of(id) : OptionalValue.empty())
					.map(Integer::parseInt);
			OptionalValue<String> appKey = OptionalValue.ofNullable(customization.getSwrveApiKey())
					.flatMap(key -> StringUtils.isNotBlank(key) ? OptionalValue.of(key) : OptionalValue.empty());
			OptionalValue<SwrveStack> swrveStack = parseSwrveStack(customization.getSwrveStack());

			boolean isSwrveConfigurationComplete = appId.isPresent() && appKey.isPresent() && swrveStack.isPresent();
			boolean isSwrveConfigurationPartiallyPresent =
					appId.isPresent() || appKey.isPresent() || swrveStack.isPresent();

			if (isSwrveConfigurationComplete) {
				SwrveConfig config = new SwrveConfig();
				config.setSelectedStack(swrveStack.get());
				// Swrve notifications use the FIREBASE_NOTIFICATION_CHANNEL, the same channel
				// GCMMessageListenerService uses for native notifications, and tapping one opens
				// AndroidSplashScreen.
				NotificationChannel androidNotificationChannel =
						ChannelIdProvider.create(appContext, new AndroidLocalization(appContext))
								.getOrCreateChannel(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);
				SwrveNotificationConfig.Builder normalConfig =
						new SwrveNotificationConfig.Builder(R.drawable.ic_logo_notify,
								 R.drawable.ic_logo_notify,
								 androidNotificationChannel);
				normalConfig.activityClass(AndroidSplashScreen.class);
				config.setNotificationConfig(normalConfig.build());

				SwrveSDK.createInstance(this, appId.get(), appKey.get(), config);
				AppLogger.info(TAG_LOG, () -> "Swrve correctly initialized.");
			}

			if (!isSwrveConfigurationComplete && isSwrveConfigurationPartiallyPresent) {
				AppLogger.error(TAG_LOG,
								() -> "Swrve configuration is not complete. " +
										"Some parameters are missing.");
			}
		} catch (IllegalArgumentException e) {
			AppLogger.error(TAG_LOG, () -> "Could not initialize the Swrve SDK", e);
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "EU" or null yield empty and leave the Swrve
	 * configuration incomplete.
	 */
	private OptionalValue<SwrveStack> parseSwrveStack(String stack) {
		if ("eu".equals(stack)) {
			return OptionalValue.of(SwrveStack.EU);
		}

		if ("us".equals(stack)) {
			return OptionalValue.of(SwrveStack.US);
		}

		return OptionalValue.empty();
	}

    /**
     * Posting at the front of the queue runs the setup before any other pending message on the
     * calling thread's looper. The thread policy logs every detected violation, and the VM policy
     * logs leaked activities, SQLite objects and closables.
     */
    private static void enableStrictMode() {
        new Handler().postAtFrontOfQueue(() -> {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
        });
    }

	/**
	 * Only builds the remote config provider from the given customization. onCreate calls it
	 * before the platform and the SDKs are initialized.
	 */
	public void applyCustomization(Customization customization) {
		ServiceFactory.createRemoteConfigProvider(customization);
	}

	/**
	 * Initializes the AppsFlyer SDK only if it has been enabled in configuration.
	 *
	 * @param appContext the current application context
	 * @param customization the customization instance containing the key to use to initialize
	 *                      AppsFlyer
	 */
	private void initAppsFlyer(Context appContext, Customization customization) {
		// A blank key skips AppsFlyer entirely.
		if (StringUtils.isNotBlank(customization.getAppsFlyerKey())) {
			AppLogger.info(TAG_LOG, () -> "Initializing AppsFlyer ");
			// The listener only logs each attribution callback and stores no result.
			AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
				@Override
				public void onConversionDataSuccess(Map<String, Object> map) {
					AppLogger.info(TAG_LOG, () -> "AppsFlyer  onConversionDataSuccess " + map);
				}

				@Override
				public void onConversionDataFail(String s) {
					AppLogger.info(TAG_LOG, () -> "AppsFlyer onConversionDataFail " + s);
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> map) {
					AppLogger.info(TAG_LOG, () -> "AppsFlyer onAppOpenAttribution " + map);
				}

				@Override
				public void onAttributionFailure(String s) {
					AppLogger.info(TAG_LOG, () -> "AppsFlyer onAttributionFailure " + s);
				}
			};

			// init runs before startTracking, and startTracking is given the Application itself.
			AppsFlyerLib.getInstance().init(customization.getAppsFlyerKey(), conversionDataListener, appContext);
			AppsFlyerLib.getInstance().startTracking(this);
			AppLogger.info(TAG_LOG, () -> "AppsFlyer correctly initialized.");
			AppsFlyerLib.getInstance().setDebugLog(true);
		}
	}

	/**
	 * Initializes the Adjust SDK only if it has been enabled in configuration.
	 *
	 * @param customization the customization instance containing the key to use to initialize
	 *                      Adjust
	 */
	private void initAdjust(Customization customization) {
		String appToken = customization.getAdjustAppToken();
		// Adjust starts only with a non-blank token and always uses the production environment.
		if (StringUtils.isNotBlank(appToken)) {
			AppLogger.info(TAG_LOG, () -> "Initializing Adjust ");
			String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
			AdjustConfig config = new AdjustConfig(this, appToken, environment);
			config.setLogLevel(LogLevel.DEBUG);
			Adjust.onCreate(config);

			// These callbacks forward every activity's pause and resume to Adjust. All other
			// lifecycle events are ignored.
			registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
				public void onActivityDestroyed(Activity activity) {}
				public void onActivityPaused(Activity activity) {
					Adjust.onPause();
				}
				public void onActivityResumed(Activity activity) {
					Adjust.onResume();
				}
				public void onActivityStarted(Activity activity) {}
				public void onActivityStopped(Activity activity) {}
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			});
		}
	}

}
