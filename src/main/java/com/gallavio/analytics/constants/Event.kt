/*
 * Lists the analytics event kinds as enum constants, each bound to an Android string resource that
 * supplies the event's tag text. There is no logic here. A caller picks a constant and resolves
 * its resId through Android resources to get the text to report. Because of that, a constant's
 * name and its reported text are independent, and either can change without the other. Constants
 * are grouped by feature, often as families that share suffixes such as SHOW, CLICK and DISMISS.
 * Kotlin enums expose ordinal and entries in declaration order, so inserting a constant anywhere
 * but the end shifts those values for every constant after it.
 */
package com.gallavio.analytics.constants

import androidx.annotation.StringRes
import bd.com.robi.mydrive.R

enum class Event(@StringRes val resId: Int) {
    /**
     * Generic item actions. SHARE and REMOVE_SHARE point at different resources, so sharing and
     * unsharing are reported under distinct tags.
     */
    FAVORITE(R.string.monitor_tag_generic_actions_favorite),
    SHARE(R.string.monitor_tag_generic_share),
    REMOVE_SHARE(R.string.monitor_tag_remove_share),
    XCLOUD(R.string.monitor_tag_xcloud),

    /**
     * Account lifecycle events. The two logout constants use different resources, so the two
     * logout paths stay separate in reports.
     */
    SIGNUP(R.string.monitor_tag_account_signup),
    LOGIN(R.string.monitor_tag_account_login),
    LOGOUT_FROM_SERVER(R.string.monitor_tag_logout_from_server),
    LOGOUT_FROM_USER(R.string.monitor_tag_account_logout),

    /**
     * Stands alone. Emptying the trash has no started or completed variant, so a caller reports it
     * as one event.
     */
    EMPTY_TRASH(R.string.monitor_tag_account_empty_trash),

    IMPORT(R.string.monitor_tag_import),

    MULTISELECT(R.string.monitor_tag_generic_actions_multiselect),

    /**
     * Generic item actions, each with its own resource under the generic actions tag names.
     */
    DELETE(R.string.monitor_tag_generic_actions_delete),
    PLAY(R.string.monitor_tag_generic_actions_play),
    SEARCH(R.string.monitor_tag_generic_actions_search),
    SAVE_TO_DEVICE(R.string.monitor_tag_generic_actions_save_to_device),

    /**
     * Start and completion are separate constants, so a caller reports one run of the feature as
     * two events.
     */
    FREE_UP_SPACE_STARTED(R.string.monitor_tag_free_up_space_started),
    FREE_UP_SPACE_COMPLETED(R.string.monitor_tag_free_up_space_completed),

    /**
     * One constant per numbered popup variant, plus FREE_UP_SPACE_POPUP_MORE for the case beyond
     * the numbered ones. The numeral exists only in the constant and resource names, and nothing
     * in this enum maps a number to a constant, so callers choose the entry themselves.
     */
    FREE_UP_SPACE_POPUP_2(R.string.monitor_tag_free_up_space_popup_2),
    FREE_UP_SPACE_POPUP_3(R.string.monitor_tag_free_up_space_popup_3),
    FREE_UP_SPACE_POPUP_4(R.string.monitor_tag_free_up_space_popup_4),
    FREE_UP_SPACE_POPUP_5(R.string.monitor_tag_free_up_space_popup_5),
    FREE_UP_SPACE_POPUP_MORE(R.string.monitor_tag_free_up_space_popup_more),
    /**
     * FREE_UP_SPACE has its own resource, separate from the started, completed and popup entries
     * above.
     */
    FREE_UP_SPACE(R.string.monitor_tag_free_up_space),

    FAMILYHUB(R.string.monitor_tag_family_hub),

    /**
     * These three take their tag text from the gallery, music and docs source-label resources.
     * Renaming the constants therefore leaves the reported text unchanged.
     */
    MEDIA_ALBUM(R.string.monitor_tag_source_label_gallery),
    MUSIC_PLAYLIST(R.string.monitor_tag_source_label_music),
    FILES_SET(R.string.monitor_tag_source_label_docs),


