/*
 * Picks the next in-app notification by cycling through the NotificationTriggerFactory.Type
 * values, resuming after the type stored in the configuration. nextNotification tries the other
 * types in ordinal order and then the last one. It returns the first type whose trigger can
 * execute and marks it discarded in DiscardedFeatureRepository. onNotificationShown saves that
 * type as the last one, posts a NewTodayFeatureMessage and runs its trigger, and
 * subscribeToNotifications connects the two steps.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.NotificationTriggerFactory.Type;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.EventBus;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.Maybe;

import java.util.HashMap;

public class RoundRobinNotificationHandler {
    /**
     * Maps each type to its action, as built by the factory; a type missing from the map counts as
     * disabled.
     */
    private final HashMap<Type, ConfigAction> triggers;

    public RoundRobinNotificationHandler(Controller controller){
        this.triggers = NotificationTriggerFactory.createTriggers(controller);
    }

    private Configuration getConfiguration(){
        return Controller.getInstance().getConfiguration();
    }

    private ConfigAction getTrigger(Type type){
        return triggers.get(type);
    }

    private void discardFeature(Type type){
        DiscardedFeatureRepository.getInstance().disableFeature(type);
    }

    private void saveLastType(Type type){
        getConfiguration().setNotificationTriggerType(type);
    }

    private void fireTrigger (Type type){
        getTrigger(type).execute();
    }

    public void subscribeToNotifications(){
        // Does nothing when no type is enabled. The subscription is not kept, and errors go to
        // LOG_ERROR.
        nextNotification().subscribe((Consumer<Type>) this::onNotificationShown, DisposableUtils.LOG_ERROR);
    }

    private Type getNextType(Type from) {
        // Wraps around after the last type. With three types, ordinal 2 gives (2 + 1) % 3 = 0, the
        // first type.
        int next = (from.ordinal() + 1) % Type.values().length;
        return Type.values()[next];
    }

    public void onNotificationShown(Type type) {
        // Observable.just runs these steps on the calling thread, with errors reported to
        // LOG_ERROR rather than thrown to the caller. The type is saved and the message posted
        // before the trigger executes.
        Observable.just(type)
                .subscribe(
                        emitted -> {
                            saveLastType(emitted);
                            EventBus.getInstance().post(new NewTodayFeatureMessage());
                            fireTrigger(type);
                        }, DisposableUtils.LOG_ERROR);
    }

    public boolean isEnabled(Type type) {
        if(triggers.containsKey(type)) {
            return getTrigger(type).canExecute();
        } else {
            return false;
        }
    }

    /**
     * Iterates through the notification types in round-robin order, starting
     * after the last shown one, and marks the chosen type as discarded.
     *
     *@return the next enabled notification type, or an empty result if no
     *notification is enabled */
    protected Maybe<Type> nextNotification() {
        Type lastNotificationType = getConfiguration().getNotificationTriggerType();

        AppLogger.debug("RoundRobinNativeNotificationHandler", () -> "last notification type was " + lastNotificationType);

        Type candidate = getNextType(lastNotificationType);

        // Visits every other type once and stops when the walk returns to the start. Example with
        // types A, B, C and last B: C is checked first, then A, and only after the loop B itself.
        while(candidate != lastNotificationType) {
            if(isEnabled(candidate)) {
                AppLogger.debug("RoundRobinNativeNotificationHandler", candidate + " is enabled, returning it");
                // The type is marked discarded as soon as it is chosen, before any subscriber
                // receives it.
                discardFeature(candidate);
                return Maybe.just(candidate);
            }
            candidate = getNextType(candidate);
        }

        if(isEnabled(lastNotificationType)) {
            AppLogger.debug("RoundRobinNativeNotificationHandler", () -> lastNotificationType + " is enabled, returning it");
            discardFeature(lastNotificationType);
            return Maybe.just(lastNotificationType);
        }

        AppLogger.debug("RoundRobinNativeNotificationHandler", () -> "No notification enabled, returning empty");

        return Maybe.empty();
    }
}
