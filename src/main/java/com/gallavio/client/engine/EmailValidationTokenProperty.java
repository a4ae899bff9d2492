/*
 * Binds the PENDING_EMAIL_VALIDATION_TOKEN global property to the key "token" through
 * SetPropertyAction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

public class EmailValidationTokenProperty extends SetPropertyAction {

    public EmailValidationTokenProperty() {
        super(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN, "token");
    }
}
