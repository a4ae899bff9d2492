/*
 * Keeps a service list view in step with refresh events for one sync source. The constructor
 * registers the instance on the bus for RefreshMessage, and unregister removes it. On a matching
 * message, the view is cleared when an account folder exists and is then filled with the services
 * whose keys appear in the source's MediaSource id list.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.FoldersSource;
import com.gallavio.client.ui.view.ServiceListView;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RefreshableItemsController implements BusSubscriber {

    private ServiceListView view;
    private BaseSyncSource source;
    private ExternalServiceStore service;
    private FoldersSource account;

    public RefreshableItemsController(ServiceListView view, BaseSyncSource source, Controller controller) {
        this.view = view;
        this.source = source;

        controller.getCoreServices();
        controller.getCustomization();
        this.service = controller.getServices();
        this.account = controller.getContentStore().getSourceManager();

        // Registration happens here, so each instance stays subscribed until unregister is called.
        BusRegistry.register(RefreshMessage.class, this);
    }

    /**
     * Returns null when the sync config is not a MediaSource, which makes getFilteredItems return
     * an empty list.
     */
    private Vector<String> getAllowedIds() {
        if (source.getSyncConfig() instanceof MediaSource) {
            return ((MediaSource) source.getSyncConfig()).getIds();
        } else {
            return null;
        }
    }

    private void refreshView() {
        // When hasAccount is false, the view is not cleared before setServices runs.
        if (hasAccount()) {
            view.clear();
        }
    }

    private void showFilteredItems() {
        view.setServices(getFilteredItems());
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (!(message instanceof RefreshMessage)) {
            return;
        }
        RefreshMessage refreshMessage = (RefreshMessage)message;
        // Only code 1 for the same source id triggers a refresh; sources are compared by id, not
        // by reference.
        if (refreshMessage.getCode() != 1) {
            return;
        }
        if (source.getId() != refreshMessage.getSource().getId()) {
            return;
        }
        refreshView();
        showFilteredItems();
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    public List<ServiceInfo> getFilteredItems() {
        Vector<ServiceInfo> services = service.loadServices();
        Vector<String> allowedIds = getAllowedIds();
        List<ServiceInfo> outServices = new ArrayList<ServiceInfo>();
        // Keeps the order of loadServices; for example, loaded keys A, B, C with allowed ids [C,
        // A] give A then C. A null service list or id list gives an empty list, never null.
        if (services != null && allowedIds != null) {
            for (ServiceInfo s : services) {
                if (isInList(s, allowedIds)) {
                    outServices.add(s);
                }
            }
        }
        return outServices;
    }

    public void unregister() {
        BusRegistry.unregister(RefreshMessage.class, this);
    }

    public void hideProgress() {
        view.showEmpty();
    }

    public boolean hasAccount() {
        // True only when a source manager exists and its store has a top-level folder.
        return account != null && account.getStore().getTopLevelFolder() != null;
    }

    /**
     * Reads from the service store's cache by key; no list filtering applies here.
     */
    public ServiceInfo getItemById(String serviceKey) {
        return service.getCachedService(serviceKey);
    }

    private boolean isInList(ServiceInfo serviceInfo, Vector<String> allowedIds) {
        // The key is matched with Vector.contains, which uses equals on the service key strings.
        return allowedIds != null  && allowedIds.contains(serviceInfo.getServiceKey());
    }

    public void showItem(ServiceInfo service){
        view.addService(service);
    }
}
