/*
 * Declares the values an application supplies to tailor the client: account defaults, server and
 * OAuth2 addresses, third-party keys, feature switches, thresholds and periods, and icons and
 * colours for items and sources. Implementations must supply the abstract getters. Every default
 * method only forwards to one of those getters, often with several aliases for the same getter, so
 * callers using either name get one value. OAuthLoginScreenType picks the OAuth login screen, and
 * LogoutManager maps MOBILECONNECT to its own login screen and any other value to the web view.
 */
package com.gallavio.client.customization;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.Size;

import java.util.Map;

/**
 * The customization interface is a kind of collections of the main properties
 * that are customized by applications.
 */
public interface Customization {

    /*
     * Account defaults, used until the user has set them.
     */

    String getDefaultPhoneNumber();

    String getDefaultFirstName();

    String getDefaultLastName();

    String getDefaultCredInfo();

    /**
     * Also read through getDefaultUser.
     */
    String getDefaultUsername();

    String getDefaultActiveDeviceId();

    String getDefaultPassword();

    /**
     * Read through getAuthType, getDefaultAuthType and getLoginType, which all return it
     * unchanged.
     */
    int getAuthTypeDefault();

    /**
     * Also read through getDefaultSyncMode.
     */
    int getSyncModeDefault();

    /**
     * Read through both getDefaultRoamingSaver and getRoamingSupport.
     */
    int getRoamingSaverStatusDefault();

    int getBandwidthSaverStatus();

    int getMobileSignupValidationModeDefault();

    /**
     * Also read through getDefaultAutomaticImportItems.
     */
    boolean isAutomaticImportItemsIntoDigitalLife();

    /**
     * Also read through getDefaultExpandPhoneAlertEnabled.
     */
    boolean isExpandPhoneAlertEnabled();

    /**
     * Also read through getDefaultMyConnectionsChecked.
     */
    boolean getMyConnectionsCheckboxDefault();

    /**
     * Also read through getDefaultThisDeviceSideMenuAlert.
     */
    boolean getSecureStuffAlertCheckboxDefault();

    /**
     * Also read through getDefaultCreateFamilySideMenuAlert.
     */
    boolean getFamilyCreateSideMenuAlertCheckboxDefault();

    /**
     * Also read through getDefaultWidgetId.
     */
    MainScreenController.WidgetId getHomeDefaultWidgetId();

    /**
     * Also read through getDefaultNotificationTriggerType.
     */
    NotificationTriggerFactory.Type getDefaultFeatureHint();

    /*
     * Server addresses and pages.
     */

    String getSyncUrl();

    String getPortalUrl();

    String getPrivacyPageUrl();

    String getPrivacyPolicyUrl();

    String getTermsAndConditionsUrl();

    String getChangePasswordUrl();

    String getCredentialsRecoveryUrl();

    /**
     * Read through getHelpUrl; the matching callback below is read through getHelpCallbackUrl.
     */
    String getHelpWebViewUrl();

    String getHelpWebViewCallback();

    /**
     * Read through getWebSignupUrl and getRegistrationWebsiteUrl; its callback below is read
     * through getWebSignupCallback.
     */
    String getSignupWebViewUrl();

    String getSignupWebViewCallback();

    /**
     * Also read through getOAuth2SignupUrl.
     */
    String getSignupBrowserUrlForOAuth();

    String getMobileConnectLoginUrl();

    String getMobileConnectRedirectUrl();

    /**
     * Read through getSubscriptionUrl; the two SSO values below are read through getCallbackUrl
     * and getSsoParamName.
     */
    String getExternalUpgradeUrl();

    String getExternalUpgradeWithSsoIntegrationCallback();

    String getExternalUpgradeWithSsoIntegrationParameterName();

    /**
     * Also read through getFeatureHintsUrl.
     */
    String getRemoteFeatureHintUrl();

    /**
     * Also read through getPhotoEditorPackageUrl.
     */
    String getCustomPhotoEditorPackagesUrl();

    /**
     * Also read through getPanelEntries.
     */
    String getTvPanelUrl();

    String getTvPanelEnabledUserPropertyName();

    /*
     * OAuth2 login.
     */

    String getOAuth2AuthTokenUri();

    /**
     * Read through getTokenUrl; the getters down to the extra parameters have the short aliases
     * getClientId, getClientSecret, getScope, getRedirectUri, getRevokeUrl, getLogoutEvent and
     * getExtraParams.
     */
    String getOAuth2AccessTokenUri();

    String getOAuth2ClientId();

    String getOAuth2ClientSecret();

    String getOAuth2Scope();

    String getOAuth2RedirectUri();

