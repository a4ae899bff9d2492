/*
 * Runs on the controller's handler after PreviewWaitTask, asking the controller to resolve and
 * play the wait task's item and printing any exception.
 */
package app.curation;

class PreviewStartTask implements Runnable {

    final PreviewWaitTask waitTask;

    PreviewStartTask(PreviewWaitTask task) {
        this.waitTask = task;
    }

    @Override
    public void run() {
        try {
            waitTask.controller.preparePreviewUrl(waitTask.item);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
