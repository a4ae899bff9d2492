/*
 * Base for configuration steps: subclasses report through canExecute whether they can run. By
 * default execute goes straight to finish, which runs the callback, then turns media off in the
 * configuration and schedules a save.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

/**
 * Encapsulates a configuration action.
 */
public abstract class ConfigAction {

    Controller controller;
    Configuration configuration;
    Callback callback;

    public ConfigAction(Controller controller, Callback callback) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.callback = callback;
    }

    public abstract boolean canExecute();

    public void execute() {
        finish();
    }

    void finish() {
        // The callback runs before the configuration change and the save.
        callback.run();
        configuration.setMediaEnabled(false);
        configuration.scheduleSave();
    }

    public static class Callback {
        Runnable task;

        public Callback(Runnable task) {
            this.task = task;
        }
        
        protected void run() {
            task.run();
        }
    }
}
