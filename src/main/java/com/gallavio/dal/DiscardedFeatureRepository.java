/*
 * Keeps a map from notification trigger type to an enabled flag. The map is loaded from the
 * notifier store as JSON when the object is constructed and written back in full after each
 * change. getInstance uses the default constructor, which takes the store from Controller. The
 * Store constructor lets a subclass supply another store, and a subclass can override storeKey to
 * keep a separate map.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.json.JsonParserImpl;

import app.store.Store;

import java.util.HashMap;

public class DiscardedFeatureRepository {

    private static DiscardedFeatureRepository instance;
    /**
     * Types that were never recorded are absent from the map, which is different from being
     * present with false.
     */
    private HashMap<NotificationTriggerFactory.Type, Boolean> featureStates;

    private Store store;

    protected DiscardedFeatureRepository() {
        this(Controller.getInstance().getNotifier());
    }

    public static DiscardedFeatureRepository getInstance() {
        if (instance == null) {
            instance = new DiscardedFeatureRepository();
        }
        return instance;
    }

    public void enableFeature(final NotificationTriggerFactory.Type item) {
        featureStates.put(item, true);
        saveFeatureStates();
    }

    public boolean isFeatureEnabled(final NotificationTriggerFactory.Type item) {
        // A type that was never recorded reads as disabled.
        if (!featureStates.containsKey(item)) {
            return false;
        }
        return featureStates.get(item);
    }

    public void disableFeature(final NotificationTriggerFactory.Type item) {
        // Disabling a type that was never enabled leaves both the map and the store untouched.
        if (!featureStates.containsKey(item)) {
            return;
        }

        featureStates.put(item, false);
        saveFeatureStates();
    }

    protected final void loadFeatureStates() {

        final String storedJson = store.get(storeKey(),
                String.class, "");

        // When parsing yields null, the current in-memory map is kept.
        final MyMap deserialized = JsonParserImpl.getDefault().fromJson(storedJson,
                MyMap.class);

        if (deserialized != null) {
            this.featureStates = deserialized;
        }
    }

    protected final void saveFeatureStates() {

        final String json = JsonParserImpl.getDefault().toJson(this.featureStates);
        store.put(storeKey(), json);
    }

    protected DiscardedFeatureRepository(Store store) {
        this.store = store;
        this.featureStates = new HashMap<>();

        // Loading in the constructor means a new instance starts from whatever was last saved
        // under storeKey.
        loadFeatureStates();
    }

    public void resetFeatureStates() {
        // Replaces the map with an empty one and persists it, so every type then reads as
        // disabled.
        this.featureStates = new HashMap<>();

        saveFeatureStates();
    }

    public HashMap<NotificationTriggerFactory.Type, Boolean> getFeatureStates() {
        // The map is reloaded from the store on each call. The same map object is returned, so
        // changes made through it are only stored on the next save.
        loadFeatureStates();
        return this.featureStates;
    }


    protected String storeKey() {
        return "DiscardedFeatureRepositorySTORE_KEY";
    }

    /**
     * Concrete subclass that gives the JSON parser a non-generic type to build.
     */
    private static class MyMap extends HashMap<NotificationTriggerFactory.Type, Boolean> {

    }
    
}
