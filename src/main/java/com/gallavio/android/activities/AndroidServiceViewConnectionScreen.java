package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.util.StringUtils;

/**
 * Shows the connection of an external service (SERVICE_NAME_PARAM): the account it is connected
 * with and what is imported from it.
 */
public class AndroidServiceViewConnectionScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actserviceviewconnectionscreen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Controller controller = Controller.getInstance();
        MessageResolver strings = controller.getCoreServices();
        ServiceInfo service = controller.getServices().getCachedService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));
        if (service == null) {
            finish();
            return;
        }

        setTitle(service.getDisplayName());
        ((TextView) findViewById(R.id.serviceviewconnection_intro)).setText(
                StringUtils.replaceAllOccurrences(strings.lookup("serviceviewconnection_intro"),
                        "${SERVICE_NAME}", service.getDisplayName()));
        ((TextView) findViewById(R.id.serviceviewconnection_accountname)).setText(service.getAccountName());
        ((TextView) findViewById(R.id.serviceviewconnection_description)).setText(service.getDescription());
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
