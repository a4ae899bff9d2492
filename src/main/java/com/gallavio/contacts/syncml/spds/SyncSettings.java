package com.gallavio.contacts.syncml.spds;

/**
 * The description of this device that a SyncML session sends to the server (its DevInf) and the
 * limits it keeps to: the largest message and object it handles, how many items it sends or
 * receives in one message and whether messages are WBXML encoded.
 */
public class SyncSettings implements DeviceConfig, SyncSourceStorage {

    private String deviceId;
    private String manufacturer;
    private String model;
    private String osVersion;
    private String clientVersion;
    private String fingerprint;
    private int maxObjectSize = 0;
    private int maxMessageSize = 64 * 1024;
    private int maxDownloadLimit = 100;
    private int maxUploadLimit = 100;
    private boolean supportsLargeObjects;
    private boolean supportsNumberOfChanges;
    private boolean supportsUtc;
    private boolean useWbxml;

    public SyncSettings() {
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * @return the largest object, in bytes, this device accepts in one piece; 0 for no limit
     */
    public int getMaxObjectSize() {
        return maxObjectSize;
    }

    public void setMaxObjectSize(int maxObjectSize) {
        this.maxObjectSize = maxObjectSize;
    }

    /**
     * @return the largest message, in bytes, this device accepts
     */
    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * @return how many items the server may send in one message
     */
    public int getMaxDownloadLimit() {
        return maxDownloadLimit;
    }

    public void setMaxDownloadLimit(int maxDownloadLimit) {
        this.maxDownloadLimit = maxDownloadLimit;
    }

    /**
     * @return how many items this device sends in one message
     */
    public int getMaxUploadLimit() {
        return maxUploadLimit;
    }

    public void setMaxUploadLimit(int maxUploadLimit) {
        this.maxUploadLimit = maxUploadLimit;
    }

    public boolean isSupportsLargeObjects() {
        return supportsLargeObjects;
    }

    public void setSupportsLargeObjects(boolean supportsLargeObjects) {
        this.supportsLargeObjects = supportsLargeObjects;
    }

    public boolean isSupportsNumberOfChanges() {
        return supportsNumberOfChanges;
    }

    public void setSupportsNumberOfChanges(boolean supportsNumberOfChanges) {
        this.supportsNumberOfChanges = supportsNumberOfChanges;
    }

    public boolean isSupportsUtc() {
        return supportsUtc;
    }

    public void setSupportsUtc(boolean supportsUtc) {
        this.supportsUtc = supportsUtc;
    }

    public boolean isUseWbxml() {
        return useWbxml;
    }

    public void setUseWbxml(boolean useWbxml) {
        this.useWbxml = useWbxml;
    }
}