    String getOAuth2RevokeTokenUrl();

    String getOAuth2LoggedOutUrl();

    String getOAuth2ExtraParameters();

    /**
     * The signature parameters and the in-body flag have no alias.
     */
    Map<String, String> getOAuth2SignatureValidationParams();

    boolean isOAuth2AuthenticationInBody();

    /**
     * Also read through isNonceEnabled.
     */
    boolean isOAuth2NonceValidationEnabled();

    /**
     * Read through getCustomAuthProvider. LogoutManager switches on it after a restricted logout
     * with skip-welcome on.
     */
    OAuthLoginScreenType getOAuthLoginScreenType();

    /*
     * Third-party keys and ids.
     */

    String getSwrveAppId();

    String getSwrveStack();

    String getSwrveApiKey();

    /**
     * Also read through getAppsFlyerKey.
     */
    String getAppsFlyerSdkKey();

    String getAdjustAppToken();

    /**
     * Also read through getChromecastAppId.
     */
    String getChromecastCastApiId();

    /*
     * Features that the application offers.
     */

    boolean isFeatureEnabled(ServerCaps.Feature feature);

    /**
     * Also read through isSourceEnabledByDefault, which passes the source id unchanged.
     */
    boolean isEnabled(int sourceId);

    /**
     * Also read through isPuzzleAvailableInTheApp.
     */
    boolean isPuzzleAvailableByDefault();

    /**
     * Read through isSkipWelcomeScreenEnabled. LogoutManager instead asks the controller's
     * separate skip-welcome customization.
     */
    boolean isSkipWelcomeScreenByDefault();

    /**
     * Also read through isBackupModeSelectionEnabled.
     */
    boolean isBackupModeSelectionEnabledByDefault();

    /**
     * Also read through isBackupModeSelectionCardEnabled.
     */
    boolean isBackupModeSelectionCardEnabledByDefault();

    /**
     * Also read through isSignupPhoneAutofillEnabled.
     */
    boolean isSignupPhoneAutofillEnabledByDefault();

    /**
     * Read through both isOnboardingFeatureOrientedEnabled and useOnboardingFeatureOriented.
     */
    boolean isOnboardingFeatureOrientedByDefault();

    /**
     * Read through isEmailCheckEnabled, isEmailRequestEnabled and isMandatoryEmailEnabled, so all
     * three always agree unless one is overridden.
     */
    boolean isEmailRequestScreenEnabled();

    boolean isEmailInvitationEnabled();

    /**
     * Read through isExternalSubscriptionEnabled; the SSO and forced-button flags below are read
     * through isSsoUpgradeEnabled and isSubscriptionForced.
     */
    boolean isExternalUpgradeAvailable();

    boolean isExternalUpgradeWithSsoIntegration();

    boolean isExternalUpgradeButtonForcedToShown();

    boolean isChangePasswordFromUrl();

    boolean isCredentialsRecoveryFromUrl();

    /**
     * Read through isSubscriberIdTrackingEnabled; the phone-number flag below is read through
     * isPhoneNumberTrackingEnabled.
     */
    boolean isReportingSubscriberId();

    boolean isReportingPhoneNumber();

    /**
     * Read through isCustomFontEnabled; the title-font flag below is read through
     * isCustomToolbarFontEnabled.
     */
    boolean isUseCustomFont();

    boolean isUseCustomTitleFont();

    /**
     * Also read through isLogLevelVisible.
     */
    boolean isLogSectionEnabled();

    /**
     * Also read through isAccountCreationEnabled.
     */
    boolean isMobileSignupEnabled();

    /**
     * Also read through isAutoImportEnabled.
     */
    boolean isImportAllOnFirstScan();

    /**
     * Also read through isFaceRecognitionEnabled.
     */
    boolean isFaceDetectionEnabled();

    boolean isSendLogEnabled();

    /**
     * Also read through isPanelEnabled.
     */
    boolean isTvPanelEnabled();

    /**
     * Also read through isRenewalManagementEnabled.
     */
    boolean isCancelSubscriptionButtonEnabled();

    boolean isTerminateServiceButtonEnabled();

    boolean isSmsBackupEnabled();

    /**
     * Read through isWebSignupEnabled and isRegistrationWebsiteEnabled.
     */
    boolean isSignupWebViewUrlSet();

    boolean isPhotoEditorSupported();

    boolean isCertificateTransparencyEnabled();

    boolean isShowInactiveSubscriptions();

    /**
     * Also read through isMonitorSettingVisible.
     */
    boolean isMonitorEnabled();

    boolean isCustomizationAvailable();

    boolean isUseWbxml();

