/*
 * Describes the video media type. Synced items are mapped by VideoTupleFiller, which adds
 * duration, transcoding status and thumbnail aspect ratio, and are opened with the video screen
 * controller. Detail tuples come from FileTupleBuilder.buildVideoTuples, which is given the record
 * and message resolver but not the remote base URL. The type reports itself as enabled yet hidden,
 * supported but not available, without preview, and requiring authentication.
 */
package app.cache.video;

import app.media.MediaTypePlugin;
import app.messages.MessageResolver;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenVideoScreenController;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.MediaStore2;

import java.util.List;

public abstract class VideoSource extends MediaTypePlugin {

    /**
     * The array is public and returned as is by getSupportedMimeTypes, so a change to it affects
     * every caller.
     */
    public static final String[] extensions = new String[] {
            "3g2",
            "3gp",
            "3gpp",
            "asf",
            "avi",
            "flv",
            "m4u",
            "m4v",
            "mov",
            "movie",
            "mp2",
            "mp4",
            "mpa",
            "mpe",
            "mpeg",
            "mpg",
            "wmv",
            "mkv",
    };

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public FolderItemHandler createItemMapper(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        return new VideoTupleFiller(folderSourceStore, mediaStore2);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenVideoScreenController();
    }

    @Override
    public String[] getSupportedMimeTypes() {
        return extensions;
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord record, String baseRemoteUrl, MessageResolver messageResolver) {
        return FileTupleBuilder.buildVideoTuples(record, messageResolver);
    }

    @Override
    public String getTypeId() {
        return "video";
    }

    @Override
    public String getLabel() {
        return "video/mp4";
    }

    @Override
    public String getTypeLabel() {
        return "videos";
    }

    @Override
    public String getDescription() {
        return "videos";
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
