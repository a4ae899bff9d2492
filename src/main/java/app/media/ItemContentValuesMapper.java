/*
 * Fills a StorageRecord's fields from a synced MediaItem2 or a downloaded Item. It looks up each
 * field's index by column name before every put. createMessage keeps the existing item's content
 * path and any local thumbnail and preview paths, otherwise writes the server thumbnail URLs, and
 * returns a PlaybackUrl built from the payload. onItemChanged and onItemDownloaded both gather
 * values and run the same sequence of put helpers; onItemDownloaded passes no existing record, so
 * every record it fills is treated as new. The two Size values taken from the MediaStore2 at
 * construction go to ThumbnailUtils for every thumbnail URL and etag computation.
 */
package app.media;

import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtils;
import com.gallavio.util.ThumbnailUtils;

import java.util.List;

/**
 * Responsible for converting item objects (MediaItem2, Item)
 * into StorageRecord field updates.
 */
public class ItemContentValuesMapper implements FolderItemHandler {
    /**
     * Turns a folder guid into a local folder id; may be null, in which case parent_folder_id is
     * set to -1.
     */
    private final FolderSourceStore folderMapper;
    /**
     * Private and shared storage of the MediaStore2, passed together to ThumbnailUtils on each
     * thumbnail lookup.
     */
    protected final Size localUrlResolver;
    protected final Size remoteUrlResolver;

    public ItemContentValuesMapper(FolderSourceStore folderMapper, MediaStore2 mediaStore) {
        this.folderMapper = folderMapper;
        this.localUrlResolver = mediaStore.getPrivateStorage();
        this.remoteUrlResolver = mediaStore.getStorage();
    }

    /**
     * existingItem is null for a new item. Its columns are read with indexes taken from
     * itemRecord, so the code relies on both records sharing one field layout.
     */
    @Override
    public PlaybackUrl createMessage(StorageRecord itemRecord,  StorageRecord existingItem, ExtendedSyncItem syncItem) {
        MediaItem2 picture = syncItem.getPayload();

        // Built from the payload before any field is written and returned as is; the record
        // updates below do not affect it.
        PlaybackUrl playbackUrl = PlaybackUrl.fromRecord(picture);

        // The download URL may require us to use an additional source prefix
        String downloadUrl = StringUtils.concatNonEmpty(picture.getSource(), picture.getUrl());

        // Build the thumbnails urls from the thumbnails data passed from the server
        String videoThumb[] = getThumbnailUrlsFor(picture.getThumbnails(), picture.getSource());

        final String thumbnailPathKey = "thumbnail_path";
        final String previewPathKey = "preview_path";

        final int pathColumnIndex = itemRecord.getFieldIndex("item_uri");

        // A new item gets a null item_uri; an existing one has its stored value copied back, so
        // this sync never changes it.
        final String contentPath = existingItem == null ? null : existingItem.getString(pathColumnIndex);
        itemRecord.put(pathColumnIndex, contentPath);

        // Do not overwrite local thumbnail path
        final int thumbnailColumnIndex = itemRecord.getFieldIndex(thumbnailPathKey);
        String thumbnailPath = existingItem == null ? null : existingItem.getString(thumbnailColumnIndex);
        
        if (!isLocalPath(thumbnailPath)) {
            if (videoThumb[0] != null) {
                itemRecord.put(thumbnailColumnIndex, videoThumb[0]);
            } else {
                itemRecord.put(thumbnailColumnIndex, "");
            }
        }

        final int previewColumnIndex = itemRecord.getFieldIndex(previewPathKey);
        // The same variable is reused for the preview path, so the same local-path rule applies to
        // preview_path, this time using index 1 of the URL array.
        thumbnailPath = existingItem == null ? null : existingItem.getString(previewColumnIndex);

        if (!isLocalPath(thumbnailPath)) {
            if (videoThumb[1] != null) {
                itemRecord.put(previewColumnIndex, videoThumb[1]);
            } else {
                itemRecord.put(previewColumnIndex, "");
            }
        }

        // Update the item URL
        final int urlColumnIndex = itemRecord.getFieldIndex("item_remote_url");
        itemRecord.put(urlColumnIndex, downloadUrl);
        return playbackUrl;
    }

