package app.curation;

import java.io.File;

/**
 * Receives the file and the error when a file operation fails.
 */
public interface FileErrorCallback {
    void onFailure(File file, Throwable throwable);
}
