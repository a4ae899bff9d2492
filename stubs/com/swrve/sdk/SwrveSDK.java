/*
 * Stand-in for the Swrve SDK (the Swrve Android SDK, package com.swrve.sdk), which is not served
 * here. After createInstance it keeps, in memory, the events, the user properties, the identified
 * user and the push registration token that the app hands it, and writes them to the Android log;
 * nothing is sent over the network and no campaigns or messages are shown. identify answers from
 * the device: the Swrve id it reports is the user id given. Calls made before createInstance are
 * dropped with a warning (identify reports an error). Only the members that the app calls are here.
 */
package com.swrve.sdk;

import android.app.Application;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwrveSDK {

    private static final String TAG = "SwrveSDK";

    private static Instance instance;

    private SwrveSDK() {
    }

    public static synchronized void createInstance(Application application, int appId, String apiKey, SwrveConfig config) {
        if (application == null) {
            throw new IllegalArgumentException("Application is null");
        }
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Api key not specified");
        }
        if (instance != null) {
            Log.w(TAG, "createInstance called again; the first instance is kept");
            return;
        }
        instance = new Instance(appId, apiKey, config != null ? config : new SwrveConfig());
        Log.i(TAG, "created for app " + appId + " on stack " + instance.config.getSelectedStack()
                + " (stand-in: records locally)");
    }

    public static void identify(String userId, SwrveIdentityResponse response) {
        Instance current = current("identify");
        if (current == null) {
            if (response != null) {
                response.onError(-1, "SwrveSDK.createInstance has not been called");
            }
            return;
        }
        if (userId == null || userId.isEmpty()) {
            if (response != null) {
                response.onError(-1, "User id is empty");
            }
            return;
        }
        synchronized (current) {
            current.userId = userId;
        }
        if (response != null) {
            response.onSuccess("identified locally", userId);
        }
    }

    public static void event(String name, Map<String, String> payload) {
        Instance current = current("event");
        if (current == null) {
            return;
        }
        synchronized (current) {
            current.events.add(new Event(name, payload == null
                    ? Collections.<String, String>emptyMap()
                    : new HashMap<>(payload)));
        }
        Log.d(TAG, "event recorded locally: " + name);
    }

    public static void userUpdate(Map<String, String> attributes) {
        Instance current = current("userUpdate");
        if (current == null || attributes == null) {
            return;
        }
        synchronized (current) {
            current.userProperties.putAll(attributes);
        }
        Log.d(TAG, "user update recorded locally: " + attributes.keySet());
    }

    public static void setRegistrationId(String registrationId) {
        Instance current = current("setRegistrationId");
        if (current == null) {
            return;
        }
        synchronized (current) {
            current.registrationId = registrationId;
        }
    }

    /** Stand-in only: the events recorded so far, oldest first; empty before createInstance. */
    public static List<Event> getRecordedEvents() {
        Instance current = instance;
        if (current == null) {
            return Collections.emptyList();
        }
        synchronized (current) {
            return Collections.unmodifiableList(new ArrayList<>(current.events));
        }
    }

    /** Stand-in only: the user properties recorded so far; empty before createInstance. */
    public static Map<String, String> getUserProperties() {
        Instance current = instance;
        if (current == null) {
            return Collections.emptyMap();
        }
        synchronized (current) {
            return Collections.unmodifiableMap(new HashMap<>(current.userProperties));
        }
    }

    private static synchronized Instance current(String call) {
        if (instance == null) {
            Log.w(TAG, call + " ignored: SwrveSDK.createInstance has not been called");
        }
        return instance;
    }

    /** Stand-in only: one recorded event. */
    public static final class Event {
        public final String name;
        public final Map<String, String> payload;

        Event(String name, Map<String, String> payload) {
            this.name = name;
            this.payload = Collections.unmodifiableMap(payload);
        }
    }

    private static final class Instance {
        final int appId;
        final String apiKey;
        final SwrveConfig config;
        final List<Event> events = new ArrayList<>();
        final Map<String, String> userProperties = new HashMap<>();
        String userId;
        String registrationId;

        Instance(int appId, String apiKey, SwrveConfig config) {
            this.appId = appId;
            this.apiKey = apiKey;
            this.config = config;
        }
    }
}
