/*
 * Wires the folder data together: a FolderSourceStore for rows, a FolderSyncSource whose
 * SourceConfig is restored from bytes kept in the Configuration, and a FoldersBusProxy observing
 * the table. storeSourceConfig writes the config back so the next construction can reload it, and
 * resetSource resets the sync anchor and clears the stored rows.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media2.FolderContentsQuery;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SyncAnchor;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FoldersSource {

    private final FolderSourceStore folderStore;
    private final SyncSource syncSource;
    private final Configuration config;

    public FolderContentsQuery createProxy() {
        return new FolderContentsQuery(getTable());
    }

    public FolderSourceStore getStore() {
        return folderStore;
    }

    public Table getTable() {
        return folderStore.getTable2();
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Order matters: config must be set before createSyncSource, because loadSourceConfig reads
     * this.config, and folderStore must exist before getTable is called.
     */
    public FoldersSource(Controller controller) {
        folderStore = new FolderSourceStore();
        config = controller.getConfiguration();
        syncSource = createSyncSource(folderStore, controller);

        FoldersBusProxy foldersBusProxy = new FoldersBusProxy(getTable());
        getTable().addObserver(foldersBusProxy);
    }

    public void resetSource() {
        getSyncSource().getSyncAnchor().reset();
        clearTable(folderStore.getTable2());
    }

    /**
     * Serializes the current SourceConfig into a byte array stored under SYNCSOURCE_CONFIG, then
     * schedules a save; errors are logged, not thrown.
     */
    public void storeSourceConfig() {
        try {
            ByteArrayOutputStream byteOS = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(byteOS);
            getSyncSource().getConfig().serialize(dos);
            config.setBytesValue(SYNCSOURCE_CONFIG, byteOS.toByteArray());
            config.scheduleSave();
            dos.close();
        } catch (Exception e) {
            AppLogger.error("FoldersPlugin", "Exception while storing folders source config", e);
        }
    }

    /**
     * Sets defaults and a fresh anchor, then loadSourceConfig may overwrite them from saved bytes
     * before the sync source is built.
     */
    protected SyncSource createSyncSource(FolderSourceStore folderStore, Controller controller) {
        SourceConfig config = new SourceConfig("folders", "application/*", "folder");
        config.setEncoding("none");
        config.setSyncMode(204);
        SyncAnchor anchor = new SyncAnchor();
        config.setSyncAnchor(anchor);
        loadSourceConfig(config);
        return new FolderSyncSource(config, folderStore, controller);
    }

    /**
     * No saved bytes leaves the defaults untouched; a failing deserialize is logged and the config
     * keeps whatever state it reached.
     */
    protected void loadSourceConfig(SourceConfig config) {
        byte[] byteConfig = this.config.getBytes(SYNCSOURCE_CONFIG, (byte[]) null);
        if (byteConfig != null) {
            ByteArrayInputStream byteIS = new ByteArrayInputStream(byteConfig);
            DataInputStream dos = new DataInputStream(byteIS);
            try {
                config.deserialize(dos);
                dos.close();
            } catch (Exception e) {
                AppLogger.error("FoldersPlugin", "Exception while initializating folders source config", e);
            }
        }
    }

    /**
     * The table is closed even when clear fails; errors on close are ignored.
     */
    private void clearTable(Table table) {
        try {
            table.open();
            table.clear();
        } catch (Exception ex) {
            AppLogger.error("FoldersPlugin", "Cannot reset table: " + table.getName(), ex);
        } finally {

            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }

    private static final String SYNCSOURCE_CONFIG = "FOLDERS_SOURCE_CONFIG";
}
