/*
 * Describes one media type to the rest of the client: its id and label, the MIME types it accepts,
 * where its files go, how server data maps onto its records and which views display its items.
 * Subclasses supply the abstract members. Several defaults derive from other members, such as the
 * title key from the type label, auto-hide from isHidden and playback from preview support.
 * createThumbnailViews puts the eight thumbnail factories behind one ThumbnailSlots object.
 */
package app.media;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.MediaStore2;

import app.messages.MessageResolver;

import java.io.File;
import java.util.List;

/**
 * Base class for an object able to manage a specific type of media items.
 */
public abstract class MediaTypePlugin implements ItemInfoFactory {
    /**
     * MediaTypePluginRegistry treats a plugin that returns this exact instance from
     * getSupportedMimeTypes as the fallback for any MIME type. A plugin that wants that role must
     * return this array, not a new empty one.
     */
    public static String[] EMPTY_TYPES = new String[0];

    public abstract String getTypeId();
    public abstract String getTypeLabel();

    public String getDescription(){
        return "";
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * Whether the controls over an opened item of this type hide by themselves.
     */
    public boolean isAutoHide() {
        return isHidden();
    }

    /**
     * The message key of the title of the screens that show this type.
     */
    public String getTitleKey() {
        return getTypeLabel();
    }

    /**
     * The MIME type that stands for any item of this type, used when an item's own is unknown.
     */
    public String getMimeType() {
        switch (getTypeId()) {
            case "picture":
                return "image/*";
            case "video":
                return "video/*";
            case "audio":
                return "audio/*";
            default:
                return "*/*";
        }
    }

    public abstract boolean supportsPreview();

    public boolean supportsPlayback() {
        return supportsPreview();
    }
    public abstract boolean isAvailable();
    public abstract boolean isSupported();

    public abstract File getStorageDirectory();

    public abstract String[] getSupportedMimeTypes();

    public boolean canProcessUri(MediaStore2 mediaStore, Uri uri, int size, int quality, ScaleInfo scaleInfo){
        // By default a URI counts as processable when the MediaStore2 reports that it could create
        // a thumbnail from it at the given size and quality.
        return mediaStore.createThumbnail(uri, size, quality, scaleInfo);
    }

    public boolean supportsUpload(MediaStore2 mediaStore, String mimeType, int size, int quality, ScaleInfo scaleInfo, Context ctx) {
        return false;
    }

    public boolean requiresAuth() {
        return false;
    }

    public ItemKeyExtractor createKeyExtractor(Controller controller, Object info) {
        // Null means this type has no key extractor.
        return null;
    }

    public abstract FolderItemHandler createItemMapper(FolderSourceStore folderMapper, MediaStore2 mediaStore2);

    public abstract ThumbnailView createGridThumbnail(ScreenContext context);

    public ThumbnailView createDefaultThumbnail(ScreenContext context) {
        return createPlaceholderThumbnail(context);
    }

    public abstract ThumbnailView createPlaceholderThumbnail(ScreenContext context);
    public abstract ThumbnailView createListThumbnail(ScreenContext context);
    public abstract ThumbnailView createDetailThumbnail(ScreenContext context);
    public abstract ThumbnailView createFullscreenThumbnail(ScreenContext context);

    public abstract ThumbnailView createSmallThumbnail(ScreenContext context);
    public abstract ThumbnailView createTinyThumbnail(ScreenContext context);

    public abstract OpenItemScreenController getActionHandler();

    /**
     * Each slot getter calls its factory method on every request instead of caching a view. Slot
     * order: grid, list, detail, fullscreen, tiny, small, placeholder, default.
     */
    public ThumbnailSlots createThumbnailViews(final ScreenContext context) {
        return new ThumbnailSlots() {
            @Override
            public ThumbnailView getFirstThumbnail() { return createGridThumbnail(context); }
            @Override
            public ThumbnailView getSecondThumbnail() {
                return createListThumbnail(context);
            }
            @Override
            public ThumbnailView getThirdThumbnail() { return createDetailThumbnail(context); }
            @Override
            public ThumbnailView getFourthThumbnail() { return createFullscreenThumbnail(context); }
            @Override
            public ThumbnailView getFifthThumbnail() { return createTinyThumbnail(context); }
            @Override
            public ThumbnailView getSixthThumbnail() {
                return createSmallThumbnail(context);
            }
            @Override
            public ThumbnailView getSeventhThumbnail() { return createPlaceholderThumbnail(context); }
            @Override
            public ThumbnailView getEighthThumbnail() { return createDefaultThumbnail(context); }
        };
    }

    public abstract Object getPayload(StorageRecord item);

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord item, String title, MessageResolver resolver) {
        // By default every type builds its info list with the image tuple builder.
        return FileTupleBuilder.buildImageTuples(item, resolver);
    }

    public Object getExtraData() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public int getSortOrder() {
        return -1;
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract Object getConfig();
}
