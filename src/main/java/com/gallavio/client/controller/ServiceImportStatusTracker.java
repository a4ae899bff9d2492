/*
 * Tracks, per imported service, which album ids are still waiting for a refresh, so callers can
 * ask whether given albums are affected by an import. Each service key maps to a
 * ServiceRefreshState made on first use. onImportItemsChanged marks the service's permitted albums
 * as pending and announces each one on the bus, while updateImportItems records which albums are
 * importing and which are loaded. RefreshMessage events then move every state's pending albums
 * through started, retried or finished.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Manages the refresh status of each imported service
 *
 */
public class ServiceImportStatusTracker implements BusSubscriber {

    /**
     * Keyed by service key; each state keeps the ServiceInfo from the first call for its key, and
     * entries are never removed.
     */
    private Map<String, ServiceRefreshState> handlers;

    public ServiceImportStatusTracker(Controller controller) {
        handlers = new HashMap<String, ServiceRefreshState>();
        controller.getCoreServices();
        controller.getContentStore();
        BusRegistry.register(RefreshMessage.class, this);
    }


    /**
     * Analyze the list of album imports and starts tracking them
     *
     * @param service
     *          metadata of the imported service
     */
    public void onImportItemsChanged(ServiceInfo service) {
        ServiceRefreshState tracker = getTracker(service);
        // pendingRefresh is replaced by the service's permissions, so albums pending from an
        // earlier call drop out.
        tracker.onRefresh(service.getPermissions());
    }

    /**
     * Updates end of imports for a given service
     *
     * @param service
     *          metadata of the imported service
     * @param loaded
     *          collection of albums having their content loaded
     */
    public void updateImportItems(ServiceInfo service, Vector<String> loaded) {
        getTracker(service).updateImporting(service, loaded);
    }

    private ServiceRefreshState getTracker(ServiceInfo service) {
        // An unseen key gets a new stored state, so isImportPending also registers the service as
        // a side effect.
        if (!handlers.containsKey(service.getServiceKey())) {
            ServiceRefreshState tracker = new ServiceRefreshState(service);
            handlers.put(service.getServiceKey(), tracker);
            return tracker;
        }
        return handlers.get(service.getServiceKey());
    }

    public boolean containsAnyImport(Vector<String> ids) {
        for (final ServiceRefreshState handler : handlers.values()) {
            if (handler.isRelevant(ids)) {
                return true;
            }
        }

        return false;
    }

    public boolean isImportPending(ServiceInfo service, Vector<String> ids) {
        return getTracker(service).isAffected(ids);
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    @Override
    public void onBusMessage( BusMessage message ) {
        if (message instanceof RefreshMessage) {
            RefreshMessage msg = (RefreshMessage)message;
            SourceContext source = msg.getSource();
            // Messages without a source or with no origin ids are ignored.
            if (source == null) {
                return;
            }

            Vector<String> ids = source.getOrigins();
            if (ids == null || ids.isEmpty()) {
                return;
            }

            for (ServiceRefreshState state : handlers.values()) {
                int code = msg.getCode();
                // A forced message counts as finished whatever its code, so a forced code 1 is not
                // handled as a retry; other codes are ignored unless forced.
                if (code == 2 || msg.isForced()) {
                    state.onRefreshed(ids);
                } else if (code == 1) {
                    state.onRefreshRetry(ids);
                } else if (code == 0) {
                    state.onRefreshStarted(ids);
                }
            }
        }
    }

    private class ServiceRefreshState {

        /**
         * Ids whose refresh has started (code 0) or that were reported loaded; each is cleared
         * when its refresh ends or retries.
         */
        final Vector<String> refreshed = new Vector<String>();
        final Vector<String> pendingRefresh = new Vector<String>();
        final Vector<String> importingIds = new Vector<String>();
        /**
         * Set once pendingRefresh has been filled by onRefresh or updateImporting, and reset when
         * the service stops importing.
         */
        boolean initialized = false;

        private final ServiceInfo service;

        public ServiceRefreshState(ServiceInfo service) {
            this.service = service;
        }


        public void onRefresh(Vector<String> ids) {
            initialized = true;

            pendingRefresh.clear();
            pendingRefresh.addAll(ids);
            for (String albumId : ids) {
                publishStatus(albumId);
            }
        }

        public boolean isAffected(Vector<String> ids) {
            for (String id : ids) {
                // Unlike isRelevant, a pending album stays affected after its refresh has started.
                if (importingIds.contains(id) || pendingRefresh.contains(id)) {
                    return true; 
                }
            }
            return false;
        }

        public boolean isRelevant(Vector<String> ids) {
            for (String id: ids) {
                // A pending album stops counting here once its refresh has started, that is, once
                // it is in refreshed.
                if (importingIds.contains(id)
                        || (pendingRefresh.contains(id) && !refreshed.contains(id))) {
                    return true;
                }
            }
            return false;
        }

        public void onRefreshed(Vector<String> ids) {
            for (String albumId : ids) {
                // An album leaves pending only if its start was seen: for pending [a], code 0 on
                // [a] adds a to refreshed, and code 2 then removes a from both lists. A finish
                // without a start keeps a pending.
                if ( pendingRefresh.contains(albumId)
                        && refreshed.contains(albumId)) {
                    pendingRefresh.remove(albumId);
                }
                refreshed.remove(albumId);
            }
        }

        public void onRefreshStarted(Vector<String> ids) {
            for (String albumId : ids) {
                if ( pendingRefresh.contains(albumId)
                        && !refreshed.contains(albumId)) {
                    refreshed.add(albumId);
                }
            }
        }

        public void onRefreshRetry(Vector<String> ids) {
            for (String albumId : ids) {
                if ( pendingRefresh.contains(albumId)
                        && refreshed.contains(albumId)) {
                    // Same removal as onRefreshed, but the album is announced again on the bus.
                    pendingRefresh.remove(albumId);
                    publishStatus(albumId);
                }
                refreshed.remove(albumId);
            }
        }

        public void updateImporting(ServiceInfo service, Vector<String> loaded) {
            Vector<String> ids = service.getPermissions();

            importingIds.clear();
            // Only an authority of importing with a non-null permission list fills importingIds;
            // anything else leaves it empty.
            if ("importing".equals(service.getAuthority()) && ids != null) {
                importingIds.addAll(ids);
            }

            if (!importingIds.isEmpty()) {
                // A first importing update without onRefresh sets pending to the loaded albums
                // that are importing, each marked as started; with importing [a, b] and loaded [a,
                // c], pending becomes [a].
                if (!initialized) {

                    pendingRefresh.clear();
                    for (String albumId : loaded) {
                        if (importingIds.contains(albumId)) {
                            if (!refreshed.contains(albumId)) refreshed.add(albumId);
                            pendingRefresh.add(albumId);
                        }
                    }

                    initialized = true;
                }
            } else {
                // Clearing the flag lets the next importing update rebuild pendingRefresh.
                initialized = false;
            }

            // Every loaded album is marked started without duplicates; in the example above
            // refreshed ends as [a, c].
            for (String albumId : loaded) {
                if (!refreshed.contains(albumId)) {
                    refreshed.add(albumId);
                }
            }
        }

        private void publishStatus(String albumId) {
            BusRegistry.post( new ServiceImportStatusChangedMessage(service, albumId) );
        }
    }
}
