/*
 * Names each analytics extra value an app event can carry, and links each one to an Android string
 * resource through resId. AnalyticsExtras stores these constants by ExtraKey, and getValue returns
 * them ahead of any plain string set under the same key. The constants fall into groups by
 * feature: labels, account phases, family actions, favorites, connections, content types, casting,
 * uploads, network, storage, permissions, login and numbered messages.
 */
package com.gallavio.analytics.constants

import bd.com.robi.mydrive.R

/**
 * resId is an R.string id generated at build time, so it can differ between builds; code should
 * hold the constant rather than store the number.
 */
enum class ExtraValue(val resId : Int) {
    /**
     * Label actions: creating a label, or adding or removing labels.
     */
    LABEL_CREATE(R.string.monitor_tag_source_label_create),
    LABELS_ADD(R.string.monitor_tag_source_label_add),
    LABELS_REMOVE(R.string.monitor_tag_source_label_remove),

    /**
     * Account phase outcomes (started, successful, failed), then the NAME_ and ITEM_ pairs that
     * cover the same four areas: gallery, music, files and family.
     */
    ACCOUNT_PHASE_STARTED(R.string.monitor_tag_account_phase_started),
    ACCOUNT_PHASE_SUCCESSFUL(R.string.monitor_tag_account_phase_successful),
    ACCOUNT_PHASE_FAILED(R.string.monitor_tag_account_phase_failed),
    NAME(R.string.monitor_tag_name),
    NAME_GALLERY(R.string.monitor_tag_name_gallery),
    NAME_MUSIC(R.string.monitor_tag_name_music),
    NAME_FILES(R.string.monitor_tag_name_files),
    NAME_FAMILY(R.string.monitor_tag_name_family),
    ITEM_GALLERY(R.string.monitor_tag_item_gallery),
    ITEM_MUSIC(R.string.monitor_tag_item_music),
    ITEM_FILES(R.string.monitor_tag_item_files),
    ITEM_FAMILY(R.string.monitor_tag_item_family),
    /**
     * Two on/off pairs: enable versus disable, and manual versus automatic import.
     */
    ENABLE(R.string.monitor_tag_enable),
    DISABLE(R.string.monitor_tag_disable),
    IMPORT_MANUAL(R.string.monitor_tag_import_manual),
    IMPORT_AUTO(R.string.monitor_tag_import_auto),

    /**
     * Family actions, from creating through inviting and accepting to leaving.
     */
    FAMILY_CREATE(R.string.monitor_tag_family_create),
    FAMILY_IMPORT(R.string.monitor_tag_family_import),
    FAMILY_POST(R.string.monitor_tag_family_post),
    FAMILY_REMOVE(R.string.monitor_tag_family_remove),
    FAMILY_DELETE(R.string.monitor_tag_family_delete),
    FAMILY_INVITE(R.string.monitor_tag_family_invite),
    FAMILY_ACCEPT(R.string.monitor_tag_family_accept),
    FAMILY_LEAVE(R.string.monitor_tag_family_leave),

    FAVORITE_SET(R.string.monitor_tag_generic_actions_favorite_set),
    FAVORITE_UNSET(R.string.monitor_tag_generic_actions_favorite_unset),

    /**
     * Connection screen navigation by source, and whether its notification is on.
     */
    MY_CONNECTIONS_GOTO(R.string.monitor_tag_my_connections_goto),
    MY_CONNECTIONS_GOTO_FROM_NOTIFICATION(R.string.monitor_tag_my_connections_goto_native_notification),
    MY_CONNECTIONS_GOTO_FROM_SIDE_MENU(R.string.monitor_tag_my_connections_goto_side_menu),
    MY_CONNECTIONS_NOTIFICATION_TRUE(R.string.monitor_tag_my_connections_notification_true),
    MY_CONNECTIONS_NOTIFICATION_FALSE(R.string.monitor_tag_my_connections_notification_false),

    BLOG_POST(R.string.monitor_tag_blog_post),
    BLOG_DELETE(R.string.monitor_tag_blog_delete),

