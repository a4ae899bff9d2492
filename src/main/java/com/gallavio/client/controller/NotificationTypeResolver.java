/*
 * Picks the notification trigger type to use and emits it as a Maybe computed on the io scheduler.
 * The configured type wins when its trigger exists and can execute; otherwise the customization's
 * default is used. A type marked discarded yields null, which makes the Maybe complete empty.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.DiscardedFeatureRepository;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

public class NotificationTypeResolver implements NotificationTriggerSource {

    private final Customization customization;

    public NotificationTypeResolver(Customization customization) {
        this.customization = customization;
    }

    /**
     * Only an explicit FALSE counts as discarded; a missing entry or TRUE leaves the type usable.
     */
    private boolean isDiscarded(NotificationTriggerFactory.Type type) {
        return Boolean.FALSE.equals(DiscardedFeatureRepository.getInstance().getFeatureStates().get(type));
    }

    private NotificationTriggerFactory.Type resolveNotificationType() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        NotificationTriggerFactory.Type configuredType = configuration.getNotificationTriggerType();
        if (!isTypeEnabled(configuredType)) {
            return getDefaultType();
        }
        // An enabled but discarded configured type gives null; it does not fall back to the
        // default type.
        if (isDiscarded(configuredType)) {
            return null;
        }
        return configuredType;
    }

    @Override
    public Maybe<NotificationTriggerFactory.Type> getTriggers() {
        // Maybe.fromCallable completes empty when the callable returns null, so "no type" reaches
        // subscribers as an empty Maybe, not an error.
        return Maybe.fromCallable(this::resolveNotificationType).subscribeOn(Schedulers.io());
    }

    private NotificationTriggerFactory.Type getDefaultType() {
        NotificationTriggerFactory.Type defaultType = customization.getDefaultNotificationTriggerType();
        // The default type is checked only against the discarded states, not against
        // isTypeEnabled.
        return isDiscarded(defaultType) ? null : defaultType;
    }

    protected boolean isTypeEnabled(NotificationTriggerFactory.Type type) {
        if (type == null) {
            return false;
        }
        // Builds the whole trigger map on every call and looks up this type. A missing trigger or
        // one that cannot execute counts as disabled.
        ConfigAction trigger = (ConfigAction) NotificationTriggerFactory.createTriggers(Controller.getInstance()).get(type);
        return trigger != null && trigger.canExecute();
    }
}
