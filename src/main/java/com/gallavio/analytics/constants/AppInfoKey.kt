/*
 * Names the app-info attributes that can be reported, each carrying its MonitorTags identifier as
 * resId.
 */
package com.gallavio.analytics.constants

import com.gallavio.analytics.MonitorTags

enum class AppInfoKey(val resId: Int) {

    BANDWIDTH_SAVER_STATUS(MonitorTags.monitor_appinfo_bandwidth_saver_status),
    ACCOUNT_TOTAL_QUOTA(MonitorTags.monitor_appinfo_total_quota),
    ACCOUNT_USED_QUOTA(MonitorTags.monitor_appinfo_used_quota),
    ACCOUNT_USED_PERCENTAGE(MonitorTags.monitor_appinfo_used_percentage),
    /**
     * Encryption and decryption issues are separate keys, so each can be reported on its own.
     */
    CREDENTIALS_ENCRYPTION_ISSUE(MonitorTags.monitor_appinfo_credentials_encryption_issue),
    CREDENTIALS_DECRYPTION_ISSUE(MonitorTags.monitor_appinfo_credentials_decryption_issue),
    SUBSCRIBERID(MonitorTags.monitor_appinfo_subscriberid),
    COUNTRID(MonitorTags.monitor_appinfo_countryid),
    BACKGROUND_REFRESH(MonitorTags.monitor_appinfo_background_refresh),
    /**
     * USER_DEVICE reuses the background-refresh device tag, so its constant name and tag name
     * differ.
     */
    USER_DEVICE(MonitorTags.monitor_appinfo_background_refresh_device),
    PHONE_NUMBER(MonitorTags.monitor_appinfo_phone_number),
    TV_USER(MonitorTags.monitor_appinfo_tv_user)
}
