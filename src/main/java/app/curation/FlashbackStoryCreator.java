package app.curation;

import com.altarel.IMP.animation.AnimationRequest;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Flashback Story creator with an asynchronous render method.
 */
public interface FlashbackStoryCreator {
    /**
     * Starts rendering and returns at once; the Future can be used to wait for or cancel the
     * render.
     */
    Future<?> renderAsync(AnimationRequest animationRequest, File video, FileErrorCallback callback);
}