    /**
     * Also read through showPrivacyPage.
     */
    boolean isConfigurationScreenPrivacyEnabled();

    /**
     * Also read through isSubscriptionAvailable.
     */
    boolean isSubscriptionsButtonInAccountScreenEnabled();

    boolean isDayTime();

    /*
     * Limits, thresholds and periods.
     */

    int getBatteryLevelThreshold();

    /**
     * Also read through getAutoImportPeriodMinutes, which passes the value on without conversion.
     */
    int getScheduledBackupPeriod();

    int getScheduledSyncPeriod();

    /**
     * Background refresh period, in minutes.
     */
    long getBackgroundRefreshInterval();

    /**
     * Read through four aliases: getBandwidthSaverThreshold, getLargeItemThreshold,
     * getLargeItemSizeLimit and getLargeItemSizeThreshold.
     */
    long getBandwidthSaverLargeItemsMaxFileSize();

    /**
     * Read through both getMaxItemSize and getMaxFileSize.
     */
    long getMaxFileSizeForLocalItems();

    /**
     * Also read through getMaxSelectableItems.
     */
    int getMaxSelectableItemsCount();

    /**
     * Also read through getFaceDetectionThreshold.
     */
    int getFaceDetectionMinimalFaceNumber();

    /**
     * Also read through getQuotaThresholdPercent.
     */
    int getSmartBackupThresholdPercentage();

    /**
     * Also read through getBackupCardQuotaLimitMb.
     */
    int getBackupModeCardThresholdInMb();

    /**
     * Also read through getEmailInvitationDelayMinutes.
     */
    int getEmailInvitationInitialDelayMinutes();

    /**
     * Also read through getLowSpaceThresholdMb, which passes the value on unchanged.
     */
    long getExpandPhoneAlertThreshold();

    long getFreeUpSpaceCriticalThresholdInMb();

    long getFeatureHintPeriodInDays();

    long getPuzzleNotificationExpectedHour();

    long getPuzzleNotificationPeriodInDays();

    StorageLimit getStorageLimit();

    /*
     * Look of items and sources.
     */

    String getVersion();

    String getCopyright();

    /**
     * Also read through getSourcesOrder.
     */
    String[] getRefreshablesUiOrder();

    /**
     * Also read through getColorForSize, which passes its size argument here as the app id.
     */
    int getTrackIconColor(long appId);

    boolean isAudioExtension(String extension);

    /**
     * Read through both getFileColor and getFileTypeColor.
     */
    int getExtensionColor(String extension);

    /**
     * Read through five aliases: getFileIcon, getFileTypeIcon, getFileTypeInfo,
     * getIconForExtension and getFileTypeHolder.
     */
    ValueHolder getExtensionIcon(String extension);

    /**
     * Read through both getCustomIndex and getIconResource.
     */
    ValueHolder getSourceIconActive(int sourceId);

    /**
     * Also read through getSourceIndex.
     */
    ValueHolder getSourceIconSmall(int sourceId);

    /**
     * Read by LogoutManager: when true and the logout is not forced, an unrestricted logout may
     * end on the welcome or onboarding screen instead of the login screen.
     */
    boolean showWelcomeScreenAfterLogout();

    /*
     * Properties that have no value of their own in the application customization yet.
     */

    boolean areAllPlansActivatable();

    String getManufacturer();

    String getMobileConnectState();

    long getMaxSelectableSize();

    long getUnits();

    int getPreviewProgressThreshold();

    int getStorageFullThreshold();

    Size getThumbnailRule();

    Size getPreviewRule();


    boolean hasOnboardingFlow();

    boolean isAppInForeground();

    boolean isBackupEnabled();

    boolean isBandwidthSaverVisible();

    boolean isCachedPath(String path);

    boolean isContactsResetEnabled();

    /**
     * A separate no-argument overload; it and isFeatureEnabled(ServerCaps.Feature) do not call
     * each other.
     */
    boolean isFeatureEnabled();

    boolean isGracePeriodNotificationEnabled();

    boolean isInAppSubscriptionEnabled();

    boolean isPreviewEnabled();

    boolean isSapiEnabled();

    boolean isSubscriptionCheckEnabled();

    boolean isSubscriptionSupported();

    boolean isTvUser();

    boolean isUpgradeEnabled();

    boolean isUploadAllowed();

    boolean isVerifiedFlagEnabled();

    /*
     * The properties above under the names that their callers use.
     */

    default String getDefaultUser() { return getDefaultUsername(); }

    /**
     * Any alias can be overridden by an implementation; doing so changes only that name, and the
     * other aliases keep returning the underlying getter.
     */
    default int getAuthType() { return getAuthTypeDefault(); }

