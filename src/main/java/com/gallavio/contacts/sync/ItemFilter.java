package com.gallavio.contacts.sync;

import java.util.Vector;

/**
 * Restricts the items of a sync to the properties a store keeps.
 */
public interface ItemFilter {

    /**
     * @return the properties (app.sync.props.Element2) to keep, or null to keep all of them
     */
    Vector getPropertyFilters();
}
