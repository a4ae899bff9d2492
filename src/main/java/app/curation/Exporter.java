package app.curation;

import com.altarel.IMP.animation.AnimationRequest;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Renders an animation into a file away from the caller's thread.
 */
public interface Exporter {
    /**
     * Starts the export; the callback is called when it ends, with a null error on success.
     *
     * @return the running export
     */
    public Future<?> renderAsync(AnimationRequest animationRequest, File outputFile, FileErrorCallback callback);
}
