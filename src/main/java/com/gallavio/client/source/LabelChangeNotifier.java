/*
 * Turns every storage callback it receives, whether a field change, an added or updated record, a
 * reset or a batch of table changes, into one identical event posted on the bus.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.ContactItem;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusRegistry;

import java.util.List;

public class LabelChangeNotifier implements ContactItem {

    @Override
    public void onChanged(Object field) {
        notifyChange();
    }

    @Override
    public void onItemAdded(StorageRecord item) {
        notifyChange();
    }

    @Override
    public void onItemUpdated(StorageRecord item) {
        notifyChange();
    }

    @Override
    public void onReset() {
        notifyChange();
    }

    @Override
    public void onTablesChanged(List<Table.TupleOperation> changes) {
        notifyChange();
    }

    /**
     * Each call posts a new message built with no arguments, so the record, field or change list
     * given to the callback is not passed on.
     */
    private void notifyChange() {
        BusRegistry.post(new LabelMembershipBusMessage());
    }
}
