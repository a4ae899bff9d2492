/*
 * Holds the Android Context and database name that platform code needs. Both are set once through
 * init and read back through getters that throw IllegalStateException until init has stored a
 * non-null value.
 */
package com.gallavio.platform;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.ViewUtils;

public class PlatformEnvironmentImpl implements PlatformEnvironment {
    private Context context;
    private String dbName;

    public void init(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    @Override
    public String getCacheDirPath() {
        return ViewUtils.getCacheDirPath(getContext());
    }

    /**
     * getCacheDirPath goes through this check too, so it also fails before init.
     */
    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Context is null. Make sure the init method is called first");
        }
        return context;
    }

    public String getDbName() {
        if (dbName == null) {
            throw new IllegalStateException("dbName is null. Make sure the init method is called first");
        }
        return dbName;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getFileProviderAuthority() {
        return "com.example.cloudapp.fileprovider";
    }
}
