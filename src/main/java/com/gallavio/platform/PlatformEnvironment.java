package com.gallavio.platform;

/**
 * Supplies the FileProvider authority, device manufacturer and cache directory path.
 */
public interface PlatformEnvironment {
    String getFileProviderAuthority();
    String getManufacturer();
    String getCacheDirPath();
}
