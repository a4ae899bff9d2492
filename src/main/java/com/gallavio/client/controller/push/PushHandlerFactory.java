/*
 * Maps a push's parameter map to a Runnable that the caller runs later. The "type" parameter is
 * matched against the Push constant names; an unknown type yields a Runnable that only logs a
 * debug line. Each recognised type gets its own handler, built from the same parameter map.
 */
package com.gallavio.client.controller.push;

import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.util.Map;

public class PushHandlerFactory {

    public static Runnable create(Map<String, ?> params) {
        String type = (String) params.get("type");
        Push push;
        try {
            // valueOf throws for a null or unmatched name, for example "POTD" in capitals, and the
            // catch turns that into the logging no-op.
            push = Push.valueOf(type);
        } catch (Exception ex) {

            return () ->  AppLogger.debug("PushHandlerFactory", () -> String.format("The push type %s is not supported, discarding it", type));
        }

        switch (push) {
            case subscription:
                return SubscriptionPushHandler.create();
            case label:
                // A label push goes to HighlightsPushHandler only when isValid accepts the
                // parameters; otherwise it gets the empty-list default refresh.
                if (HighlightsPushHandler.isValid(params)) {
                    return new HighlightsPushHandler(params);
                } else {
                    return DefaultPushHandler.create();
                }
            case family:
            case familystatus:
                // Both family types share one action: a single onItemToggled call with the value
                // 1024.
                return () ->  PlatformLocator.getRefreshScheduler().onItemToggled(true, 1024);
            case potd:
                return new PicOfTheDayPushHandler((String) params.get("itemid"));
            case openurl:
                return OpenUrlPushHandler.createFromParams(params);
            case highlights:
                return new HighlightsPushHandler(params);
            default:
                // No current constant reaches this branch, since each has its own case; it covers
                // a constant added to Push without a case here.
                return () ->  AppLogger.debug("PushHandlerFactory", () ->  "unable to handle push type " + push);
        }
    }
}
