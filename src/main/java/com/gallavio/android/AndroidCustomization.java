package com.gallavio.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;

import bd.com.robi.mydrive.R;

import com.gallavio.android.photoedit.PhotoEditorManager;
import com.gallavio.androidsync.SyncConstants;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.sync.client.PercentageStorageLimit;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AndroidCustomization implements Customization {

    private static final String TAG = "AndroidCustomization";

    private final Hashtable<Integer, Boolean> sourceEnabled = new Hashtable<Integer, Boolean>();
    private final Hashtable<Integer, ValueHolder> sourceIcons = new Hashtable<Integer, ValueHolder>();
    private final Hashtable<Integer, ValueHolder> sourceIconsActive = new Hashtable<Integer, ValueHolder>();
    private final Hashtable<Integer, ValueHolder> sourceIconsSmall = new Hashtable<Integer, ValueHolder>();
    private final Map<String[], ValueHolder> extensionIcons = new Hashtable<String[], ValueHolder>();
    private final Map<String[], Integer> extensionColors = new Hashtable<String[], Integer>();

    private final Context context;


    /**
     * Keeps the application context rather than the caller's, so holding it for the object's
     * lifetime does not keep an activity alive. Sources are set up first; feature validation runs
     * next and throws at construction if the branding arrays are wrong, so a bad configuration
     * fails at startup rather than on first lookup.
     */
    public AndroidCustomization(Context context) {
        this.context = context.getApplicationContext();
        initSources();
        validateFeatures();
    }

    /**
     * Fills the per-source tables. Every source id put into sourceEnabled also gets an entry in
     * each icon table, so getSourceIconActive and getSourceIconSmall only return null for ids
     * never registered here.
     */
    private void initSources() {
        AppLogger.info(TAG, () -> "Initializing sources info");

        // Gallery source
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(TAG, "Initializing source: " + 2048);
        }
        // The enabled flag comes from branding resources, while the icons are fixed resource ids
        // shared by every branding.
        sourceEnabled.put(2048, getBoolResource(R.bool.gallery_enabled));
        sourceIcons.put(2048, new ValueHolder(R.drawable.gallery_source_icon));
        sourceIconsActive.put(2048, new ValueHolder(R.drawable.gallery_source_icon));
        sourceIconsSmall.put(2048, new ValueHolder(R.drawable.gallery_source_icon_small));

        // Music source
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(TAG, "Initializing source: " + 512);
        }
        sourceEnabled.put(512, getBoolResource(R.bool.music_enabled));
        sourceIcons.put(512, new ValueHolder(R.drawable.music_source_icon));
        sourceIconsActive.put(512, new ValueHolder(R.drawable.music_source_icon));
        sourceIconsSmall.put(512, new ValueHolder(R.drawable.music_source_icon_small));


        // The maps are keyed by the String[] instance, which uses identity equality and hashing,
        // so get with a new array never matches. Lookups must iterate keySet and reuse the stored
        // key, as getExtensionIcon and getExtensionColor do.
        extensionIcons.put(getStringArrayResource(R.array.extensions_archive), new ValueHolder(R.drawable.archive_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_document), new ValueHolder(R.drawable.document_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_pdf), new ValueHolder(R.drawable.pdf_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_image), new ValueHolder(R.drawable.picture_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_music), new ValueHolder(R.drawable.music_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_presentation), new ValueHolder(R.drawable.presentation_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_spreadsheet), new ValueHolder(R.drawable.spreadsheet_file_icon));
        // Documents and text share one icon, and images and video share another, so icon lookups
        // cannot tell those pairs apart.
        extensionIcons.put(getStringArrayResource(R.array.extensions_text), new ValueHolder(R.drawable.document_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_video), new ValueHolder(R.drawable.picture_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_webpage), new ValueHolder(R.drawable.html_file_icon));
        extensionIcons.put(getStringArrayResource(R.array.extensions_snapshot_backup), new ValueHolder(R.drawable.snapshot_backup_file_icon));

        // Hashtable iteration order is not insertion order. If one extension shows up in two
        // arrays, which color or icon wins is not fixed.
        extensionColors.put(getStringArrayResource(R.array.extensions_document), R.color.files_color_document);
        extensionColors.put(getStringArrayResource(R.array.extensions_pdf), R.color.files_color_pdf_document);
        extensionColors.put(getStringArrayResource(R.array.extensions_spreadsheet), R.color.files_color_spreadsheet);
        extensionColors.put(getStringArrayResource(R.array.extensions_image), R.color.files_color_image);
        extensionColors.put(getStringArrayResource(R.array.extensions_text), R.color.files_color_text);
        extensionColors.put(getStringArrayResource(R.array.extensions_video), R.color.files_color_video);
        extensionColors.put(getStringArrayResource(R.array.extensions_archive), R.color.files_color_archive);
        extensionColors.put(getStringArrayResource(R.array.extensions_webpage), R.color.files_color_webpage);
        extensionColors.put(getStringArrayResource(R.array.extensions_music), R.color.files_color_music);
        extensionColors.put(getStringArrayResource(R.array.extensions_presentation), R.color.files_color_presentation);
        // Snapshot backups are given the same color that unmatched extensions fall back to.
        extensionColors.put(getStringArrayResource(R.array.extensions_snapshot_backup), R.color.files_color_unknown);

        // Files source
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(TAG, "Initializing source: " + 256);
        }
        sourceEnabled.put(256, getBoolResource(R.bool.files_enabled));
        sourceIcons.put(256, new ValueHolder(R.drawable.files_source_icon));
        sourceIconsActive.put(256, new ValueHolder(R.drawable.files_source_icon));
        sourceIconsSmall.put(256, new ValueHolder(R.drawable.files_source_icon_small));
    }

    /**
     * Checks that every feature listed in the enabled features array is a known feature
     */
    private void validateFeatures() {
        // Both the missing product_version and a missing enabled_features__<version> array come
        // out as Resources.NotFoundException. The second happens because getIdentifier returns 0
        // and getStringArray(0) throws.
        String[] enabledFeatures;
        try {
            enabledFeatures = getEnabledFeatures();
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("enabled_features or product_version parameters are not defined: please check the branding configuration");
        }
        // Every entry must match a ServerCaps.Feature constant exactly, with the same case. A typo
        // stops the app at construction instead of quietly turning the feature off.
        for (String feature : enabledFeatures) {
            try {
                ServerCaps.Feature.valueOf(feature);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(String.format("Feature %s does not exist but it is present inside 'enabled_features' parameter", feature));
            }
        }
    }

    /**
     * -----------------------------------------
     * Helper methods
     * -----------------------------------------
     */

    /**
     * Returns the enabled features array, looked up by the product version
     */
    private String[] getEnabledFeatures() {
        // The enabled list is picked by product version. For example, product_version "premium"
        // reads the array enabled_features__premium.
        String productVersion = context.getResources().getString(R.string.product_version);
        if (StringUtils.isBlank(productVersion)) {
            throw new Resources.NotFoundException("product_version parameter is mandatory but it is empty");
        }
        String arrayName = "enabled_features__" + productVersion;
        int identifier = context.getResources().getIdentifier(arrayName, "array", context.getPackageName());
        return context.getResources().getStringArray(identifier);
    }

    /**
     * Returns the disabled features array, or an empty array if it is not defined
     */
    private String[] getDisabledFeatures() {
        // getIdentifier returns 0 when no such resource exists, so a branding without
        // disabled_features gets an empty array instead of an exception.
        int identifier = context.getResources().getIdentifier("disabled_features", "array", context.getPackageName());
        if (identifier > 0) {
            return context.getResources().getStringArray(identifier);
        }
        return new String[0];
    }

    private boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private String buildUrl(String scheme, String host, String port, String path) {
        // Omit the port when it is 80
        return scheme + "://" + host + (port.equals("80") ? "" : (":" + port)) + path;
    }

    private boolean getBoolResource(int resourceId) {
        return getResources().getBoolean(resourceId);
    }

    private int getIntResource(int resourceId) {
        return getResources().getInteger(resourceId);
    }

    public String getStringResource(int resourceId){
        return getResources().getString(resourceId);
    }

    public String[] getStringArrayResource(int resourceId){
        return getResources().getStringArray(resourceId);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Uses the app's server host and port if the string doesn't contain a http scheme, leaving it untouched otherwise
     */
    private String resolveUrl(String resourceUrl) {
        // Null or empty configuration returns null. Callers such as isExternalUpgradeAvailable
        // treat null as not configured.
        if (StringUtils.isBlank(resourceUrl)) {
            return null;
        } else if (resourceUrl.startsWith("http://") || resourceUrl.startsWith("https://")) {
            return resourceUrl;
        } else {
            return buildUrl(getStringResource(R.string.app_server_scheme), getStringResource(R.string.app_server_host), getStringResource(R.string.app_server_port), resourceUrl);
        }
    }

    /*
     *  ---------------------
     *   Period configuration API
     * ---------------------
     */

    public long getDayTimeEndHours() {
        return getIntResource(R.integer.day_time_end_hours);
    }

    public long getDayTimeStartHours() {
        return getIntResource(R.integer.day_time_start_hours);
    }

    @Override
    public boolean isDayTime() {

        // Uses the device's default time zone and local hour.
        Calendar currentCalendar = GregorianCalendar.getInstance();
        Date currentDate = new Date();
        currentCalendar.setTime(currentDate);

        long dayTimeStartHour = getDayTimeStartHours();
        long dayTimeEndHour = getDayTimeEndHours();

        long currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        // Both ends are inclusive and the hour only is compared. With start 8 and end 20, 20:59
        // still counts as day time. A window that crosses midnight, where start is greater than
        // end, never returns true.
        if (dayTimeStartHour <= currentHour && dayTimeEndHour >= currentHour) {
            return true;
        }

        return false;
    }

    //    ---------------------------  General configuration API  ---------------------------

    /**
     * Returns the app default phone number
     * @return String the app default phone number
     */
    @Override
    public String getDefaultPhoneNumber() {
        return getStringResource(R.string.app_default_phone_number);
    }

    /**
     * Returns the app default first name
     * @return String the app default first name (if empty, the input text is empty as well)
     */
    @Override
    public String getDefaultFirstName() {
        return getStringResource(R.string.app_default_firstname);
    }

    /**
     * Returns the app default last name
     * @return String the app default last name (if empty, the input text is empty as well)
     */
    @Override
    public String getDefaultLastName() {
        return getStringResource(R.string.app_default_lastName);
    }

    /**
     * Returns the app default credinfo
     * @return String the app default credinfo (if empty, the input text is empty as well)
     */
    @Override
    public String getDefaultCredInfo() {
        return getStringResource(R.string.app_default_credinfo);
    }

    /**
     * Returns the app default user name
     * @return String the app default user name (if empty, the input text is empty as well)
     */
    @Override
    public String getDefaultUsername() {
        return getStringResource(R.string.app_default_username);
    }

    /**
     * Returns the app default active device id
     * @return String the app default active device id
     */
    @Override
    public String getDefaultActiveDeviceId() {
        return getStringResource(R.string.app_default_active_device_id);
    }

    /**
     * Returns the app default password
     * @return String the app default password
     */
    @Override
    public String getDefaultPassword() {
        return getStringResource(R.string.app_default_password);
    }

    /**
     * Returns the Swrve app id
     * @return String the Swrve app id
     */
    @Override
    public String getSwrveAppId() {
        return getStringResource(R.string.swrve_app_id);
    }

    /**
     * Returns the default stack
     * @return String the swrve stack
     */
    @Override
    public String getSwrveStack() {
        return getStringResource(R.string.swrve_stack);
    }

    /**
     * Returns the custom swrve api key
     * @return String the swrve api key
     */
    @Override
    public String getSwrveApiKey() {
        return getStringResource(R.string.swrve_api_key);
    }

    /**
     * Returns the default widget id
     * @return WidgetId the widget enum type
     */
    @Override
    public MainScreenController.WidgetId getHomeDefaultWidgetId() {
        // Any failure, including a missing resource or a name that matches no WidgetId exactly,
        // falls back to the gallery widget instead of failing the caller.
        try {
            String widgetId = getStringResource(R.string.home_default_widget_id);
            return MainScreenController.WidgetId.valueOf(widgetId);
        } catch (Throwable t) {
            // The log message reads the resource a second time. If the resource itself is missing,
            // logging this message throws again.
            AppLogger.error(TAG, () -> "Failed to compute widget id from: " + getStringResource(R.string.home_default_widget_id));
            return MainScreenController.WidgetId.GALLERY_WIDGET;
        }
    }

    /**
     * Returns if the Puzzle feature is available by default
     * @return True if the Puzzle feature is available
     */
    @Override
    public boolean isPuzzleAvailableByDefault() {
        return getBoolResource(R.bool.remote_config_default_puzzle_available_in_the_app);
    }

    /**
     * Returns if the welcome screen is skipped by default
     * @return True if the welcome screen is skipped
     */
    @Override
    public boolean isSkipWelcomeScreenByDefault() {
        return getBoolResource(R.bool.remote_config_default_skip_welcome_screen);
    }

    /**
     * Returns if the backup mode selection is enabled by default
     * @return True if the backup mode selection is enabled
     */
    @Override
    public boolean isBackupModeSelectionEnabledByDefault() {
        return getBoolResource(R.bool.remote_config_default_backup_mode_selection_enabled);
    }

    /**
     * Returns if the backup mode selection card is enabled by default
     * @return True if the backup mode selection card is enabled
     */
    @Override
    public boolean isBackupModeSelectionCardEnabledByDefault() {
        return getBoolResource(R.bool.remote_config_default_backup_mode_selection_card_enabled);
    }

    /**
     * Returns the threshold considered by the app to display the backup mode selection card
     * @return Backup mode card threshold in Mb
     */
    @Override
    public int getBackupModeCardThresholdInMb() {
        return getIntResource(R.integer.backup_mode_card_threshold_in_mb);
    }

    /**
     * Returns the Chromecast cast API id
     * @return String the cast API id
     */
    @Override
    public String getChromecastCastApiId() {
        return getStringResource(R.string.chromecast_cast_api_id);
    }

    /**
     * Returns whether the email request screen is enabled
     * @return true if the email request screen is enabled
     */
    @Override
    public boolean isEmailRequestScreenEnabled() {
        return getBoolResource(R.bool.email_request_screen_enabled);
    }

    /**
     * Returns the initial delay of the user email invitation
     * @return value of the user email invitation minutes delay
     */
    @Override
    public int getEmailInvitationInitialDelayMinutes() {
        return getIntResource(R.integer.email_invitation_initial_delay_minutes);
    }

    /**
     * Returns whether the user email invitation is enabled
     * @return true if the user email invitation is enabled
     */
    @Override
    public boolean isEmailInvitationEnabled() {
        return getBoolResource(R.bool.email_invitation_enabled);
    }

    @Override
    public NotificationTriggerFactory.Type getDefaultFeatureHint() {
        return NotificationTriggerFactory.fromKey(getStringResource(R.string.default_feature_hint));
    }

    @Override
    public String getRemoteFeatureHintUrl() {
        return getStringResource(R.string.remote_feature_hint_url);
    }

    public boolean isContactsSyncSupportsDisplayName() {
        return getBoolResource(R.bool.contacts_sync_supports_display_name);
    }

    public boolean isContactsEnabled() {return getBoolResource(R.bool.contacts_enabled);}

    public boolean isContactsImportEnabled() {return getBoolResource(R.bool.contacts_import_enabled);}

    @Override
    public long getFreeUpSpaceCriticalThresholdInMb() {
        return getIntResource(R.integer.free_up_space_critical_threshold_in_mb);
    }

    @Override
    public long getFeatureHintPeriodInDays() {
        return getIntResource(R.integer.feature_hint_period_in_days);
    }

    @Override
    public long getPuzzleNotificationExpectedHour() {
        return getIntResource(R.integer.puzzle_notitification_expected_hour);
    }

    @Override
    public long getPuzzleNotificationPeriodInDays() {
        return getIntResource(R.integer.puzzle_notification_period_in_days);
    }

    @Override
    public int getMaxSelectableItemsCount() {
        return getIntResource(R.integer.max_selectable_items_count);
    }

    /**
     * Returns if the upgrade to premium option is available as an external link (outside of the app)
     * @return true if the upgrade premium option is available as an external link
     */
    @Override
    public boolean isExternalUpgradeAvailable() {
        // True whenever the configured value is non-empty, because resolveUrl only returns null
        // for null or empty input.
        return getExternalUpgradeUrl() != null;
    }

    /**
     * Returns the external link to upgrade premium account
     *
     * @return The external upgrade link (or null if none is available)
     */
    @Override
    public String getExternalUpgradeUrl() {
        return resolveUrl(getStringResource(R.string.external_upgrade_url));
    }


    /**
     * Returns if the external upgrade is integrated with the Single Sign On provider
     *
     * @return if the external upgrade is integrated with the Single Sign On provider
     */
    @Override
    public boolean isExternalUpgradeWithSsoIntegration() {
        return getBoolResource(R.bool.external_upgrade_with_sso_integration);
    }

    /**
     * Returns the callback address for the external upgrade with the Single Sign On integration
     *
     * @return The callback address for the external upgrade premium account
     */
    @Override
    public String getExternalUpgradeWithSsoIntegrationCallback() {
        return getStringResource(R.string.external_upgrade_with_sso_integration_callback);
    }

    /**
     * Returns the parameter name for the external upgrade with the Single Sign On integration
     *
     * @return Returns the parameter name for the external upgrade premium account
     */
    @Override
    public String getExternalUpgradeWithSsoIntegrationParameterName() {
        return getStringResource(R.string.external_upgrade_with_sso_integration_parameter_name);
    }

    @Override
    public boolean isExternalUpgradeButtonForcedToShown() {
        return getBoolResource(R.bool.external_upgrade_button_forced_to_shown);
    }

    /**
     * Returns the mobile connect login url
     */
    @Override
    public String getMobileConnectLoginUrl() {
        return resolveUrl(getStringResource(R.string.mobile_connect_login_url));
    }

    /**
     * Returns the mobile connect redirect url
     */
    @Override
    public String getMobileConnectRedirectUrl() {
        return resolveUrl(getStringResource(R.string.mobile_connect_redirect_url));
    }

    /**
     * Returns whether the change password via URL feature is enabled
     *
     * @return true if the change password action is performed via URL, else return false
     */
    @Override
    public boolean isChangePasswordFromUrl() {
        return getBoolResource(R.bool.change_password_from_url);
    }

    /**
     * Returns the callback for the webview based signup
     *
     * @return the callback for the webview based signup
     */
    @Override
    public String getSignupWebViewCallback() {
        return getStringResource(R.string.signup_web_view_callback);
    }

    /**
     * Returns the url for the webview based signup
     *
     * @return the url for the webview based signup
     */
    @Override
    public String getSignupWebViewUrl() {
        return resolveUrl(getStringResource(R.string.signup_web_view_url));
    }

    /**
     * Returns the browser url for the oauth signup
     *
     * @return the browser url for the oauth signup
     */
    @Override
    public String getSignupBrowserUrlForOAuth() {
        return getStringResource(R.string.signup_browser_url_for_oauth);
    }

    /**
     * Returns whether the reporting subscriber id is enabled
     *
     * @return true if whether the reporting subscriber id is enabled, false otherwise
     */

    @Override
    public boolean isReportingSubscriberId() {
        return getBoolResource(R.bool.reporting_subscriber_id);
    }

    /**
     * Returns whether the reporting phone number is enabled
     *
     * @return true if whether the reporting phone number is enabled, false otherwise
     */
    @Override
    public boolean isReportingPhoneNumber() {
        return getBoolResource(R.bool.reporting_phone_number);
    }

    public String getSqliteDbName() {
        return getStringResource(R.string.sqlite_db_name);
    }

    public Set<Integer> getSourceIds() {
        return sourceEnabled.keySet();
    }

    public String getNoneValue() {
        return null;
    }

    public String[] getNativeAddressBook() {
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    public boolean isResetPimCommandEnabled() {
        return getBoolResource(R.bool.reset_pim_command_enabled);
    }

    public boolean isSwrveAppIdSet() {
        return StringUtils.isNotBlank(getSwrveAppId());
    }

    public boolean isSwrveEnabled() {
        return getBoolResource(R.bool.monitor_swrve_enabled);
    }

    @Override
    public String getAppsFlyerSdkKey() {
        return getStringResource(R.string.appsflyer_sdk_key);
    }

    @Override
    public String getAdjustAppToken() {
        return getStringResource(R.string.adjust_app_token);
    }

    public String getDeviceIdPrefix() {
        return getStringResource(R.string.app_device_id_prefix);
    }

    public boolean isForceTraceLog() {
        return getBoolResource(R.bool.force_trace_log);
    }

    public boolean isUseWakeLock() {
        return getBoolResource(R.bool.use_wake_lock);
    }

    public String getUserAgentPrefix() {
        return getStringResource(R.string.app_user_agent_prefix);
    }

    @Override
    public String getHelpWebViewCallback() {
        return getStringResource(R.string.help_web_view_callback);
    }

    @Override
    public String getHelpWebViewUrl() {
        return getStringResource(R.string.help_web_view_url);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return resolveUrl(getStringResource(R.string.privacy_policy_url));
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return resolveUrl(getStringResource(R.string.terms_and_conditions_url));
    }

    @Override
    public String getPrivacyPageUrl() {
        return resolveUrl(getStringResource(R.string.privacy_page_url));
    }

    @Override
    public String getChangePasswordUrl() {
        return resolveUrl(getStringResource(R.string.change_password_url));
    }

    @Override
    public String getCredentialsRecoveryUrl() {
        return resolveUrl(getStringResource(R.string.credentials_recovery_url));
    }

    @Override
    public boolean isCredentialsRecoveryFromUrl() {
        return getBoolResource(R.bool.credentials_recovery_from_url);
    }

    @Override
    public String getPortalUrl() {
        return getStringResource(R.string.portal_url);
    }

    @Override
    public String getOAuth2LoggedOutUrl() {
        return getStringResource(R.string.oauth2_logged_out_url);
    }

    @Override
    public boolean isUseCustomFont() {
        return getBoolResource(R.bool.use_custom_font);
    }

    @Override
    public boolean isUseCustomTitleFont() {
        return getBoolResource(R.bool.use_custom_title_font);
    }

    @Override
    public boolean isOAuth2AuthenticationInBody() {
        return getBoolResource(R.bool.oauth2_authentication_in_body);
    }

    @Override
    public boolean isOAuth2NonceValidationEnabled() {
        return getBoolResource(R.bool.oauth2_nonce_validation_enabled);
    }

    // OAuth 2.0 config params

    @Override
    public String getOAuth2AuthTokenUri() {
        return getStringResource(R.string.oauth2_auth_token_uri);
    }

    @Override
    public String	getOAuth2ClientId() {
        // Decrypts the client id from three Base64-encoded values. Any decode or decrypt failure
        // becomes an IllegalArgumentException, so callers see a single exception type.
        try {
            return new String(secure.crypto.util.Decryptor.decrypt(Base64.decode(SyncConstants.firstController.first, Base64.DEFAULT),
                    Base64.decode(SyncConstants.firstController.second, Base64.DEFAULT),
                    Base64.decode(SyncConstants.firstController.third, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OAuth2 client id", e);
        }
    }

    @Override
    public String getOAuth2ClientSecret() {
        // Same scheme as the client id but a different SyncConstants entry. It is decrypted again
        // on every call and nothing is cached.
        try {
            return new String(secure.crypto.util.Decryptor.decrypt(Base64.decode(SyncConstants.thirdController.first, Base64.DEFAULT),
                    Base64.decode(SyncConstants.thirdController.second, Base64.DEFAULT),
                    Base64.decode(SyncConstants.thirdController.third, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OAuth2 client secret", e);
        }
    }

    @Override
    public String getOAuth2Scope() {
        return getStringResource(R.string.oauth2_scope);
    }

    @Override
    public String getOAuth2AccessTokenUri() {
        return getStringResource(R.string.oauth2_access_token_uri);
    }

    @Override
    public String getOAuth2RedirectUri() {
        return getStringResource(R.string.oauth2_redirect_uri);
    }

    @Override
    public Map<String, String> getOAuth2SignatureValidationParams() {
        String[] oauth2ResponseSignatureKeys = getStringArrayResource(R.array.oauth2_signature_validation_keys);
        String[] oauth2ResponseSignatureValues = getStringArrayResource(R.array.oauth2_signature_validation_values);

        Map<String, String> oauth2TokenResponseSignatureParams = new HashMap<String, String>();
        if(oauth2ResponseSignatureKeys != null && oauth2ResponseSignatureValues != null) {
            // Keys and values are paired by index. Extra entries in the longer array are dropped,
            // and a repeated key keeps the last value.
            for(int i=0; i<oauth2ResponseSignatureKeys.length && i<oauth2ResponseSignatureValues.length; ++i) {
                oauth2TokenResponseSignatureParams.put(oauth2ResponseSignatureKeys[i], oauth2ResponseSignatureValues[i]);
            }
        }
        return oauth2TokenResponseSignatureParams;

    }

    @Override
    public String getOAuth2ExtraParameters() {
        return getStringResource(R.string.oauth2_extra_parameters);
    }

    @Override
    public String getOAuth2RevokeTokenUrl() {
        return getStringResource(R.string.oauth2_revoke_token_url);
    }

    @Override
    public boolean isLogSectionEnabled() {
        return getBoolResource(R.bool.log_section_enabled);
    }

    @Override
    public boolean isMobileSignupEnabled() {
        return getBoolResource(R.bool.mobile_signup_enabled);
    }

    @Override
    public int getMobileSignupValidationModeDefault() {
        return getIntResource(R.integer.mobile_signup_validation_mode_default);
    }

    @Override
    public Customization.OAuthLoginScreenType getOAuthLoginScreenType() {
        try{
            String oauthLoginScreenType = getStringResource(R.string.oauth_login_screen_type);
            // Matches the enum after upper-casing, so "webview" works. Any unknown or missing
            // value falls back to WEBVIEW.
            return Customization.OAuthLoginScreenType.valueOf(oauthLoginScreenType.toUpperCase());
        }catch (Exception e){
            AppLogger.error(TAG, () -> "unable to find suggested oauth login type, returning webview");
            return Customization.OAuthLoginScreenType.WEBVIEW;
        }
    }

    @Override
    public String getSyncUrl() {
        return buildUrl(getStringResource(R.string.app_server_scheme),
                getStringResource(R.string.app_server_host),
                getStringResource(R.string.app_server_port),
                getStringResource(R.string.app_server_path_sync));
    }

    @Override
    public String getCustomPhotoEditorPackagesUrl() {
        return getStringResource(R.string.custom_photo_editor_packages_url);
    }

    /***************************************************
     *                                                 *
     *       Default Backup and Extended Storage       *
     *                                                 *
     ***************************************************/

    @Override
    public int getSyncModeDefault() {
        return getIntResource(R.integer.sync_mode_default);
    }

    @Override
    public int getBatteryLevelThreshold() {
        return getIntResource(R.integer.battery_level_threshold);
    }

    @Override
    public int getScheduledBackupPeriod() {
        return getIntResource(R.integer.scheduled_backup_period);
    }

    @Override
    public int getScheduledSyncPeriod() {
        return getIntResource(R.integer.scheduled_sync_period);
    }

    @Override
    public boolean isImportAllOnFirstScan() {
        return getBoolResource(R.bool.import_all_on_first_scan);
    }

    @Override
    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return getBoolResource(R.bool.automatic_import_items_into_digital_life);
    }

    @Override
    public int getRoamingSaverStatusDefault() {
        return getIntResource(R.integer.roaming_saver_status_default);
    }

    @Override
    public int getAuthTypeDefault() {
        return getIntResource(R.integer.auth_type_default);
    }

    @Override
    public int getBandwidthSaverStatus() {
        return getIntResource(R.integer.bandwidth_saver_status_default_value);
    }

    @Override
    public long getBandwidthSaverLargeItemsMaxFileSize() {
        // Throws NumberFormatException if the branded string is not a plain integer, since there
        // is no fallback here.
        return Long.parseLong(getStringResource(R.string.bandwidth_saver_large_items_max_file_size));
    }

    /**
     * Returns the upload size limit from the configuration converted to bytes,
     * or the branded default when the configuration has no positive limit
     */
    @Override
    public long getMaxFileSizeForLocalItems() {
        // A configured limit of 0 or less means none is set, so the branded byte value is used
        // instead. Otherwise megabytes are converted to bytes: 5 MB gives 5 * 1024 * 1024 =
        // 5242880.
        long uploadMaxFileSizeInMb = Controller.getInstance().getSystemInformation().getUploadMaxFileSizeInMb();
        return uploadMaxFileSizeInMb <= 0L ? Long.parseLong(getStringResource(R.string.max_file_size_for_local_items))
                : uploadMaxFileSizeInMb * 1024L * 1024L;
    }

    @Override
    public boolean isFaceDetectionEnabled() {
        return getBoolResource(R.bool.face_detection_enabled);
    }

    @Override
    public int getFaceDetectionMinimalFaceNumber() {
        return getIntResource(R.integer.face_detection_minimal_face_number);
    }

    @Override
    public int getSmartBackupThresholdPercentage() {
        return getIntResource(R.integer.smart_backup_threshold_percentage);
    }

    @Override
    public StorageLimit getStorageLimit(){
        int freeMemPerc = getIntResource(R.integer.local_storage_safety_threshold);
        return new PercentageStorageLimit(freeMemPerc);
    }


    @Override
    public boolean getMyConnectionsCheckboxDefault() {
        return getBoolResource(R.bool.my_connections_checkbox_default);
    }

    @Override
    public boolean getSecureStuffAlertCheckboxDefault() {
        return getBoolResource(R.bool.securestuff_alert_checkbox_default);
    }

    @Override
    public boolean getFamilyCreateSideMenuAlertCheckboxDefault() {
        return getBoolResource(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }

    @Override
    public boolean isSendLogEnabled() {
        return getBoolResource(R.bool.send_log_enabled);
    }

    @Override
    public boolean isTvPanelEnabled() {
        return getBoolResource(R.bool.tv_panel_enabled);
    }

    @Override
    public String getTvPanelEnabledUserPropertyName() {
        return getStringResource(R.string.tv_panel_enabled_user_property_name);
    }

    @Override
    public String getTvPanelUrl() {
        return getStringResource(R.string.tv_panel_url);
    }

    @Override
    public boolean isCancelSubscriptionButtonEnabled() {
        return getBoolResource(R.bool.cancel_subscription_button_enabled);
    }

    @Override
    public boolean isTerminateServiceButtonEnabled() {
        return getBoolResource(R.bool.terminate_service_button_enabled);
    }

    @Override
    public boolean isSmsBackupEnabled() {
        // SMS backup needs both the branding flag and a device that reports telephony, so tablets
        // without a phone radio never enable it.
        return getBoolResource(R.bool.enable_sms_backup) && hasTelephony();
    }

    @Override
    public boolean isSignupPhoneAutofillEnabledByDefault() {
        return getBoolResource(R.bool.remote_config_default_signup_phone_autofill_enabled);
    }

    /*
     * --------
     * VERSION
     * --------
     */


    @Override
    public String getVersion() {
        return "1.0.9";
    }

    @Override
    public boolean isSignupWebViewUrlSet() {
        return StringUtils.isNotBlank(getSignupWebViewUrl());
    }

    /**
     * Returns whether the expand phone alert is enabled
     * @return True if the expand phone alert is enabled
     */
    @Override
    public boolean isExpandPhoneAlertEnabled() {
        return getBoolResource(R.bool.expandphone_alert_enabled);
    }

    /**
     * Returns the expand phone alert threshold
     * @return Threshold in long format
     */
    @Override
    public long getExpandPhoneAlertThreshold() {
        return getIntResource(R.integer.expandphone_alert_threshold);
    }

    @Override
    public boolean isPhotoEditorSupported() {
        try {
            // Any exception from the editor check counts as not supported.
            return PhotoEditorManager.withoutHandler().isEditorSupported();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * --------------------------
     * Certificate transparency
     * --------------------------
     */

    @Override
    public boolean isCertificateTransparencyEnabled() {
        return getBoolResource(R.bool.certificate_transparency_enabled);
    }

    /***
     * --------------------------
     * Onboarding feature oriented
     * --------------------------
     */
    @Override
    public boolean isOnboardingFeatureOrientedByDefault() {
        return getBoolResource(R.bool.remote_config_default_use_onboarding_feature_oriented_android);
    }

    /**
     * --------------------------
     * Subscriptions
     * --------------------------
     */

    /**
     * Indicates if inactive subscriptions are shown
     * @return true if inactive subscriptions are shown - false otherwise
     */
    @Override
    public boolean isShowInactiveSubscriptions() {
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    /**
     * --------------------------
     * Monitoring
     * --------------------------
     */

    /**
     * Indicates if monitoring is enabled
     * @return true if monitoring is enabled - false otherwise
     */
    @Override
    public boolean isMonitorEnabled() {
        return getBoolResource(R.bool.monitor_enabled);
    }

    /**
     * --------------------------
     * -------- FILES --------
     * --------------------------
     */

    @Override
    public int getTrackIconColor(long appId) {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.track_icon_colors_rgb);
        // The cast to int applies before the modulo, so a long appId is truncated first. A
        // negative result makes the index negative and getColor throws. The TypedArray is never
        // recycled.
        return typedArray.getColor((int) appId % typedArray.length(), 0);
    }

    @Override
    public String getCopyright() {
        String copyright = getStringResource(R.string.app_copyright);
        // The year is the current device year at call time. If any replacement throws, the text
        // built so far is returned, possibly with placeholders left in.
        try {
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            copyright = copyright.replace("${CURRENT_YEAR}", String.valueOf(currentYear));
            copyright = copyright.replace("${CUSTOMER_NAME}", getStringResource(R.string.copyright_customer_name));
        }
        catch (Exception e) {
            //do nothing, just return the string as is
        }

        return copyright;
    }

    @Override
    public String[] getRefreshablesUiOrder() {
        return getStringArrayResource(R.array.refreshables_ui_order);
    }

    @Override
    public boolean isAudioExtension(String extension) {
        // Reads the resource array on each call and compares ignoring case. A null extension gives
        // false.
        String[] supportedAudioExtensions = getStringArrayResource(R.array.extensions_music);
        for (String ext : supportedAudioExtensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getExtensionColor(String extension) {
        // A null or unknown extension gets the unknown-file color.
        if (extension != null) {
            for (String[] keys : extensionColors.keySet()) {
                for (String key : keys) {
                    if (extension.equalsIgnoreCase(key)) {
                        return extensionColors.get(keys);
                    }
                }
            }
        }
        return R.color.files_color_unknown;
    }

    @Override
    public boolean isEnabled(int sourceId) {
        // Unregistered source ids count as disabled rather than throwing.
        if (sourceEnabled.containsKey(sourceId)) {
            return sourceEnabled.get(sourceId);
        } else {
            return false;
        }
    }

    @Override
    public boolean isCustomizationAvailable() {
        return true;
    }

    @Override
    public ValueHolder getSourceIconActive(int sourceId) {
        return sourceIconsActive.get(sourceId);
    }

    @Override
    public ValueHolder getSourceIconSmall(int sourceId) {
        return sourceIconsSmall.get(sourceId);
    }

    @Override
    public ValueHolder getExtensionIcon(String extension) {
        if (extension != null) {
            for (String[] keys : extensionIcons.keySet()) {
                for (String key : keys) {
                    if (extension.equalsIgnoreCase(key)) {
                        return extensionIcons.get(keys);
                    }
                }
            }
        }
        // Fallback icon for null or unmatched extensions. A new holder is created on each call.
        return new ValueHolder(R.drawable.unknown_file_icon);
    }

    /**
     * Indicates if a device supports the wbxml data format.
     */
    @Override
    public boolean isUseWbxml() {
        return getBoolResource(R.bool.use_wbxml);
    }

    @Override
    public boolean isConfigurationScreenPrivacyEnabled() {
        return getBoolResource(R.bool.configuration_screen_privacy_enabled);
    }

    @Override
    public boolean isSubscriptionsButtonInAccountScreenEnabled() {
        return getBoolResource(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    /**
     * A feature is enabled when it is listed in the enabled features and not in the disabled ones
     */
    @Override
    public boolean isFeatureEnabled(ServerCaps.Feature feature) {
        // The disabled list always wins over the enabled one. Any lookup failure, including a
        // missing product version, turns into false instead of an exception.
        try {
            String[] enabledFeatures = getEnabledFeatures();
            if (Arrays.asList(getDisabledFeatures()).contains(feature.toString())) {
                return false;
            }
            return Arrays.asList(enabledFeatures).contains(feature.toString());
        } catch (Exception e) {
            AppLogger.info(TAG, () -> "Cannot understand if this feature is enabled branding side. Return false: " + feature, e);
            return false;
        }
    }

    /**
     * -----------------------------------------
     * Properties that have no branded value of their own: they are derived from the branded
     * values above, or from the device, or take the plain default
     * -----------------------------------------
     */

    /**
     * The background refresh runs at the scheduled sync period.
     */
    @Override
    public long getBackgroundRefreshInterval() {
        return getScheduledSyncPeriod();
    }

    /**
     * The welcome screen follows a logout whenever the branding has welcome slides.
     */
    @Override
    public boolean showWelcomeScreenAfterLogout() {
        return getIntResource(R.integer.welcome_screen_number_of_slides) > 0;
    }

    /**
     * Every plan keeps its own activatable flag.
     */
    @Override
    public boolean areAllPlansActivatable() {
        return false;
    }

    /**
     * The manufacturer that the device information names is the branded product.
     */
    @Override
    public String getManufacturer() {
        return getStringResource(R.string.app_user_agent_prefix);
    }

    /**
     * The first page of a MobileConnect login, that the login screen opens: the operator's log-in
     * page, told where to return and given a new random state, so that its reply can be matched.
     */
    @Override
    public String getMobileConnectState() {
        return android.net.Uri.parse(getMobileConnectLoginUrl()).buildUpon()
                .appendQueryParameter("redirect_uri", getMobileConnectRedirectUrl())
                .appendQueryParameter("state", UUID.randomUUID().toString())
                .build().toString();
    }

    /**
     * An item larger than the upload limit cannot be selected.
     */
    @Override
    public long getMaxSelectableSize() {
        return getMaxFileSizeForLocalItems();
    }

    /**
     * The size shown in the size-limit messages: the upload limit.
     */
    @Override
    public long getUnits() {
        return getMaxFileSizeForLocalItems();
    }

    /**
     * The download progress, in percent, at which the preview is reported ready.
     */
    @Override
    public int getPreviewProgressThreshold() {
        return getIntResource(R.integer.preview_progress_threshold);
    }

    /**
     * The number of backed-up items still on the device at which its storage counts as full.
     */
    @Override
    public int getStorageFullThreshold() {
        return getIntResource(R.integer.storage_full_threshold);
    }

    @Override
    public Size getThumbnailRule() {
        return new Size(getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));
    }

    @Override
    public Size getPreviewRule() {
        return new Size(getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }

    /**
     * The onboarding flow is the welcome slides.
     */
    @Override
    public boolean hasOnboardingFlow() {
        return getIntResource(R.integer.welcome_screen_number_of_slides) > 0;
    }

    /**
     * True while one of the app's screens is visible.
     */
    @Override
    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @Override
    public boolean isBackupEnabled() {
        return true;
    }

    @Override
    public boolean isBandwidthSaverVisible() {
        return true;
    }

    /**
     * A path is cached when a file is stored there.
     */
    @Override
    public boolean isCachedPath(String path) {
        return StringUtils.isNotBlank(path) && new File(path).exists();
    }

    @Override
    public boolean isContactsResetEnabled() {
        return isResetPimCommandEnabled();
    }

    /**
     * True when at least one branded feature is enabled.
     */
    @Override
    public boolean isFeatureEnabled() {
        try {
            return getEnabledFeatures().length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isGracePeriodNotificationEnabled() {
        return true;
    }

    /**
     * Plans are bought in the app unless the branding sends the user to an external page.
     */
    @Override
    public boolean isInAppSubscriptionEnabled() {
        return !isExternalUpgradeAvailable();
    }

    @Override
    public boolean isPreviewEnabled() {
        return true;
    }

    /**
     * The app talks to the server API when a server address is branded.
     */
    @Override
    public boolean isSapiEnabled() {
        return StringUtils.isNotBlank(getSyncUrl());
    }

    @Override
    public boolean isSubscriptionCheckEnabled() {
        return isSubscriptionsButtonInAccountScreenEnabled();
    }

    @Override
    public boolean isSubscriptionSupported() {
        return isSubscriptionsButtonInAccountScreenEnabled();
    }

    @Override
    public boolean isTvUser() {
        return isTvPanelEnabled();
    }

    @Override
    public boolean isUpgradeEnabled() {
        return isSubscriptionsButtonInAccountScreenEnabled();
    }

    /**
     * While an email request is pending, uploads are held back when the email is mandatory.
     */
    @Override
    public boolean isUploadAllowed() {
        return isEmailRequestScreenEnabled();
    }

    /**
     * The verified flag follows the email when the app asks the user for one.
     */
    @Override
    public boolean isVerifiedFlagEnabled() {
        return isEmailRequestScreenEnabled();
    }

}