    default int getDefaultAuthType() { return getAuthTypeDefault(); }

    default int getDefaultSyncMode() { return getSyncModeDefault(); }

    default int getDefaultRoamingSaver() { return getRoamingSaverStatusDefault(); }

    default int getRoamingSupport() { return getRoamingSaverStatusDefault(); }

    default boolean getDefaultAutomaticImportItems() { return isAutomaticImportItemsIntoDigitalLife(); }

    default boolean getDefaultExpandPhoneAlertEnabled() { return isExpandPhoneAlertEnabled(); }

    default boolean getDefaultMyConnectionsChecked() { return getMyConnectionsCheckboxDefault(); }

    default boolean getDefaultThisDeviceSideMenuAlert() { return getSecureStuffAlertCheckboxDefault(); }

    default boolean getDefaultCreateFamilySideMenuAlert() { return getFamilyCreateSideMenuAlertCheckboxDefault(); }

    default MainScreenController.WidgetId getDefaultWidgetId() { return getHomeDefaultWidgetId(); }

    default NotificationTriggerFactory.Type getDefaultNotificationTriggerType() { return getDefaultFeatureHint(); }

    /**
     * Forwards to getSyncUrl; the authorization-URL alias further down forwards to
     * getOAuth2AuthTokenUri the same way.
     */
    default String getDefaultSyncUrl() { return getSyncUrl(); }

    default String getHelpUrl() { return getHelpWebViewUrl(); }

    default String getHelpCallbackUrl() { return getHelpWebViewCallback(); }

    default String getWebSignupUrl() { return getSignupWebViewUrl(); }

    default String getWebSignupCallback() { return getSignupWebViewCallback(); }

    default boolean isWebSignupEnabled() { return isSignupWebViewUrlSet(); }

    default String getOAuth2SignupUrl() { return getSignupBrowserUrlForOAuth(); }

    default String getSubscriptionUrl() { return getExternalUpgradeUrl(); }

    default String getCallbackUrl() { return getExternalUpgradeWithSsoIntegrationCallback(); }

    default String getSsoParamName() { return getExternalUpgradeWithSsoIntegrationParameterName(); }

    default boolean isSsoUpgradeEnabled() { return isExternalUpgradeWithSsoIntegration(); }

    default boolean isExternalSubscriptionEnabled() { return isExternalUpgradeAvailable(); }

    default boolean isSubscriptionForced() { return isExternalUpgradeButtonForcedToShown(); }

    default boolean isRenewalManagementEnabled() { return isCancelSubscriptionButtonEnabled(); }

    default String getFeatureHintsUrl() { return getRemoteFeatureHintUrl(); }

    default String getPhotoEditorPackageUrl() { return getCustomPhotoEditorPackagesUrl(); }

    default String getPanelEntries() { return getTvPanelUrl(); }

    default boolean isPanelEnabled() { return isTvPanelEnabled(); }

    default String getAuthorizationUrl() { return getOAuth2AuthTokenUri(); }

    default String getTokenUrl() { return getOAuth2AccessTokenUri(); }

    default String getClientId() { return getOAuth2ClientId(); }

    default String getClientSecret() { return getOAuth2ClientSecret(); }

    default String getScope() { return getOAuth2Scope(); }

    default String getRedirectUri() { return getOAuth2RedirectUri(); }

    default String getRevokeUrl() { return getOAuth2RevokeTokenUrl(); }

    default String getLogoutEvent() { return getOAuth2LoggedOutUrl(); }

    default String getExtraParams() { return getOAuth2ExtraParameters(); }

    default boolean isNonceEnabled() { return isOAuth2NonceValidationEnabled(); }

    default OAuthLoginScreenType getCustomAuthProvider() { return getOAuthLoginScreenType(); }

    default String getAppsFlyerKey() { return getAppsFlyerSdkKey(); }

    default String getChromecastAppId() { return getChromecastCastApiId(); }

    default boolean isAccountCreationEnabled() { return isMobileSignupEnabled(); }

    default boolean isEmailCheckEnabled() { return isEmailRequestScreenEnabled(); }

    default boolean isCustomFontEnabled() { return isUseCustomFont(); }

    default boolean isCustomToolbarFontEnabled() { return isUseCustomTitleFont(); }

    default boolean isFaceRecognitionEnabled() { return isFaceDetectionEnabled(); }

    default boolean isLogLevelVisible() { return isLogSectionEnabled(); }

    default boolean isMonitorSettingVisible() { return isMonitorEnabled(); }

    default boolean isPhoneNumberTrackingEnabled() { return isReportingPhoneNumber(); }

