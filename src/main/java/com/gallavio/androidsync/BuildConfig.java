package com.gallavio.androidsync;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

/**
 * Facts about this build of the app.
 */
public final class BuildConfig {

    /**
     * When the app was built: the time its classes were compiled, as the class files record it
     * (the epoch when that time cannot be read).
     */
    public static final Date buildTime = readBuildTime();

    private BuildConfig() {
    }

    private static Date readBuildTime() {
        try {
            URL classFile = BuildConfig.class.getResource("BuildConfig.class");
            return new Date(classFile != null ? classFile.openConnection().getLastModified() : 0L);
        } catch (IOException e) {
            return new Date(0L);
        }
    }
}
