package app.movie;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LocalFile;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stores saved movie files in a given directory under a unique file name.
 */
public class MovieFileStore {
    /**
     * Copy the movie file associated with the passed-in storage item to the given directory and update the
     * item's path and name accordingly.
     *
     * @param item The record associated with the storage item. Nothing is done when <code>null</code>.
     * @param table The item's table
     * @param displayName The name of the movie. Nothing is done when <code>null</code>.
     * @param storageDir The directory the file should be copied to
     * @param mediaStore The media store to be informed about the stored file
     */
    public static void saveMediaFile(StorageRecord item, Table table, String displayName, File storageDir, MediaStore2 mediaStore) {
        // Null record, null name or a record without a path leaves everything unchanged.
        if (item == null) return;
        if (displayName == null) return;

        final String moviePath = MediaMetadataUtils.getItemPath(item);
        if (moviePath == null) return;

        try {
            // The result of mkdirs is ignored; a failure surfaces later as an IOException.
            if (!storageDir.exists()) storageDir.mkdirs();
            final LocalFile srcFile = new LocalFile(moviePath);
            final String storageFilePath = uniqueFilePath(displayName, storageDir);

            // The file is copied first, so a failed copy leaves the record on its old location.
            srcFile.copyTo(storageFilePath);
            item.setField(
                    item.getFieldIndex("item_path"),
                    String.format("%s%s", "file://", storageFilePath)
            );
            item.setField(
                    item.getFieldIndex("name"),
                    new File(storageFilePath).getName()
            );

            MediaMetadataUtils.saveItemToTable(item, table, false);

            // Any I/O failure is silently swallowed.
            mediaStore.deleteFile(storageFilePath);
        } catch (IOException ignored) { }
    }

    private static String uniqueFilePath(String displayName, File storageDir) {
        final int maxFileNameIterations = 10;
        // With the name "My Film!" candidates run My_Film.mp4, My_Film(1).mp4 up to
        // My_Film(9).mp4.
        for (int i = 0; i < maxFileNameIterations; i++) {
            final String displayNameWithIteration = buildFileName(displayName, i);
            final File uniqueFilePath = new File(storageDir, displayNameWithIteration);
            if (!uniqueFilePath.exists()) {
                return uniqueFilePath.getPath();
            }
        }
        // All candidate names are taken: fall back to the name without a counter
        return new File(storageDir, buildFileName(displayName, 0)).getPath();
    }

    private static String buildFileName(String displayName, int iteration) {
        return sanitizeName(displayName) +
                (iteration > 0 ? String.format("(%d)", iteration) : "") +
                '.' +
                getFileExtension();
    }

    private static String sanitizeName(String name) {
        // Forbidden characters are removed first and spaces then become underscores, so "a b.c"
        // gives "a_bc".
        return StringUtils.replaceAllOccurrences(name.trim().replaceAll("[\\\\/:*?,.!%&\"<>|]",""), " ", "_");
    }

    private static String getFileExtension() {
        return "mp4";
    }
}