    /**
     * Profile editing events, separate from the account lifecycle group above.
     */
    EDIT_ACCOUNT_INFO(R.string.monitor_tag_account_edit_info),
    SELECT_PROFILE_PHOTO(R.string.monitor_tag_account_select_photo),

    /**
     * Email request flow. START and CONTINUE mark progress, and the failure outcome is split by
     * cause into two constants rather than carried as an extra value.
     */
    EMAIL_REQUEST_START(R.string.monitor_tag_email_request_start),
    EMAIL_REQUEST_CONTINUE(R.string.monitor_tag_email_request_continue),
    EMAIL_REQUEST_FAILED_INVALID_EMAIL(R.string.monitor_tag_email_request_failed_invalid_email),
    EMAIL_REQUEST_FAILED_SERVER_ERROR(R.string.monitor_tag_email_request_failed_server_error),

    /**
     * Reported when a device identifier cannot be read. The two constants keep the hardware serial
     * number case apart from the Android id case.
     */
    HW_SERIAL_NUMBER_NOT_FOUND(R.string.monitor_tag_hardware_serial_number_not_found),
    ANDROID_ID_NOT_FOUND(R.string.monitor_tag_android_device_id_not_found),

    /**
     * The main disclaimer and the not-granted warning each get a SHOWN, a REPLIED_OK and a
     * REPLIED_KO constant, so every reply is a separate event from the showing.
     * PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED has no such set.
     */
    PERMISSIONS_MAIN_DISCLAIMER_SHOWN(R.string.monitor_tag_permissions_main_disclaimer_shown),
    PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK(R.string.monitor_tag_permissions_main_disclaimer_replied_ok),
    PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO(R.string.monitor_tag_permissions_main_disclaimer_replied_ko),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN(R.string.monitor_tag_permissions_main_warn_not_granted_shown),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK(R.string.monitor_tag_permissions_main_warn_not_granted_replied_ok),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO(R.string.monitor_tag_permissions_main_warn_not_granted_replied_ko),
    PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED(R.string.monitor_tag_permissions_main_all_permissions_granted),

    /**
     * The constant name and the resource name differ here. Only resId decides the reported text.
     */
    QUOTA_NOT_VALID(R.string.monitor_tag_quota_not_valid_fix_for_omh_31021),

    /**
     * A blog screen visit and an action on that screen are separate constants, so a caller reports
     * both when an action follows a visit.
     */
    WELCOME_SCREEN_SWIPE(R.string.monitor_tag_welcome_screen_swipe),
    BLOG_SCREEN(R.string.monitor_tag_blog_screen),
    BLOG_SCREEN_WITH_ACTION(R.string.monitor_tag_blog_action),


    /**
     * Single event for watchfolder configuration changes. Any detail about the change is not
     * encoded in the constant.
     */
    WATCHFOLDER_CONF_CHANGED(R.string.monitor_tag_watchfolder_conf_changed),

    MY_CONNECTIONS(R.string.monitor_tag_my_connections),

    /**
     * Casting a single item and the cast connection itself are tracked as separate events.
     */
    CAST_ITEM(R.string.monitor_tag_cast_cast_item),
    CAST_CONNECTION(R.string.monitor_tag_cast_connection),

    ADDRESSBOOK_TYPE(R.string.monitor_tag_addressbook_type),

    SECURE_STUFF(R.string.monitor_tag_secure_stuff),

    UPLOAD(R.string.monitor_tag_upload),

    /**
     * Event.PROMOTION and ExtraKey.PROMOTION use the same resource, so the same text can appear
     * both as an event tag and as an extra key.
     */
    PROMOTION(R.string.monitor_event_promotion),

    FOLDERS_ITEM_OPEN(R.string.monitor_event_folders_item_open),
    /**
     * This constant takes its text from an appinfo resource rather than a monitor tag resource,
     * unlike its neighbours.
     */
    USER_ACTIVITY(R.string.monitor_appinfo_user_activity),

    MONTAGE_PLAY(R.string.monitor_tag_montage_play),
    MONTAGE_SAVE(R.string.monitor_tag_montage_save),