    /**
     * Values are read from the payload first, then written by the helpers. Size and the four dates
     * are unboxed with longValue(), so each must be present in the payload. On an update, the
     * stored sync flags and local paths are kept unless an etag change clears a path.
     */
    @Override
    public void onItemChanged(StorageRecord record, StorageRecord existingItem, ExtendedSyncItem syncItem) {
        

        MediaItem2 picture = syncItem.getPayload();

        String name = picture.getName();
        String tag = picture.getTag();
        long size = picture.getSize().longValue();

        String guid = syncItem.getGuid();

        // The download URL may require us to use an additional source prefix
        String downloadUrl = StringUtils.concatNonEmpty(picture.getSource(), picture.getUrl());

        // Build the thumbnails urls from the thumbnails data passed from the server
        String[] allThumbnails = getThumbnailUrls(picture.getThumbnails());
        // allThumbnails holds the thumbnail and preview etags at indexes 0 and 1 for change
        // detection; videoThumbnails holds their URLs with the source prefix applied.
        String[] videoThumbnails = getThumbnailUrlsFor(picture.getThumbnails(), picture.getSource());

        String etag = picture.getEtag();
        long creationDate = picture.getCreationDate().longValue();
        long modificationDate = picture.getModificationDate().longValue();
        long date = picture.getDate().longValue();
        long uploaded = picture.getUploaded().longValue();


        String status = picture.getStatus();
        // The export list and the shared flag are packed into the single string stored in the
        // exported column.
        String exported = ExportsInfoCodec.encodeExportsInfo(picture.getExported(), picture.isShared());

        // A server guid; putFolderFields converts it to a local id through folderMapper.
        String folderId = picture.getFolder();
        String originalName = picture.getOriginName();
        String mediaType = picture.getMediaType();
        
        boolean favorite = picture.isFavorite();
        String owner = picture.getUserId();

        putBasicFields(record, name, tag, size, guid);
        putSyncFlags(record, existingItem);
        putEtagFlags(record, existingItem, size, etag, allThumbnails);
        putRemoteUrls(record, downloadUrl, videoThumbnails);
        putDates(record, creationDate, modificationDate, date, uploaded);
        putUploadStatus(record, status);
        putFolderFields(record, exported, folderId, originalName, mediaType, favorite, owner);
        putClientPropertiesJson(record, picture.getClientProperties());
    }

    private void putBasicFields(StorageRecord record, String name, String tag, long size, String guid) {
        record.put(record.getFieldIndex("name"), name);
        
        // A null guid leaves the guid column untouched, so an update without a guid keeps the
        // stored one.
        if (guid != null) {
            record.put(record.getFieldIndex("guid"), guid);
        }
                
        record.put(record.getFieldIndex("mime"), tag);
        record.put(record.getFieldIndex("size"), size);
    }

    private void putSyncFlags(StorageRecord record, StorageRecord existingItem) {
        // Only a new item gets initial flags: synchronized, not deleted, no dirty content and not
        // dirty. For an existing item these columns keep their stored values.
        if (existingItem == null) {
            record.put(record.getFieldIndex("synchronized"), 1L);
            record.put(record.getFieldIndex("deleted"), 0L);
            record.put(record.getFieldIndex("dirty_content"), 0L);
            record.put(record.getFieldIndex("dirty"), 0L);
        }
    }

