/*
 * Maps a fixed set of app notification channels to Android channel ids. On API 26 and above, a
 * channel is registered with the system NotificationManager the first time it is asked for.
 * getChannelId goes through getOrCreateChannel. That method looks the channel up by id, creates it
 * with a localized name and the enum's importance if it is absent, and then reads it back. Below
 * API 26 both methods return null.
 */
package com.gallavio.domain.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.messages.MessageResolver;

public class ChannelIdProvider {
    /**
     * Each constant pairs a system channel id with the importance used only when that channel has
     * to be created. Changing an importance has no effect on devices where the channel already
     * exists. Changing an id creates a new channel and leaves the old one registered.
     */
    public enum Channel {
        DEFAULT_NOTIFICATION_CHANNEL("defaultNotificationChannel", NotificationManager.IMPORTANCE_DEFAULT),
        CONTACTS_SYNC_NOTIFICATION_CHANNEL("contacts_sync_notification", NotificationManager.IMPORTANCE_LOW),
        MUSIC_PLAYER_NOTIFICATION_CHANNEL("music_player_notification", NotificationManager.IMPORTANCE_LOW),
        UPLOAD_TRANSFER_NOTIFICATION_CHANNEL("upload_transfer_notification", NotificationManager.IMPORTANCE_LOW),
        DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL("download_transfer_notification", NotificationManager.IMPORTANCE_LOW),
        FIREBASE_NOTIFICATION_CHANNEL("remote_notifications", NotificationManager.IMPORTANCE_DEFAULT),
        AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL("auto_import_trouble_notification", NotificationManager.IMPORTANCE_DEFAULT),
        ROAMING_SAVER_NOTIFICATION_CHANNEL("roaming_saver_notification", NotificationManager.IMPORTANCE_DEFAULT),
        NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL("new_pic_of_the_day_notification", NotificationManager.IMPORTANCE_DEFAULT),
        FEATURE_INVITATION_NOTIFICATION_CHANNEL("feature_invitation_notification", NotificationManager.IMPORTANCE_DEFAULT),
        NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL("new_content_shared_notification", NotificationManager.IMPORTANCE_DEFAULT),
        STATUS_NOTIFICATIONS_NOTIFICATION_CHANNEL("status_notifications_notification", NotificationManager.IMPORTANCE_DEFAULT),
        HIGHLIGHTS_NOTIFICATION_CHANNEL("highlights_notifications", NotificationManager.IMPORTANCE_DEFAULT),
        PUZZLE_NOTIFICATION_CHANNEL("puzzle_notification", NotificationManager.IMPORTANCE_DEFAULT),
        BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL("backup_missing_permission_notification", NotificationManager.IMPORTANCE_DEFAULT);

        private final String channelId;
        private final int importance;

        Channel(String channelId, int importance) {
            this.channelId = channelId;
            this.importance = importance;
        }
    }

    private final Context context;
    private final MessageResolver stringProvider;

    private ChannelIdProvider(Context context, MessageResolver stringProvider) {
        this.context = context;
        this.stringProvider = stringProvider;
    }

    public static ChannelIdProvider create(Context applicationContext, MessageResolver stringProvider) {
        // Keeps the context's application context rather than the argument, so an Activity passed
        // in is not held.
        return new ChannelIdProvider(applicationContext.getApplicationContext(), stringProvider);
    }

    /**
     * @return null if SDK < 26 or the channel is unavailable, the channel id otherwise
     */
    public String getChannelId(Channel channel) {
        String channelId = null;

        // Notification channels do not exist below API 26, so null is returned before
        // NotificationManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return channelId;
        } else {
            NotificationChannel channelInfo = getOrCreateChannel(channel);
            if (channelInfo != null) {
                channelId = channelInfo.getId();
            }
        }

        return channelId;
    }

    public NotificationChannel getOrCreateChannel(Channel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            NotificationManager manager = getNotificationManager();
            // The channel is created only when the lookup returns null. Repeated calls therefore
            // never replace the name or importance of a channel that is already registered.
            if (manager.getNotificationChannel(channel.channelId) == null) {
                // The visible channel name is resolved from "notification_channel_description",
                // with the channel id as its detail.
                String name = stringProvider.getMessageWithDetail("notification_channel_description", channel.channelId);
                manager.createNotificationChannel(
                        new NotificationChannel(channel.channelId, name, channel.importance)
                );
            }
            // Reads the channel back from the manager instead of returning the object just built,
            // so the result is the registered channel. A null here makes getChannelId return null.
            return manager.getNotificationChannel(channel.channelId);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
