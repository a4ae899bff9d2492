/*
 * Holds the app's settings in memory and moves them to and from a key-value store. Subclasses
 * supply the raw reads and writes through getRawValue, putString, isKeySet, the byte accessors and
 * commit. load runs once: with no stored LOG_LEVEL it fills defaults through copyDefaults,
 * otherwise loadAll reads the stored keys and decrypts the credentials, and in both cases a save
 * is scheduled. Setters update fields and often raise one of several changed flags. scheduleSave
 * then writes everything back, reports the bandwidth saver status, posts one change message per
 * raised flag and clears it, and commits, on an I/O thread when isBackgroundSync says so.
 * Booleans, ints and longs are stored as strings, and an inner AuthMethod exposes the stored basic
 * credentials or OAuth2 token to the sync layer.
 */
package com.gallavio.client.configuration;

import android.content.Context;
import android.provider.Settings;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.AppInfoValue;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.contacts.sync.SyncParameters;
import com.gallavio.contacts.syncml.spds.DevInfSerializer;
import com.gallavio.contacts.syncml.spds.DeviceConfig;
import com.gallavio.dal.FaceFeatureRepository;
import com.gallavio.domain.profile.ProfileModel;
import com.gallavio.domain.profile.ProfileModelPhone;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformInfo;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.auth.OAuthToken;
import com.gallavio.sapi.auth.UserCredentials;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.sync.SyncConfiguration;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Iso8601Parser;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.EventBus;
import com.gallavio.util.rx.RxConfiguration;

import framework.base.client.syncml.devinf.DevInf;
import app.db.RefreshablePluginConfig;
import app.di.ServiceFactory;
import app.db.SourceContext;
import app.db.SourceRegistry;
import framework.base.crypto.AesCrypto;
import framework.base.crypto.LegacyCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract base of the settings store. A subclass must provide the storage primitives, device id
 * generation, the device config, the user agent, the customer identifier and the platform info.
 */
abstract public class Configuration implements SyncConfiguration {

    private static final String TAG_LOG = "Configuration";

    private boolean expandPhoneAlertEnabled;

    /**
     * Time of the last OAuth2 refresh as a long; loadAll falls back to 0 when the key is absent.
     */
    private long oauth2LastRefreshDate;

    /**
     * Kept as a string rather than a number. loadAll defaults it to "0", and saveAll writes it
     * back unchanged.
     */
    private String oauth2ExpiresIn;

    protected String oauth2AccessToken;

    protected String oauth2RefreshToken;

    protected long oauth2ExpirationDate;

    private String subscriptionPremiumTo;

    protected String oauth2AuthTokenUri;

    protected String oauth2AccessTokenUri;

    private FaceFeatureRepository.FaceFeatureInfo faceFeatureInfo;

    private String oauth2Msisdn;

    protected String customSyncUrl;

    protected String username;

    protected String userId;

    protected String firstName;

    protected String lastName;

    private PlatformInfo platformInfo;

    protected String activeDeviceId;

    protected String password;

    protected String credInfo;

    protected String email;

    protected byte[] userPicture;

    /**
     * Read with the customization default by loadAll and reset to that default by copyDefaults. It
     * has a getter here but no setter.
     */
    protected int syncMode;

    protected String clientNonce;

    private boolean automaticImportItems;

    private boolean createFamilySideMenuAlert;

    private String gcmToken;

    /**
     * Starts at 0 in a fresh object, but both copyDefaults and loadAll (when LOG_LEVEL cannot be
     * parsed) use 1. Because saveAll always writes LOG_LEVEL, load treats that key as the marker
     * that a stored configuration exists.
     */
    protected int logLevel = 0;

    /**
     * Only 0, 1 and 2 have a matching analytics value in applyBandwidthSaverStatus.
     * isBandwidthSaverOn treats any non-zero value as on, so 2 counts as on just like 1.
     */
    protected int bandwidthSaver = 1;

    /**
     * Forced to 0 by loadAll whenever the customization default is 0, and in that case saveAll
     * does not write ROAMING_SAVER at all. A value stored earlier is then ignored rather than read
     * back.
     */
    protected int roamingSaver = 2;

    protected boolean unprotectedItems = true;

    protected boolean sideMenuAlert = true;

    /**
     * Holds the ordinal of a NotificationTriggerFactory.Type, not the enum itself.
     * getNotificationTriggerType wraps it with a modulo, so a stored ordinal that is too large
     * still maps to a type.
     */
    protected int notificationAlertType = NotificationTriggerFactory.Type.values()[0].ordinal();

    /**
     * Initialised to the construction time. For a brand-new install the "last" notification
     * therefore counts as having just happened, not as long ago.
     */
    protected long lastFreeUpSpaceNotificationTimestamp = System.currentTimeMillis();

    /**
     * Besides its own meaning, the stored CRED_CHECK_PENDING value decides whether a failed AES
     * decryption in decryptCredential forces a logout: a logout is posted only when it is false.
     */
    protected boolean credCheckPending = true;

    protected boolean loginAccountChanged = false;

    protected boolean emailRequestPending = true;

    protected boolean emailRequestPostUpgradePending = false;

    protected boolean setupAlreadyShown = false;

    protected boolean sideFlag = false;

    protected boolean credCheckRemember = false;

    protected boolean onlineFlag = false;

    protected boolean cancelFlag = false;

    protected boolean debugFlag = false;

    protected boolean loginAccountFlag = false;

    protected boolean forceServerCapsRequest = false;

    protected int authType = 0;

    private boolean firstInviteToFamilySend = false;

    /**
     * Persisted through DevInfSerializer under SERVER_DEV_INF. An empty string is written when it
     * is null or cannot be serialized, and loadAll skips deserializing empty or absent values.
     */
    protected DevInf serverDevInf = null;

    /**
     * Filled by copyDefaults, by saveAll when still null, or by getOrCreateDeviceId when blank.
     * Each time it comes from the subclass's generateDeviceId.
     */
    protected String deviceId = null;

    /**
     * Holds the full user profile as JSON text. The constructor sets the built-in default so
     * getProfileModel has something to parse before load runs.
     */
    protected String profileJson = null;

    /**
     * -1 is the value used when nothing is stored. It is loaded and saved here but not read by any
     * method of this class.
     */
    protected long profileExpireDate = -1;

    protected boolean profileNetworkUsageWarning = false;

    protected boolean mediaVeryFirstSync = true;

    // True if configuration loaded
    protected boolean configurationLoaded = false;

    /**
     * -1 means no temporary log level is active. Otherwise it holds the level that was in force
     * before setSavedLogLevel replaced it.
     */
    protected int savedLogLevel = -1;

    // Profile values has changed
    protected boolean profileChanged = false;

    /**
     * Raised by setCredCheckPending and setSetupAlreadyShown on a real change.
     * dispatchChangeMessages posts a type 1 message for it and then clears it.
     */
    protected boolean loginSettingsChanged = false;

    /**
     * Turned into a type 2 change message by dispatchChangeMessages and then cleared. It is
     * protected, so subclasses may raise it.
     */
    protected boolean syncSettingsChanged = false;

    /**
     * Raised by setRoamingSaver when the value really changes; the next save posts a type 5
     * message and clears it.
     */
    protected boolean roamingSaverChanged = false;

    /**
     * Set by many setters (log level, client nonce, media and account flags, auto-upload buckets).
     * It produces a single type 3 message no matter how many of those changed since the last save.
     */
    protected boolean settingsChanged = false;

    protected boolean subscriptionsEnabled = false;

    protected boolean termsAndConditionsAccepted = true;

    /**
     * Stored as a long under TERMS_AND_CONDITIONS_CHECKED_AT. 0 is both the initial and the
     * copyDefaults value.
     */
    protected long termsCheckedAt = 0;

    protected boolean sendFlag = false;

    protected String lastCrashReport = null;

    protected boolean transcodingUpgradePending = true;

    protected boolean rateDontShowAgain = false;

    protected long rateFirstLaunch = 0;

    protected int rateLaunches = 0;

    protected long lastInAppRateShown = 0;

    protected long appInstallTimestamp = 0;

    protected boolean gracePopupShown = false;

    protected boolean graceNotificationShown = false;

    private String graceDeleteDate = null;

    /**
     * This and the following old-space values use -1 as the value when nothing was stored.
     * copyDefaults restores -1 as well.
     */
    protected long oldSpaceFree = -1;

    protected long oldSpaceQuota = -1;

    protected long oldSpaceSoftDelete = -1;

    protected long oldSpaceUsed = -1;

    protected boolean oldSpaceUnlimited = false;

    protected boolean myConnectionsChecked = true;

    /**
     * Raised by setBandwidthSaver or setBandwidthSaverChanged. While it is set, the save task
     * first reports the status to analytics and then posts a type 6 message that clears it.
     */
    private boolean bandwidthSaverChanged = false;

    /**
     * Persisted as the string from StringUtils.joinObjects and rebuilt with
     * StringUtils.parseIntegerList. The stored form is a string, not JSON.
     */
    private List<Integer> autoUploadBucketIds = new ArrayList<Integer>();

    private boolean highlightNotificationDismissed = true;

    /**
     * Names of completed upgrades. They are stored as a JSON array of enum names under
     * CONF_KEY_FEATURE_UPGRADE_COMPLETED. copyDefaults fills it with every FeatureUpgrade value,
     * so on a fresh install isFeatureUpgradeCompleted returns true for each one.
     */
    protected HashSet<EasyUpgradersController.FeatureUpgrade> featureUpgrades = new HashSet<EasyUpgradersController.FeatureUpgrade>();

    private boolean refreshCollaborativeLabelPending = false;

    private boolean needsRefresh = false;

    private boolean picOfTheDayPending = false;

    private boolean subscriptionPremiumEnabled = false;

    private String currentSubscriptionName = "";

    private boolean montagePlayed = false;

    /**
     * Stored as a JSON array of Labels.Origin names. The add and remove methods each schedule a
     * save at once.
     */
    private HashSet<Labels.Origin> pendingLabelsOrigin = new HashSet<>();

    private boolean smsAutobackupEnabled = false;

    private boolean callLogAutobackup = false;

    private boolean appListAutobackup = false;

    private boolean lockScreenWallpaper = false;

    private boolean firstLoadDone = false;

    private boolean mediaEnabled = true;

    private boolean verifiedFlag = false;

    private boolean syncFlag = false;

    private boolean userDisabled = false;

    private boolean userDeleted = false;

    private boolean bandwidthRelatedFlag = false;

    protected Customization customization;

    /**
     * saveAll walks the sync sources of this registry and saves each source config that reports
     * itself dirty. Source settings are therefore persisted as part of every configuration save.
     */
    protected SourceRegistry sourceStore;

    private final Context context;

    /**
     * Used only by applyBandwidthSaverStatus. Credential encryption and decryption problems are
     * reported through the static AnalyticsRegistry.monitor instead.
     */
    private final Monitor monitor;

    public Configuration(Customization customization, SourceRegistry sourceStore, Context context) {
        // Convenience constructor that reports to the shared AnalyticsRegistry.monitor.
        this(customization, sourceStore, context, AnalyticsRegistry.monitor);
    }