    default boolean isSubscriberIdTrackingEnabled() { return isReportingSubscriberId(); }

    default boolean isPuzzleAvailableInTheApp() { return isPuzzleAvailableByDefault(); }

    default boolean isSkipWelcomeScreenEnabled() { return isSkipWelcomeScreenByDefault(); }

    default boolean isSignupPhoneAutofillEnabled() { return isSignupPhoneAutofillEnabledByDefault(); }

    default boolean isBackupModeSelectionEnabled() { return isBackupModeSelectionEnabledByDefault(); }

    default boolean isBackupModeSelectionCardEnabled() { return isBackupModeSelectionCardEnabledByDefault(); }

    default boolean isOnboardingFeatureOrientedEnabled() { return isOnboardingFeatureOrientedByDefault(); }

    default boolean isSourceEnabledByDefault(int sourceId) { return isEnabled(sourceId); }

    default boolean showPrivacyPage() { return isConfigurationScreenPrivacyEnabled(); }

    default int getAutoImportPeriodMinutes() { return getScheduledBackupPeriod(); }

    /**
     * getBatteryThreshold, getBatterySettings and getMinBatteryLevel all return
     * getBatteryLevelThreshold.
     */
    default int getBatteryThreshold() { return getBatteryLevelThreshold(); }

    default int getBatterySettings() { return getBatteryLevelThreshold(); }

    default int getMinBatteryLevel() { return getBatteryLevelThreshold(); }

    default long getBandwidthSaverThreshold() { return getBandwidthSaverLargeItemsMaxFileSize(); }

    default long getLargeItemThreshold() { return getBandwidthSaverLargeItemsMaxFileSize(); }

    default long getLargeItemSizeLimit() { return getBandwidthSaverLargeItemsMaxFileSize(); }

    default long getLargeItemSizeThreshold() { return getBandwidthSaverLargeItemsMaxFileSize(); }

    default long getMaxItemSize() { return getMaxFileSizeForLocalItems(); }

    default int getMaxSelectableItems() { return getMaxSelectableItemsCount(); }

    default int getFaceDetectionThreshold() { return getFaceDetectionMinimalFaceNumber(); }

    default long getLowSpaceThresholdMb() { return getExpandPhoneAlertThreshold(); }

    default String[] getSourcesOrder() { return getRefreshablesUiOrder(); }

    /**
     * The size is passed unchanged as the appId argument of getTrackIconColor.
     */
    default int getColorForSize(long size) { return getTrackIconColor(size); }

    default int getFileColor(String extension) { return getExtensionColor(extension); }

    default ValueHolder getFileIcon(String extension) { return getExtensionIcon(extension); }

    default ValueHolder getFileTypeIcon(String extension) { return getExtensionIcon(extension); }

    default ValueHolder getFileTypeInfo(String extension) { return getExtensionIcon(extension); }

    default ValueHolder getIconForExtension(String extension) { return getExtensionIcon(extension); }

    default ValueHolder getCustomIndex(int sourceId) { return getSourceIconActive(sourceId); }

    default ValueHolder getIconResource(int sourceId) { return getSourceIconActive(sourceId); }

    default ValueHolder getSourceIndex(int sourceId) { return getSourceIconSmall(sourceId); }

    default int getLoginType() { return getAuthTypeDefault(); }

    default boolean useOnboardingFeatureOriented() { return isOnboardingFeatureOrientedByDefault(); }

    default boolean isEmailRequestEnabled() { return isEmailRequestScreenEnabled(); }

    default boolean isMandatoryEmailEnabled() { return isEmailRequestScreenEnabled(); }

    default String getRegistrationWebsiteUrl() { return getSignupWebViewUrl(); }

    default boolean isRegistrationWebsiteEnabled() { return isSignupWebViewUrlSet(); }

    default int getEmailInvitationDelayMinutes() { return getEmailInvitationInitialDelayMinutes(); }

    default int getQuotaThresholdPercent() { return getSmartBackupThresholdPercentage(); }

    default int getBackupCardQuotaLimitMb() { return getBackupModeCardThresholdInMb(); }

    default long getMaxFileSize() { return getMaxFileSizeForLocalItems(); }

    default int getFileTypeColor(String extension) { return getExtensionColor(extension); }

    default ValueHolder getFileTypeHolder(String extension) { return getExtensionIcon(extension); }

    default boolean isAutoImportEnabled() { return isImportAllOnFirstScan(); }

    default boolean isSubscriptionAvailable() { return isSubscriptionsButtonInAccountScreenEnabled(); }

    enum OAuthLoginScreenType {
        WEBVIEW,
        MOBILECONNECT
    }
}
