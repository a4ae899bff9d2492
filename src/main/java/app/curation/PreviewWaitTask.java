/*
 * Runs on a worker thread: stops a player that is not stopped, waits up to 500 ms, then posts a
 * PreviewStartTask if the player stopped, the handler exists and the player is not cancelled.
 */
package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

class PreviewWaitTask implements Runnable {

    final FeaturedTracksController controller;
    final MediaItem item;

    PreviewWaitTask(FeaturedTracksController controller, MediaItem item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void run() {
        boolean shouldStart = true;
        if (controller.previewPlayer != null && !controller.previewPlayer.isStopped()) {
            controller.previewPlayer.stop();
            // A timed-out wait leaves shouldStart false, so no start is posted.
            shouldStart = controller.previewPlayer.waitUntilStopped(500);
        }
        if (shouldStart && controller.handler != null) {
            if (controller.previewPlayer != null && !controller.previewPlayer.isCancelled()) {
                controller.handler.post(new PreviewStartTask(this));
            }
        }
    }
}