    /**
     * Compares the new etags with those stored in existingItem, then stores the new ones.
     * item_remote_dirty becomes 1 when the content must be downloaded again. A local path is
     * emptied when the item is new or its cached thumbnail or preview is stale.
     */
    private void putEtagFlags(StorageRecord record, StorageRecord existingItem, long size, String etag, String[] allThumbnails) {
        String oldEtag = null;
        String oldThumbEtag = null;
        String oldPreviewEtag = null;
        if (existingItem != null) {
            oldEtag = existingItem.getString(record.getFieldIndex("item_etag"));
            oldThumbEtag = existingItem.getString(record.getFieldIndex("thumbnail_etag"));
            oldPreviewEtag = existingItem.getString(record.getFieldIndex("preview_etag"));
        }

        String thumbEtag = allThumbnails[0];
        String previewEtag = allThumbnails[1];
        
        // Compute if the item must be downloaded comparing the etag or the size with
        // the previous one.
        long remoteDirty = 1L;
        // With both etags known, dirty only if they differ. Otherwise an existing item falls back
        // to size: old 1000 and new 1200 gives 1, and an unknown old size counts as unchanged. A
        // new item is never marked dirty.
        if (etag != null && oldEtag != null) {
            if (etag.equals(oldEtag)) {
                remoteDirty = 0L;
            }
        } else if (existingItem != null) {
            Long oldSize = existingItem.getLong(record.getFieldIndex("size"));
            if (oldSize == null || oldSize.longValue() == size) {
                remoteDirty = 0L;
            }
        } else {
            remoteDirty = 0L;
        }
        
        boolean localThumbDirty = false;
        boolean localPreviewDirty = false;
        // Compute if the thumbnails must be downloaded comparing the etag with
        // the previous one
        if (thumbEtag != null && oldThumbEtag != null) {
            if (!thumbEtag.equals(oldThumbEtag)) {
                localThumbDirty = true;
            }
        } 
        if (previewEtag != null && oldPreviewEtag != null) {
            if (!previewEtag.equals(oldPreviewEtag)) {
                localPreviewDirty = true;
            }
        } 

        // New etags are stored even when null. A missing item etag therefore clears the stored
        // one, and the next sync falls back to the size check.
        record.put(record.getFieldIndex("item_etag"), etag);
        
        record.put(record.getFieldIndex("thumbnail_etag"), thumbEtag);
        record.put(record.getFieldIndex("preview_etag"), previewEtag);

        record.put(record.getFieldIndex("item_remote_dirty"), remoteDirty);
        if (existingItem == null) {
            // If the item did not exist, there is no thumbnail, the
            // local path must be empty.

            record.put(record.getFieldIndex("item_path"), "");
            record.put(record.getFieldIndex("thumbnail_path"), "");
            record.put(record.getFieldIndex("preview_path"), "");

        } else if (localThumbDirty) {
            // The thumbnail must be re-cached so we empty the local path
            record.put(record.getFieldIndex("thumbnail_path"), "");
            
        }
        // Checked apart from the thumbnail branch above, so both paths can be cleared in the same
        // pass.
        if (existingItem != null && localPreviewDirty) {
            record.put(record.getFieldIndex("preview_path"), "");
        }

    }

    private void putDates(StorageRecord record, long creationDate, long modificationDate, long date, long uploaded) {
        
        
        record.put(record.getFieldIndex("creation_date"), creationDate);
        record.put(record.getFieldIndex("modification_date"), modificationDate);
        // The payload's date feeds both last_modified and remote_last_update.
        record.put(record.getFieldIndex("last_modified"), date);
        record.put(record.getFieldIndex("remote_last_update"), date);
        record.put(record.getFieldIndex("uploaded"), uploaded);
        
    }

    private void putRemoteUrls(StorageRecord record, String downloadUrl, String[] videoThumbnails) {
        
        record.put(record.getFieldIndex("item_remote_url"), downloadUrl);
        
        // Thumbnail URLs are written as given, null included, whereas createMessage writes an
        // empty string when there is no URL.
        record.put(record.getFieldIndex("thumbnail_remote_url"), videoThumbnails[0]);
        record.put(record.getFieldIndex("preview_remote_url"), videoThumbnails[1]);
        
    }

    private void putUploadStatus(StorageRecord record, String status) {
        
        long uploadContentStatus = 0;
        
        // A null, empty or "U" status maps to 2. An unrecognized letter leaves the stored status
        // as it is.
        if (StringUtils.isBlank(status) || "U".equals(status)) {
            uploadContentStatus = 2L;
        } else if ("V".equals(status)) {
            uploadContentStatus = 4L;
        } else if ("A".equals(status)) {
            uploadContentStatus = 8L;
        } else if ("C".equals(status)) {
            uploadContentStatus = 6L;
        } else if ("I".equals(status)) {
            uploadContentStatus = 5L;
        } else if ("F".equals(status)) {
            uploadContentStatus = 9L;
        } else {
            return;
        }
        
        record.put(record.getFieldIndex("upload_content_status"), uploadContentStatus);
        
    }

    private void putFolderFields(StorageRecord record, String exported, String folderId, String originalName,
                                 String mediaType, boolean favorite, String owner) {
        

        
        record.put(record.getFieldIndex("exported"), exported);
        
        // Without a folder guid or a folderMapper, the item gets -1 as its parent folder id.
        if (StringUtils.isNotBlank(folderId) && folderMapper != null) {
            record.put(record.getFieldIndex("parent_folder_id"), folderMapper.getIdByGuid(folderId));
        } else {
            record.put(record.getFieldIndex("parent_folder_id"), -1L);
        }

        // Like favorite and owner below, a record definition without this column makes the put
        // throw, and the value is dropped silently.
        try {
            record.put(record.getFieldIndex("origin"), originalName);
        } catch (IllegalArgumentException iae) {
        }

        
        record.put(record.getFieldIndex("media_type"), mediaType);
        
        long fav = favorite ? 1L : 0L;
        try {
            
            record.put(record.getFieldIndex("favorite"), fav);
            
        } catch (IllegalArgumentException iae) {
            // Ignore it, the field may be missing in the definition of the record
        }

        try {
            record.put(record.getFieldIndex("owner"), owner);
            
        } catch (IllegalArgumentException iae) {
            // Ignore it, the field may be missing in the definition of the record
        }
        
    }

