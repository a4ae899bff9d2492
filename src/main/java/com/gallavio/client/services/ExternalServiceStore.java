/*
 * Keeps a local table that caches external service descriptions and refreshes it from the server
 * through ExternalServiceHandler. Reads turn table rows into ServiceInfo via
 * ServiceMapper.fromRecord, and writes go the other way via toRecord; services are matched by the
 * key stored in the name column. Each table operation opens the table and closes it in a finally
 * block. refreshAll and fetchServiceAsync run on new threads and report through RefreshCallback.
 * refreshAll holds a lock shared by all instances while it rewrites the cache, and
 * refreshCompletable wraps it for RxJava callers.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import io.reactivex.Completable;

import java.io.IOException;
import java.util.Vector;

public class ExternalServiceStore  {

    /**
     * The position of each name here is that column's index. The columns marked with the unit
     * separator hold lists joined by ServiceMapper.joinList.
     */
    private static final String[] columnNames = {
        "_id",
        "name",
        "display_name",
        "account_name",
        "authUrl",
        "authType",
        "last_used_album_id",
        "last_used_album_name",
        "last_used_album_privacy",
        "has_albums",
        "has_privacy",
        "supports_recipients",
        "supports_export_multiple",
        "authorized",
        "item_attributes", // using the ASCII "Unit Separator" character value (US \x1F)
        "item_privacy_types", // using the ASCII "Unit Separator" character value (US \x1F)
        "last_used_item_privacy_type",
        "item_sources",
        "api_key",
        "connection_error",
        "import_sources", // using the ASCII "Unit Separator" character value (US \x1F)
        "import_status",
        "album_privacy", // using the ASCII "Unit Separator" character value (US \x1F)
        "album_attributes", // using the ASCII "Unit Separator" character value (US \x1F)
        "last_import_date",
        "available"
    };

    /**
     * One flag per column, in the same order as columnNames, and the trailing comments name each
     * entry's column. Adding a column therefore needs an entry at the same position in both
     * arrays.
     */
    private static final int[] columnFlags = new int[] {
        1,                                            // 0 - _id
        0,                                            // 1 - name
        0,                                            // 2 - display_name
        0,                                            // 3 - account_name
        0,                                            // 4 - authUrl
        0,                                            // 5 - authType

        0,                                            // 6 - last_used_album_id
        0,                                            // 7 - last_used_album_name
        0,                                            // 8 - last_used_album_privacy
        1,                                            // 9 - has_albums
        1,                                            // 10 - has_privacy

        1,                                            // 11 - supports_recipients
        1,                                            // 12 - supports_export_multiple
        1,                                            // 13 - authorized
        0,                                            // 14 - item_attributes
        0,                                            // 15 - item_privacy_types

        0,                                            // 16 - last_used_item_privacy_type,
        0,                                            // 17 - item_sources
        0,                                            // 18 - api_key
        1,                                            // 19 - connection_error

        0,                                            // 20 - import_sources
        0,                                            // 21 - import_status

        0,                                            // 22 - album_privacy
        0,                                            // 23 - album_attributes
        1,                                            // 24 - last_import_date

        1,                                            // 25 - available


    };

    protected Table table;
    private Controller controller;
    /**
     * Static, so refreshes are serialized across every store instance, not just within one store.
     */
    private static final Object LOCK = new Object();

    public ExternalServiceStore(Controller controller) {
        this.controller = controller;
        table = PlatformLocator.createTableSorted("external_services4",
                columnNames,
                columnFlags,
                0,
                true);
    }

    protected ExternalServiceHandler createHandler() {
        return new ExternalServiceHandler(controller);
    }

    /**
     * Loads all services stored in local DB and converts them to Vector<ServiceInfo>
     */
    public Vector<ServiceInfo> loadServices() {
        RecordCursor cursor = null;
        Vector<ServiceInfo> services = new Vector<ServiceInfo>();
        try {
            table.open();
            // Read all records ordered by display name
            cursor = table.querySorted(null, table.getColumnIndex("display_name"), true);
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    StorageRecord record = cursor.nextElement();
                    ServiceInfo r = ServiceMapper.fromRecord(record);
                    services.addElement(r);
                }
            }
        } catch (IOException e) {
            AppLogger.error("ExternalServices", () -> "Failed to load services", e);
        } finally  {
            // Close failures are ignored so that the cursor cleanup below still runs.
            try {
                table.close();
            } catch (Exception e) {

            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch(Exception e) {}
            }

        }
        return services;
    }

    public RecordCursor loadCursor() {
        RecordCursor cursor = null;
        try {
            table.open();
            // The cursor stays null if the open or query fails.
            cursor = table.queryAll();
        } catch (IOException e) {
            AppLogger.error("ExternalServices", () -> "Failed to load services", e);
            cursor = null;
        } finally  {
            try {
                table.close();
            } catch (Exception e) {

            }
        }
        return cursor;
    }


    public Completable refreshCompletable() {
        // Completes when the refresh finishes, whether it succeeded or failed, because
        // RefreshCompletionListener completes on either result; failures never reach onError.
        return Completable.create(emitter -> refreshAll(new RefreshCompletionListener(this, emitter)));
    }

    public Table getTable() {
        return table;
    }

    public void clearCache() {
        try {
            table.open();
            // refreshAll calls this only after fetchServices has returned, so a failed fetch
            // leaves the stored rows as they were.
            table.reset();
        } catch (IOException e) {
            AppLogger.error("ExternalServices", () -> "Failed to load services cache", e);
        } finally  {
            try {
                table.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the service whose name matches the given param, the record is fetched from cache
     */
    public ServiceInfo getCachedService(String serviceName) {
        StorageRecord r = findRecord(serviceName);
        // Null when no row has this key or the lookup fails.
        if (r != null) {
            return ServiceMapper.fromRecord(r);
        }
        return null;
    }

    /**
     * Fetches all services from remote server and updates cache, notifying the given callback.
     * Runs on a background thread.
     */
    public void refreshAll(final RefreshCallback callback) {
        // The whole refresh runs on a new thread, so this method returns at once and the callbacks
        // fire on that thread, not the caller's.
        new Thread(() -> {
            try {
                if (callback != null) {
                    callback.onStarted();
                }
                // The lock covers fetch, clear and re-insert together, so two refreshes cannot
                // interleave their rows; the callbacks stay outside it.
                synchronized (LOCK) {
                    final ExternalServiceHandler handler = createHandler();
                    Vector<ServiceInfo> services = handler.fetchServices();
                    clearCache();
                    for (ServiceInfo m : services) {
                        // Passing null forces an insert for each fetched service without looking
                        // up an existing row.
                        storeOrUpdate(m, null);
                    }
                }
                if (callback != null) {
                    callback.onRefreshed(true);
                }

            } catch (IOException e) {
                AppLogger.error("ExternalServices", () -> "Failed to refresh external service from server", e);
                if (callback != null) {
                    callback.onRefreshed(false);
                }
            }
        }).start();
    }


    /**
     * Returns a task that fetches the service whose name matches the param and refreshes the cache with the server content
     * @param serviceName
     */
    private Runnable refreshRunnable(final String serviceName, final RefreshCallback callback) {
        // Unlike refreshAll, this takes no lock and touches only the one row for this service.
        return () -> {
            try {
                if (callback != null) {
                        callback.onStarted();
                }
                final ExternalServiceHandler handler = createHandler();
                // serviceName must not be blank. For a blank name fetchService throws
                // IllegalArgumentException, which is not an IOException, so the callbacks below
                // are skipped.
                ServiceInfo service = handler.fetchService(serviceName);
                storeService(service);
                if (callback != null) {
                        callback.onRefreshed(true);

                }
            } catch (IOException e) {
                AppLogger.error("ExternalServices", () -> "Failed to refresh external service from server", e);
                if (callback != null) {
                        callback.onRefreshed(false);

                }

            }
        };
    }

    public void storeService(final ServiceInfo service) {
        // Updates the row whose name matches the service key, or inserts a new row when none
        // matches.
        StorageRecord r = findRecord(service.getServiceKey());
        storeOrUpdate(service, r);
    }


    private StorageRecord findRecord(String serviceKey) {
        RecordCursor cursor = null;
        try {
            table.open();
            RecordFilter filter = table.createFilter();
            // Filters on the name column by the service key; only the first row of the result is
            // returned.
            filter.addCondition(table.getColumnIndex("name"), true, 0,serviceKey);
            cursor = table.query(filter);
            if (cursor != null && cursor.hasMoreElements()) {
                return cursor.nextElement();
            } else {
                return null;
            }
        } catch (IOException e) {
            AppLogger.error("ExternalServices", () -> "Failed to load service", e);
        } finally {
            try {
                table.close();
            } catch (Exception e) {}
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    public void fetchServiceAsync(final String serviceName, final RefreshCallback callback) {
        // Each call starts its own thread, so calls for the same name can run at the same time.
        new Thread(refreshRunnable(serviceName, callback)).start();
    }

    /**
     * Fetches an online version of the service matching given name
     */
    public ServiceInfo fetchService(String serviceName) {
        // Runs on the caller's thread and leaves the cache untouched. It returns null on
        // IOException, but a blank name still throws IllegalArgumentException.
        try {
            final ExternalServiceHandler handler = createHandler();
            return handler.fetchService(serviceName);
        } catch (IOException e) {
            AppLogger.error("ExternalServices", () -> "Failed to refresh external service from server", e);
            return null;
        }
    }

    public void saveService(ServiceInfo service) {
        // Same effect as storeService: update the matching row or insert a new one.
        upsertService(service, true);
    }

    public void upsertService(ServiceInfo service, boolean b) {
        StorageRecord r = findRecord(service.getServiceKey());
        storeOrUpdate(service, r);
    }

    /**
     * With a record, the method reloads the current row by its key and overwrites that copy.
     * Without one, it creates and inserts a fresh row. Any failure is only logged; the method
     * neither throws nor reports it.
     */
    private void storeOrUpdate(ServiceInfo service, StorageRecord r) {
        try {
            table.open();
            if (r != null) {
                StorageRecord record = table.getRecord(r.getKey());
                ServiceMapper.toRecord(record, service);
                table.update(record);
            } else {
                StorageRecord record = table.createRecord();
                ServiceMapper.toRecord(record, service);
                table.insert(record);
            }
        } catch (Exception e) {
            AppLogger.error("ExternalServices", () -> "Failed to update service data", e);

        } finally {
            try {
                table.close();
            } catch (Exception e) {}
        }
    }



    /**
     * Adds the 'available' column to the external services table.
     */
    public boolean addAvailableColumn() {
        boolean outcome = false;
        // The table must be a MetadataTable, otherwise this cast throws ClassCastException before
        // the try is entered.
        MetadataTable table = (MetadataTable)getTable();
        try {
            table.open();
            table.beginTransaction();
            // Existing rows get the default 1, which ServiceMapper.fromRecord reads as true. That
            // matches the value fromJson uses when the server omits available.
            table.addColumn("available", "long", "1");
            table.commit();
            outcome = true;
        } catch (Exception e) {
            AppLogger.error("ExternalServices", () -> "Error adding 'available' column to external services table.", e);
        } finally {
            try {
                // endTransaction runs whether or not the commit happened; the method returns true
                // only after a successful commit.
                table.endTransaction();
            } catch (IOException e) {

            }

        }
        return outcome;
    }

    /**
     * Both methods are called on the worker thread. onStarted fires before the request, and
     * onRefreshed fires once, with false only when the fetch failed.
     */
    public interface RefreshCallback {

        void onStarted ();

        void onRefreshed (boolean success);
    }
}