    /**
     * Content types; TYPE_SPREDSHEET keeps its spelling in both the constant and its resource
     * name, so renaming either one means changing both.
     */
    HIGHLIGHTS(R.string.monitor_tag_highlights),
    TYPE_THEME(R.string.monitor_tag_types_theme),
    TYPE_PLACE(R.string.monitor_tag_types_place),
    TYPE_EVENT(R.string.monitor_tag_types_event),
    TYPE_FLASHBACK(R.string.monitor_tag_types_flashback),
    TYPE_SHARED(R.string.monitor_tag_types_shared),
    TYPE_ALBUM(R.string.monitor_tag_types_album),
    TYPE_SET(R.string.monitor_tag_types_set),
    TYPE_PLAYLIST(R.string.monitor_tag_types_playlist),
    TYPE_MAGIC_FOLDER(R.string.monitor_tag_types_magic_folder),
    TYPE_FAVORITE(R.string.monitor_tag_types_favorite),
    TYPE_VIDEO(R.string.monitor_tag_types_video),
    TYPE_PDF(R.string.monitor_tag_types_pdf),
    TYPE_DOCUMENT(R.string.monitor_tag_types_document),
    TYPE_PRESENTATION(R.string.monitor_tag_types_presentation),
    TYPE_SPREDSHEET(R.string.monitor_tag_types_spredsheet),
    TYPE_MEDIA(R.string.monitor_tag_types_media),
    TYPE_TEXT(R.string.monitor_tag_types_text),
    TYPE_WEBPAGE(R.string.monitor_tag_types_webpage),
    TYPE_ARCHIVE(R.string.monitor_tag_types_archive),
    TYPE_AAC(R.string.monitor_tag_types_aac),
    TYPE_MP3(R.string.monitor_tag_types_mp3),

    /**
     * Cast connect and disconnect, then share removal for the same three areas as NAME_ and ITEM_.
     */
    CAST_CONNECTION_CONNECT(R.string.monitor_tag_cast_connection_connect),
    CAST_CONNECTION_DISCONNECT(R.string.monitor_tag_cast_connection_disconnect),

    REMOVE_SHARE_GALLERY(R.string.monitor_tag_remove_share_gallery),
    REMOVE_SHARE_MUSIC(R.string.monitor_tag_remove_share_music),
    REMOVE_SHARE_FILES(R.string.monitor_tag_remove_share_files),

    /**
     * This-device notification state and navigation, matching the MY_CONNECTIONS_ group above.
     */
    THIS_DEVICE_NOTIFICATION_FALSE(R.string.monitor_tag_this_device_notification_false),
    THIS_DEVICE_NOTIFICATION_TRUE(R.string.monitor_tag_this_device_notification_true),
    THIS_DEVICE_GOTO(R.string.monitor_tag_this_device_goto),
    THIS_DEVICE_GOTO_NATIVE_NOTIFICATION(R.string.monitor_tag_this_device_goto_native_notification),

    /**
     * Paired alternatives: upload trigger, network type, storage urgency, whether a permission
     * request was shown, and whether authentication ended in login or signup.
     */
    UPLOAD_AUTO(R.string.monitor_tag_upload_auto),
    UPLOAD_MANUAL(R.string.monitor_tag_upload_manual),

    NETWORK_TYPE_WIFI(R.string.monitor_tag_network_type_wifi),
    NETWORK_TYPE_MOBILE(R.string.monitor_tag_network_type_mobile),

    FREE_UP_STORAGE_CRITICAL(R.string.monitor_tag_free_up_space_critical),
    FREE_UP_STORAGE_NORMAL(R.string.monitor_tag_free_up_space_normal),

    WITH_PERMISSION_REQUEST(R.string.monitor_tag_with_permission_request),
    WITHOUT_PERMISSION_REQUEST(R.string.monitor_tag_without_permission_request),

    AUTHENTICATION_COMPLETED_LOGIN(R.string.monitor_tag_authentication_completed_login),
    AUTHENTICATION_COMPLETED_SIGNUP(R.string.monitor_tag_authentication_completed_signup),


    /**
     * Three numbered message variants, 0 to 2; the last constant has no trailing comma, so adding
     * one after it needs a comma here first.
     */
    POTD_TEXT_MSG_0(R.string.monitor_tag_potd_message__0),
    POTD_TEXT_MSG_1(R.string.monitor_tag_potd_message__1),
    POTD_TEXT_MSG_2(R.string.monitor_tag_potd_message__2)
}
