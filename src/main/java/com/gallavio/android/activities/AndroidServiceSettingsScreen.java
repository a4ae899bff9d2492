package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticatorController;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.util.StringUtils;

/**
 * Presents one external service that is not connected yet (SERVICE_NAME_PARAM): what it is and a
 * button to connect it, which opens the service's authentication.
 */
public class AndroidServiceSettingsScreen extends ScreenBasicFragmentActivity {

    private ServiceInfo service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actservicesettingsscreen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Controller controller = Controller.getInstance();
        MessageResolver strings = controller.getCoreServices();
        service = controller.getServices().getCachedService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));

        View content = findViewById(R.id.servicesettings_content);
        View notAvailable = findViewById(R.id.servicesettings_not_available);
        if (service == null) {
            content.setVisibility(View.GONE);
            notAvailable.setVisibility(View.VISIBLE);
            return;
        }
        content.setVisibility(View.VISIBLE);
        notAvailable.setVisibility(View.GONE);

        setTitle(service.getDisplayName());
        ((TextView) findViewById(R.id.servicesettings_lblTitle)).setText(service.getDisplayName());
        ((TextView) findViewById(R.id.servicesettings_lblDescriptionLine1)).setText(service.getDescription());
        ((TextView) findViewById(R.id.servicesettings_lblDescriptionLine2)).setText(
                StringUtils.replaceAllOccurrences(strings.lookup("servicesettings_connect_description"),
                        "${SERVICE_NAME}", service.getDisplayName()));

        Button connectButton = findViewById(R.id.servicesettings_button);
        connectButton.setText(strings.lookup("servicesettings_connect_button"));
        connectButton.setOnClickListener(v ->
                new ServiceAuthenticatorController(this, service, controller).showAuthenticator());
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID;
    }
}
