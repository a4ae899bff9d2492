package com.gallavio.client.customization;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.sync.client.SyncClientSettings;

import java.util.Map;

/**
 * The customization interface is a kind of collections of the main properties
 * that are customized by applications.
 */
public interface Customization {

    String getBandwidthSaverQuoteUrl();

    boolean isMusicUploadEnabled();

    boolean isDoNotDownloadOptionEnabled();

    boolean showBandwidthSaverLevel();

    String getBaseLocale();

    boolean resetPaddingOnOrientationChange();

    String getReloginStatusCodes();

    String getFaqUrl();

    boolean storeAllSettingsOnFirstRun();

    boolean isHomeScreenEnabled();

    String getBandwidthSaverWebsiteUrl();

    long getMediaRefreshTriggerInterval();

    SyncClientSettings getSyncClientSettings();

    String getServerUrl();

    boolean hideLoginOption();

    boolean isBackupWindowRequired();

    boolean checkSpAccount();

    boolean isMobileNumberVerificationEnabled();

    String getWebViewReportUrl();

    boolean isUnlimitedPlanDefault();

    int getCallLogsServiceStatus();

    boolean isAddressBookSmartPlanEnabled();

    long getBackgroundRefreshInterval();

    boolean showMobileAboutSection();

    MainScreenController.WidgetId getHomeScreenWidgetId();

    int getMaxRetryCount();

    long getSyncRetryInterval();

    String[] getNavigationMenuList();

    String getMobileConnectLoginUrl();

    int getMaxMbPerDayPurge();

    String getMapUrl();

    String getFacebookPictureUrl();

    Map<String, String> getHelpScreens();

    String getSpAccountVerified();

    String getWebsiteUrl();

    boolean isUserPicEnabled();

    String getAppDescription();

    int getContactsServiceStatus();

    String getContactSupportUrl();

    boolean isRestoreFromServerEnabled();

    long getSessionTimeout();

    String getTosUrl();

    OAuthLoginScreenType getOAuthLoginScreenType();

    boolean resetStore();

    boolean checkProfileWithSp();

    long getHintExpiry();

    String getSlideShowUrls();

    String getFacebookAppId();

    boolean importContactsLocallyOnError();

    String getAppTitle();

    boolean isAccountRestoreOnFirstLoginEnabled();

    int getMaxPreviewCount();

    /**
     * Converts a frequency setting into an interval in seconds, based on how the implementation
     * reads that frequency.
     */
    int getIntervalInSeconds(long frequency);

    ValueHolder getNavigationService(String key);

    boolean showAutoBackupStatus();

    boolean isServiceEnabled(int serviceId);

    boolean requiresBackgroundPush(ServerCaps.Feature feature);

    /**
     * Used when picking the screen after an unrestricted logout. It has no effect on forced
     * logouts or when skip-welcome is enabled.
     */
    boolean showWelcomeScreenAfterLogout();

    boolean isQuotaIconVisible();

    int getRefreshTriggerInterval();

    ValueHolder getNavigationMenuService(int menuOrder);

    boolean isOptionEnabled(String key);

    boolean isMediaBackupOnSeparateServer();

    String getBackupUrl();

    int getServiceStatus(String serviceName);

    ValueHolder getNavigationServiceByOrder(int menuOrder);

    boolean showBandwidthSaver();

    String getPropertyFileName();

    boolean isSplashScreenEnabled();

    boolean isAutoLoginEnabled();

    String getLastLoginUserName();

    boolean forceResizeInPictureSync();

    int getConfigurationRefreshTriggerInterval();

    String getMediaStorageResourceName();

    boolean isDemoApp();

    String getUserManualUrl();

    boolean hideBandwidthSaverToggleAll();

    String getCarrierPhoneNumber();

    String getBuildVersion();

    String getMobileNumberStatusLabel();

    boolean isAutoUploadSmartPlanEnabled();

    int getBandwidthSaverStatus();

    String getVersion();

    String getClientMediaResourceName();

    String getCampaignProjectId();

    String getLogsUrl();

    boolean isTermsAgreementMandatory();

    String getCampaignUserId();

    int getConfigurationRefreshInitialDelay();

    NotificationTriggerFactory.Type getNotificationProviderType();

    String getLastSyncDateFormat();

    String getForceLoginHeader();

    int getMediaGridThumbnailSize();

    String getMqttSubscriptionTopic();

    int getBackupStatus();

    String getCampaignUserIdType();

    String getCampaignTokenKey();

    boolean isPrivacyStatusVisible();

    String getEditProfileUrl();

    boolean isMultiFileUploadResumeSupported();

    boolean isUpsellScreenEnabled();

    String getCampaignAuthToken();

    String getPreferenceAndPaymentUrl();

    boolean isUserRegistrationEnabled();

    String getAppIconId();

    boolean isMqttNotificationEnabled();

    boolean isTermsAgreementEnabled();

    String getCampaignServiceUrl();

    boolean isUploadBasedOnCarrier();

    long getAccessTokenExpiryCheckFrequency();

    long getCacheValidity();

    String getOfflineContentLocation();

    boolean isGallerySmartPlanEnabled();

    String getForgotPasswordUrl();

    boolean isMusicSmartPlanEnabled();

    boolean isBandwidthReportingEnabled();

    boolean isDeviceAccountMatchingRequired();

    int getMaxUploadRetries();

    boolean isPolicyUpdateOptionEnabled();

    String getDefaultHomePageUrl();

    int getMediaPurgeDays();

    String getPromotionUrl();

    /**
     * Selects the login screen for a restricted logout: MOBILECONNECT uses the MobileConnect
     * screen, and any other value uses the OAuth2 webview.
     */
    enum OAuthLoginScreenType {
        WEBVIEW,
        MOBILECONNECT
    }
}
