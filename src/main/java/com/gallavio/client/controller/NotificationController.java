/*
 * Builds the app's system notifications and posts them through a ScreenNavigator. Each public show
 * method asks NotificationBuilder.Factory for a builder and fills it with an id, a text, a title
 * and a message looked up through the MessageResolver, and can add a screen list, extras and a
 * channel. It then hands the builder and an analytics event to a private post helper. Most paths
 * use postNotificationIfEnabled, which drops the notification while the static
 * notificationsEnabled flag is false, and enableNotifications and disableNotifications flip that
 * flag. The changed-credentials path uses postNotification instead. The thumbnail variants load a
 * bitmap on the RxJava io scheduler and post with or without it.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.AlbumCoverProvider;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.label.model.Label;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.util.ItemFormatter;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.messages.ErrorMessageMapper;
import app.messages.MessageResolver;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Holds only a navigator and a message resolver, plus the static enable flag. No method returns a
 * value to callers; each one ends by handing a builder to the navigator or by skipping the post.
 * Several methods check notificationUi for null and then skip the UI call.
 */
public class NotificationController {

    /**
     * Tag given to every AppLogger call in this class.
     */
    private final static String TAG_LOG = "NotificationController";

    /**
     * Receives every show, clear, flag, dismiss and resume call made here.
     */
    private final ScreenNavigator notificationUi;
    /**
     * Turns message keys into display text, including per-variant and per-detail forms.
     */
    private final MessageResolver strings;
    /**
     * Static, so disabling through one instance stops postNotificationIfEnabled in every instance;
     * it starts as true.
     */
    private static boolean notificationsEnabled = true;

    /**
     * Delegates to the two-argument constructor, using the controller's uiState as the navigator
     * and its coreServices as the message resolver.
     */
    public NotificationController(Controller controller) {
        this(controller.uiState, controller.coreServices);
    }

    public NotificationController(ScreenNavigator notificationUi, MessageResolver strings) {
        this.notificationUi = notificationUi;
        this.strings = strings;
    }

    /**
     * Also called first by postNotification, so the credentials notification replaces whatever the
     * navigator holds.
     */
    public void clearNotifications() {
        if (notificationUi != null) {
            notificationUi.clearAll();
        }
    }

