/*
 * Table observer that turns table changes into MetadataBusMessage objects. Single changes go
 * through the base class, while a bulk change is gathered into one
 * MetadataMultipleOperationsBusMessage posted on the EventBus.
 */
package com.gallavio.client.source;

import app.db.SourceContext;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MetadataBusProxy extends TableBusProxy{

    public MetadataBusProxy (SourceContext bus, Table table) {
        super(bus, table);
    }
    
    /**
     * Unlike the base class, which posts one message per operation through BusRegistry, this posts
     * a single combined message. Inserts and updates carry the record, deletes carry only the key,
     * and unknown types are dropped.
     */
    @Override
    public void dispatchBulk(List<Table.TupleOperation> operations) {
        List<MetadataBusMessage> messages = new ArrayList<MetadataBusMessage>();
        for(Table.TupleOperation op : operations){
            StorageRecord t = op.getRecord();
            Object id = op.getKey();
            switch (op.getType()) {
                case 0:
                    messages.add(new MetadataBusMessage(table, bus, 0, t, null));
                    break;

                case 2:
                    messages.add(new MetadataBusMessage(table, bus, 2, null, id));
                    break;

                case 1:
                    messages.add(new MetadataBusMessage(table, bus, 1, t, null));
                    break;
                default:
                //ignore
            }
        }
        // An empty batch, or one made only of unknown types, posts nothing.
        if(messages.size() > 0){
             EventBus.getInstance().post(new MetadataMultipleOperationsBusMessage(table, bus, messages));
        }
    }

    @Override
    protected MetadataMessage createMessage(SourceContext bus, Table table, int operation,
                                        StorageRecord record, Object id) {
        return new MetadataBusMessage(table, bus, operation, record, id);
    }

    @Override
    protected String getProxyName() {
        return "MetadataBusProxy";
    }


}
