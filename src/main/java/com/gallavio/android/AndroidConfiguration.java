package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.platform.PlatformInfo;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.rx.RxConfiguration;

import app.db.SourceRegistry;
import app.core.encoding.Base642;

/**
 * Android specific configuration, stored in the shared preferences.
 *
 */
public class AndroidConfiguration extends Configuration {

    private static final String TAG_LOG = "AndroidConfiguration";

    /** Shared preferences holding the configuration */
    private SharedPreferences preferences = null;
    /** Shared preference editor for preferences fields*/
    private SharedPreferences.Editor preferencesEditor = null;
    private SyncSettings deviceInfo;

    private RxConfiguration rxConfiguration;

    public AndroidConfiguration(Context context, Customization customization, SourceRegistry sourceRegistry) {
        super(customization, sourceRegistry, context);
        preferences = context.getSharedPreferences("fnblPref", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    @Override
    protected boolean isBackgroundSync() {
        // True when called on the main looper's thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public synchronized RxConfiguration getRxConfiguration() {
        if (rxConfiguration == null) {
            // Created lazily under the lock, so all callers share one instance backed by the same
            // preferences.
            rxConfiguration = RxConfiguration.create(preferences);
            rxConfiguration.setEnabled(true);
        }
        return rxConfiguration;
    }

    /**
     * Android specific contact provider ID.
     * @return the provider ID used or null if the native address book is not available or this value is not set on
     * the configuration.
     */
    public String getNativeAddressBookName() {
        return getString("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", null);
    }

    /**
     * Android specific contact account type.
     * @return the  account type used or null if the native address book is not available or this value is not set on
     * the configuration.
     */
    public String getNativeAddressBookType() {
        return getString("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", null);        
    }

    @Override
    protected void putString(String key, String value, boolean notifyCallback) {
        // Without notifyCallback the value stays in the editor until commitChanges or a later
        // committing write.
        preferencesEditor.putString(key, value);
        if (notifyCallback) {
            preferencesEditor.commit();
        }
    }

    @Override
    protected boolean isKeySet(String key) {
        return preferences.contains(key);
    }

    @Override
    protected String getRawValue(String key) {
        return preferences.getString(key, null);
    }

    @Override
    protected String generateDeviceId() {
        StringBuilder value = new StringBuilder();

        // From Android P on, the hardware serial is not read; the ID rests on the Android ID
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            String serialNumber = Build.SERIAL;
            if (StringUtils.isNotBlank(serialNumber)) {
                value.append(serialNumber);
            } else {
                AnalyticsRegistry.monitor.logEvent(Event.HW_SERIAL_NUMBER_NOT_FOUND);
            }
        }
        String androidId = getAndroidId();
        if (StringUtils.isNotBlank(androidId)) {
            value.append(androidId);
        } else {
            AnalyticsRegistry.monitor.logEvent(Event.ANDROID_ID_NOT_FOUND);
        }
        // Timestamp fallback: with no serial and no Android ID the ID looks like
        // "ts1700000000000", so it differs on each generation and is not stable.
        if (value.length() == 0) {
            // in case the above fails, we use a timestamp
            value.append("ts").append(System.currentTimeMillis());
        }

        // The customization prefix is prepended; getSanitizedValue strips it again.
        return value.insert(0, ((AndroidCustomization)customization).getDeviceIdPrefix()).toString();

    }

    @Override
    protected PlatformInfo createPlatformInfo() {
        return PlatformLocator.getStorage();
    }

    public void setNativeAddressBookAvailable(int value) {
        setIntValue("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE", value);
    }

    public int getNativeAddressBookAvailable() {
        // 2 is returned when availability was never stored, separate from the 1 and 0 set by
        // setNativeAddressBook.
        return getInt("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE", 2);
    }

    public boolean hasNativeAddressBook() {
        return getNativeAddressBookName() != null && getNativeAddressBookType() != null;
    }

    @Override
    public String getCustomerIdentifier() {
        StringBuffer strXNokia = new StringBuffer(((AndroidCustomization)customization).getUserAgentPrefix());
        strXNokia.append(" ");
        strXNokia.append("1.0.9");
        return strXNokia.toString();
    }

    @Override
    public SyncSettings getDeviceConfig() {
        // Built once and cached; later changes to the device ID or the customization do not reach
        // an existing instance.
        if (deviceInfo != null) {
            return deviceInfo;
        }
        deviceInfo = new SyncSettings();

        deviceInfo.setManufacturer(Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setOsVersion(Build.VERSION.CODENAME + "(" + Build.VERSION.SDK_INT + ")");
        deviceInfo.setClientVersion("1.0.9");
        deviceInfo.setFingerprint(Build.FINGERPRINT);


        if (deviceId == null) {
            // No device id is available yet: generate one
            deviceId = generateDeviceId();
        }

        deviceInfo.setDeviceId(deviceId);
        deviceInfo.setMaxObjectSize(65536);
        deviceInfo.setSupportsLargeObjects(true);
        deviceInfo.setSupportsNumberOfChanges(true);
        deviceInfo.setSupportsUtc(true);

        // Overrides the Build.MANUFACTURER value set above with the customization's manufacturer.
        deviceInfo.setManufacturer(customization.getManufacturer());

        /* On GT-I9000 devices the download and upload limits are lowered to 50 items. */
        String platformModel = getPlatformInfo().getModel();
        // Only this model gets lowered download and upload limits of 50 items.
        if ("GT-I9000".equalsIgnoreCase(platformModel)) {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info(TAG_LOG, "Lowering download limits to 50 on GT-I9000");
            }
            deviceInfo.setMaxDownloadLimit(50);
            deviceInfo.setMaxUploadLimit(50);
        }
        return deviceInfo;
    }

    /**
     * Keeps the device settings that a contacts sync session put back, so the next session starts
     * from them.
     */
    public void setDeviceConfig(SyncSettings config) {
        deviceInfo = config;
    }

    /**
     * Whether the stored user data is kept encrypted, as the last save wrote it.
     */
    public boolean isEncryptionEnabled() {
        return getBoolean("CREDENTIALS_AESSIFIED", false);
    }

    /**
     * Removes the value stored under the key; it leaves the preferences at the next commit.
     */
    public void removeKey(String key) {
        preferencesEditor.remove(key);
    }

    @Override
    public String getUserAgent() {
        String deviceId = getOrCreateDeviceId();
        if (deviceId != null) {
            // replaceAll treats the prefix as a regular expression and removes every match
            // anywhere in the ID, not only at the start.
            deviceId = deviceId.replaceAll(((AndroidCustomization)customization).getDeviceIdPrefix(), "");
        }
        return deviceId;
    }

    /**
     * Stores the given bytes Base64 encoded and commits them
     */
    @Override
    public void setBytesValue(String key, byte[] bytesValue) {
        setBytes(key, bytesValue, true);
    }

    /**
     * Set the account type, name and availability of the native address book
     * @param providerId the provider id (or account name) of the native source
     * @param accountId the account type of the native source
     */
    public void setNativeAddressBook(String providerId, String accountId) {
        // Both values are needed to mark the address book available (1); if either is null, only
        // availability 0 is stored and old type and name stay.
        if (providerId != null && accountId != null) {
            setStringWithDefault("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", accountId);
            setStringWithDefault("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", providerId);
            setNativeAddressBookAvailable(1);
        } else {
            setNativeAddressBookAvailable(0);
        }
        scheduleSave();
    }

    /**
     * Sets byte array value base64 encoded.
     */
    @Override
    public void setBytes(String key, byte[] value, boolean notifyCallback) {
        // Null or empty arrays are skipped, so the previously stored value under the key stays
        // unchanged.
        if (value != null && value.length > 0) {
            final byte[] base64 = Base642.encode(value);
            String base64EncodedValue = new String(base64);
            setString(key, base64EncodedValue, notifyCallback);
        }
    }

    /**
     * Saves configuration parameters in the persistent storage.
     */
    @Override
    public void commit() {
        preferencesEditor.commit();
    }

    /**
     * Get byte array base64 Decoding
     * @param defaultValue Default value to be returned if the key is not set
     */
    @Override
    public byte[] getBytes(String key, byte[] defaultValue) {
        byte[] rawByteArray = null;
        String base64EncodedValue = getRawValue(key);
        // Decode the string using base64 decode algorithm
        if (base64EncodedValue != null) {
            // Returns the decoded bytes; the default is used only when the key has no stored
            // string.
            rawByteArray = Base642.decode(base64EncodedValue);
        } else {
            return defaultValue;
        }
        return rawByteArray;
    }
}
