/*
 * Maps configuration key strings to trigger types and builds one action object per type for a
 * given Controller. fromKey parses keys, and createTriggers builds the whole table by delegating
 * each entry to createTrigger.
 */
package com.gallavio.client.controller;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationTriggerFactory {

    /**
     * Keys are matched exactly and case-sensitively, so "xcloud" yields MY_CONNECTION; an unknown
     * key returns null, and a null key throws NullPointerException from the string switch.
     */
    public static Type fromKey(String key) {
        switch (key) {
            case "tv":
                return Type.TV_PANEL;
            case "welleZa":
                return Type.EXPAND_PHONE;
            case "xcloud":
                return Type.MY_CONNECTION;
            case "secureStuff":
                return Type.THIS_DEVICE;
            case "faceRecognition":
                return Type.ENABLE_FACE_CONSENT;
            case "blog":
                return Type.BLOG;
            case "family":
                return Type.FAMILY;
            case "marketingFrames":
                return Type.MARKETING_FRAMES;
            default:
                return null;
        }
    }
    public enum Type implements Serializable {
        EXPAND_PHONE,
        THIS_DEVICE,
        MY_CONNECTION,
        FAMILY,
        ENABLE_FACE_CONSENT,
        BLOG,
        TV_PANEL,
        MARKETING_FRAMES;
    }

    /**
     * Each case returns a new action bound to the given controller; the default branch returns
     * null and is reached only for a type that has no case here.
     */
    private static ConfigAction createTrigger(Type type, Controller controller) {
        switch (type) {
            case THIS_DEVICE:
                return new UnprotectedItemsNotifier(controller);
            case MY_CONNECTION:
                return new UnconnectedServiceNotifier(controller);
            case FAMILY:
                return new FamilyTrigger(controller);
            case EXPAND_PHONE:
                return new NetworkAvailableController(controller);
            case ENABLE_FACE_CONSENT:
                return new FaceNotificationCheck(controller);
            case BLOG:
                return new BlogPostController(controller);
            case MARKETING_FRAMES:
                return new CapabilityController(controller);
            case TV_PANEL:
                return new AvailabilityController(controller);
            default:
                return null;
        }
    }

    /**
     * Fills a fresh map with an action for each of the eight types, so every Type has an entry.
     * Adding a Type needs a line here and a case in createTrigger, or the map lacks that entry or
     * holds null for it.
     */
    public static HashMap<Type, ConfigAction> createTriggers(Controller controller) {
        HashMap<Type, ConfigAction> triggers = new HashMap<>();
        triggers.put(Type.THIS_DEVICE, createTrigger(Type.THIS_DEVICE, controller));
        triggers.put(Type.MY_CONNECTION, createTrigger(Type.MY_CONNECTION, controller));
        triggers.put(Type.FAMILY, createTrigger(Type.FAMILY, controller));
        triggers.put(Type.EXPAND_PHONE, createTrigger(Type.EXPAND_PHONE, controller));
        triggers.put(Type.ENABLE_FACE_CONSENT, createTrigger(Type.ENABLE_FACE_CONSENT, controller));
        triggers.put(Type.BLOG, createTrigger(Type.BLOG, controller));
        triggers.put(Type.TV_PANEL, createTrigger(Type.TV_PANEL, controller));
        triggers.put(Type.MARKETING_FRAMES, createTrigger(Type.MARKETING_FRAMES, controller));
        return triggers;
    }
}
