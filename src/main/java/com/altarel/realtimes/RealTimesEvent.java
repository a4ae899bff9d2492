package com.altarel.realtimes;

import android.content.Intent;
import android.os.Bundle;

import com.altarel.util.RtLogger;

import java.util.HashMap;

/**
 * Representation of SDK analytics event, created from a broadcast intent
 * with the action {@link #EVENT_BROADCAST_ACTION}.
 */
public class RealTimesEvent {
    /**
     * Broadcast action for all real times events.
     */
    public static final String EVENT_BROADCAST_ACTION = "com.altarel.realtimes.analytics.Event";
    private final String eventName;
    private final HashMap<String, Object> properties;

    /**
     * Creates RealTimesEvent object from an Intent
     *
     * @param intent Intent containing RealTimesEvent.
     * @return RealTimesEvent on succes or null.
     */
    public static RealTimesEvent createEvent(Intent intent) {
        // Any failure, such as a missing "Event" bundle or a wrong type for the properties, is
        // logged and turned into a null return, so callers must check for null.
        try {
            return new RealTimesEvent(intent);
        } catch (Exception e) {
            RtLogger.error("RtEvent", "Error creating RealTimesEvent from intent. Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private RealTimesEvent(Intent intent) {
        // A missing bundle throws NullPointerException here, which createEvent catches.
        Bundle bundle = intent.getBundleExtra("Event");
        this.eventName = bundle.getString("EventName");
        //noinspection unchecked
        this.properties = (HashMap<String, Object>) bundle.getSerializable("EventProperties");
    }

    /**
     * Get the name of the realtimes event.
     *
     * @return name of the realtimes event.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Get event's properties.
     *
     * @return event's properties.
     */
    public HashMap<String, Object> getProperties() {
        // Returns the stored map itself, not a copy, and may be null when the bundle had no
        // properties.
        return properties;
    }
}
