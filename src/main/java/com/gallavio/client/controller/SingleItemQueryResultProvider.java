/*
 * Provides a query result that covers a single item. It opens the data table of the item's source
 * and returns a cursor filtered to that item's id. When it is written to a Parcel, the parent's
 * state comes first, followed by the item id and the source id, and the Parcel constructor reads
 * them back in the same order.
 */
package com.gallavio.client.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;

public class SingleItemQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator<SingleItemQueryResultProvider> CREATOR =
            new Parcelable.Creator<SingleItemQueryResultProvider>() {
                @Override
                public SingleItemQueryResultProvider createFromParcel(Parcel in) {
                    return new SingleItemQueryResultProvider(in);
                }

                @Override
                public SingleItemQueryResultProvider[] newArray(int size) {
                    return new SingleItemQueryResultProvider[size];
                }
            };
    private final long itemId;
    private final int sourceId;

    public SingleItemQueryResultProvider(ItemInfo itemInfo) {
        // The source id is taken from the item's refreshable plugin.
        this(itemInfo.itemId, itemInfo.refreshablePlugin.getId());
    }

    public SingleItemQueryResultProvider(long itemId, int sourceId) {
        this.itemId = itemId;
        this.sourceId = sourceId;
    }

    @Override
    public RecordCursor createCursor(Object queryDefinition) {
        // Any failure while getting, opening or querying the table is swallowed, and null is
        // returned instead of a cursor.
        try {
            Table table = Controller.getInstance().getContentStore().getMetadata(sourceId).getDataTable();
            table.open();

            return table.query(table.createIdFilter(itemId));
        }
        catch(Exception ex) {
        }

        return null;
    }

    @Override
    protected MediaDataSource convertItem(Object item) {
        // Returns null for every item, so no item is converted here.
        return null;
    }

    @Override
    public Long getParentId() {
        // The single item's id also serves as the parent id.
        return itemId;
    }

//////////////////////////////// PARCEL //////////////////////////////////


    SingleItemQueryResultProvider(Parcel parcel) {
        super(parcel);
        // These reads must match writeToParcel, with the long item id first and the int source id
        // second, after the parent's state.
        itemId = parcel.readLong();
        sourceId = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(itemId);
        out.writeInt(sourceId);
    }
}
