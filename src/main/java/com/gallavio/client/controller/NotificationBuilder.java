/*
 * Holds every setting of one notification (icon, texts, priority, channel, target class, flags, a
 * payload and a map of typed extras) behind chained setters that return the same instance.
 * Instances come only from the nested Factory, because the constructor is private. The factory
 * fills the id, icon, texts, priority, payload and extras, and callers chain setChannel,
 * setTargetClass, setLargeIcon or the flag setters afterwards. Readers use the typed getters,
 * which return null rather than throwing when a key is missing or holds another type.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;

import com.gallavio.domain.service.notification.ChannelIdProvider;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationBuilder {
    private int notificationId;
    private int iconId;
    private ChannelIdProvider.Channel channel;
    private String title;
    private String text;
    private String subtext;
    private int priority;
    private Class targetClass;
    /**
     * New notifications can be swiped away and are not ongoing unless a setter changes that.
     */
    private boolean dismissible = true;
    private boolean ongoing = false;
    private Object payload;
    private Bitmap largeIcon = null;
    /**
     * Created at construction and never reassigned in this class, so it is never null here and
     * every put method writes into this map.
     */
    private HashMap<String, Object> extras = new HashMap<>();

    private NotificationBuilder() {
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getIconId() {
        return iconId;
    }

    public ChannelIdProvider.Channel getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSubtext() {
        return subtext;
    }

    public int getPriority() {
        return priority;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public Object getPayload() {
        return payload;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    /**
     * Returns null when the key is absent or its value is not Serializable; a stored null also
     * comes back as null.
     */
    public Serializable getSerializableExtra(String key) {
        return (extras != null && extras.containsKey(key) && extras.get(key) instanceof Serializable ?
                (Serializable) extras.get(key) : null);
    }

    /**
     * Hands out the map itself, so changes made through it show up in the typed getters.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public String getStringExtra(String key) {
        return (extras != null && extras.containsKey(key) && extras.get(key) instanceof String ?
                (String) extras.get(key) : null);
    }

    /**
     * The type must match exactly: a value stored with putInteger("n", 5) reads back as null here
     * and as 5 from getIntegerExtra.
     */
    public Long getLongExtra(String key) {
        return (extras != null && extras.containsKey(key) && extras.get(key) instanceof Long ?
                (Long) extras.get(key) : null);
    }

    public Integer getIntegerExtra(String key) {
        return (extras != null && extras.containsKey(key) && extras.get(key) instanceof Integer ?
                (Integer) extras.get(key) : null);
    }

    public Boolean getBooleanExtra(String key) {
        return (extras != null && extras.containsKey(key) && extras.get(key) instanceof Boolean ?
                (Boolean) extras.get(key) : null);
    }

    public NotificationBuilder setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public NotificationBuilder setIconId(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setSubtext(String subtext) {
        this.subtext = subtext;
        return this;
    }

    public NotificationBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public NotificationBuilder setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
        return this;
    }

    public NotificationBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public NotificationBuilder setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    public NotificationBuilder setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    /**
     * A null argument is swapped for an empty map, so putAll copies nothing and the existing
     * extras stay; entries with the same key are overwritten.
     */
    public NotificationBuilder addExtras(HashMap<String, Object> extras) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        this.extras.putAll(extras);
        return this;
    }

    /**
     * Replaces any earlier value under the same key, whatever its type.
     */
    public NotificationBuilder putString(String key, String value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationBuilder putBoolean(String key, Boolean value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationBuilder putInteger(String key, Integer value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationBuilder putLong(String key, Long value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationBuilder setChannel(ChannelIdProvider.Channel channel) {
        this.channel = channel;
        return this;
    }

    /**
     * The value is stored as given; getSerializableExtra reads it back, and so do the narrower
     * getters when the object is a String, Long, Integer or Boolean.
     */
    public NotificationBuilder putSerializable(String key, Serializable value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    public static class Factory {

        /**
         * Same as create, with priority 0 and no extras.
         */
        public static NotificationBuilder createDefault(int notificationId, int iconId, String title, String text,
                                                        String subtext, Object payload) {
            return create(notificationId, iconId, title, text, subtext, 0, payload, null);
        }

        /**
         * Channel, target class and large icon are not set here and stay null until the caller
         * sets them.
         */
        public static NotificationBuilder create(int notificationId, int iconId, String title, String text,
                                                 String subtext, int priority, Object payload,
                                                 HashMap<String, Object> extras) {
            NotificationBuilder builder = new NotificationBuilder();
            builder.setNotificationId(notificationId);
            builder.setIconId(iconId);
            builder.setTitle(title);
            builder.setText(text);
            builder.setSubtext(subtext);
            builder.setPriority(priority);
            builder.setPayload(payload);
            // Passing null extras is allowed; addExtras treats it as an empty map.
            builder.addExtras(extras);

            return builder;
        }
    }
}
