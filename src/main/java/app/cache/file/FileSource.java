/*
 * Describes the generic file media type. Items are mapped with the plain ItemContentValuesMapper,
 * with no type-specific columns, and opened with OpenItemScreenController2. It declares no
 * supported extensions and reports preview, availability and support all as false.
 */
package app.cache.file;

import app.media.ItemContentValuesMapper;
import app.media.MediaTypePlugin;
import com.gallavio.client.controller.OpenItemScreenController2;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.util.MediaStore2;

public abstract class FileSource extends MediaTypePlugin {

    @Override
    public FolderItemHandler createItemMapper(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        // The base mapper alone fills the record for files.
        return new ItemContentValuesMapper(folderSourceStore, mediaStore2);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenItemScreenController2();
    }

    @Override
    public String[] getSupportedMimeTypes() {
        // EMPTY_TYPES is inherited; no extension list of its own is declared here.
        return EMPTY_TYPES;
    }

    @Override
    public String getTypeId() {
        return "file";
    }

    @Override
    public String getTypeLabel() {
        return "files";
    }

    @Override
    public String getDescription() {
        return "files";
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