    /**
     * Every notification family from here through NOTIFICATION_PUZZLE has exactly three constants,
     * SHOW, CLICK and DISMISS, each with its own resource. A new notification type that follows
     * the same triple can be reported through the same funnel.
     */
    NOTIFICATION_CHANGED_CREDENTIALS_SHOW(R.string.monitor_tag_notification_changed_credentials_show),
    NOTIFICATION_CHANGED_CREDENTIALS_CLICK(R.string.monitor_tag_notification_changed_credentials_click),
    NOTIFICATION_CHANGED_CREDENTIALS_DISMISS(R.string.monitor_tag_notification_changed_credentials_dismiss),

    NOTIFICATION_CREATE_FAMILY_SHOW(R.string.monitor_tag_notification_create_family_show),
    NOTIFICATION_CREATE_FAMILY_CLICK(R.string.monitor_tag_notification_create_family_click),
    NOTIFICATION_CREATE_FAMILY_DISMISS(R.string.monitor_tag_notification_create_family_dismiss),

    NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW(R.string.monitor_tag_notification_new_stuff_in_family_show),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK(R.string.monitor_tag_notification_new_stuff_in_family_click),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS(R.string.monitor_tag_notification_new_stuff_in_family_dismiss),

    NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW(R.string.monitor_tag_notification_new_member_in_family_show),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK(R.string.monitor_tag_notification_new_member_in_family_click),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS(R.string.monitor_tag_notification_new_member_in_family_dismiss),

    NOTIFICATION_CREATE_BLOG_SHOW(R.string.monitor_tag_notification_create_blog_show),
    NOTIFICATION_CREATE_BLOG_CLICK(R.string.monitor_tag_notification_create_blog_click),
    NOTIFICATION_CREATE_BLOG_DISMISS(R.string.monitor_tag_notification_create_blog_dismiss),

    NOTIFICATION_GRACE_PERIOD_SHOW(R.string.monitor_tag_notification_grace_period_show),
    NOTIFICATION_GRACE_PERIOD_CLICK(R.string.monitor_tag_notification_grace_period_click),
    NOTIFICATION_GRACE_PERIOD_DISMISS(R.string.monitor_tag_notification_grace_period_dismiss),

    NOTIFICATION_THIS_DEVICE_SHOW(R.string.monitor_tag_notification_this_device_show),
    NOTIFICATION_THIS_DEVICE_CLICK(R.string.monitor_tag_notification_this_device_click),
    NOTIFICATION_THIS_DEVICE_DISMISS(R.string.monitor_tag_notification_this_device_dismiss),

    NOTIFICATION_MY_CONNECTIONS_SHOW(R.string.monitor_tag_notification_my_connections_show),
    NOTIFICATION_MY_CONNECTIONS_CLICK(R.string.monitor_tag_notification_my_connections_click),
    NOTIFICATION_MY_CONNECTIONS_DISMISS(R.string.monitor_tag_notification_my_connections_dismiss),

    NOTIFICATION_FREE_UP_STORAGE_SHOW(R.string.monitor_tag_notification_free_up_storage_show),
    NOTIFICATION_FREE_UP_STORAGE_CLICK(R.string.monitor_tag_notification_free_up_storage_click),
    NOTIFICATION_FREE_UP_STORAGE_DISMISS(R.string.monitor_tag_notification_free_up_storage_dismiss),

    /**
     * Highlight notifications are split by highlight kind, with an UNKNOWN triple alongside the
     * named kinds. Each kind is a flat constant, not a parameter.
     */
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW(R.string.monitor_tag_notification_new_highlight_multiple_show),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK(R.string.monitor_tag_notification_new_highlight_multiple_click),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS(R.string.monitor_tag_notification_new_highlight_multiple_dismiss),

    NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW(R.string.monitor_tag_notification_new_highlight_event_show),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK(R.string.monitor_tag_notification_new_highlight_event_click),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS(R.string.monitor_tag_notification_new_highlight_event_dismiss),

    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW(R.string.monitor_tag_notification_new_highlight_event_movie_show),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK(R.string.monitor_tag_notification_new_highlight_event_movie_click),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS(R.string.monitor_tag_notification_new_highlight_event_movie_dismiss),

    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW(R.string.monitor_tag_notification_new_highlight_flashback_show),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK(R.string.monitor_tag_notification_new_highlight_flashback_click),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS(R.string.monitor_tag_notification_new_highlight_flashback_dismiss),

    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW(R.string.monitor_tag_notification_new_highlight_flashback_movie_show),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK(R.string.monitor_tag_notification_new_highlight_flashback_movie_click),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS(R.string.monitor_tag_notification_new_highlight_flashback_movie_dismiss),

    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW(R.string.monitor_tag_notification_new_highlight_unknown_show),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK(R.string.monitor_tag_notification_new_highlight_unknown_click),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS(R.string.monitor_tag_notification_new_highlight_unknown_dismiss),

    /**
     * Label notifications are split into new items and new users, each with its own SHOW, CLICK
     * and DISMISS set.
     */
    NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW(R.string.monitor_tag_notification_new_items_in_label_show),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK(R.string.monitor_tag_notification_new_items_in_label_click),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS(R.string.monitor_tag_notification_new_items_in_label_dismiss),

    NOTIFICATION_NEW_USERS_IN_LABEL_SHOW(R.string.monitor_tag_notification_new_users_in_label_show),
    NOTIFICATION_NEW_USERS_IN_LABEL_CLICK(R.string.monitor_tag_notification_new_users_in_label_click),
    NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS(R.string.monitor_tag_notification_new_users_in_label_dismiss),

    NOTIFICATION_FACE_CONSENT_SHOW(R.string.monitor_tag_notification_face_consent_show),
    NOTIFICATION_FACE_CONSENT_CLICK(R.string.monitor_tag_notification_face_consent_click),
    NOTIFICATION_FACE_CONSENT_DISMISS(R.string.monitor_tag_notification_face_consent_dismiss),

    NOTIFICATION_EMAIL_VALIDATION_SHOW(R.string.monitor_tag_notification_email_validation_show),
    NOTIFICATION_EMAIL_VALIDATION_CLICK(R.string.monitor_tag_notification_email_validation_click),
    NOTIFICATION_EMAIL_VALIDATION_DISMISS(R.string.monitor_tag_notification_email_validation_dismiss),

    NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW(R.string.monitor_tag_notification_new_pic_of_the_day_show),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK(R.string.monitor_tag_notification_new_pic_of_the_day_click),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS(R.string.monitor_tag_notification_new_pic_of_the_day_dismiss),

    NOTIFICATION_TV_PANEL_SHOW(R.string.monitor_tag_notification_tv_panel_show),
    NOTIFICATION_TV_PANEL_CLICK(R.string.monitor_tag_notification_tv_panel_click),
    NOTIFICATION_TV_PANEL_DISMISS(R.string.monitor_tag_notification_tv_panel_dismiss),

    NOTIFICATION_MARKETING_FRAMES_SHOW(R.string.monitor_tag_notification_marketing_frames_show),
    NOTIFICATION_MARKETING_FRAMES_CLICK(R.string.monitor_tag_notification_marketing_frames_click),
    NOTIFICATION_MARKETING_FRAMES_DISMISS(R.string.monitor_tag_notification_marketing_frames_dismiss),

    NOTIFICATION_PUZZLE_SHOW(R.string.monitor_tag_notification_puzzle_show),
    NOTIFICATION_PUZZLE_CLICK(R.string.monitor_tag_notification_puzzle_click),
    NOTIFICATION_PUZZLE_DISMISS(R.string.monitor_tag_notification_puzzle_dismiss),

    /**
     * PIC_OF_THE_DAY_SHARE uses monitor_tag_share, a different resource from the generic SHARE
     * above, so the two shares are reported under separate tags.
     */
    PIC_OF_THE_DAY_BACK_TO_THE_DAY(R.string.monitor_tag_potd_back_to_the_day),
    PIC_OF_THE_DAY_SHARE(R.string.monitor_tag_share),
    PIC_OF_THE_DAY_DISCARD(R.string.monitor_tag_discard),
    PIC_OF_THE_DAY_SAVE_TO_GALLERY(R.string.monitor_tag_save_to_gallery),

