package data.local.services;

import app.store.Store;

/**
 * Gives access to the app's local key/value data.
 */
public interface DataService {

    Store getStore();
}
