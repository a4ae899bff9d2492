/*
 * Describes the picture media type. Synced items are mapped by PictureTupleFiller, which adds exif
 * and thumbnail aspect-ratio columns, and are opened with the picture screen controller. Its
 * detail list is built by FileTupleBuilder.buildFullTuples from the stored record and the remote
 * base URL. It is the only media type here that reports both preview and availability as true, and
 * it requires authentication.
 */
package app.cache.picture;

import app.media.MediaTypePlugin;
import app.messages.MessageResolver;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.MediaStore2;

import java.util.List;

public abstract class PictureSource extends MediaTypePlugin {

    /**
     * The array is public and returned directly by getSupportedMimeTypes, so every caller shares
     * this one instance.
     */
    public static final String[] extensions = new String[]{
        "gif", "jfif", "jif", "jpe", "jpeg", "jpg", "png", "bmp", "tif", "tiff"
    };

    @Override
    public FolderItemHandler createItemMapper(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        return new PictureTupleFiller(folderSourceStore, mediaStore2);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenPictureScreenController();
    }

    @Override
    public String[] getSupportedMimeTypes() {
        return extensions;
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord record, String baseRemoteUrl, MessageResolver messageResolver) {
        // The full tuple set needs baseRemoteUrl, which the video type's builder call does not
        // take.
        return FileTupleBuilder.buildFullTuples(record, messageResolver, baseRemoteUrl);
    }

    @Override
    public String getTypeId() {
        return "picture";
    }

    @Override
    public String getLabel() {
        return "image/jpeg";
    }

    @Override
    public String getTypeLabel() {
        return "pictures";
    }

    @Override
    public String getDescription() {
        return "pictures";
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }
}