    /**
     * Each longer autoimport name adds a step to the one before it. Each step is still its own
     * flat constant with no link to the others in code, so a caller reports each step it reaches
     * explicitly.
     */
    AUTOIMPORT_STATUS_CHECK(R.string.monitor_tag_auto_import_check),
    AUTOIMPORT_STATUS_ERROR(R.string.monitor_tag_auto_import_error),
    AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN(R.string.monitor_tag_auto_import_showing_system_screen),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION(R.string.monitor_tag_auto_import_view_moreinfo),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT(R.string.monitor_tag_auto_import_click_moreinfo),
    ACTIVATE_PROMOTED_SCREEN(R.string.monitor_tag_activated_promoted_screen),

    /**
     * Screen-view events, one per screen, reported as distinct tags.
     */
    ONBOARDING_SCREEN(R.string.monitor_tag_onboarding_screen),
    SCREEN_HIGHLIGHT_VIEW(R.string.monitor_tag_activity_highlights_screen),
    SCREEN_ALBUM_VIEW(R.string.monitor_tag_activity_albums_screen),
    SCREEN_GALLERY_VIEW(R.string.monitor_tag_activity_gallery_screen),

    /**
     * Authentication has one start event, and its completion is split into login and signup
     * outcomes.
     */
    AUTHENTICATION_STARTED(R.string.monitor_tag_authentication_started),
    AUTHENTICATION_COMPLETED_LOGIN(R.string.monitor_tag_authentication_completed_login),
    AUTHENTICATION_COMPLETED_SIGNUP(R.string.monitor_tag_authentication_completed_signup),
    SIGNUP_PHONE_AUTOFILL(R.string.monitor_tag_signup_phone_autofill),

    /**
     * Each card kind from here through CARD_MARKETING_FRAMES has OPEN, DISMISS and SHOW constants,
     * declared in that order.
     */
    CARD_TV_OPEN(R.string.monitor_tag_card_tv_open),
    CARD_TV_DISMISS(R.string.monitor_tag_card_tv_dismiss),
    CARD_TV_SHOW(R.string.monitor_tag_card_tv_show),

    CARD_FAMILY_OPEN(R.string.monitor_tag_card_family_open),
    CARD_FAMILY_DISMISS(R.string.monitor_tag_card_family_dismiss),
    CARD_FAMILY_SHOW(R.string.monitor_tag_card_family_show),

    CARD_BLOG_OPEN(R.string.monitor_tag_card_blog_open),
    CARD_BLOG_DISMISS(R.string.monitor_tag_card_blog_dismiss),
    CARD_BLOG_SHOW(R.string.monitor_tag_card_blog_show),

    CARD_FACE_OPEN(R.string.monitor_tag_card_face_open),
    CARD_FACE_DISMISS(R.string.monitor_tag_card_face_dismiss),
    CARD_FACE_SHOW(R.string.monitor_tag_card_face_show),

    CARD_FREE_UP_STORAGE_OPEN(R.string.monitor_tag_card_free_up_storage_open),
    CARD_FREE_UP_STORAGE_DISMISS(R.string.monitor_tag_card_free_up_storage_dismiss),
    CARD_FREE_UP_STORAGE_SHOW(R.string.monitor_tag_card_free_up_storage_show),

    CARD_SECURE_STUFF_OPEN(R.string.monitor_tag_card_secure_stuff_open),
    CARD_SECURE_STUFF_DISMISS(R.string.monitor_tag_card_secure_stuff_dismiss),
    CARD_SECURE_STUFF_SHOW(R.string.monitor_tag_card_secure_stuff_show),

    CARD_XCLOUD_OPEN(R.string.monitor_tag_card_xcloud_open),
    CARD_XCLOUD_DISMISS(R.string.monitor_tag_card_xcloud_dismiss),
    CARD_XCLOUD_SHOW(R.string.monitor_tag_card_xcloud_show),

