package app.curation;

import java.io.File;

/**
 * Receives the file when a file operation finishes, with the error when it failed (null on success).
 */
public interface FileErrorCallback {
    void onFinished(File file, Throwable throwable);
}