    /**
     * Puzzle invitation with id 20. Its screen list holds home and then the puzzle screen, and the
     * same puzzle message fills both the text and the message slots.
     */
    public void showPuzzleNotification() {
        Vector<Controller.ScreenID> screens = new Vector<>();
        screens.add(Controller.ScreenID.HOME_SCREEN_ID);
        screens.add(Controller.ScreenID.PUZZLE_SCREEN_ID);

        String puzzleNotificationMessage = strings.lookup("puzzle_notification_message");
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                20,
                0,
                puzzleNotificationMessage,
                strings.lookup("puzzle_notification_title"),
                puzzleNotificationMessage,
                screens);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.PUZZLE_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.PUZZLE);
    }

    /**
     * Critical low-space invitation that offers the total size the space saver could free.
     */
    public void showWelleZaCriticalNotification() {
        // The total comes from a fresh computeStats call each time. It is formatted by
        // ItemFormatter and then put into the description.
        Long maxFreeableSpace = PlatformLocator.getSpaceSaverController().computeStats().getTotalSize();
        // String.replace swaps every literal ${SIZE} in the looked-up text, not just the first.
        String desc = strings.lookup("expand_phone_notification_low_space_critical_description").replace("${SIZE}",
                ItemFormatter.formatSize(maxFreeableSpace));

        Vector<Controller.ScreenID> screens = new Vector<>();
        screens.add(Controller.ScreenID.HOME_SCREEN_ID);
        screens.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        // Uses the same id, 14, the same screens and the same channel as the normal variant. Only
        // the description key and the analytics event tell the two apart.
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                14,
                0,
                desc,
                strings.lookup("app_name"),
                desc,
                screens);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.FREE_UP_STORAGE_CRITICAL);
    }

    /**
     * Same flow as the critical variant, but with the normal description key and the
     * FREE_UP_STORAGE_NORMAL event.
     */
    public void showWelleZaNormalNotification() {
        Long maxFreeableSpace = PlatformLocator.getSpaceSaverController().computeStats().getTotalSize();
        String desc = strings.lookup("expand_phone_notification_low_space_normal_description").replace("${SIZE}",
                ItemFormatter.formatSize(maxFreeableSpace));

        Vector<Controller.ScreenID> screens = new Vector<>();
        screens.add(Controller.ScreenID.HOME_SCREEN_ID);
        screens.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                14,
                0,
                desc,
                strings.lookup("app_name"),
                desc,
                screens);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.FREE_UP_STORAGE_NORMAL);
    }


    /**
     * Family invitation with id 12. Many notifications in this class use id 12: blog, TV panel,
     * credentials, grace period, marketing frames, connections, face consent, this device, new
     * family member and new family stuff.
     */
    public void showCreateFamilyNotification() {
        Vector<Controller.ScreenID> screens = new Vector<>();
        screens.add(Controller.ScreenID.HOME_SCREEN_ID);
        screens.add(Controller.ScreenID.FAMILY_SCREEN);

        String familyNotificationText = strings.lookup("family_notification_invitation_create_family");
        // The looked-up invitation text fills both the text and the message slots, and the app
        // name is the title.
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                familyNotificationText,
                strings.lookup("app_name"),
                familyNotificationText,
                screens);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.CREATE_FAMILY);
    }

    /**
     * Blog invitation with no screen list. The title and the subtitle are looked up separately,
     * and the subtitle fills both the text and the message slots.
     */
    public void showCreateBlogNotification() {
        String createBlogNotificationTitle = strings.lookup("blog_notification_invitation_create_blog_title");
        String createBlogNotificationSubTitle = strings.lookup("blog_notification_invitation_create_blog_subtitle");

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                createBlogNotificationSubTitle,
                createBlogNotificationTitle,
                createBlogNotificationSubTitle,
                null);

        notification.setDismissible(false);
        // With no screen list, opening this notification starts the blog screen that the session
        // store names.
        notification.setTargetClass(Controller.getInstance().getSessionStore().getActivityClass());
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.CREATE_BLOG);
    }

    /**
     * TV panel invitation with no screen list. Instead it carries an OpenTvPanel string extra with
     * the value FROM_NOTIFICATION.
     */
    public void showTvPanelNotification() {
        String tvPanelNotificationTitle = strings.lookup("tv_panel_notification_invitation_title");
        String tvPanelNotificationSubTitle = strings.lookup("tv_panel_notification_invitation_subtitle");

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                tvPanelNotificationSubTitle,
                tvPanelNotificationTitle,
                tvPanelNotificationSubTitle,
                null);

        notification.setDismissible(false);
        notification.putString("OpenTvPanel",
                "FROM_NOTIFICATION");
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.TV_PANEL);
    }

    /**
     * This is the only notification here that passes 1 as the second factory argument. Its text
     * says the account is no longer active, while its message says the credentials are invalid.
     */
    public void showChangedCredentialsNotification() {
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                1,
                strings.lookup("notification_no_longer_active"),
                strings.lookup("app_name"),
                strings.lookup("notification_invalid_credentials"),
                null);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        // It goes through postNotification, so it is shown even after disableNotifications, and it
        // clears the other notifications first.
        postNotification(notification, NotificationAnalytics.Events.CHANGED_CREDENTIALS);
    }

    /**
     * Grace-period reminder whose text and message both come from ErrorMessageMapper with the same
     * key, so the two match.
     */
    public void showGracePeriodNotification() {
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                ErrorMessageMapper.getMessageWithAppName(strings, "grace_period_message_native_notification"),
                strings.lookup("app_name"),
                ErrorMessageMapper.getMessageWithAppName(strings, "grace_period_message_native_notification"),
                null
        );
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.GRACE_PERIOD);
    }

    /**
     * Media backup permission prompt. It passes a null screen, so the screen list holds only home.
     */
    public void showMediaBackupPermissionNotification() {
        // While the navigator reports isShowing, nothing is posted. The contacts prompt makes the
        // same check, but the SMS and call-log prompts do not.
        if (notificationUi.isShowing()) {
            return;
        }
        showBackupPermissionNotification(null,
                strings.lookup("media_auto_backup_missing_permission_notification_title"),
                strings.lookup("media_auto_backup_missing_permission_notification_message"));
    }

    /**
     * SMS backup permission prompt that opens the SMS backup screen after home. It has no
     * isShowing check.
     */
    public void showSmsBackupPermissionNotification() {
        showBackupPermissionNotification(ScreenID.SMS_BACKUP_SCREEN,
                strings.lookup("sms_auto_backup_missing_permission_notification_title"),
                strings.lookup("sms_auto_backup_missing_permission_notification_message"));
    }

    /**
     * Contacts backup permission prompt that returns early while the navigator is showing.
     */
    public void showContactsBackupPermissionNotification() {
        if (notificationUi.isShowing()) {
            return;
        }
        showBackupPermissionNotification(ScreenID.CONTACTS_SCREEN_ID,
                strings.lookup("contacts_auto_backup_missing_permission_notification_title"),
                strings.lookup("contacts_auto_backup_missing_permission_notification_message"));
    }


    /**
     * Call-log backup permission prompt that opens the call-log backup screen after home. It has
     * no isShowing check.
     */
    public void showCallLogBackupPermissionNotification() {
        showBackupPermissionNotification(ScreenID.CALL_LOG_BACKUP_SCREEN,
                strings.lookup("calllog_auto_backup_missing_permission_notification_title"),
                strings.lookup("calllog_auto_backup_missing_permission_notification_message"));
    }



    /**
     * Email prompt with id 17, the same id the backup permission prompts use. When emailNotValid
     * is true it uses the not-valid keys; when false it uses the no-email keys.
     */
    public void showEmailValidationNotification(boolean emailNotValid) {
        Vector<Controller.ScreenID> screens = new Vector<Controller.ScreenID>();
        screens.add(Controller.ScreenID.HOME_SCREEN_ID);
        screens.add(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);

        String emailNotificationTitle = emailNotValid ?
                strings.lookup("email_invitation_notification_title_email_not_valid") :
                strings.lookup("email_invitation_notification_title_no_email");

        String emailNotificationMessage = emailNotValid ?
                strings.lookup("email_invitation_notification_message_email_not_valid") :
                strings.lookup("email_invitation_notification_message_no_email");

        // The chosen title fills both the text and the title slots, and the chosen message fills
        // the message slot.
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                17,
                0,
                emailNotificationTitle,
                emailNotificationTitle,
                emailNotificationMessage,
                screens);

        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.EMAIL_VALIDATION);
    }

    /**
     * Pic-of-the-day notification that shows the given thumbnail as its large icon.
     */
    public void showPicOfTheDayNotification(Bitmap photoThumbnail) {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID);

        // nextInt(2) yields 0 or 1. That one value picks the title variant, the message variant
        // and the analytics event, so all three always match.
        Random random = new SecureRandom();
        int variant = random.nextInt(2);

        String notificationTitle = strings.getMessageForVariant("pic_of_the_day_notification_title", variant);
        String notificationMessage = strings.getMessageForVariant("pic_of_the_day_notification_message", variant);

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                18,
                0,
                notificationTitle,
                notificationTitle,
                notificationMessage,
                screens);
        notification.setDismissible(false);
        notification.setLargeIcon(photoThumbnail);
        // Carries the same HIGHLIGHT_WIDGET extra as the highlight notifications.
        notification.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        notification.setChannel(ChannelIdProvider.Channel.NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL);

        // One post is made, tagged with the event that matches the variant.
        switch (variant) {
            case 0:
                postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_0);
                break;
            case 1:
                postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_1);
                break;
            default:
                postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_2);
                break;
        }
    }

    /**
     * A count of exactly 1 gives the single-highlight form, which can add a montage. Any other
     * count, including 0, gives the multiple form. For example, a count of 3 gives a text that
     * names 2 more highlights.
     */
    public void showHighlightNotification(Label newHighlight, int remainingHighlightsCount, boolean addMontage, Bitmap photoThumbnail) {
        if(remainingHighlightsCount == 1) {
            showSingleHighlightNotification(newHighlight, photoThumbnail, addMontage);
        } else {
            showMultipleHighlightsNotification(newHighlight, photoThumbnail, remainingHighlightsCount);
        }
    }

    /**
     * Marketing frames invitation with id 12 that opens the marketing frames screen after home.
     */
    public void showMarketingFramesNotification() {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.MARKETING_FRAMES_SCREEN_ID);

        String marketingFramesNotificationText = strings.lookup("marketing_frames_notification");
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                marketingFramesNotificationText,
                strings.lookup("app_name"),
                marketingFramesNotificationText,
                screens);

        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.MARKETING_FRAMES);
    }

    /**
     * My-connections invitation that carries a MY_CONNECTIONS extra with the value
     * FROM_NOTIFICATION.
     */
    public void showMyConnectionsNotification() {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.MY_CONNECTIONS_SCREEN_ID);

        // Every ${APP_NAME} in the looked-up text is replaced with the app name before the builder
        // is made.
        String myConnectionsNotificationText = StringUtils.replaceAllOccurrences(
                strings.lookup("my_connections_notification"), "${APP_NAME}",
                strings.lookup("app_name"));
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                myConnectionsNotificationText,
                strings.lookup("app_name"),
                myConnectionsNotificationText,
                screens);

        notification.setDismissible(false);
        notification.putString("MY_CONNECTIONS", "FROM_NOTIFICATION");
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.MY_CONNECTIONS);
    }

    /**
     * Face-consent prompt that opens the gallery search screen after home.
     */
    public void showFaceConsentNotification() {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.SEARCH_SCREEN_GALLERY_ID);

        String faceConsentNotificationText = strings.lookup("enable_face_consent_notification_message");
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                faceConsentNotificationText,
                strings.lookup("app_name"),
                faceConsentNotificationText,
                screens);

        notification.setDismissible(false);
        // Passes 2048 as the plugin id, the same number loadThumbnailBitmap passes to
        // getSourceContext. It also asks the opened screen, through a boolean extra, to show the
        // face recognition dialog.
        notification.putInteger("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        notification.putBoolean("FACE_RECOGNITION_SHOW_DIALOG", true);
        notification.setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.FACE_CONSENT);
    }

    /**
     * Invitation about unprotected items on this device, marked with a SECURE_STUFF extra.
     */
    public void showThisDeviceNotification() {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.SECURE_STUFF_SCREEN_ID);

        String thisDeviceNotificationText = strings.lookup("thisDevice_unprotectedItems_notificationMessage");
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                thisDeviceNotificationText,
                strings.lookup("app_name"),
                thisDeviceNotificationText,
                screens);

        notification.setDismissible(false);
        notification.putString("SECURE_STUFF", "FROM_NOTIFICATION");
        notification.setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.THIS_DEVICE);
    }

    /**
     * New-users-in-label notification. Its id comes from the label id with the 160 prefix, so each
     * label gets its own slot, apart from the 150-prefixed new-items slot.
     */
    public void showNewUsersNotification(com.gallavio.client.source.Label label, List<String> userIds, boolean isOnGoing) {
        // The text is built before the builder exists. It depends on the userIds count and on the
        // navigator's hasFlag for this label's new-users id.
        String newUsersText = buildNewUsersText(label, userIds);
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                newUsersNotificationId(label),
                0,
                newUsersText,
                strings.lookup("app_name"),
                newUsersText,
                null);

        notification.setDismissible(false);
        notification.setOngoing(isOnGoing);
        // The label id and the USER_NOTIFICATION_TYPE marker let the opened screen tell this from
        // the new-items notification, which carries ITEM_NOTIFICATION_TYPE.
        notification.putLong("LABEL_ID_FROM_NOTIFICATION", label.getId());
        notification.putString("LABEL_NOTIFICATION_TYPE", "USER_NOTIFICATION_TYPE");
        notification.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_USERS_IN_LABEL);
    }

    /**
     * New-family-member notification that is always ongoing and always uses id 12.
     */
    public void showNewMemberInFamilyNotification() {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.FAMILY_SCREEN);

        String newMemberInFamilyTitle = strings.lookup("family_notification_new_members_in_family");

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                newMemberInFamilyTitle,
                strings.lookup("app_name"),
                newMemberInFamilyTitle,
                screens);

        notification.setDismissible(false);
        notification.setOngoing(true);
        notification.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_MEMBER_IN_FAMILY);
    }

    /**
     * New-items-in-label notification with a per-label id from newItemsNotificationId.
     * photoThumbnail is null when it comes from the error branch of
     * showNewItemsNotificationWithThumbnail.
     */
    public void showNewItemsInLabelNotification(com.gallavio.client.source.Label label, boolean isOnGoing, Bitmap photoThumbnail) {
        String newItemsText = buildNewItemsText(label);
        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                newItemsNotificationId(label),
                0,
                newItemsText,
                strings.lookup("app_name"),
                newItemsText,
                null);

        notification.setDismissible(false);
        notification.setOngoing(isOnGoing);
        notification.setLargeIcon(photoThumbnail);
        notification.putLong("LABEL_ID_FROM_NOTIFICATION", label.getId());
        notification.putString("LABEL_NOTIFICATION_TYPE", "ITEM_NOTIFICATION_TYPE");
        notification.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_ITEMS_IN_LABEL);
    }

    /**
     * Returns at once; the load runs on the io scheduler. With no observeOn, both callbacks run on
     * that io thread. On success the decoded bitmap is shown; on any error the notification is
     * still shown, without an icon. The returned Disposable is not kept.
     */
    public void showNewStuffNotificationWithThumbnail(Long selectedItemId) {
        loadThumbnailBitmap(selectedItemId).subscribe(
                this::showNewStuffNotification,
                e -> showNewStuffNotification(null)
        );
    }

    /**
     * Runs nothing until it is subscribed. It then gets the source context for 2048, finds the
     * item in its table, asks ThumbnailsProvider for the preview path and decodes that file.
     */
    private Single<Bitmap> loadThumbnailBitmap(Long selectedItemId) {
        return Single.fromCallable(() -> {
                    Controller controller = Controller.getInstance();
                    SourceContext context = controller.getContentStore().getSourceContext(2048);
                    StorageRecord selectedItem = MediaMetadataUtils.findItem(selectedItemId, context.getTable());
                    String itemPath = new ThumbnailsProvider(context.getSapiSyncSource(), context.getFamilySource(), controller).getPreviewPath(selectedItem, context.getTable());
                    // If decodeFile returns null, RxJava 2's fromCallable signals a
                    // NullPointerException. That case therefore also ends in the error branch,
                    // with a null icon.
                    return BitmapFactory.decodeFile(itemPath);
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Family-hub new-stuff notification: ongoing, id 12, opening the family screen after home,
     * with the loaded bitmap or null as its icon.
     */
    private void showNewStuffNotification(Bitmap mediaFileBitmap) {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        screens.add(ScreenID.FAMILY_SCREEN);

        String newStuffInFamilyTitle = strings.lookup("family_wall_new_stuff_in_family_hub_notification");

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                12,
                0,
                newStuffInFamilyTitle,
                strings.lookup("app_name"),
                newStuffInFamilyTitle,
                screens);

        notification.setDismissible(false);
        notification.setOngoing(true);
        notification.setLargeIcon(mediaFileBitmap);
        notification.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_STUFF_IN_FAMILY);
    }

    /**
     * Same pattern as showNewStuffNotificationWithThumbnail. Any failure in the load, including a
     * firstItemId that is not numeric, still posts the new-items notification, without an icon.
     */
    public void showNewItemsNotificationWithThumbnail(com.gallavio.client.source.Label label, String firstItemId, boolean isOnGoing) {
        loadLabelThumbnail(firstItemId, label).subscribe(
                thumbnail -> showNewItemsInLabelNotification(label, isOnGoing, thumbnail),
                e -> showNewItemsInLabelNotification(label, isOnGoing, null)
        );
    }

    /**
     * Long.parseLong runs inside the callable, so a bad id becomes an error signal on subscribe
     * rather than an exception thrown to the caller.
     */
    private Single<Bitmap> loadLabelThumbnail(String itemId, com.gallavio.client.source.Label label) {
        return Single.fromCallable(() -> createSapiSource()
                .getBitmap(Long.parseLong(itemId), label.getGuid()))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Builds a fresh SAPI stack on every call and caches nothing. The handler gets the
     * configuration and a new credentials provider, and the client and the manager are wrapped in
     * an AlbumCoverProvider.
     */
    private AlbumCoverProvider createSapiSource() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.createCredentialsProvider());
        SapiClient sapiClient = new SapiClient(configuration);
        LabelSapiManager sapiManager = new LabelSapiManager(sapiHandler, sapiClient);
        return new AlbumCoverProvider(sapiManager);
    }

    /**
     * Does not remove anything itself; it passes the id to the navigator's setFlags. Besides
     * logging, nothing happens when there is no navigator.
     */
    public void hideNotification(int notificationId) {
        AppLogger.debug(TAG_LOG, () -> "Hiding notification with id " + notificationId);
        if(notificationUi != null) {
            notificationUi.setFlags(notificationId);
        }
    }

    /**
     * Sets the flag before dismissing, so posts that pass through postNotificationIfEnabled from
     * then on are dropped. The lock is on this instance, while the flag it writes is static.
     */
    public synchronized void disableNotifications() {
        AppLogger.trace(TAG_LOG, () -> "disableNotifications");
        notificationsEnabled = false;
        if(notificationUi != null) {
            notificationUi.dismissAll();
        }
    }

    /**
     * Sets the static flag back to true and asks the navigator to resume its notifications.
     */
    public synchronized void enableNotifications() {
        AppLogger.trace(TAG_LOG, () -> "enableNotifications");
        notificationsEnabled = true;
        if(notificationUi != null) {
            notificationUi.resumeAll();
        }
    }

    /**
     * The id is read once only for the log lines. While notifications are disabled, neither the
     * builder nor its analytics event reaches the navigator.
     */
    private void postNotificationIfEnabled(NotificationBuilder notification, NotificationAnalytics.Events analyticsEvent) {
        int notificationId = notification.getNotificationId();
        if(notificationsEnabled) {
            AppLogger.debug(TAG_LOG, () -> "Show notification with id " + notificationId);
            if (notificationUi != null) {
                notificationUi.showNotification(notification, analyticsEvent);
            }
        } else {
            AppLogger.debug(TAG_LOG, () -> "Don't show notification with id " + notificationId);
        }
    }

    /**
     * Shared helper for the backup permission prompts, using id 17 and the
     * backup-missing-permission channel. The title fills both the text and the title slots.
     */
    private void showBackupPermissionNotification(ScreenID screenToInitiate, String messageTitle, String messageText) {
        Vector<ScreenID> screens = new Vector<ScreenID>();
        screens.add(ScreenID.HOME_SCREEN_ID);
        // A null screen leaves the list as only home. The media prompt relies on this.
        if (screenToInitiate != null) {
            screens.add(screenToInitiate);
        }

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                17,
                0,
                messageTitle,
                messageTitle,
                messageText,
                screens);
        notification.setDismissible(false);
        notification.setChannel(ChannelIdProvider.Channel.BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL);

        postNotificationIfEnabled(notification, NotificationAnalytics.Events.EMAIL_VALIDATION);
    }


    // Per-label notification ids: a fixed prefix followed by the label id
    private int newUsersNotificationId(com.gallavio.client.source.Label label) {
        // For example, label id 42 gives "16042", which is 16042. When the joined digits go beyond
        // the int range, the hash of the joined string is used instead.
        return labelNotificationId("160" + label.getId());
    }

    /**
     * Tries to read the joined digits as an int and falls back to the string's hashCode. For
     * example, label id 12345678901 gives "16012345678901", which is beyond 2147483647, so its
     * hash is used. A negative id such as -5 gives "160-5", which also fails to parse and falls
     * back to the hash.
     */
    private static int labelNotificationId(String joined) {
        try {
            return Integer.parseInt(joined);
        } catch (NumberFormatException e) {
            return joined.hashCode();
        }
    }

    private int newItemsNotificationId(com.gallavio.client.source.Label label) {
        // For example, label id 42 gives 15042. Out of int range it falls back like the new users
        // id.
        return labelNotificationId("150" + label.getId());
    }

    /**
     * Picks the new-items text for the label's type, then puts the label name into every
     * ${LABEL_NAME}.
     */
    private String buildNewItemsText(com.gallavio.client.source.Label label) {
        String baseText = strings.getMessageWithDetail("label_notification_new_items_text", label.getLabelType());
        return StringUtils.replaceAllOccurrences(baseText, "${LABEL_NAME}", label.getName());
    }

    /**
     * userIds must hold at least one id unless the navigator already has the flag for this label.
     * With an empty list and no flag, the get(0) call throws.
     */
    private String buildNewUsersText(com.gallavio.client.source.Label label, List<String> userIds) {
        String notificationText;
        // For example, two ids give the multi-user text with only the label name filled in. One id
        // with no flag gives the single-user text with the member's name.
        if(userIds.size() > 1 || notificationUi.hasFlag(newUsersNotificationId(label))) {
            String baseText = strings.getMessageWithDetail("label_notification_new_multiusers_text", label.getLabelType());
            notificationText = StringUtils.replaceAllOccurrences(baseText,"${LABEL_NAME}", label.getName());
        } else {
            String baseText = strings.getMessageWithDetail("label_notification_new_user_text", label.getLabelType());
            baseText = StringUtils.replaceAllOccurrences(baseText, "${LABEL_NAME}", label.getName());
            String userId = userIds.get(0);
            String user = "";
            // If the repository lookup throws IOException, the error is logged and user stays
            // empty.
            try {
                user = LabelUsersRepository.getInstance().findItem(userId,label.getId()).toString();
            } catch(IOException e) {
                AppLogger.error(TAG_LOG, () -> "Cannot get the first/last name of the label member", e);
            }
            // A blank name, including the empty string left by a failed lookup, is replaced with
            // the generic user text.
            notificationText = StringUtils.replaceAllOccurrences(baseText,"${USER_NAME}", StringUtils.isBlank(user) ? strings.lookup("label_notification_generic_user_text") : user);
        }
        return notificationText;
    }

    /**
     * Single-highlight notification with id 19, shown with the highlight widget extra and the
     * photo thumbnail.
     */
    private void showSingleHighlightNotification(Label newHighlight, Bitmap photoThumbnail, boolean addMontage) {
        // A montage needs at least five items
        if(addMontage && newHighlight.getItems().size() < 5) {
            addMontage = false;
        }

        String notificationText;
        // With a montage, both the text and the title use the watch-movie keys. Without one, the
        // text uses the plain highlight key and the title is the app name. Both then get the
        // highlight name put into ${LABEL_NAME}.
        if(addMontage) {
            notificationText = strings.lookup("highlight_notification_watch_movie_text");
        } else {
            notificationText = strings.lookup("highlight_notification_text");
        }
        notificationText = StringUtils.replaceAllOccurrences(notificationText, "${LABEL_NAME}", newHighlight.getName());

        String notificationTitle;
        if(addMontage) {
            notificationTitle = strings.lookup("highlight_notification_watch_movie_title");
        } else {
            notificationTitle = strings.lookup("app_name");
        }

        notificationTitle = StringUtils.replaceAllOccurrences(notificationTitle, "${LABEL_NAME}", newHighlight.getName()) ;

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                19,
                0,
                notificationText,
                notificationTitle,
                notificationText,
                null);
        notification.setDismissible(false);
        notification.setLargeIcon(photoThumbnail);
        notification.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        // Both the GUID extra and the montage flag are stored, and the montage flag holds its
        // value after the five-item check.
        notification.putLong("HIGHLIGHT_GUID_FROM_NOTIFICATION", newHighlight.getLabelid());
        notification.putBoolean("PLAY_MONTAGE_FROM_NOTIFICATION", addMontage);
        notification.setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);

        // Only the origins "event" and "flashback" get their own events, and any other or null
        // origin stays unknown. For example, a flashback with a montage and 6 items gives
        // NEW_HIGHLIGHT_FLASHBACK_MOVIE. With only 4 items the montage is dropped, so the event is
        // NEW_HIGHLIGHT_FLASHBACK.
        NotificationAnalytics.Events analyticsEvent = NotificationAnalytics.Events.NEW_HIGHLIGHT_UNKNOWN;
        String labelOrigin = newHighlight.getOrigin();

        if("event".equals(labelOrigin)) {
            analyticsEvent = addMontage ? NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT_MOVIE : NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT;
        } else if("flashback".equals(labelOrigin)) {
            analyticsEvent = addMontage ? NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK_MOVIE : NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK;
        }
        postNotificationIfEnabled(notification, analyticsEvent);
    }

    /**
     * Uses the same id, 19, as the single-highlight form but never sets the montage extra.
     */
    private void showMultipleHighlightsNotification(Label newHighlight, Bitmap photoThumbnail, int remainingHighlightsCount) {
        String notificationText = strings.lookup("highlight_notification_text_multiple");
        notificationText = StringUtils.replaceAllOccurrences(notificationText,"${LABEL_NAME}", newHighlight.getName());
        // ${N} counts the other highlights. For example, remainingHighlightsCount 4 puts "3" into
        // the text.
        notificationText = StringUtils.replaceAllOccurrences(notificationText,"${N}", String.valueOf(remainingHighlightsCount - 1));
        String appName = strings.lookup("app_name");

        NotificationBuilder notification = NotificationBuilder.Factory.createDefault(
                19,
                0,
                notificationText,
                appName,
                notificationText,
                null);
        notification.setDismissible(false);
        notification.setLargeIcon(photoThumbnail);
        notification.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        notification.putLong("HIGHLIGHT_GUID_FROM_NOTIFICATION", newHighlight.getLabelid());
        notification.setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);
        postNotificationIfEnabled(notification, NotificationAnalytics.Events.NEW_HIGHLIGHT_MULTIPLE);
    }

    /**
     * Ignores the notificationsEnabled flag and first clears everything through
     * clearNotifications, so only this notification stays.
     */
    private void postNotification(NotificationBuilder notification, NotificationAnalytics.Events analyticsEvent) {
        clearNotifications();
        AppLogger.debug(TAG_LOG, () -> "Ignoring if notifications are available and showing notification with id "
                + notification.getNotificationId());
        if(notificationUi != null) {
            notificationUi.showNotification(notification, analyticsEvent);
        }
    }
}
