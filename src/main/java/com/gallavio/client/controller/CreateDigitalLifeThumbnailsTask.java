package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.ScaleResolver;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

/**
 * Updates the preview and thumbnail paths of a single media item, using the
 * scales resolved by the metadata source.
 */
public class CreateDigitalLifeThumbnailsTask {

    private final SourceContext metadataSource;
    private StorageRecord mediaItem;
    private Table table;
    private boolean fullSize;

    public CreateDigitalLifeThumbnailsTask(Table table, StorageRecord item, SourceContext metadataSource, boolean fullSize) {
        this.table = table;
        this.mediaItem = item;
        this.metadataSource = metadataSource;
        this.fullSize = fullSize;
    }

    private void setPreviewPath(StorageRecord item, ScaleInfo info) {
        // An empty scale name leaves the existing path unchanged.
        if ( StringUtils.isNotBlank( info.getName() ) ) {
            item.setValue( item.getColumnIndex( "preview_path" ), info.getName() );
        }
    }

    private void setThumbnailPath(StorageRecord item, ScaleInfo info) {
        if ( StringUtils.isNotBlank( info.getName() ) ) {
            item.setValue( item.getColumnIndex( "thumbnail_path" ), info.getName() );
            // The aspect ratio is written only on tables that have that column.
            if ( item.hasColumn( "thumbnail_aspect_ratio" ) ) {
                item.setValue( item.getColumnIndex( "thumbnail_aspect_ratio" ), info.getPercent() );
            }
        }
    }

    /**
     * Updates the item metadata adding the path to the generated preview
     * and saves that path into the stored item.
     *
     */
    public void updatePreviewMetadata() {
        try {
            String previewPath = mediaItem.getValueAsString( mediaItem.getColumnIndex( "preview_path" ) );
            ScaleInfo previewRef = new ScaleInfo( previewPath );

            // A null result from a source that is not a ScaleResolver causes an NPE inside
            // setPreviewPath; the catch only logs it and nothing is saved.
            ScaleInfo result = generatePreview(
                    mediaItem, previewRef);

            // The in-memory item and a record of the stored item's key get the same path, and only
            // that record's path is saved: a whole stored row saved here would put back the values
            // it held over what another thread (the item's upload) wrote to the row meanwhile.
            StorageRecord item = table.newRecord( mediaItem.getId() );

            setPreviewPath( mediaItem, result );
            setPreviewPath( item, result );

            MediaMetadataUtils.saveItem( item, table );

        } catch (Exception e) {
            AppLogger.debug( "CreateDigitalLifeThumbnailsTask" , () -> "Failed to update media metadata", e );
        }
    }

    /**
     * This mirrors updatePreviewMetadata but for the thumbnail path and aspect ratio, and errors
     * are only logged.
     */
    public void updateThumbnailMetadata() {
        try {
            String thumbnailPath = mediaItem.getValueAsString( mediaItem.getColumnIndex( "thumbnail_path" ) );
            ScaleInfo thumbnailRef = new ScaleInfo( thumbnailPath );

            ScaleInfo result = generateThumbnail(
                    mediaItem, thumbnailRef);

            StorageRecord item = table.newRecord( mediaItem.getId() );

            setThumbnailPath( mediaItem, result );
            setThumbnailPath( item, result );

            MediaMetadataUtils.saveItem( item, table );

        } catch (Exception e) {
            AppLogger.debug( "CreateDigitalLifeThumbnailsTask" , () -> "Failed to update media metadata", e );
        }
    }

    protected ScaleInfo generatePreview(StorageRecord mediaItem, ScaleInfo previewInfo) {
        if (this.metadataSource instanceof ScaleResolver) {
            return ((ScaleResolver)this.metadataSource).resolveDefaultScale(mediaItem, fullSize, previewInfo);
        }
        return null;
    }

    protected ScaleInfo generateThumbnail(StorageRecord mediaItem, ScaleInfo thumbInfo) {
        if (this.metadataSource instanceof ScaleResolver) {
            return ((ScaleResolver)this.metadataSource).resolveScale(mediaItem, fullSize, thumbInfo);
        }
        return null;
    }
}
