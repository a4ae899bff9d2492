/*
 * Fallback push action that asks the platform refresh scheduler to toggle refresh with an empty
 * item list.
 */
package com.gallavio.client.controller.push;

import com.gallavio.platform.PlatformLocator;

import java.util.ArrayList;

public class DefaultPushHandler implements PushHandler {

    public static DefaultPushHandler create() {
        return new DefaultPushHandler();
    }

    @Override
    public void run() {
        PlatformLocator.getRefreshScheduler().onItemsToggled(true, new ArrayList<>());
    }
}
