/*
 * Adapts TableObserver callbacks into bus messages. Each callback logs a trace line, builds a
 * message with an operation code (0 insert, 1 update, 2 delete, 3 reset) through createMessage,
 * and posts it via BusRegistry. createMessage and getProxyName throw here, so a subclass such as
 * MetadataBusProxy must override both before any callback is used.
 */
package com.gallavio.client.source;

import app.db.SourceContext;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableObserver;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

import java.util.List;

/**
 * Dispatches Table events on the bus.
 */
public class TableBusProxy implements TableObserver {

    protected SourceContext bus;
    protected Table table;

    public TableBusProxy (SourceContext bus, Table table) {
        this.bus = bus;
        this.table = table;
    }

    @Override
    public void onInserted(StorageRecord t) {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(getProxyName(), "Tuple inserted");
        }
        // The cast needs createMessage to return an object that is also a BusMessage, or a
        // ClassCastException follows.
        BusRegistry.post((BusMessage) createMessage(bus, table, 0, t, null));
    }

    @Override
    public void onUpdated(StorageRecord t) {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(getProxyName(), "Tuple updated");
        }
        BusRegistry.post((BusMessage) createMessage(bus, table, 1, t, null));
    }

    @Override
    public void onDeleted(Object key) {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(getProxyName(), "Tuple deleted");
        }
        BusRegistry.post((BusMessage) createMessage(bus, table, 2, null, key));
    }

    @Override
    public void onReset() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(getProxyName(), "Table reset");
        }
        BusRegistry.post((BusMessage) createMessage(bus, table, 3, null, null));
    }

    /**
     * Replays each operation through the single-event callbacks, so a batch of n known operations
     * posts n messages in list order; resets are not part of bulk handling.
     */
    @Override
    public void dispatchBulk(List<Table.TupleOperation> operations) {
        for(Table.TupleOperation op : operations){
            switch(op.getType()){
                case 0:
                    onInserted(op.getRecord());
                    break;

                case 2:
                    onDeleted(op.getKey());
                    break;

                case 1:
                    onUpdated(op.getRecord());
                    break;
                default:
                    //ignore
            }
        }
    }

    protected MetadataMessage createMessage(SourceContext bus, Table table, int operation,
                                            StorageRecord t, Object id){
        throw null;
    }

    protected String getProxyName(){
        throw null;
    }
}
