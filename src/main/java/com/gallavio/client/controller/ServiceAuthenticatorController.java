package com.gallavio.client.controller;

import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.ui.ScreenContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the authenticator screen of an external service, from the screen that reported that the
 * service needs the user to authenticate again.
 */
public class ServiceAuthenticatorController {

    private final ScreenContext screen;
    private final ServiceInfo service;
    private final Controller controller;

    public ServiceAuthenticatorController(ScreenContext screen, ServiceInfo service, Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
    }

    public void showAuthenticator() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", service.getServiceKey());
        controller.getUiState().showScreen(Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID, screen, params);
    }
}