    public Configuration(Customization customization, SourceRegistry sourceRegistry, Context context,
                         Monitor analytics) {
        // customization must be assigned before defaultProfileJson runs, since that method reads
        // the default phone number from it. Nothing is read from storage until load is called.
        this.customization = customization;
        this.sourceStore = sourceRegistry;
        this.context = context;
        monitor = analytics;
        profileJson = defaultProfileJson();
    }

    public void markFirstLoadDone() {
        firstLoadDone = true;
    }

    /**
     * A null input returns null without touching AesCrypto, so unset credentials are saved as null
     * instead of raising an error.
     */
    protected String encryptValue(String valueToEncrypt) throws Exception {
        if (valueToEncrypt == null)
            return null;
        return AesCrypto.encrypt(valueToEncrypt);
    }

    /**
     * In this class only buildDefaultProfile calls it. It applies the older cipher, which
     * decryptCredential removes first when CREDENTIALS_ENCRYPTED is set.
     */
    @Deprecated
    private String encryptLegacyValue(String valueToEncrypt) throws Exception {
        if (valueToEncrypt == null)
            return null;
        return LegacyCrypto.encrypt(valueToEncrypt);
    }

    /**
     * Called only from decryptCredential, as the first of the two decryption layers. Null passes
     * through unchanged.
     */
    @Deprecated
    private String decryptLegacyValue(String valueToDecrypt) throws Exception {
        if (valueToDecrypt == null)
            return null;
        return LegacyCrypto.decrypt(valueToDecrypt);
    }

    /**
     * Reverses encryptValue. Any exception is left to the caller: decryptCredential turns it into
     * a fallback value and possibly a logout.
     */
    protected String decryptValue(String valueToDecrypt) throws Exception {
        if (valueToDecrypt == null)
            return null;
        return AesCrypto.decrypt(valueToDecrypt);
    }

    /**
     * The keys are left unquoted, and the customization's default phone number is inserted as the
     * only phone, marked active. Until a real profile is stored, getProfilePhoneNumber returns
     * that default number.
     */
    private String defaultProfileJson() {
        return "{data:{user:{generic:{}, phones:[{active: true, phonenumber: \"" + customization.getDefaultPhoneNumber() + "\"}]}}}";
    }

