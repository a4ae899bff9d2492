package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Configuration of a sync source: its name, the MIME type of its items, the remote URI it syncs
 * with, the sync mode (SyncML codes: 200 two-way, 201 slow, 203 refresh from client, 204 one-way
 * from server, 205 refresh from server), the batch size and the sync anchor. serialize and
 * deserialize store and restore it, anchor included.
 */
public class SourceConfig {

    private String name;
    private String type;
    private String remoteUri;
    private String encoding;
    private int syncMode = 200;
    private int batchSize = 100;
    private SyncAnchor syncAnchor;
    private Object extraConfig;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    /**
     * Settings that only one kind of source uses, for example a SapiSyncConfig.
     */
    public void setExtraConfig(Object extraConfig) {
        this.extraConfig = extraConfig;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(nullToEmpty(name));
        out.writeUTF(nullToEmpty(type));
        out.writeUTF(nullToEmpty(remoteUri));
        out.writeUTF(nullToEmpty(encoding));
        out.writeInt(syncMode);
        out.writeInt(batchSize);
        out.writeUTF(syncAnchor != null ? syncAnchor.getAnchor() : "");
    }

    /**
     * Reads what serialize wrote. The stored anchor is loaded into the anchor set before, if any.
     */
    public void deserialize(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        encoding = emptyToNull(in.readUTF());
        syncMode = in.readInt();
        batchSize = in.readInt();
        String anchor = in.readUTF();
        if (syncAnchor != null && anchor.length() > 0) {
            syncAnchor.setAnchor(anchor);
        }
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    private static String emptyToNull(String value) {
        return value.length() > 0 ? value : null;
    }
}
