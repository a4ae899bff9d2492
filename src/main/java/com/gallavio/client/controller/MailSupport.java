package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServiceStore;

public class MailSupport {

    /**
     * Allows mail only for sources other than id 512, with a cached mail service, while not in
     * offline mode.
     */
    public static boolean canSendMail(int sourceId, ExternalServiceStore services, boolean isOfflineMode) {
        return sourceId != 512 &&
                services.getCachedService("mail") != null &&
                !isOfflineMode;
    }
}