    /**
     * Serves as the PROFILE_JSON default in loadCredentials. When the store is still marked
     * legacy-encrypted, the default is encrypted the same way so that decryptCredential's legacy
     * step can be applied to stored and default values alike. If encryption fails, the plain
     * default is returned.
     */
    private String buildDefaultProfile() {
        String profile = defaultProfileJson();
        try {
            if (getBoolean("CREDENTIALS_ENCRYPTED", false)) {
                profile = encryptLegacyValue(profile);
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error encrypting default user profile.");
        }
        return profile;
    }

    private String decryptCredential(String value, String defaultValue, boolean legacyEncrypted, boolean aesEncrypted) {
        // A stored null returns null even when a defaultValue is given; userId relies on this to
        // stay null when it was never saved.
        if (value == null) {
            return null;
        }

        // Legacy layer first. If it fails, value keeps its stored text and the AES step below
        // still runs on it.
        if (legacyEncrypted) {
            try {
                value = decryptLegacyValue(value);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Cannot undessify value", e);
            }
        }
        // defaultValue is used only when the AES step throws. When aesEncrypted is false the
        // (possibly legacy-decrypted) value is returned instead. Example: legacy=false, aes=false
        // returns the stored text unchanged.
        String result = defaultValue;
        if (aesEncrypted) {
            try {
                result = decryptValue(value);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Cannot unaessify value", e);
                // Reads the stored flag, not the field, because loadAll calls loadCredentials
                // before it loads credCheckPending. A logout is posted and the failure recorded
                // only when a credential check is not pending.
                if (!getBoolean("CRED_CHECK_PENDING", true)) {
                    getEventBus().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials));
                    AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.CREDENTIALS_DECRYPTION_ISSUE,
                            e.getClass().toString());
                }
            }
        } else {
            result = value;
        }
        return result;
    }

    private HashSet<EasyUpgradersController.FeatureUpgrade> loadFeatureUpgrades() {
        // An absent key falls back to the empty string. Unknown names are logged and skipped, so a
        // stored name with no matching FeatureUpgrade does not stop the remaining entries from
        // loading.
        HashSet<EasyUpgradersController.FeatureUpgrade> upgrades = new HashSet<>();

        String json = getString("CONF_KEY_FEATURE_UPGRADE_COMPLETED", "");

        // The set is read with the raw HashSet class, and its elements are used as strings in the
        // loop below.
        HashSet<String> storedUpgrades = JsonParserImpl.getDefault().fromJson(json, HashSet.class);
        // A null result from the parser gives an empty set, meaning no upgrade counts as
        // completed.
        if (storedUpgrades == null) {
            return upgrades;
        }

        for (String str : storedUpgrades) {
            try {
                EasyUpgradersController.FeatureUpgrade feature = EasyUpgradersController.FeatureUpgrade.valueOf(str);
                if (feature != null) {
                    upgrades.add(feature);
                }
            } catch (IllegalArgumentException e) {
                AppLogger.error(TAG_LOG, "unable to find feature for " + str + ", skipping");
            }
        }
        return upgrades;
    }

    private void loadCredentials() {
        // Two stored markers choose the decryption layers: CREDENTIALS_ENCRYPTED for the legacy
        // cipher and CREDENTIALS_AESSIFIED for AES. saveAll sets the second one depending on
        // whether its AES encryption succeeded.
        boolean encryptionUsed = getBoolean("CREDENTIALS_ENCRYPTED", false);
        boolean reencryptionUsed = getBoolean("CREDENTIALS_AESSIFIED", false);

        // Each value is read with the customization default and then passed through
        // decryptCredential, which uses the same default as its fallback when AES decryption
        // fails.
        username = getString("USERNAME", customization.getDefaultUser());
        username = decryptCredential(username, customization.getDefaultUser(), encryptionUsed,
                reencryptionUsed);

        password = getString("PASSWORD", customization.getDefaultPassword());
        password = decryptCredential(password, customization.getDefaultPassword(), encryptionUsed,
                reencryptionUsed);

        userId = getString("USERID", (String) null);
        userId = decryptCredential(userId, null, encryptionUsed, reencryptionUsed);

        // buildDefaultProfile is evaluated even when PROFILE_JSON is stored, because Java
        // evaluates arguments before the call.
        profileJson = getString("PROFILE_JSON", buildDefaultProfile());
        profileJson = decryptCredential(profileJson, defaultProfileJson(), encryptionUsed, reencryptionUsed);

        // Clears the legacy marker for good, since saveAll writes these values with AES only. This
        // uses setBooleanValue, which asks putString to schedule a save.
        setBooleanValue("CREDENTIALS_ENCRYPTED", false);
    }

    private FaceFeatureRepository.FaceFeatureInfo loadFaceFeatureInfo() {
        // With no stored info a new empty FaceFeatureInfo is returned. Stored JSON is handed to
        // the parser as it is, and its result becomes the field.
        String json = getString("CONF_KEY_FACE_FEATURE_INFO", (String) null);
        if (json == null) {
            return new FaceFeatureRepository.FaceFeatureInfo();
        }

        return JsonParserImpl.getDefault().fromJson(json, FaceFeatureRepository.FaceFeatureInfo.class);
    }

    private HashSet<Labels.Origin> loadPendingLabelsOrigin() {
        HashSet<Labels.Origin> origins = new HashSet<>();
        // Defaults to an empty JSON array, and a null parse result also gives an empty set.
        // Unknown origin names are logged and dropped one by one.
        String json = getString("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", "[]");
        HashSet<String> storedOrigins = JsonParserImpl.getDefault().fromJson(json, HashSet.class);
        if (storedOrigins == null) {
            return origins;
        }
        for (String str : storedOrigins) {
            try {
                origins.add(Labels.Origin.valueOf(str));
            } catch (IllegalArgumentException e) {
                AppLogger.error(TAG_LOG, "unable to find origin " + str);
            }
        }
        return origins;
    }

    private void applyBandwidthSaverStatus() {
        // Maps 0, 1 and 2 to the off, Wi-Fi only and Wi-Fi-for-large-items analytics values. Any
        // other value leaves value null, and nothing is reported.
        AppInfoValue value = null;
        switch (getBandwidthSaver()) {
            case 0:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_OFF;
                break;
            case 1:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_ONLY;
                break;
            case 2:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS;
                break;
        }
        if (value != null) {
            monitor.setAppInfo(AppInfoKey.BANDWIDTH_SAVER_STATUS,
                    value);
        }
    }

    private void resetBandwidthSaverIfChanged() {
        // Passes force=false, so the status is reported only while bandwidthSaverChanged is set.
        // The flag is not cleared here; dispatchChangeMessages clears it later in the same save
        // task.
        applyBandwidthSaver(false);
    }

    /**
     * @return true if no stored configuration was found and the defaults were applied.
     */
    public boolean load() {
        // A second call returns false without reading anything, so the stored values are loaded
        // only once per object.
        if (configurationLoaded) {
            return false;
        }
        AppLogger.trace(TAG_LOG, () -> "Loading configuration");
        // saveAll always writes LOG_LEVEL, so its absence means no configuration was ever saved.
        // Example: on the first launch the raw value is null, so pendingSave is true and
        // copyDefaults runs.
        boolean pendingSave = getRawValue("LOG_LEVEL") == null;
        if (pendingSave) {
            copyDefaults();
        } else {
            loadAll();
            // The customization's auth type replaces the stored one after loading. On the default
            // path copyDefaults already takes it from customization.
            checkServerAuthType();
        }
        // Runs on both paths: on the first launch it writes the defaults; on later launches it
        // re-saves, which also re-encrypts credentials with AES and drops the legacy layer.
        scheduleSave();

        configurationLoaded = true;
        return pendingSave;
    }

    protected void loadAll() {
        // Reads every persisted key back into its field, using the customization or the field's
        // initial value as default. loadCredentials runs early, before credCheckPending is read;
        // decryptCredential reads CRED_CHECK_PENDING from storage directly for that reason.
        logLevel = getInt("LOG_LEVEL", 1);
        customSyncUrl = getString("CUSTOM_SYNC_URL", (String)null);
        loadCredentials();
        this.firstName = getString("FIRSTNAME", customization.getDefaultFirstName());
        lastName = getString("LASTNAME", customization.getDefaultLastName());
        activeDeviceId = getString("ACTIVE_DEVICE_ID", customization.getDefaultActiveDeviceId());
        credInfo = getString("CRED_INFO", customization.getDefaultCredInfo());
        email = getString("EMAIL", "");

        // The default picture is one byte of value 1. getUserPicture therefore returns a one-byte
        // array, not null, when nothing was stored.
        byte[] defaultPicture = new byte[1];
        Arrays.fill(defaultPicture, (byte)1);
        userPicture = getBytes("USERPICTURE", defaultPicture);
        syncMode = getInt("SYNC_MODE", customization.getDefaultSyncMode());

        clientNonce = getString("CLIENT_NONCE", (String) null);
        credCheckPending = getBoolean("CRED_CHECK_PENDING", true);
        loginAccountChanged = getBoolean("LOGIN_ACCOUNT_CHANGED", false);
        emailRequestPending = getBoolean("EMAIL_REQUEST_PENDING", true);
        emailRequestPostUpgradePending = getBoolean("EMAIL_REQUEST_POST_UPGRADE_PENDING", false);
        credCheckRemember = getBoolean("CRED_CHECK_REMEMBER", false);
        setupAlreadyShown = getBoolean("SETUP_ALREADY_SHOWN", false);
        bandwidthSaver = getInt("BANDWIDTH_SAVER", customization.getBandwidthSaverStatus());
        unprotectedItems = getBoolean("THIS_DEVICE_HAVE_UNPROTECTED_ITEMS", true);
        sideMenuAlert = getBoolean("THIS_DEVICE_SIDE_MENU_ALERT", customization.getDefaultThisDeviceSideMenuAlert());
        createFamilySideMenuAlert = getBoolean("CREATE_FAMILY_SIDE_MENU_ALERT", customization.getDefaultCreateFamilySideMenuAlert());
        notificationAlertType = getInt("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", 0);
        lastFreeUpSpaceNotificationTimestamp = getLongValue("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", System.currentTimeMillis());

        // A customization default of 0 pins roaming saver to 0 and ignores any stored value.
        // Otherwise the stored value is used, with 2 as fallback.
        if (customization.getDefaultRoamingSaver() == 0) {
            roamingSaver = 0;
        } else {
            roamingSaver = getInt("ROAMING_SAVER", 2);
        }

        forceServerCapsRequest = getBoolean("FORCE_SERVER_CAPS_REQ", false);
        profileExpireDate = getLongValue("PROFILE_EXPIRE_DATE", -1);
        profileNetworkUsageWarning = getBoolean("PROFILE_NETWORK_USAGE_WARNING", false);
        // The current field is the default, so a device id already generated in memory is kept
        // when none is stored.
        deviceId = getString("DEVICE_ID", deviceId);
        mediaVeryFirstSync = getBoolean("MEDIA_VERY_FIRST_SYNC", mediaVeryFirstSync);
        subscriptionsEnabled = getBoolean("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled);
        termsAndConditionsAccepted = getBoolean("TERMS_AND_CONDITIONS_ACCEPTED", termsAndConditionsAccepted);
        termsCheckedAt = getLongValue("TERMS_AND_CONDITIONS_CHECKED_AT", termsCheckedAt);
        String serverDevInfStr = getString("SERVER_DEV_INF", (String)null);

        // An absent or empty string leaves serverDevInf at its previous value. A string that
        // cannot be deserialized sets it to null after logging.
        if (serverDevInfStr != null && serverDevInfStr.length() > 0) {
            DevInfSerializer serializer = new DevInfSerializer();
            try {
                serverDevInf = serializer.deserialize(serverDevInfStr);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Cannot deserialize server dev inf", e);
                serverDevInf = null;
            }
        }
        authType = getInt("AUTH_TYPE", customization.getDefaultAuthType());
        oauth2AccessToken = getString("OAUTH2_ACCESS_TOKEN", (String)null);
        oauth2RefreshToken = getString("OAUTH2_REFRESH_TOKEN", (String)null);
        oauth2ExpirationDate = getLongValue("OAUTH2_EXPIRATION_DATE", 0L);
        oauth2AuthTokenUri = getString("OAUTH2_AUTH_TOKEN_URI", (String)null);
        oauth2AccessTokenUri = getString("OAUTH2_ACCESS_TOKEN_URI", (String)null);
        oauth2ExpiresIn = getString("OAUTH2_EXPIRES_IN", "0");
        oauth2LastRefreshDate = getLongValue("OAUTH2_LAST_REFRESH_DATE", 0L);
        oauth2Msisdn = getString("OAUTH2_MSISDN", "");
        lastCrashReport = getString("LAST_CRASH_REPORT", (String)null);
        transcodingUpgradePending = getBoolean("CONF_KEY_TRANSCODING_UPGRADE_PENDING", true);
        rateDontShowAgain = getBoolean("RATE_DONT_SHOW_AGAIN", false);
        rateFirstLaunch = getLongValue("RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH", 0L);
        rateLaunches = getInt("RATE_LAUNCHES_SINCE_LAST_PROMPT", 0);
        appInstallTimestamp = getLongValue("CONF_KEY_APP_INSTALATION_TIMESTAMP", 0L);
        lastInAppRateShown = getLongValue("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", 0L);

        gracePopupShown = getBoolean("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", false);
        graceNotificationShown = getBoolean("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", false);
        // Goes through the setter, which only assigns the field; a null default means no grace
        // delete date is pending.
        setGraceDeleteDate(getString("CONF_KEY_GRACE_PERIOD_DELETE_DATE", (String) null));
        oldSpaceFree = getLongValue("CONF_KEY_OLD_SPACE_FREE", -1);
        oldSpaceQuota = getLongValue("CONF_KEY_OLD_SPACE_QUOTA", -1);
        oldSpaceSoftDelete = getLongValue("CONF_KEY_OLD_SPACE_SOFT_DELETE", -1);
        oldSpaceUsed = getLongValue("CONF_KEY_OLD_SPACE_USED", -1);
        oldSpaceUnlimited = getBoolean("CONF_KEY_OLD_SPACE_IS_UNLIMITED", false);
        myConnectionsChecked = getBoolean("MY_CONNECTIONS_CHECKBOX", customization.getDefaultMyConnectionsChecked());
        automaticImportItems = getBoolean("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", customization.getDefaultAutomaticImportItems());

        gcmToken = getString("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", (String) null);
        expandPhoneAlertEnabled = getBoolean("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", customization.getDefaultExpandPhoneAlertEnabled());
        // The stored form is a joined string, parsed back into integers by StringUtils. An empty
        // stored value gives the default of "".
        autoUploadBucketIds = StringUtils.parseIntegerList(getString("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", ""));
        highlightNotificationDismissed = getBoolean("CONF_KEY_HIGHLIGHT_NOTIFICATION_DISMISSED", true);
        // The loaders below replace the whole set or object, so references handed out before load
        // are not updated.
        featureUpgrades = loadFeatureUpgrades();
        refreshCollaborativeLabelPending = getBoolean("CONF_KEY_REFRESH_COLLABORATIVE_LABEL_PENDING", false);
        montagePlayed = getBoolean("CONF_KEY_MONTAGE_PLAYED", false);
        subscriptionPremiumEnabled = getBoolean("SUBSCRIPTION_PREMIUM_ENABLED", false);
        subscriptionPremiumTo = getString("SUBSCRIPTION_PREMIUM_TO", "");
        currentSubscriptionName = getString("CURRENT_SUBSCRIPTION_NAME", "");

        pendingLabelsOrigin = loadPendingLabelsOrigin();
        faceFeatureInfo = loadFaceFeatureInfo();

        smsAutobackupEnabled = getBoolean("CONF_KEY_SMS_AUTOBACKUP_ENABLED", false);
        callLogAutobackup = getBoolean("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", false);
        appListAutobackup = getBoolean("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", false);
        firstInviteToFamilySend = getBoolean("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", false);
        lockScreenWallpaper = getBoolean("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", false);

        firstLoadDone = getBoolean("CONF_KEY_FIRSTLOAD_DONE", false);
        mediaEnabled = getBoolean("CONF_KEY_MEDIA_ENABLED", true);
        verifiedFlag = getBoolean("CONF_KEY_VERIFIED_FLAG", false);
        syncFlag = getBoolean("CONF_KEY_SYNC_FLAG", false);
        userDisabled = getBoolean("CONF_KEY_USER_DISABLED", false);
        userDeleted = getBoolean("CONF_KEY_USER_DELETED", false);
        bandwidthRelatedFlag = getBoolean("CONF_KEY_BANDWIDTH_RELATED_FLAG", false);
    }

    /**
     * Does nothing here; subclasses may override it to take the controller.
     */
    public void initialize(Controller controller) {
    }

    protected EventBus getEventBus() {
        return EventBus.getInstance();
    }

    public void notifySourceChanged(SourceContext sourceContext) {
        // Saves first, then posts a type 4 message on getEventBus with the changed source's
        // context.
        scheduleSave();
        sendConfigurationMessage(sourceContext);
    }

    public void sendConfigurationMessage(SourceContext sourceContext) {
        // Posts through getEventBus, while dispatchChangeMessages posts through BusRegistry.
        ConfigurationChangeMessage message = new ConfigurationChangeMessage();
        message.setType(4);
        message.setSourceContext(sourceContext);
        getEventBus().post(message);
    }

    protected void checkServerAuthType() {
        // The customization value always wins: any stored AUTH_TYPE that differs from it is
        // overwritten in memory and saved with the save that load schedules next.
        int savedAuthentication = customization.getDefaultAuthType();
        if (savedAuthentication != getAuthType()) {
            setAuthType(savedAuthentication);
        }
    }

    /**
     * Send messages to components that need to be informed that some configuration options have
     * been changed
     */
    protected void dispatchChangeMessages() {
        // Each flag produces one message and is then cleared, so each flag sends at most one
        // message per save. Type codes: 0 profile, 5 roaming, 6 bandwidth, 3 settings, 1 login, 2
        // sync. They are posted in that order.
        if (profileChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(0);
            BusRegistry.post(message);
            profileChanged = false;
        }
        if (roamingSaverChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(5);
            BusRegistry.post(message);
            roamingSaverChanged = false;
        }
        if (bandwidthSaverChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(6);
            BusRegistry.post(message);
            bandwidthSaverChanged = false;
        }
        if (settingsChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(3);
            BusRegistry.post(message);
            settingsChanged = false;
        }
        if (loginSettingsChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(1);
            BusRegistry.post(message);
            loginSettingsChanged = false;
        }
        if (syncSettingsChanged) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(2);
            BusRegistry.post(message);
            syncSettingsChanged = false;
        }
    }

    /**
     * Restores the default values of the user settings and saves them.
     */
    public void resetToDefaults() {
        // Goes through the setters, so changed values raise their flags and the final scheduleSave
        // dispatches them. Several of these setters schedule a save themselves (bandwidth saver
        // when changed, gcm token, auto-upload buckets), so more than one save can run. Terms
        // acceptance is set to false here.
        setBandwidthSaver(customization.getBandwidthSaverStatus());
        setSetupAlreadyShown(false);
        setSideMenuAlert(customization.getDefaultThisDeviceSideMenuAlert());
        setLastFreeUpSpaceNotificationTimestamp(System.currentTimeMillis());
        setMyConnectionsChecked(customization.getDefaultMyConnectionsChecked());
        setAutomaticImportItems(customization.getDefaultAutomaticImportItems());
        setRoamingSaver(customization.getDefaultRoamingSaver());
        setGcmToken(null);
        setAutoUploadBucketIds(new ArrayList());
        setTermsCheckedAt(0L);
        setTermsAndConditionsAccepted(false);
        scheduleSave();
    }

    public void copyDefaults() {
        // Identity fields are filled only when null, so values already in memory survive. The rest
        // are overwritten. Fields not named here, such as the OAuth2 values, userId and email,
        // keep what they hold.
        AppLogger.debug(TAG_LOG, () -> "Copying default configuration values");
        if (username == null) {
            username = customization.getDefaultUser();
        }
        if (firstName == null) {
            firstName = customization.getDefaultFirstName();
        }
        if (lastName == null) {
            lastName = customization.getDefaultLastName();
        }
        if (activeDeviceId == null) {
            activeDeviceId = customization.getDefaultActiveDeviceId();
        }
        if (password == null) {
            password = customization.getDefaultPassword();
        }
        if (credInfo == null) {
            credInfo = customization.getDefaultCredInfo();
        }

        credCheckPending = true;
        loginAccountChanged = false;
        emailRequestPending = true;
        emailRequestPostUpgradePending = false;
        credCheckRemember = false;
        setupAlreadyShown = false;
        syncMode = customization.getDefaultSyncMode();
        bandwidthSaver = customization.getBandwidthSaverStatus();
        unprotectedItems = true;
        sideMenuAlert = customization.getDefaultThisDeviceSideMenuAlert();
        createFamilySideMenuAlert = customization.getDefaultCreateFamilySideMenuAlert();
        roamingSaver = customization.getDefaultRoamingSaver();
        forceServerCapsRequest = false;
        // Client nonce becomes the empty string, not null; setClientNonce treats these two values
        // as different.
        clientNonce = "";
        logLevel = 1;
        authType = customization.getDefaultAuthType();
        // A new device id is generated every time defaults are copied, replacing any earlier one
        // held in the field.
        deviceId = generateDeviceId();
        mediaVeryFirstSync = true;
        subscriptionsEnabled = false;
        termsAndConditionsAccepted = true;
        termsCheckedAt = 0;
        transcodingUpgradePending = true;
        rateDontShowAgain = false;
        rateFirstLaunch = 0L;
        rateLaunches = 0;
        lastInAppRateShown = 0L;
        appInstallTimestamp = 0L;
        notificationAlertType = 0;
        lastFreeUpSpaceNotificationTimestamp = System.currentTimeMillis();
        gracePopupShown = false;
        graceNotificationShown = false;
        setGraceDeleteDate(null);
        oldSpaceFree = -1;
        oldSpaceQuota = -1;
        oldSpaceSoftDelete = -1;
        oldSpaceUsed = -1;
        oldSpaceUnlimited = false;
        myConnectionsChecked = true;
        automaticImportItems = customization.getDefaultAutomaticImportItems();
        profileJson = defaultProfileJson();
        expandPhoneAlertEnabled = customization.getDefaultExpandPhoneAlertEnabled();
        autoUploadBucketIds = new ArrayList<Integer>();
        highlightNotificationDismissed = true;
        // Marks every known upgrade as completed, so a fresh install finds each
        // isFeatureUpgradeCompleted check true.
        featureUpgrades.clear();
        featureUpgrades.addAll(Arrays.asList(EasyUpgradersController.FeatureUpgrade.values()));
        refreshCollaborativeLabelPending = false;
        faceFeatureInfo = new FaceFeatureRepository.FaceFeatureInfo();
        smsAutobackupEnabled = false;
        callLogAutobackup = false;
        appListAutobackup = false;
        firstInviteToFamilySend = false;
    }

    /**
     * Save all configuration variables to properties.
     */
    protected void saveAll() {

        // Each write passes false for scheduleSave, because this method runs inside the save task
        // that scheduleSave starts.
        setInt("LOG_LEVEL", logLevel, false);
        setString("CUSTOM_SYNC_URL", customSyncUrl, false);

        // All four values are tried with AES. If any one throws, all four are rewritten in plain
        // text, overwriting those already encrypted, and CREDENTIALS_AESSIFIED is saved as false.
        // loadCredentials then skips the AES step on the next load.
        boolean aessified = false;
        try {
            setString("PROFILE_JSON", encryptValue(profileJson), false);
            setString("USERNAME", encryptValue(username), false);
            setString("PASSWORD", encryptValue(password), false);
            setString("USERID", encryptValue(userId), false);
            aessified = true;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Cannot save encrypted credentials", e);
            AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.CREDENTIALS_ENCRYPTION_ISSUE,
                    e.getClass().toString());
            setString("PROFILE_JSON", profileJson, false);
            setString("USERNAME", username, false);
            setString("PASSWORD", password, false);
            setString("USERID", userId, false);
        }

        setBoolean("CREDENTIALS_AESSIFIED", aessified, false);

        setString("FIRSTNAME", this.firstName, false);
        setString("LASTNAME", lastName, false);
        setString("ACTIVE_DEVICE_ID", activeDeviceId, false);
        setString("CRED_INFO", credInfo, false);
        setString("EMAIL", email, false);
        setBytes("USERPICTURE", userPicture, false);
        setString("CLIENT_NONCE", clientNonce, false);
        setBoolean("CRED_CHECK_PENDING", credCheckPending, false);
        setBoolean("LOGIN_ACCOUNT_CHANGED", loginAccountChanged, false);
        setBoolean("EMAIL_REQUEST_PENDING", emailRequestPending, false);
        setBoolean("EMAIL_REQUEST_POST_UPGRADE_PENDING", emailRequestPostUpgradePending, false);
        setBoolean("CRED_CHECK_REMEMBER", this.credCheckRemember, false);
        setBoolean("SETUP_ALREADY_SHOWN", setupAlreadyShown, false);
        setInt("SYNC_MODE", syncMode, false);
        setBoolean("FORCE_SERVER_CAPS_REQ", forceServerCapsRequest, false);
        setInt("BANDWIDTH_SAVER", bandwidthSaver, false);
        setBoolean("THIS_DEVICE_HAVE_UNPROTECTED_ITEMS", unprotectedItems, false);
        setBoolean("THIS_DEVICE_SIDE_MENU_ALERT", sideMenuAlert, false);
        setBoolean("CREATE_FAMILY_SIDE_MENU_ALERT", createFamilySideMenuAlert, false);
        setInt("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", notificationAlertType, false);
        setLong("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", lastFreeUpSpaceNotificationTimestamp, false);
        // Mirrors loadAll: with a customization default of 0, roaming saver is not persisted,
        // because loadAll would ignore it anyway.
        if (customization.getDefaultRoamingSaver() != 0) {
            setInt("ROAMING_SAVER", roamingSaver, false);
        }
        setLong("PROFILE_EXPIRE_DATE", profileExpireDate, false);
        setBoolean("PROFILE_NETWORK_USAGE_WARNING", profileNetworkUsageWarning, false);

        // The device id is created here if still missing, so every save stores a non-null
        // DEVICE_ID.
        if (deviceId == null) {
            deviceId = generateDeviceId();
        }
        setString("DEVICE_ID", deviceId, false);
        setBoolean("MEDIA_VERY_FIRST_SYNC", mediaVeryFirstSync, false);
        setBoolean("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled, false);
        setBoolean("TERMS_AND_CONDITIONS_ACCEPTED", termsAndConditionsAccepted, false);
        setLong("TERMS_AND_CONDITIONS_CHECKED_AT", termsCheckedAt, false);
        // A serialization failure is logged and stored as an empty string, which loadAll reads
        // back as no server device info.
        if (serverDevInf != null) {
            DevInfSerializer serializer = new DevInfSerializer();
            try {
                setString("SERVER_DEV_INF", serializer.serialize(serverDevInf), false);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Cannot serialize server dev inf", e);
                setString("SERVER_DEV_INF", "", false);
            }
        } else {
            setString("SERVER_DEV_INF", "", false);
        }

        setInt("AUTH_TYPE", authType, false);

        setString("OAUTH2_ACCESS_TOKEN", oauth2AccessToken, false);
        setString("OAUTH2_REFRESH_TOKEN", oauth2RefreshToken, false);
        setLong("OAUTH2_EXPIRATION_DATE", oauth2ExpirationDate, false);
        setString("OAUTH2_AUTH_TOKEN_URI", oauth2AuthTokenUri, false);
        setString("OAUTH2_ACCESS_TOKEN_URI", oauth2AccessTokenUri, false);
        setLong("OAUTH2_LAST_REFRESH_DATE", oauth2LastRefreshDate, false);
        setString("OAUTH2_EXPIRES_IN", oauth2ExpiresIn, false);
        setString("OAUTH2_MSISDN", oauth2Msisdn, false);
        // Source configs are saved only when they report themselves dirty. This happens in the
        // middle of the key writes, before commit runs.
        Enumeration<BaseSyncSource> sources = sourceStore.getSyncSources();
        while (sources.hasMoreElements()) {
            RefreshablePluginConfig config = sources.nextElement().getConfig();
            if (config.isDirty()) {
                config.save();
            }
        }
        setString("LAST_CRASH_REPORT", lastCrashReport, false);
        setBoolean("CONF_KEY_TRANSCODING_UPGRADE_PENDING", transcodingUpgradePending, false);
        setBoolean("RATE_DONT_SHOW_AGAIN", rateDontShowAgain, false);
        setLong("RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH", rateFirstLaunch, false);
        setInt("RATE_LAUNCHES_SINCE_LAST_PROMPT", rateLaunches, false);
        setLong("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", lastInAppRateShown, false);
        setLong("CONF_KEY_APP_INSTALATION_TIMESTAMP", appInstallTimestamp, false);
        setBoolean("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", gracePopupShown, false);
        setBoolean("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", graceNotificationShown, false);
        setString("CONF_KEY_GRACE_PERIOD_DELETE_DATE", getGraceDeleteDate(), false);
        setLong("CONF_KEY_OLD_SPACE_FREE", oldSpaceFree, false);
        setLong("CONF_KEY_OLD_SPACE_QUOTA", oldSpaceQuota, false);
        setLong("CONF_KEY_OLD_SPACE_SOFT_DELETE", oldSpaceSoftDelete, false);
        setLong("CONF_KEY_OLD_SPACE_USED", oldSpaceUsed, false);
        setBoolean("CONF_KEY_OLD_SPACE_IS_UNLIMITED", oldSpaceUnlimited, false);
        setBoolean("MY_CONNECTIONS_CHECKBOX", myConnectionsChecked, false);
        setBoolean("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", automaticImportItems, false);
        setString("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", gcmToken, false);
        setBoolean("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", expandPhoneAlertEnabled, false);
        setString("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", StringUtils.joinObjects(autoUploadBucketIds), false);
        setBoolean("CONF_KEY_HIGHLIGHT_NOTIFICATION_DISMISSED", highlightNotificationDismissed, false);

        // The three JSON values use the default parser, and load reads them back with the same
        // parser.
        setString("CONF_KEY_FEATURE_UPGRADE_COMPLETED", JsonParserImpl.getDefault().toJson(featureUpgrades), false);
        setBoolean("CONF_KEY_REFRESH_COLLABORATIVE_LABEL_PENDING", refreshCollaborativeLabelPending, false);
        setBoolean("CONF_KEY_MONTAGE_PLAYED", montagePlayed, false);
        setString("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", JsonParserImpl.getDefault().toJson(pendingLabelsOrigin), false);
        setString("CONF_KEY_FACE_FEATURE_INFO", JsonParserImpl.getDefault().toJson(faceFeatureInfo), false);

        setBoolean("SUBSCRIPTION_PREMIUM_ENABLED", subscriptionPremiumEnabled, false);
        setString("SUBSCRIPTION_PREMIUM_TO", subscriptionPremiumTo, false);
        setString("CURRENT_SUBSCRIPTION_NAME", currentSubscriptionName, false);

        setBoolean("CONF_KEY_SMS_AUTOBACKUP_ENABLED", smsAutobackupEnabled, false);
        setBoolean("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", callLogAutobackup, false);
        setBoolean("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", appListAutobackup, false);
        setBoolean("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", firstInviteToFamilySend, false);
        setBoolean("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", lockScreenWallpaper, false);
        setBoolean("CONF_KEY_FIRSTLOAD_DONE", firstLoadDone, false);
        setBoolean("CONF_KEY_MEDIA_ENABLED", mediaEnabled, false);
        setBoolean("CONF_KEY_VERIFIED_FLAG", verifiedFlag, false);
        setBoolean("CONF_KEY_SYNC_FLAG", syncFlag, false);
        setBoolean("CONF_KEY_USER_DISABLED", userDisabled, false);
        setBoolean("CONF_KEY_USER_DELETED", userDeleted, false);
        setBoolean("CONF_KEY_BANDWIDTH_RELATED_FLAG", bandwidthRelatedFlag, false);

    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getBrowserUrl() {
        if(StringUtils.isNotBlank(customSyncUrl)) {
            return customSyncUrl;
        }
        return customization.getDefaultSyncUrl();
    }

    public void setBrowserUrl(String hostU) {
        // Compares against the effective URL. Passing the default URL while no custom one is set
        // changes nothing, and customSyncUrl stays null. hostU must not be null. A real change
        // raises profileChanged but does not schedule a save.
        if(!hostU.equals(getBrowserUrl())) {
            profileChanged = true;
            this.customSyncUrl = hostU;
        }
    }

    public String getEncodedBrowserUrl() {
        // URL-encodes the effective URL, so a custom URL is encoded when one is set.
        return StringUtils.urlEncode(getBrowserUrl());
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public int getAuthType() {
        return authType;
    }

    /**
     * Get the userid to connect to the server with
     *
     * @return the server user id
     */
    @Deprecated
    public String getUserIdDeprecated() {
        // The USERID property of the profile JSON wins. The decrypted userId field is used only
        // when that property is missing or the JSON cannot be parsed.
        String profileUserid = getProfileProperty(ProfileProperty.Property.USERID);
        return profileUserid == null ? userId : profileUserid;
    }

    /**
     * Parses the profile JSON on every call; the firstName field loaded from FIRSTNAME is not read
     * here. The same holds for the last name and email getters below.
     */
    @Deprecated
    public String getFirstName() {
        return getProfileProperty(ProfileProperty.Property.FIRSTNAME);
    }

    @Deprecated
    public String getLastName() {
        return getProfileProperty(ProfileProperty.Property.LASTNAME);
    }

    @Deprecated
    public String getEmail() {
        return getProfileProperty(ProfileProperty.Property.EMAIL);
    }

    public boolean getBoolean(String name, boolean defValue) {
        // Any stored text other than "true" in any letter case counts as false, including an empty
        // string. The default applies only when the key is absent. Example: "yes" gives false.
        boolean res = defValue;
        String val = getRawValue(name);
        if (val != null) {
            if (val.toUpperCase().equals("TRUE")) {
                res = true;
            } else {
                res = false;
            }
        }
        return res;
    }

    public int getInt(String name, int defValue) {
        // An unparsable value keeps the default instead of throwing. Example: stored "abc" with
        // default 1 returns 1.
        int res = defValue;
        String val = getRawValue(name);
        if (val != null) {
            try {
                res = Integer.parseInt(val);
            } catch (Exception ex) {
                // Invalid value, use default
            }
        }
        return res;
    }

    public long getLongValue(String name, long defValue) {
        // Same rule as getInt for longs: absent or unparsable values give defValue.
        long res = defValue;
        String val = getRawValue(name);
        if (val != null) {
            try {
                res = Long.parseLong(val);
            } catch (Exception ex) {
                // Invalid value, use default
            }
        }
        return res;
    }

    /**
     * Returns the update timestamp of the given watch folder, storing the default value
     * when none is set yet.
     */
    public long getWatchFolderUpdateTimestamp(String name, long defValue) {
        // The first call stores defValue, so later calls return that first value even when they
        // pass a different default. Example: a call with 100, then a call with 200, returns 100
        // both times. The key is the fixed prefix followed by name.
        String key = "CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + name;
        if (!isKeySet(key)) {
            setLongValue(key, defValue);
            scheduleSave();
        }
        return getLongValue(key, defValue);
    }

    public void setWatchFolderUpdateTimestamp(String name, long value) {
        setLongValue("CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + name, value);
    }

    /**
     * Only a null raw value, meaning the key is absent, falls back to defValue; an empty stored
     * string is returned as is.
     */
    public String getString(String name, String defValue) {
        String res = getRawValue(name);
        return res != null ? res : defValue;
    }

    /**
     * These single-value setters all pass true, asking putString to schedule a save, unlike the
     * three-argument forms used by saveAll.
     */
    public void setStringWithDefault(String name, String value) {
        setString(name, value, true);
    }

    public void setBooleanValue(String name, boolean value) {
        setBoolean(name, value, true);
    }

    public void setIntValue(String name, int value) {
        setInt(name, value, true);
    }

    public void setLongValue(String name, long value) {
        setLong(name, value, true);
    }

    public void setBytesValue(String name, byte[] value) {
        setBytes(name, value, true);
    }

    public void setString(String name, String value, boolean scheduleSave) {
        putString(name, value, scheduleSave);
    }

    public void setBoolean(String name, boolean value, boolean scheduleSave) {
        // Writes "TRUE" or "FALSE", the forms getBoolean compares against without regard to case.
        putString(name, value ? "TRUE" : "FALSE", scheduleSave);
    }

    public void setInt(String name, int value, boolean scheduleSave) {
        putString(name, String.valueOf(value), scheduleSave);
    }

    public void setLong(String name, long value, boolean scheduleSave) {
        putString(name, String.valueOf(value), scheduleSave);
    }

    /**
     * Bytes go through their own abstract pair rather than putString, so the subclass chooses how
     * they are encoded.
     */
    public abstract void setBytes(String name, byte[] value, boolean scheduleSave);

    public abstract byte[] getBytes(String name, byte[] defValue);

    /**
     * Save the dirty configuration
     */
    public abstract void commit();

    /**
     * Returns the id of the device in use, creating it if the device config has none.
     */
    public String getOrCreateDeviceId() {
        // The device config's id wins. Only when it is blank is the field used, generated first if
        // it is blank too, and copied into the device config. The field is not saved here.
        if (StringUtils.isBlank(getDeviceConfig().getDeviceId())) {
            if (StringUtils.isBlank(deviceId)) {
                deviceId = generateDeviceId();
            }
            getDeviceConfig().setDeviceId(deviceId);
        }
        return getDeviceConfig().getDeviceId();
    }

    protected String getPasswordValue() {
        return password;
    }

    protected void setPasswordValue(String password) {
        // password must not be null. A real change raises profileChanged, so the next save posts a
        // type 0 message.
        if (!password.equals(this.password)) {
            profileChanged = true;
            this.password = password;
        }
    }

    /**
     * Checks whether a key is stored, as opposed to getRawValue returning null;
     * getWatchFolderUpdateTimestamp relies on it.
     */
    protected abstract boolean isKeySet(String key);

    /**
     * A null return means absent for every typed getter here, which then falls back to its
     * default.
     */
    protected abstract String getRawValue(String name);

    protected abstract String generateDeviceId();

    /**
     * Every typed setter ends here. The scheduleSave argument is passed through unchanged, and
     * what it does is up to the subclass.
     */
    protected abstract void putString(String name, String value, boolean scheduleSave);

    public abstract RxConfiguration getRxConfiguration();

    /**
     * Creates the object that contains the information about the device it is running on.
     */
    protected abstract PlatformInfo createPlatformInfo();

    public abstract DeviceConfig getDeviceConfig();

    public abstract String getUserAgent();

    public abstract String getCustomerIdentifier();

    public final boolean isFeatureEnabled() {
        return customization.isFeatureEnabled();
    }

    public void setSubscriptionPremiumEnabled(boolean subscriptionPremiumEnabled) {
        this.subscriptionPremiumEnabled = subscriptionPremiumEnabled;
    }

    public void setSubscriptionPremiumTo(String subscriptionPremiumTo) {
        this.subscriptionPremiumTo = subscriptionPremiumTo;
    }

    public void setCurrentSubscriptionName(String currentSubscriptionName) {
        this.currentSubscriptionName = currentSubscriptionName;
    }

    public void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
    }

    public boolean isSubscriptionsEnabled() {
        return subscriptionsEnabled;
    }

    @Deprecated
    public void setTermsAndConditionsAccepted(boolean termsAndConditionsAccepted) {
        this.termsAndConditionsAccepted = termsAndConditionsAccepted;
    }

    @Deprecated
    public boolean isTermsAccepted() {
        return termsAndConditionsAccepted;
    }

    @Deprecated
    public long getTermsCheckedAt() {
        return termsCheckedAt;
    }

    @Deprecated
    public void setTermsCheckedAt(long termsCheckedAt) {
        this.termsCheckedAt = termsCheckedAt;
    }

    public String getProfileJson() {
        return profileJson;
    }

    @Deprecated
    public String getProfilePhoneNumber() {
        // Returns "" when the profile JSON cannot be parsed or it has no active phone. Otherwise
        // it returns the number of the first active phone.
        ProfileModel profileModel = getProfileModel();
        if (profileModel == null) {
            return "";
        }
        ProfileModelPhone firstActivePhone = profileModel.firstActivePhone();
        return firstActivePhone != null ? firstActivePhone.getPhoneNumber() : "";
    }

    public ProfileModel getProfileModel() {
        // Parses profileJson on each call and returns null after logging on any failure, so
        // callers must handle null.
        try {
            return ProfileModel.fromJson(new JSONObject(profileJson));
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error while retrieving profile model: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set the full rich user profile as Json string.
     */
    public void setProfileJson(String profileJson) {
        // Only a different value raises profileChanged. No save is scheduled here; the new JSON is
        // persisted, AES-encrypted, with the next save.
        if (!this.profileJson.equals(profileJson)) {
            this.profileJson = profileJson;
            profileChanged = true;
        }
    }

    public HashSet<Labels.Origin> getPendingLabelsOrigin() {
        // Returns the live set, so changes made through it are not saved until something schedules
        // a save.
        return pendingLabelsOrigin;
    }

    public void addPendingLabelsOrigin(Labels.Origin origin) {
        // Both this and removal save at once, so the pending origins survive a restart.
        pendingLabelsOrigin.add(origin);
        scheduleSave();
    }

    public void removePendingLabelsOrigin(Labels.Origin origin) {
        pendingLabelsOrigin.remove(origin);
        scheduleSave();
    }

    public io.reactivex.Maybe<FaceFeatureRepository.FaceFeatureInfo> getFaceFeatureObservable() {
        // Reads the field once into a local so the null check and the emitted value refer to the
        // same object. A null info, for example from stored JSON that parsed to null, gives an
        // empty Maybe.
        FaceFeatureRepository.FaceFeatureInfo faceFeatureInfo = this.faceFeatureInfo;
        if (faceFeatureInfo == null) {
            return io.reactivex.Maybe.empty();
        }

        return io.reactivex.Maybe.just(faceFeatureInfo);
    }

    public void setFaceFeatureInfo(FaceFeatureRepository.FaceFeatureInfo faceFeatureInfo) {
        // Schedules a save, which writes the info back as JSON under CONF_KEY_FACE_FEATURE_INFO.
        this.faceFeatureInfo = faceFeatureInfo;
        scheduleSave();
    }

    private String getProfileProperty(ProfileProperty.Property property) {
        // Shared by the deprecated profile getters. Any parse or lookup failure is logged and
        // turned into null.
        try {
            return ProfileModel.fromJson(new JSONObject(profileJson)).getProperty(property);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error while getting profile value: " + e.getMessage());
            return null;
        }
    }

    public boolean isCredCheckPending() {
        return credCheckPending;
    }

    public void setCredCheckPending(boolean credCheckPending) {
        // A real change raises loginSettingsChanged, so the next save posts a type 1 message. No
        // save is scheduled here.
        if (this.credCheckPending != credCheckPending) {
            loginSettingsChanged = true;
            this.credCheckPending = credCheckPending;
        }
    }

    public boolean isLoginAccountChanged() {
        return loginAccountChanged;
    }

    public void setLoginAccountChanged(boolean loginAccountChanged) {
        this.loginAccountChanged = loginAccountChanged;
    }

    public boolean isEmailRequestPending() {
        return emailRequestPending;
    }

    public void setEmailRequestPending(boolean emailRequestPending) {
        this.emailRequestPending = emailRequestPending;
    }

    public boolean isEmailRequestPostUpgradePending() {
        return emailRequestPostUpgradePending;
    }

    public void setEmailRequestPostUpgradePending(boolean emailRequestPostUpgradePending) {
        this.emailRequestPostUpgradePending = emailRequestPostUpgradePending;
    }

    public void setSetupAlreadyShown(boolean setupAlreadyShown) {
        if(this.setupAlreadyShown != setupAlreadyShown) {
            loginSettingsChanged = true;
            this.setupAlreadyShown = setupAlreadyShown;
        }
    }

    public void setSideFlag(boolean sideFlag) {
        if (this.sideFlag != sideFlag) {
            this.sideFlag = sideFlag;
        }
    }

    public boolean isMediaEnabled() {
        return mediaEnabled;
    }

    public void setMediaEnabled(boolean mediaEnabled) {
        // This and the flag setters that follow raise settingsChanged only on a real change. They
        // do not save; the next scheduleSave persists the value and posts a single type 3 message.
        if (this.mediaEnabled != mediaEnabled) {
            settingsChanged = true;
            this.mediaEnabled = mediaEnabled;
        }
    }

    public boolean isVerifiedFlag() {
        return verifiedFlag;
    }

    public void setVerifiedFlag(boolean verifiedFlag) {
        if (this.verifiedFlag != verifiedFlag) {
            settingsChanged = true;
            this.verifiedFlag = verifiedFlag;
        }
    }

    public boolean isSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(boolean syncFlag) {
        if (this.syncFlag != syncFlag) {
            settingsChanged = true;
            this.syncFlag = syncFlag;
        }
    }

    public boolean isUserDisabled() {
        return userDisabled;
    }

    public void setUserDisabled(boolean userDisabled) {
        if (this.userDisabled != userDisabled) {
            settingsChanged = true;
            this.userDisabled = userDisabled;
        }
    }

    public boolean isUserDeleted() {
        return userDeleted;
    }

    public void setUserDeleted(boolean userDeleted) {
        if (this.userDeleted != userDeleted) {
            settingsChanged = true;
            this.userDeleted = userDeleted;
        }
    }

    public boolean isBandwidthRelatedFlag() {
        return bandwidthRelatedFlag;
    }

    public void setBandwidthRelatedFlag(boolean bandwidthRelatedFlag) {
        if (this.bandwidthRelatedFlag != bandwidthRelatedFlag) {
            settingsChanged = true;
            this.bandwidthRelatedFlag = bandwidthRelatedFlag;
        }
    }

    public boolean isCancelFlag() {
        return cancelFlag;
    }

    public void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public boolean isFirstInviteToFamilySend() {
        return firstInviteToFamilySend;
    }

    public void setFirstInviteToFamilySend(boolean firstInviteToFamilySend) {
        this.firstInviteToFamilySend = firstInviteToFamilySend;
    }

    public boolean isMediaVeryFirstSync() {
        return mediaVeryFirstSync;
    }

    public void setMediaVeryFirstSync(boolean firstUse) {
        // A real change raises settingsChanged. copyDefaults resets the value to true.
        if (firstUse != mediaVeryFirstSync) {
            settingsChanged = true;
            mediaVeryFirstSync = firstUse;
        }
    }

    public boolean isBandwidthSaverOn() {
        // Any non-zero mode, including 2, counts as on.
        return bandwidthSaver != 0;
    }

    public void setFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade featureUpgrade, boolean completed) {
        // Adding or removing updates the completed set and saves at once, so the state survives a
        // restart.
        if (completed) {
            featureUpgrades.add(featureUpgrade);
        } else {
            featureUpgrades.remove(featureUpgrade);
        }
        scheduleSave();
    }

    public boolean isFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade featureUpgrade) {
        return featureUpgrades.contains(featureUpgrade);
    }

    /**
     * Returns true when the save operations should run in the background.
     */
    protected abstract boolean isBackgroundSync();

    public void setBandwidthSaver(int bandwidthSaver) {
        // Only a real change raises the flag and saves. That save reports the new status to
        // analytics and posts a type 6 message.
        if(this.bandwidthSaver != bandwidthSaver) {
            this.bandwidthSaverChanged = true;
            this.bandwidthSaver = bandwidthSaver;
            scheduleSave();
        }
    }

    /**
     * Reports the bandwidth saver status to the analytics if it changed or if forced.
     */
    public void applyBandwidthSaver(boolean force) {
        // With force=true the status is reported even when nothing changed. The flag is not
        // cleared here.
        if (bandwidthSaverChanged || force) {
            applyBandwidthSaverStatus();
        }
    }

    public int getRoamingSaver() {
        return roamingSaver;
    }

    public int getBandwidthSaver() {
        return bandwidthSaver;
    }

    public boolean isForceServerCapsRequest() {
        return forceServerCapsRequest;
    }

    public boolean isDebugFlag() {
        return debugFlag;
    }

    public void setDebugFlag(boolean debugFlag) {
        this.debugFlag = debugFlag;
    }

    public boolean isOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(boolean onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    public boolean isLoginAccountFlag() {
        return loginAccountFlag;
    }

    public void setLoginAccountFlag(boolean loginChangeAccount) {
        this.loginAccountFlag = loginChangeAccount;
    }

    public boolean isSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(boolean sendFlag) {
        this.sendFlag = sendFlag;
    }

    public void setLogLevel(int logLevel) {
        // The logger receives the level even when it equals the current one; settingsChanged is
        // raised only on a real change.
        if (this.logLevel != logLevel) {
            settingsChanged = true;
            this.logLevel = logLevel;
        }
        AppLogger.setLevelIfUnlocked(logLevel);
    }

    /**
     * Set the log level temporarily, keeping the current one so that it can be restored.
     *
     * @param logLevel
     */
    public void setSavedLogLevel(int logLevel) {
        // Does not update the logger and does not raise settingsChanged. Calling it twice loses
        // the first level. Example: level 1, setSavedLogLevel(3) saves 1; setSavedLogLevel(4) then
        // saves 3; restoring gives 3.
        savedLogLevel = this.logLevel;
        this.logLevel = logLevel;
    }

    /**
     * Set back the original log level from the one used temporarily.
     */
    public void restoreSavedLogLevel() {
        // Puts the saved level back and marks none as saved with -1. The logger itself is not
        // updated here.
        logLevel = savedLogLevel;
        savedLogLevel = -1;
    }

    public void scheduleSave() {
        // The order matters: saveAll writes the fields, the bandwidth report runs while its flag
        // is still set, dispatchChangeMessages posts messages and clears the flags, and commit
        // persists the result.
        Runnable saveTask = new Runnable() {
            public void run() {
                saveAll();
                resetBandwidthSaverIfChanged();
                dispatchChangeMessages();
                commit();
            }
        };

        // Off the caller's thread, the task runs on the RxJava I/O scheduler and errors are only
        // logged. Otherwise it runs synchronously before scheduleSave returns.
        if (isBackgroundSync()) {
            io.reactivex.Completable.fromRunnable(saveTask)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(() -> {
                    }, DisposableUtils.LOG_ERROR);
        } else {
            saveTask.run();
        }
    }

    public void setCrashReport(String crashReport) {
        // Stored under LAST_CRASH_REPORT on the next save; getCurrentStatus returns the same
        // value.
        lastCrashReport = crashReport;
    }

    public String getCurrentStatus() {
        return lastCrashReport;
    }

    public int getEffectiveLogLevel() {
        // While a temporary level is active, this returns the saved original. Example: level 1
        // replaced by 4 through setSavedLogLevel returns 1, not 4.
        return savedLogLevel == -1 ? logLevel : savedLogLevel;
    }

    /**
     * Helper method to get the screen density from the device
     *
     * @return the screen density, never lower than 1.0
     */
    public float getScreenDensity() {
        // Densities below 1.0 are raised to 1.0. Example: a device reporting 0.75 gives 1.0.
        return Math.max(context.getResources().getDisplayMetrics().density, 1.0f);
    }

    /**
     * Get MyConnections checkbox state
     *
     * @return true if active, false otherwise
     */
    public boolean isMyConnectionsChecked() {
        return myConnectionsChecked;
    }

    /**
     * Set MyConnections checkbox state
     *
     * @param myConnectionsChecked true/false state
     */
    public void setMyConnectionsChecked(boolean myConnectionsChecked) {
        // Updates the field only; it raises no flag and schedules no save.
        if (this.myConnectionsChecked != myConnectionsChecked) {
            this.myConnectionsChecked = myConnectionsChecked;
        }
    }

    public boolean isAutomaticImportItems() {
        return automaticImportItems;
    }

    public void setAutomaticImportItems(boolean automaticImportItems) {
        // Saves at once, unlike most plain setters here.
        this.automaticImportItems = automaticImportItems;
        scheduleSave();
    }

    protected String getAndroidId() {
        // Reads ANDROID_ID from the system secure settings through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the platform info, creating it on first use.
     */
    public PlatformInfo getPlatformInfo() {
        // Built once on first use by the subclass and then reused.
        if (platformInfo == null) {
            platformInfo = createPlatformInfo();
        }
        return platformInfo;
    }

    /**
     * @return the cache directory for the application, or null without a context
     */
    public File getCacheDirectory() {
        // Without a context this returns null instead of throwing.
        if (context != null) {
            return context.getCacheDir();
        } else {
            return null;
        }
    }

    public DevInf getServerDevInf() {
        if (serverDevInf == null) {
            return null;
        }
        return serverDevInf;
    }

    public void setServerDevInf(DevInf serverDevInf) {
        this.serverDevInf = serverDevInf;
    }

    public SyncParameters createSyncParameters() {
        // Each call builds fresh parameters from current values, with a new auth method that reads
        // the configuration at call time. Example: auth type 0, or any value other than 1, gives
        // sync auth type 0.
        SyncParameters syncParameters = new SyncParameters();
        syncParameters.syncUrl = getBrowserUrl();
        syncParameters.userName = getUsername();
        syncParameters.authMethod = createAuthMethod();
        syncParameters.clientNonce = clientNonce;
        // The sync layer uses 2 for OAuth2 and 0 for basic authentication
        if (getAuthType() == 1) {
            syncParameters.authType = 2;
        } else {
            syncParameters.authType = 0;
        }
        syncParameters.userAgent = getUserAgent();
        return syncParameters;
    }

    public AuthMethod createAuthMethod() {
        // A new inner instance each call. It holds no copy of the credentials and reads and writes
        // this configuration's fields.
        return new ConfigurationAuthMethod();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // username must not be null. A real change raises profileChanged without scheduling a
        // save.
        if (!username.equals(this.username)) {
            profileChanged = true;
            this.username = username;
        }
    }

    public String getCredInfo() {
        return credInfo;
    }

    public void setCredInfo(String credInfo) {
        // Null-safe comparison, so null may be passed or stored. Only a real change raises
        // profileChanged.
        if (!StringUtils.equalsNullSafe(credInfo, this.credInfo)) {
            profileChanged = true;
            this.credInfo = credInfo;
        }
    }

    public void setClientNonce(String clientNonce) {
        // A change is detected in both null directions. Examples: "a" to "b" changes, "" to null
        // changes, null to null does not.
        if (clientNonce != null && !clientNonce.equals(this.clientNonce) || clientNonce == null && this.clientNonce != null) {
            settingsChanged = true;
            this.clientNonce = clientNonce;
        }
    }

    public byte[] getUserPicture() {
        return userPicture;
    }

    public void setUserPicture(byte[] userPicture) {
        // A null picture is ignored. A different picture posts a ProfileUpdatedMessage at once but
        // raises no change flag and schedules no save.
        if (userPicture != null && !Arrays.equals(userPicture, this.userPicture)) {
            this.userPicture = userPicture;
            getEventBus().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
        }
    }

    public String getOauth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setOauth2AccessToken(String oauth2AccessToken) {
        // The OAuth2 setters only assign. ConfigurationAuthMethod.setToken calls several of them
        // and then schedules one save.
        this.oauth2AccessToken = oauth2AccessToken;
    }

    public String getOauth2RefreshToken() {
        return oauth2RefreshToken;
    }

    public void setOauth2RefreshToken(String oauth2RefreshToken) {
        this.oauth2RefreshToken = oauth2RefreshToken;
    }

    public long getOauth2ExpirationDate() {
        return oauth2ExpirationDate;
    }

    public void setOauth2ExpirationDate(long oauth2ExpirationDate) {
        this.oauth2ExpirationDate = oauth2ExpirationDate;
    }

    public String getOauth2ExpiresIn() {
        return oauth2ExpiresIn;
    }

    public void setOauth2ExpiresIn(String oauth2ExpiresIn) {
        this.oauth2ExpiresIn = oauth2ExpiresIn;
    }

    public long getOauth2LastRefreshDate() {
        return oauth2LastRefreshDate;
    }

    public void setOauth2LastRefreshDate(long oauth2LastRefreshDate) {
        this.oauth2LastRefreshDate = oauth2LastRefreshDate;
    }

    public String getOauth2Msisdn() {
        return oauth2Msisdn;
    }

    public void setOauth2Msisdn(String oauth2Msisdn) {
        this.oauth2Msisdn = oauth2Msisdn;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        // Saves at once, so a new or cleared token is persisted right away.
        this.gcmToken = gcmToken;
        scheduleSave();
    }

    public long getAppInstallTimestamp() {
        return appInstallTimestamp;
    }

    /**
     * Sets the app installation timestamp if not yet set.
     */
    public void setAppInstallTimestamp(long timestamp) {
        // Only the first non-zero timestamp is kept. Example: with 0 stored, 500 is taken, and a
        // later call with 900 is ignored. overrideAppInstallTimestamp below replaces it
        // unconditionally.
        if (getAppInstallTimestamp() == 0) {
            appInstallTimestamp = timestamp;
        }
    }

    public void overrideAppInstallTimestamp(long timestamp) {
        appInstallTimestamp = timestamp;
    }

    public boolean isRateDontShowAgain() {
        return rateDontShowAgain;
    }

    public void setRateLaunches(int rateLaunches) {
        this.rateLaunches = rateLaunches;
    }

    public long getLastInAppRateShown() {
        return lastInAppRateShown;
    }

    public void setLastInAppRateShown(long lastInAppRateShown) {
        this.lastInAppRateShown = lastInAppRateShown;
    }

    public boolean isGracePopupShown() {
        return gracePopupShown;
    }

    public boolean isGraceNotificationShown() {
        return graceNotificationShown;
    }

    /**
     * If set to true the first grace notification on quota exceeded has been shown
     */
    public void setGraceNotificationShown(boolean graceNotificationShown) {
        this.graceNotificationShown = graceNotificationShown;
    }

    /**
     * If set to true the first grace popup on quota exceeded has been shown
     */
    public void setGracePopupShown(boolean gracePopupShown) {
        this.gracePopupShown = gracePopupShown;
    }

    public String getGraceDeleteDate() {
        return graceDeleteDate;
    }

    public void setGraceDeleteDate(String graceDeleteDate) {
        this.graceDeleteDate = graceDeleteDate;
    }

    /**
     * @return the time left until the grace delete date, or -1 when no date is set
     */
    public long getGraceRemainingTime() {
        if (getGraceDeleteDate() != null) {
            // Returns the result of Iso8601Parser.daysSince between the stored ISO 8601 date and
            // now; -1 means no date is set.
            return Iso8601Parser.daysSince(getGraceDeleteDate(), Calendar.getInstance().getTimeInMillis());
        }
        return -1L;
    }

    public void setOldSpaceQuota(long oldSpaceQuota) {
        this.oldSpaceQuota = oldSpaceQuota;
    }

    public long getOldSpaceQuota() {
        return oldSpaceQuota;
    }

    /**
     * Returns its argument after storing it; the space setters that follow do the same.
     */
    public long setOldSpaceSoftDelete(long oldSpaceSoftDelete) {
        this.oldSpaceSoftDelete = oldSpaceSoftDelete;
        return oldSpaceSoftDelete;
    }

    public long getOldSpaceSoftDelete() {
        return oldSpaceSoftDelete;
    }

    public long setOldSpaceUsed(long oldSpaceUsed) {
        this.oldSpaceUsed = oldSpaceUsed;
        return oldSpaceUsed;
    }

    public long getOldSpaceUsed() {
        return oldSpaceUsed;
    }

    public boolean setOldSpaceUnlimited(boolean oldSpaceUnlimited) {
        this.oldSpaceUnlimited = oldSpaceUnlimited;
        return oldSpaceUnlimited;
    }

    public boolean isOldSpaceUnlimited() {
        return oldSpaceUnlimited;
    }

    public boolean isUnprotectedItems() {
        return unprotectedItems;
    }

    public void setUnprotectedItems(boolean unprotectedItems) {
        this.unprotectedItems = unprotectedItems;
    }

    public boolean isSideMenuAlert() {
        return sideMenuAlert;
    }

    public void setRoamingSaver(int roamingSaver) {
        // A real change raises roamingSaverChanged, which yields a type 5 message on the next
        // save. No save is scheduled here.
        if(this.roamingSaver != roamingSaver) {
            roamingSaverChanged = true;
            this.roamingSaver = roamingSaver;
        }
    }

    public void setSideMenuAlert(boolean sideMenuAlert) {
        if (this.sideMenuAlert != sideMenuAlert) {
            this.sideMenuAlert = sideMenuAlert;
        }
    }

    public NotificationTriggerFactory.Type getNotificationTriggerType() {
        // Wraps the stored ordinal with a modulo. Example: with three types, a stored 4 maps to
        // index 1.
        return NotificationTriggerFactory.Type.values()[notificationAlertType % NotificationTriggerFactory.Type.values().length];
    }

    public void setNotificationTriggerType(NotificationTriggerFactory.Type type) {
        // Stores the ordinal and saves at once.
        notificationAlertType = type.ordinal();
        scheduleSave();
    }

    public void setCreateFamilySideMenuAlert(boolean createFamilySideMenuAlert) {
        if (this.createFamilySideMenuAlert != createFamilySideMenuAlert) {
            this.createFamilySideMenuAlert = createFamilySideMenuAlert;
        }
    }

    public boolean isCreateFamilySideMenuAlert() {
        return createFamilySideMenuAlert;
    }

    public long getLastFreeUpSpaceNotificationTimestamp() {
        return lastFreeUpSpaceNotificationTimestamp;
    }

    public void setLastFreeUpSpaceNotificationTimestamp(long timestampInMs) {
        lastFreeUpSpaceNotificationTimestamp = timestampInMs;
    }

    public boolean isTranscodingUpgradePending() {
        return transcodingUpgradePending;
    }

    public void setTranscodingUpgradePending(boolean transcodingUpgradePending) {
        this.transcodingUpgradePending = transcodingUpgradePending;
    }

    public boolean isExpandPhoneAlertEnabled() {
        return expandPhoneAlertEnabled;
    }

    public void setExpandPhoneAlertEnabled(boolean expandPhoneAlertEnabled) {
        this.expandPhoneAlertEnabled = expandPhoneAlertEnabled;
        scheduleSave();
    }

    public List<Integer> getAutoUploadBucketIds() {
        return autoUploadBucketIds;
    }

    public void setAutoUploadBucketIds(List<Integer> autoUploadBucketIds) {
        // Keeps the caller's list itself, not a copy. Always raises settingsChanged and saves,
        // even when the list is unchanged.
        this.autoUploadBucketIds = autoUploadBucketIds;
        settingsChanged = true;
        scheduleSave();
    }

    public void setHighlightNotificationDismissed(boolean highlightNotificationDismissed) {
        this.highlightNotificationDismissed = highlightNotificationDismissed;
    }

    public boolean isRefreshCollaborativeLabelPending() {
        return refreshCollaborativeLabelPending;
    }

    public void setRefreshCollaborativeLabelPending(boolean refreshCollaborativeLabelPending) {
        this.refreshCollaborativeLabelPending = refreshCollaborativeLabelPending;
    }

    /**
     * Set while the screens must reload their content; the main screen clears it when it resumes.
     */
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Set while the picture of the day waits for the media scan.
     */
    public void setPicOfTheDayPending(boolean picOfTheDayPending) {
        this.picOfTheDayPending = picOfTheDayPending;
    }

    /**
     * Generates the picture of the day again from the media that the scan found.
     */
    public void refreshPicOfTheDay() {
        // The generated picture is discarded and errors are only logged; the call does not wait
        // for the result.
        ServiceFactory.createPicOfTheDayManager().generatePicOfTheDay()
                .subscribe(picOfTheDay -> {}, DisposableUtils.LOG_ERROR);
    }

    public boolean isMontagePlayed() {
        return montagePlayed;
    }

    public boolean isLockScreenWallpaper() {
        return lockScreenWallpaper;
    }

    public void setLockScreenWallpaper(boolean lockScreenWallpaper) {
        this.lockScreenWallpaper = lockScreenWallpaper;
    }

    public boolean isCallLogAutobackup() {
        return callLogAutobackup;
    }

    public void setCallLogAutobackup(boolean callLogAutobackup) {
        this.callLogAutobackup = callLogAutobackup;
    }

    public boolean isAppListAutobackup() {
        return appListAutobackup;
    }

    public void setAppListAutobackup(boolean appListAutobackup) {
        this.appListAutobackup = appListAutobackup;
    }

    public void setSmsAutobackupEnabled(boolean enabledSmsAutobackup) {
        this.smsAutobackupEnabled = enabledSmsAutobackup;
    }

    public boolean isSmsAutobackupEnabled() {
        return smsAutobackupEnabled;
    }

    public boolean isFirstLoadDone() {
        return firstLoadDone;
    }

    /*
     * The settings above under the names that their callers use for them.
     */

    public AuthMethod createCredentialsProvider() {
        // Same as createAuthMethod: a new inner auth method on each call.
        return createAuthMethod();
    }

    public String getAccessToken() {
        return getOauth2AccessToken();
    }

    public void setAccessToken(String accessToken) {
        setOauth2AccessToken(accessToken);
    }

    public void setOauth2AuthTokenUri(String oauth2AuthTokenUri) {
        this.oauth2AuthTokenUri = oauth2AuthTokenUri;
    }

    public String getSyncUrl() {
        // This and the four URL getters that follow all return the effective URL from
        // getBrowserUrl.
        return getBrowserUrl();
    }

    public String getSapiUrl() {
        return getBrowserUrl();
    }

    public String getSapiBaseUrl() {
        return getBrowserUrl();
    }

    public String getServerUrl() {
        return getBrowserUrl();
    }

    public String getBaseUrl() {
        return getBrowserUrl();
    }

    public String getUserId() {
        // Goes through the profile-first lookup, so the USERID profile property wins over the
        // stored userId.
        return getUserIdDeprecated();
    }

    public String getEmailDeprecated() {
        return getEmail();
    }

    public String getFirstNameDeprecated() {
        return getFirstName();
    }

    public String getLastNameDeprecated() {
        return getLastName();
    }

    public int getLoginType() {
        return getAuthType();
    }

    public int getSyncMode() {
        return syncMode;
    }

    public String getDeviceId() {
        // May generate a device id and write it into the device config as a side effect.
        return getOrCreateDeviceId();
    }

    public long getLong(String name, long defValue) {
        return getLongValue(name, defValue);
    }

    public void setWatchfolderTimestamp(String name, long value) {
        setWatchFolderUpdateTimestamp(name, value);
    }

    public void save() {
        // Same as scheduleSave, so it may run in the background and return before the data is
        // committed.
        scheduleSave();
    }

    public boolean getLockScreenBackground() {
        return isLockScreenWallpaper();
    }

    public boolean isLockScreenWallpaperEnabled() {
        return isLockScreenWallpaper();
    }

    public void setLockScreenBackground(boolean lockScreenBackground) {
        setLockScreenWallpaper(lockScreenBackground);
    }

    public int getRoamingMode() {
        return getRoamingSaver();
    }

    public void setRoamingStatus(int roamingStatus) {
        setRoamingSaver(roamingStatus);
    }

    public void setBandwidthSaverStatus(int bandwidthSaverStatus) {
        setBandwidthSaver(bandwidthSaverStatus);
    }

    public void setBandwidthSaverChanged(boolean bandwidthSaverChanged) {
        // Lets callers raise or clear the flag without changing the value. Raising it makes the
        // next save report to analytics and post a type 6 message.
        this.bandwidthSaverChanged = bandwidthSaverChanged;
    }

    public int getViewLogLevel() {
        return logLevel;
    }

    public void setViewLogLevel(int viewLogLevel) {
        setLogLevel(viewLogLevel);
    }

    public boolean isCredCheckRemember() {
        return credCheckRemember;
    }

    public void setCredCheckRemember(boolean credCheckRemember) {
        this.credCheckRemember = credCheckRemember;
    }

    public void setCredentialsDirty(boolean credentialsDirty) {
        // Maps to the credential-check flag, so a real change raises loginSettingsChanged.
        setCredCheckPending(credentialsDirty);
    }

    public void setUserFlag(boolean userFlag) {
        setLoginAccountChanged(userFlag);
    }

    public boolean getForceServerCaps() {
        return isForceServerCapsRequest();
    }

    public boolean isSubscriptionEnabled() {
        return isSubscriptionsEnabled();
    }

    public void setSubscriptionsAvailable(boolean subscriptionsAvailable) {
        setSubscriptionsEnabled(subscriptionsAvailable);
    }

    public boolean isSubscriptionPremium() {
        return subscriptionPremiumEnabled;
    }

    public void setCurrentSubscription(String currentSubscription) {
        setCurrentSubscriptionName(currentSubscription);
    }

    public void setTermsAccepted(boolean termsAccepted) {
        setTermsAndConditionsAccepted(termsAccepted);
    }

    public long getRateFirstLaunch() {
        return rateFirstLaunch;
    }

    public void setRateFirstLaunch(long rateFirstLaunch) {
        this.rateFirstLaunch = rateFirstLaunch;
    }

    public boolean isGracePeriodPopupShown() {
        return isGracePopupShown();
    }

    public void setGracePeriodPopupShown(boolean shown) {
        setGracePopupShown(shown);
    }

    public void setGracePeriodMessageShown(boolean shown) {
        setGraceNotificationShown(shown);
    }

    public void setMediaFirstSync(boolean firstSync) {
        setMediaVeryFirstSync(firstSync);
    }

    public boolean isUnconnectedServiceNotificationEnabled() {
        return isMyConnectionsChecked();
    }

    public boolean isAutomaticImportEnabled() {
        return isAutomaticImportItems();
    }

    public boolean isCallLogBackupEnabled() {
        return isCallLogAutobackup();
    }

    public void setCallLogBackupEnabled(boolean enabled) {
        setCallLogAutobackup(enabled);
    }

    public boolean isAppListBackupEnabled() {
        return isAppListAutobackup();
    }

    public void setAppListBackupEnabled(boolean enabled) {
        setAppListAutobackup(enabled);
    }

    public boolean hasSeenFamilyInvite() {
        return isFirstInviteToFamilySend();
    }

    public void setFamilyInviteSeen(boolean seen) {
        setFirstInviteToFamilySend(seen);
    }

    protected class ConfigurationAuthMethod extends AuthMethod {

        private void resetBasicCredentials() {
            // Goes through setCredentials, so the outer change flags are raised and a save is
            // scheduled.
            setCredentials(new UserCredentials(Configuration.this.customization.getDefaultUser(),
                    Configuration.this.customization.getDefaultPassword(),
                    Configuration.this.customization.getDefaultCredInfo()));
        }

        private void resetOAuthCredentials() {
            // Blanks both tokens but keeps the expiry, refresh date and expires-in values.
            // clearCredentials calls this only in the OAuth2 branch, where getToken returns a
            // token instead of null.
            OAuthToken token = getToken();
            token.setAccessToken("");
            token.setRefreshToken("");
            setToken(token);
        }

        @Override
        public UserCredentials getCredentials() {
            // A new object each call, built from current values with credInfo as the domain. It
            // returns null when the auth type is not basic.
            if (isBasic()) {
                return new UserCredentials(Configuration.this.getUsername(),
                        Configuration.this.getPasswordValue(), Configuration.this.getCredInfo());
            }
            return null;
        }

        @Override
        public int getType() {
            int type;
            // Auth types 0 and 1 pass through unchanged; any other stored value gives -1, which
            // clearCredentials treats as unknown.
            switch (Configuration.this.getAuthType()) {
                case 0:
                    type = 0;
                    break;
                case 1:
                    type = 1;
                    break;
                default:
                    type = -1;
                    break;
            }
            return type;
        }

        @Override
        public OAuthToken getToken() {
            // The token uses the platform info's device id and the stored OAuth2 values. It
            // returns null when the auth type is not OAuth2.
            if (isOAuth2()) {
                return new OAuthToken(Configuration.this.getOauth2AccessToken(),
                        Configuration.this.getOauth2RefreshToken(),
                        Configuration.this.getPlatformInfo().getDeviceId(),
                        Configuration.this.getOauth2ExpirationDate(), Configuration.this.getOauth2ExpiresIn(),
                        Configuration.this.getOauth2LastRefreshDate(), Configuration.this.getOauth2Msisdn());
            }
            return null;
        }

        @Override
        public void clearCredentials() {
            // Only the active kind is reset. An unknown type just logs an error and changes
            // nothing.
            if (isBasic()) {
                resetBasicCredentials();
                AppLogger.debug(TAG_LOG, () -> "Credentials reset (basic)");
            } else if (isOAuth2()) {
                resetOAuthCredentials();
                AppLogger.debug(TAG_LOG, () -> "Credentials reset (oAuth)");
            } else {
                AppLogger.error(TAG_LOG, () -> "Cannot reset the credentials: unknown credentials type");
            }
        }

        @Override
        public void setCredentials(UserCredentials aCredentials) {
            // The domain becomes credInfo. All three outer setters run before a single save. A
            // null username or password throws in its setter.
            Configuration.this.setUsername(aCredentials.getUsername());
            Configuration.this.setPasswordValue(aCredentials.getPassword());
            Configuration.this.setCredInfo(aCredentials.getDomain());
            Configuration.this.scheduleSave();
        }

        @Override
        public void setToken(OAuthToken aToken) {
            // Five token values are written back and then saved once. The MSISDN and device id in
            // the token are not copied into this configuration.
            Configuration.this.setOauth2AccessToken(aToken.getAccessToken());
            Configuration.this.setOauth2RefreshToken(aToken.getRefreshToken());
            Configuration.this.setOauth2ExpirationDate(aToken.getExpiryTime());
            Configuration.this.setOauth2LastRefreshDate(aToken.getLastRefreshDate());
            Configuration.this.setOauth2ExpiresIn(aToken.getExpiresIn());
            Configuration.this.scheduleSave();
        }
    }

    /**
     * Carries only an int type. This class posts 0 for profile, 1 login settings, 2 sync settings,
     * 3 general settings, 4 source changed, 5 roaming saver and 6 bandwidth saver.
     */
    public static class ConfigurationChangeMessage extends BusMessage {

        private int type;

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setSourceContext(SourceContext sourceContext) {
        }
    }
}
