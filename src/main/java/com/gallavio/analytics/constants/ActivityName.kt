/*
 * Pairs each tracked screen with an Int identifier taken from MonitorTags and exposed as resId.
 * Callers refer to a screen by its constant, and the Int travels with it.
 */
package com.gallavio.analytics.constants

import com.gallavio.analytics.MonitorTags

enum class ActivityName(val resId: Int) {
    OpenItemScreen(MonitorTags.monitor_tag_activity_androidopenitem),
    SharedScreen(MonitorTags.monitor_tag_activity_rename_shared_screen),
    ReceiveShare(MonitorTags.monitor_tag_activity_receive_share_screen),
    SearchScreen(MonitorTags.monitor_tag_activity_rename_search_screen),
    SearchResultScreen(MonitorTags.monitor_tag_activity_rename_search_result_screen),
    SignUpScreen(MonitorTags.monitor_tag_activity_rename_sign_up_screen),
    SignUpSmsScreen(MonitorTags.monitor_tag_activity_signup_sms),
    SaveToScreen(MonitorTags.monitor_tag_activity_rename_save_to_screen),
    ThisDeviceScreen(MonitorTags.monitor_tag_activity_rename_this_device),
    ExpandPhoneActivity(MonitorTags.monitor_tag_activity_rename_expand_phone),
    ResetActivity(MonitorTags.monitor_tag_activity_rename_reset_activity_screen),
    PickItemsFromSource(MonitorTags.monitor_tag_activity_androidpickitemfromsource),
    OpenCollectionScreen(MonitorTags.monitor_tag_activity_rename_open_collection_screen),
    IntroduceYourselfEditProfileActivity(MonitorTags.monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen),
    EditPictureScreen(MonitorTags.monitor_tag_activity_editpicturescreen),
    /**
     * The constant name and its tag name differ here, since the tag refers to free-up-storage
     * calculating, so search by the MonitorTags field rather than the constant when tracing a
     * mapping.
     */
    WelleZaCalculatingScreen(MonitorTags.monitor_tag_activity_free_up_storage_calculating),
    FoldersScreen(MonitorTags.monitor_tag_activity_folders_screen),
    POTDPreviewScreen(MonitorTags.monitor_tag_activity_potd_preview_screen),
    AlbumScreen(MonitorTags.monitor_tag_activity_albums_screen),
    /**
     * To add a screen, first add a matching MonitorTags field, since every constant needs one when
     * it is declared.
     */
    GalleryScreen(MonitorTags.monitor_tag_activity_gallery_screen)
}
