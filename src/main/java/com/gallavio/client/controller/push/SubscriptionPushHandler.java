/*
 * On a subscription push, asks the platform refresh scheduler to toggle refresh for three fixed
 * values, 2048, 512 and 256, passed together in one list in that order.
 */
package com.gallavio.client.controller.push;

import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.util.ArrayList;

public class SubscriptionPushHandler implements PushHandler {
    public static SubscriptionPushHandler create() {
        return new SubscriptionPushHandler();
    }

    @Override
    public void run() {
        AppLogger.info("SubscriptionPushHandler", () -> "Starting the refresh process after a subscription change");
        ArrayList<Integer> list = new ArrayList<>();
        list.add(2048);
        list.add(512);
        list.add(256);
        PlatformLocator.getRefreshScheduler().onItemsToggled(true, list);
    }
}