    CARD_MARKETING_FRAMES_OPEN(R.string.monitor_tag_card_marketing_frames_open),
    CARD_MARKETING_FRAMES_DISMISS(R.string.monitor_tag_card_marketing_frames_dismiss),
    CARD_MARKETING_FRAMES_SHOW(R.string.monitor_tag_card_marketing_frames_show),

    /**
     * Frame and sticker openings in the picture editor are separate events.
     */
    EDIT_PICTURE_OPEN_FRAME(R.string.monitor_tag_edit_picture_open_frame),
    EDIT_PICTURE_OPEN_STICKER(R.string.monitor_tag_edit_picture_open_sticker),

    /**
     * Puzzle session events from opening to exit, completion, sharing and starting one more.
     */
    PUZZLE_OPENED(R.string.monitor_tag_puzzle_opened),
    PUZZLE_EXIT(R.string.monitor_tag_puzzle_exit),
    PUZZLE_COMPLETED(R.string.monitor_tag_puzzle_completed),
    PUZZLE_SHARED(R.string.monitor_tag_puzzle_shared),
    PUZZLE_ONE_MORE(R.string.monitor_tag_puzzle_one_more),

    /**
     * The puzzle card declares SHOW, OPEN, DISMISS, an order that differs from the CARD_ block
     * above. The order only affects ordinal and entries.
     */
    PUZZLE_CARD_SHOW(R.string.monitor_tag_puzzle_card_show),
    PUZZLE_CARD_OPEN(R.string.monitor_tag_puzzle_card_open),
    PUZZLE_CARD_DISMISS(R.string.monitor_tag_puzzle_card_dismiss),

    /**
     * Subscription update outcomes. STARTED is paired with either COMPLETED or FAILED.
     */
    SUBSCRIPTION_UPDATE_STARTED(R.string.monitor_tag_subscription_update_started),
    SUBSCRIPTION_UPDATE_COMPLETED(R.string.monitor_tag_subscription_update_completed),
    SUBSCRIPTION_UPDATE_FAILED(R.string.monitor_tag_subscription_update_failed),

    /**
     * Upgrade entry points are distinguished by constant, one for the side menu and one for the
     * profile page.
     */
    SUBSCRIPTION_UPGRADE_SIDEMENU(R.string.monitor_tag_subscription_upgrade_sidemenu),
    SUBSCRIPTION_UPGRADE_PROFILE_PAGE(R.string.monitor_tag_subscription_upgrade_profile_page),

    /**
     * Marketing frames screen events. Exit and main action are reported separately.
     */
    MARKETING_FRAMES_CAROUSEL_SCREEN(R.string.monitor_tag_marketing_frames_carousel_screen),
    MARKETING_FRAMES_EXIT(R.string.monitor_tag_marketing_frames_exit),
    MARKETING_FRAMES_MAIN_ACTION(R.string.monitor_tag_marketing_frames_main_action),

    /**
     * Device backup selection: one screen event, one constant per chosen mode, and an exit event.
     */
    SELECT_DEVICE_BACKUP_SCREEN(R.string.monitor_tag_select_device_backup_screen),
    SELECT_DEVICE_BACKUP_STANDARD(R.string.monitor_tag_select_device_backup_standard),
    SELECT_DEVICE_BACKUP_CUSTOM(R.string.monitor_tag_select_device_backup_custom),
    SELECT_DEVICE_BACKUP_EXIT(R.string.monitor_tag_select_device_backup_exit),

    /**
     * CARD_BACKUP_MODE_SELECTION has only OPEN and SHOW, with no DISMISS constant.
     */
    MANUAL_BACKUP_SCREEN(R.string.monitor_tag_manual_backup_screen),
    CARD_BACKUP_MODE_SELECTION_OPEN(R.string.monitor_tag_card_backup_mode_selection_open),
    /**
     * As the last constant it has no trailing comma or semicolon. Appending a constant after it
     * needs a comma added here.
     */
    CARD_BACKUP_MODE_SELECTION_SHOW(R.string.monitor_tag_card_backup_mode_selection_show)
}
