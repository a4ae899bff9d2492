package com.gallavio.contacts.syncml.spds;

import app.sync.props.SyncMessage;
import com.gallavio.sync.SourceConfig;

/**
 * Configuration of the contacts source: the SourceConfig with a SyncML anchor, the description of
 * the items exchanged (their MIME type and version, the remote database and the property
 * filters) and the figures of the source.
 */
public class ContactSourceConfig extends SourceConfig {

    private final String remoteUri;
    private final SyncMessage syncInfo;
    private SyncSourceStats stats;

    public ContactSourceConfig(String name, String type, String remoteUri, SyncMessage syncInfo) {
        super(name, type, remoteUri);
        this.remoteUri = remoteUri;
        this.syncInfo = syncInfo;
        setSyncAnchor(new TimestampAnchor());
    }

    /**
     * @return the name of the database of the server that the source syncs with
     */
    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * The item description built for this source: header URI, input and output content types and
     * the property filters.
     */
    public SyncMessage getSyncInfo() {
        return syncInfo;
    }

    public SyncSourceStats getStats() {
        return stats;
    }

    public void setStats(SyncSourceStats stats) {
        this.stats = stats;
    }
}
