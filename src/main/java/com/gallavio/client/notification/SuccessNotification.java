/*
 * Posts a new, empty success message to the bus; the private constructor leaves publish as the
 * only way to create one.
 */
package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

public class SuccessNotification extends BusMessage {
    private SuccessNotification() {

    }

    public static void publish() {
        BusRegistry.post(new SuccessNotification());
    }
}
