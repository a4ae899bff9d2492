/*
 * Mutable set of scan settings passed to a scan. Every flag defaults to false and the import mode
 * defaults to ImportMode.None.INSTANCE.
 */
package com.gallavio.client.source.scanner;

/**
 * Set of options used when scanning a source.
 */
public class MediaScannerOptions {
    public boolean excludeAllNewItems = false;
    public boolean checkMetadataIntegrity = false;
    public ImportMode importMode = ImportMode.None.INSTANCE;
    public boolean checkExcludedMetadataIntegrity = false;
    public boolean isEnabled = false;

    @Override
    public String toString() {
        // isEnabled is not included in this text.
        return "MediaScannerOptions [" +
                "excludeAllNewItems=" + excludeAllNewItems +
                ",checkMetadataIntegrity=" + checkMetadataIntegrity +
                ",importMode=" + importMode +
                ",checkExcludedMetadataIntegrity=" + checkExcludedMetadataIntegrity +
                "]";
    }
}
