package com.gallavio.util.smsbackup;

import java.io.Serializable;

/**
 * An installed application, as kept in an application list backup: two entries are equal when
 * they name the same package.
 */
public class AppEntry implements Serializable {

    private final String packageName;
    private final String applicationName;

    public AppEntry(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppEntry)) {
            return false;
        }
        AppEntry other = (AppEntry) o;
        return packageName == null ? other.packageName == null : packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
