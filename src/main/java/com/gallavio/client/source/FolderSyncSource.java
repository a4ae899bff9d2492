/*
 * Receives remote folder items during a sync and mirrors them into the local folders table:
 * addItem inserts a row and gives the item the new row id as its key, updateItem rewrites the row
 * found by that key, and deleteItem removes it. Each FolderSyncItem carries a FolderInfo parsed
 * from JSON, which populateFolderRow copies column by column, linking parents through their guids.
 * No local changes are reported, so data flows only from server to client. When the sync ends, a
 * ParentResolver runs over the folder store with a retriever for the remote folders to settle
 * parents not yet known.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.Table;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.AggressiveItemRetriever;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sapisync.photo.PhotoSyncItem;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncItemHandler;
import com.gallavio.sync.client.ClientSyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Sync source that stores the remote folders in the folders table.
 *
 */
public class FolderSyncSource
        extends ClientSyncSource
        implements MediaSource, SyncItemHandler {


   /**
    * Store and table are taken once in the constructor; every table operation below opens the
    * table first and closes it in a finally block.
    */
   private final FolderSourceStore folderStorage;
   private final Table folderTable;

   private final Controller controller;


   public FolderSyncSource(SourceConfig config, FolderSourceStore folderStore, Controller controller) {
      super(config);
      folderStorage = folderStore;
      folderTable = folderStore.getTable2();

      this.controller = controller;
   }
    /**
     * Populate the values of a {@link StorageRecord} from a {@link FolderSyncItem}.
     * @param ri a remote item
     * @return the storage record
     */
    private StorageRecord populateFolderRow(FolderSyncItem ri, boolean exists) {

        FolderInfo folder = ri.getFolderInfo();
        if (folder == null) {
            AppLogger.error("FolderSyncSource", "Folder not set");
            return null;
        }

        StorageRecord row;
   	    // For an update the item key is the local row id set by addItem, so it must parse as a
   	    // number; a bad key is logged and yields null, and nothing is written.
   	    if (exists) {
            try {
               Long recordId = Long.valueOf(ri.getKey());
               row  = folderTable.getRecordById(recordId);
            } catch (NumberFormatException ex) {
                AppLogger.error("FolderSyncSource", "Invalid format for item key: " + ri.getKey(), ex);
                return null;
            }
        } else {
            row = folderTable.createNewRow();
        }

        // A null row, from createNewRow or from a lookup by id that finds nothing, is returned as
        // is and the caller writes nothing.
        if (row != null) {
    		row.setString(row.getColumnIndex("name"), folder.getName());
    		row.setString(row.getColumnIndex("device_name"), folder.getDeviceName());
    		row.setString(row.getColumnIndex("media_types"), FolderSourceStore.joinNames(folder.getMediaTypes()));
    		row.setString(row.getColumnIndex("status"), folder.getStatus());
    		row.setString(row.getColumnIndex("guid"), folder.getGuid());

    		row.setLong(row.getColumnIndex("last_update"), folder.getLastUpdate());

    		// The type column holds the magic value, 1 for a magic folder and 0 otherwise.
    		row.setLong(row.getColumnIndex("type"), folder.getMagicValue());

    		// Rows written from server data are marked synchronized, clean and not deleted.
    		row.setLong(row.getColumnIndex("synchronized"), 1);
    		row.setLong(row.getColumnIndex("dirty"), 0);
    		row.setLong(row.getColumnIndex("deleted"), 0);

    		// A parent guid is turned into the local row id of the parent folder; with no parent
    		// the column gets -1.
    		if (StringUtils.isNotBlank(folder.getParentId())) {
                    Long parentRecordId = folderStorage.getIdByGuid(folder.getParentId());
                    row.setLong(row.getColumnIndex("parent_id"), parentRecordId);
            } else {
                    row.setLong(row.getColumnIndex("parent_id"),(-1));
            }
        }
        return row;
    }
  

	
	@Override
	protected void prepareSlowSync() throws SyncException {
	}

	@Override
	protected void prepareRefreshFromServer() throws SyncException {
	}
	@Override
	protected void prepareRefreshFromClient() throws SyncException {
	}
	@Override
	protected void prepareFastSync() throws SyncException {
	}

    @Override
    public void endSync() throws SyncException {
        super.endSync();
        // Runs after super.endSync so that parent lookups see every folder stored during this
        // session.
        resolveUnknownParents();
    }
  

	/**
	 * No client side changes are reported.
	 */
    @Override
    public ArrayList<String> getLocalChanges() {
        return new ArrayList<String>();
    }

    @Override
    public int addItem(SyncItem item) throws SyncException {
        int result = 0;
   	    try {
   	        folderTable.open();
   	        
   	        StorageRecord row = populateFolderRow((FolderSyncItem)item, false);
   	        if (row != null) {
   		          folderTable.insert(row);
   		          // The item's key becomes the new row id, the form of key that updateItem and
   		          // deleteItem parse as a number.
   		          item.setKey(row.getId().toString());
   	        }
      	} catch (Exception ex) {
      	    AppLogger.error("FolderSyncSource", "Cannot update folders table", ex);
   	        // Any failure, including the cast to FolderSyncItem, is logged and rethrown as a
   	        // NonBlockingSyncException with code 10.
   	        throw new NonBlockingSyncException(10, "Cannot update metadata table");
      	} finally {
   	        try {
   	            // Errors while closing are ignored so they cannot replace the outcome of the
   	            // insert.
   	            folderTable.close();
   	        } catch (IOException ex) {
   	        }
   	    }

        
        return result;
    }

    @Override
    public int updateItem(SyncItem item) throws SyncException {

        int result = 0;
   	    try {
   	        folderTable.open();
   	        
   	        StorageRecord row = populateFolderRow((FolderSyncItem)item, true);
   	        if (row != null) {
   	           folderTable.update(row);
   	        }
      	} catch (Exception ex) {
   	        AppLogger.error("FolderSyncSource", "Cannot update folders table", ex);
   	        throw new NonBlockingSyncException(10, "Cannot update metadata table");
      	} finally {
   	        try {
   	            folderTable.close();
   	        } catch (IOException ex) {
   	        }
   	    }
        return result;
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        int result = 0;
   	    try {
   	        folderTable.open();
   		    // A non-numeric key throws NumberFormatException, which the catch turns into the same
   		    // NonBlockingSyncException.
   		    folderTable.delete(Long.valueOf(key));
      	} catch (Exception ex) {
  	        AppLogger.error("FolderSyncSource", "Cannot update folders table", ex);
   	        throw new NonBlockingSyncException(10, "Cannot update metadata table");
      	} finally {
   	        try {
   	            folderTable.close();
   	        } catch (IOException ex) {
   	        }
   	    }
        return result;
    }
   
    @Override
    public SyncItem getItemContent(SyncItem item) {
        return null;
    }

    @Override
    public Vector<String> getAllItemsKeys() {
        return null;
    }

    @Override
    public String getThumbnailPath(StorageRecord item) {
        return null;
    }

    @Override
    public String getPreviewPath(StorageRecord item) {
        return null;
    }

    @Override
    public String findLuidByGuid(String key) {
        RecordCursor rsa = null;
        String result = null;
        try {
            folderTable.open();
   	        
            RecordFilter filter = folderTable.createQueryFilter();
            // Matches rows whose guid column equals the key and reads back only _id and guid; only
            // the first match is used, and no match or an IOException gives null.
            filter.addFilter(folderTable.getColumnIndex("guid"), true, 0, key);
   	        filter.setProjection(new String[] {"_id", "guid"});
            rsa  = folderTable.query(filter);
            if (rsa != null && rsa.hasMoreElements()) {
                StorageRecord r = rsa.nextElement();
                result = String.valueOf(r.getId());
            }
        } catch (IOException ex) {
            AppLogger.error("FolderSyncSource", "Cannot retrieve item luid", ex);
        } finally {
            if (rsa != null) {rsa.close();}
            try {
                folderTable.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

   @Override
   public ItemRetriever toSyncItem(SapiClient sapiClient) {
      // Retriever built with the given client and the strings "folder" and "folders".
      return new AggressiveItemRetriever(sapiClient,"folder","folders");
   }

   /**
    * Folders come from no media store, so no store id is tracked.
    */
   @Override
   public Vector<String> getIds() {
      return new Vector<String>();
   }

   @Override
   public ArrayList<String> getNames() {
      return MediaMetadataUtils.getAllGuids(folderTable);
   }

   /**
    * Cancel the sync
    */
    @Override
    public void cancel() {
    }

    @Override
    public PhotoSyncItem createItem(String ruid, String fileExtension, char state, String updated, JSONObject data, String imageUrl) throws JSONException {
        // The ruid becomes the item key and fileExtension its parent key; data is parsed into a
        // FolderInfo, while imageUrl is passed as the type, which FolderSyncItem does not keep.
        return new FolderSyncItem(ruid, fileExtension, state, updated, data, imageUrl);
    }

    /**
     * Resolves the folders whose parent is not known yet.
     */
    private void resolveUnknownParents() {

        if(AppLogger.isLoggable(3)){
            AppLogger.debug("FolderSyncSource", "resolveUnknownParents");
        }

        ParentResolver resolver = new ParentResolver(this.folderStorage);
        
        // The query names the JSON fields "id" and "parentid", the same keys FolderInfo reads, and
        // carries a retriever built from the controller's configuration.
        ParentResolver.ParentQuery query = new ParentResolver.ParentQuery("id", "parentid", toSyncItem(new SapiClient(controller.getConfiguration())));
        resolver.resolveUnknownParents(this.folderStorage, query);
    }
}