    /**
     * Stores the server's JSON array in its string form; a null array leaves the column unchanged.
     */
    private void putClientPropertiesJson(StorageRecord record, com.gallavio.org.json.me.JSONArray jClientProps) {
        
        if (jClientProps != null) {
            try {
                record.put(record.getFieldIndex("client_properties"), jClientProps.toString());
                
            } catch (IllegalArgumentException iae) {
                // Ignore
            }
        }
        
    }
    
    /**
     * Used for downloaded Items. It stores the list's toString() form, so the stored text depends
     * on how ClientProperty renders itself.
     */
    private void putClientProperties(StorageRecord record, List<ClientProperty> clientProperties) {

        
        if (clientProperties != null) {
            try {
                record.put(record.getFieldIndex("client_properties"), clientProperties.toString());
                
            } catch (IllegalArgumentException iae) {
                // Ignore
            }
        }
        
    }
    
    /**
     * Returns the thumbnail and preview etags at indexes 0 and 1.
     */
    private String[] getThumbnailUrls(Thumbnail[] allThumbnails) {
        return ThumbnailUtils.getThumbnailEtags(allThumbnails, localUrlResolver, remoteUrlResolver);
    }
    
    /**
     * Returns the thumbnail and preview URLs at indexes 0 and 1, built with sourcePrefix.
     */
    private String[] getThumbnailUrlsFor(Thumbnail[] allThumbnails, String sourcePrefix) {
        return ThumbnailUtils.getThumbnailUrlsForBase(allThumbnails, localUrlResolver, remoteUrlResolver, sourcePrefix);
    }

    private boolean isLocalPath(String path) {
        return (path != null) && (path.startsWith("file://") || path.startsWith("/")); 
    }

    /**
     * Maps an Item fetched from the server into a record treated as new: sync flags are
     * initialized, remote dirty is 0 and all local paths are emptied. The mime column gets null,
     * exported gets an empty string and thumbnail URLs use an empty source prefix.
     */
    @Override
    public void onItemDownloaded(StorageRecord record, Item item) {

        
        String name = item.getName();
        String tag = null; // We do not have the tag in the Item removing it
        long size = item.getSize();

        // String.valueOf never yields null, so unlike in onItemChanged the guid is always written.
        String guid = String.valueOf(item.getGuid());

        String downloadUrl = item.getUrl();

        // Build the thumbnails urls from the thumbnails data passed from the server
        String[] allThumbnails = getThumbnailUrls(item.getThumbnails());
        String sourcePrefix = "";
        String[] videoThumbnails = getThumbnailUrlsFor(item.getThumbnails(), sourcePrefix);

        String etag = item.getEtag();
        long creationDate = item.getCreationdate();
        long modificationDate = item.getModificationdate();
        long date = item.getDate();
        long uploaded = item.getUploadeddate();

        String status = item.getStatus();
        String exported = "";

        // Likewise never blank, so putFolderFields always resolves it through folderMapper when
        // one is set.
        String folderId = String.valueOf(item.getFolderId());
        // getOrigin and getMediatype must return objects here, since they are dereferenced
        // directly.
        String originalName = item.getOrigin().getName();
        String mediaType = item.getMediatype().getValue();
        
        boolean favorite = item.isFavorite();
        String owner = item.getUserid();

        putBasicFields(record, name, tag, size, guid);
        putSyncFlags(record, (StorageRecord) null);
        putEtagFlags(record, null, size, etag, allThumbnails);
        putRemoteUrls(record, downloadUrl, videoThumbnails);
        putDates(record, creationDate, modificationDate, date, uploaded);
        putUploadStatus(record, status);
        putFolderFields(record, exported, folderId, originalName, mediaType, favorite, owner);
        putClientProperties(record, item.getClientProperties());
        
    }
}
