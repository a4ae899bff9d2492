/*
 * Observer that turns events reported through the TableBusProxy base into FoldersBusMessage
 * objects carrying table, event code, record and parameter; the context argument goes unused.
 */
package com.gallavio.client.source;

import app.db.SourceContext;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

public class FoldersBusProxy extends TableBusProxy {

    public FoldersBusProxy(Table table) {
        super(null, table);
    }

    @Override
    protected MetadataMessage createMessage(SourceContext ctx, Table table, int what,
            StorageRecord rec, Object param) {
        return new FoldersBusMessage(table, what, rec, param);
    }

    @Override
    protected String getProxyName() {
        return "FoldersBusProxy";
    }

}
