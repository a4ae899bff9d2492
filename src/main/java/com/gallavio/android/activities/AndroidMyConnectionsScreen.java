/*
 * Lists the account's services in a plain ListView and passes a tapped service to
 * MyConnectionsScreenController. The controller is created after the click listener is set, and it
 * supplies the title and the header text. It later delivers the services through setServices,
 * which posts the adapter swap to the UI thread. Each row shows the service's name, with the
 * account name under it when the controller reports the service connected and its description
 * otherwise.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.ui.ServicesScreen;

import java.util.Vector;

/**
 * Lists the external services (Dropbox, Facebook, Instagram ...) the account can import from.
 * Tapping a connected service shows its connection; tapping another one shows how to connect it.
 */
public class AndroidMyConnectionsScreen extends ScreenBasicFragmentActivity implements ServicesScreen {

    private MyConnectionsScreenController connectionsController;
    private ListView servicesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        servicesList = new ListView(this);
        setContentView(servicesList);

        showUpButton();

        // The instanceof check skips any row that is not a service, such as the header with its
        // null data.
        servicesList.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof ServiceInfo) {
                connectionsController.onServicePressed((ServiceInfo) item);
            }
        });

        // The controller loads the services and hands them to setServices.
        connectionsController = new MyConnectionsScreenController(this, Controller.getInstance());
        setTitle(connectionsController.getMenuTitle());

        TextView header = new TextView(this);
        // Converts 16 dp to pixels, so at density 2.0 the header gets 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setText(connectionsController.getHeaderTitle());
        // The header has no data and is not selectable, so it never reaches onServicePressed.
        servicesList.addHeaderView(header, null, false);
    }

    @Override
    public void setServices(Vector<ServiceInfo> serviceInfos) {
        // Each call builds a new adapter, so the list shows exactly the latest vector.
        runOnUiThread(() -> servicesList.setAdapter(new ServicesAdapter(serviceInfos)));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
    }

    /**
     * One row per service: its name, and the connected account under it.
     */
    private class ServicesAdapter extends ArrayAdapter<ServiceInfo> {

        ServicesAdapter(Vector<ServiceInfo> services) {
            // simple_list_item_2 has text1 and text2; passing text1 lets the base adapter fill the
            // row, and getView then overwrites both texts.
            super(AndroidMyConnectionsScreen.this, android.R.layout.simple_list_item_2, android.R.id.text1, services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // getItem reads from the vector given to the constructor, and positions here do not
            // count the header.
            ServiceInfo service = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(service.getDisplayName());
            ((TextView) row.findViewById(android.R.id.text2)).setText(
                    connectionsController.isConnected(service) ? service.getAccountName() : service.getDescription());
            return row;
        }
    }
}
