/*
 * Gives Android string resource ids Kotlin constant names, so analytics code can name a reported
 * text by a constant while the text itself stays in the string resources. The object holds no
 * state and runs no code, and each member is an Int taken from the generated R class.
 */
package com.gallavio.analytics

import bd.com.robi.mydrive.R

/**
 * The string resources whose text is reported as a screen name or an app-info key or value; the
 * constants of ActivityName, AppInfoKey and AppInfoValue carry these ids.
 */
object MonitorTags {
    /**
     * Being const, each value is inlined into any code that reads it when that code is compiled,
     * so callers keep the id of the build they were compiled against. The members are in
     * alphabetical order of name, with the app-info ones first.
     */
    const val monitor_appinfo_background_refresh = R.string.monitor_appinfo_background_refresh
    const val monitor_appinfo_background_refresh_device = R.string.monitor_appinfo_background_refresh_device
    const val monitor_appinfo_bandwidth_saver_status = R.string.monitor_appinfo_bandwidth_saver_status
    /**
     * These three members share the prefix of the status member above them and add a value suffix.
     * Keeping them next to it makes a missing value easy to spot when another one is added.
     */
    const val monitor_appinfo_bandwidth_saver_status_value_off = R.string.monitor_appinfo_bandwidth_saver_status_value_off
    const val monitor_appinfo_bandwidth_saver_status_value_wifi_large_items = R.string.monitor_appinfo_bandwidth_saver_status_value_wifi_large_items
    const val monitor_appinfo_bandwidth_saver_status_value_wifi_only = R.string.monitor_appinfo_bandwidth_saver_status_value_wifi_only
    const val monitor_appinfo_countryid = R.string.monitor_appinfo_countryid
    const val monitor_appinfo_credentials_decryption_issue = R.string.monitor_appinfo_credentials_decryption_issue
    const val monitor_appinfo_credentials_encryption_issue = R.string.monitor_appinfo_credentials_encryption_issue
    const val monitor_appinfo_phone_number = R.string.monitor_appinfo_phone_number
    const val monitor_appinfo_subscriberid = R.string.monitor_appinfo_subscriberid
    const val monitor_appinfo_total_quota = R.string.monitor_appinfo_total_quota
    const val monitor_appinfo_tv_user = R.string.monitor_appinfo_tv_user
    const val monitor_appinfo_used_percentage = R.string.monitor_appinfo_used_percentage
    const val monitor_appinfo_used_quota = R.string.monitor_appinfo_used_quota
    /**
     * From here on every member uses the monitor_tag_activity prefix instead of monitor_appinfo.
     * Names containing rename keep that word, because each name must match its resource exactly or
     * the reference to R fails to compile.
     */
    const val monitor_tag_activity_albums_screen = R.string.monitor_tag_activity_albums_screen
    const val monitor_tag_activity_androidopenitem = R.string.monitor_tag_activity_androidopenitem
    const val monitor_tag_activity_androidpickitemfromsource = R.string.monitor_tag_activity_androidpickitemfromsource
    const val monitor_tag_activity_editpicturescreen = R.string.monitor_tag_activity_editpicturescreen
    const val monitor_tag_activity_folders_screen = R.string.monitor_tag_activity_folders_screen
    const val monitor_tag_activity_free_up_storage_calculating = R.string.monitor_tag_activity_free_up_storage_calculating
    const val monitor_tag_activity_gallery_screen = R.string.monitor_tag_activity_gallery_screen
    const val monitor_tag_activity_potd_preview_screen = R.string.monitor_tag_activity_potd_preview_screen
    const val monitor_tag_activity_receive_share_screen = R.string.monitor_tag_activity_receive_share_screen
    const val monitor_tag_activity_rename_expand_phone = R.string.monitor_tag_activity_rename_expand_phone
    const val monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen = R.string.monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen
    const val monitor_tag_activity_rename_open_collection_screen = R.string.monitor_tag_activity_rename_open_collection_screen
    const val monitor_tag_activity_rename_reset_activity_screen = R.string.monitor_tag_activity_rename_reset_activity_screen
    const val monitor_tag_activity_rename_save_to_screen = R.string.monitor_tag_activity_rename_save_to_screen
    const val monitor_tag_activity_rename_search_result_screen = R.string.monitor_tag_activity_rename_search_result_screen
    const val monitor_tag_activity_rename_search_screen = R.string.monitor_tag_activity_rename_search_screen
    const val monitor_tag_activity_rename_shared_screen = R.string.monitor_tag_activity_rename_shared_screen
    const val monitor_tag_activity_rename_sign_up_screen = R.string.monitor_tag_activity_rename_sign_up_screen
    const val monitor_tag_activity_rename_this_device = R.string.monitor_tag_activity_rename_this_device
    /**
     * A new entry needs a string resource of the same name first, since the right-hand side refers
     * to the generated R field and will not compile without it.
     */
    const val monitor_tag_activity_signup_sms = R.string.monitor_tag_activity_signup_sms
}
