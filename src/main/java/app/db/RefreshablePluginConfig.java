/*
 * Holds one sync source's persisted settings and moves them between memory and the Configuration
 * key store. loadFromStorage reads each value once, using keys built from a name, a dash and the
 * source id, and it also reads the source's serialized SourceConfig bytes. Setters change fields
 * and raise the dirty flag, and save and commit write the same keys back and clear the flag. The
 * SourceConfig bytes are written on every save, but the other fields are written only when the
 * object is dirty. The dirty flag is the only link between setters and persistence, so a field
 * assigned without setting it stays unwritten until something else marks the object dirty.
 */
package app.db;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.client.source.scanner.ImportModeTypeConverter;
import com.gallavio.json.JsonParser;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * SyncSource configuration container
 */
public class RefreshablePluginConfig {

    /****************************************************************
     * FIELDS                                                       *
     ****************************************************************/
    protected boolean        enabled;
    /**
     * Every setter sets this flag, and only the end of a dirty save clears it. loadFromStorage
     * leaves it untouched, so freshly loaded values are not written back.
     */
    protected boolean        dirty = false;
    protected String         configVersion;
    /**
     * Starts at 128, which is also the fallback loadFromStorage uses when no status is stored.
     */
    protected int            sourceStatus = 128;
    protected long           maxItemSize = 0L;

    private List<String> pendingOrigins;
    /**
     * -1 is both the starting value and the load fallback. SourceRegistry.shutdown resets it to
     * -1, which also marks the config dirty.
     */
    private long lastSyncEndTime = -1;
    /**
     * Kept in memory as an ImportMode object but stored as JSON text. The None instance is the
     * default both here and when the key is missing.
     */
    private ImportMode firstImportMode = ImportMode.None.INSTANCE;

    /**
     * Makes loadFromStorage one-shot: after the first full load, later calls return at once, even
     * when given a different SourceConfig.
     */
    protected boolean loaded = false;

    protected SourceContext source;
    protected Configuration configuration;
    protected Customization customization;

    /**
     * Only stores the references; nothing is read until loadFromStorage runs.
     */
    public RefreshablePluginConfig(SourceContext source, Customization customization, Configuration config, boolean enableMediaRecognitionService) {
        this.source           = source;
        this.configuration    = config;
        this.customization    = customization;
    }

    public RefreshablePluginConfig(SourceContext source, Customization customization, Configuration config) {
        this(source, customization, config, true);
    }

    /**
     * Builds a fresh parser on each call with ImportModeTypeConverter registered, so load and save
     * turn ImportMode values into JSON and back the same way.
     */
    private JsonParser createJsonConverter() {
        return JsonParserImpl.forTypeAdapter(ImportMode.class, new ImportModeTypeConverter());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        dirty = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLastSyncEndTime(long lastSyncEndTime) {
        this.lastSyncEndTime = lastSyncEndTime;
        this.dirty = true;
    }

    /**
     * A rejected status leaves both the field and the dirty flag unchanged. For example, with a
     * current status of 159, setSourceStatus(3) does nothing, while setSourceStatus(128) stores
     * 128 and marks the object dirty.
     */
    public void setSourceStatus(int sourceStatus) {
        // once the status is 159 only 128 may replace it
        if (sourceStatus == 128 || this.sourceStatus != 159) {
            this.sourceStatus = sourceStatus;
            this.dirty = true;
        }
    }

    public void setMaxItemSize(long maxItemSize) {
        this.maxItemSize = maxItemSize;
        this.dirty = true;
    }

    public void loadFromStorage(SourceConfig sourceConfig) {
        if (loaded) {
            return;
        }

        int id = source.getId();
        StringBuffer keyName;
        keyName = new StringBuffer().append("SYNC_SOURCE_CONFIG_VERSION").append("-").append(id);
        // This value is replaced by "5" at the end of the load, so save writes "5" rather than the
        // version read here.
        configVersion = configuration.getString(keyName.toString(), (String) null);

        // A null sourceConfig skips only the byte blob; the scalar fields below are still loaded.
        if (sourceConfig != null) {
            try {
                // Unlike the other keys, the blob key has no dash before the id, and it must match
                // the key saveSourceConfig writes.
                String data_key = "SOURCE_CONFIG" + id;
                byte[] data = configuration.getBytes(data_key, (byte[]) null);
                if (data != null) {
                    AppLogger.debug("RefreshablePluginConfig", () -> "Data Found");
                    //Now create the input stream from the bytes retrieved
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    //let the SourceConfig object initialize itself with the newly retrieved data
                    sourceConfig.deserialize(dataInput);
                    dataInput.close();
                }
            } catch (Exception e) {
                AppLogger.error("RefreshablePluginConfig", "Exception while initializating (reading) of SourceConfig [" +
                        sourceConfig.getName() + "] " + e.toString());

            }
        }

        keyName = new StringBuffer().append("SOURCE_STATUS").append("-").append(id);
        sourceStatus = configuration.getInt(keyName.toString(), 128);

        keyName = new StringBuffer().append("SYNC_SOURCE_ENABLED").append("-").append(id);
        // When the key is missing, customization supplies the default for this id.
        enabled = configuration.getBoolean(keyName.toString(), customization.isSourceEnabledByDefault(id));

        keyName = new StringBuffer().append("MAX_ITEM_SIZE").append("-").append(id);
        // Each long falls back to the field's current value: 0 for maxItemSize and -1 for
        // lastSyncEndTime, unless a setter ran before the load.
        maxItemSize = configuration.getLongValue(keyName.toString(), maxItemSize);

        keyName = new StringBuffer().append("SERVER_LAST_SYNC_END_TIME").append("-").append(id);
        lastSyncEndTime = configuration.getLongValue(keyName.toString(), lastSyncEndTime);

        keyName = new StringBuffer().append("CONF_KEY_PENDING_ORIGINS").append("-").append(id);
        String value = configuration.getString(keyName.toString(), (String) null);
        // Blank or missing text leaves pendingOrigins as it was, which is null on a fresh object.
        // Otherwise the text is split on commas, so "a,b" becomes the list [a, b].
        if (StringUtils.isNotBlank(value)) {
            pendingOrigins = new Vector<>();
            String[] edata = StringUtils.splitByChars(value, ",");
            if (edata != null) {
                Collections.addAll(pendingOrigins,edata);
            }
        }

        keyName = new StringBuffer().append("CONF_KEY_FIRST_IMPORT_MODE").append("-").append(id);
        // The default is the JSON of ImportMode.None, so a missing key parses back to None.
        String samplingDefault = createJsonConverter().toJson(ImportMode.None.INSTANCE);
        firstImportMode = createJsonConverter()
                .fromJson(configuration.getString(keyName.toString(), samplingDefault), ImportMode.class);

        configVersion = "5";
        // Set last, so an exception thrown above, outside the blob's try block, leaves the object
        // able to load again.
        loaded = true;
    }

    public synchronized void save() {
        int id = source.getId();

        saveSourceConfig();

        //If this source is not dirty then there is no need to save it. Note that the sourceConfig must be saved even if 'dirty' is false.
        if (!dirty) {
            return;
        }
        StringBuffer keyName;

        keyName = new StringBuffer().append("SYNC_SOURCE_CONFIG_VERSION").append("-").append(id);
        configuration.setStringWithDefault(keyName.toString(), configVersion);

        keyName = new StringBuffer().append("SOURCE_STATUS").append("-").append(id);
        configuration.setIntValue(keyName.toString(), getSourceStatus());

        keyName = new StringBuffer().append("SYNC_SOURCE_ENABLED").append("-").append(id);
        configuration.setBooleanValue(keyName.toString(), enabled);

        keyName = new StringBuffer().append("MAX_ITEM_SIZE").append("-").append(id);
        configuration.setLongValue(keyName.toString(), getMaxItemSize());

        keyName = new StringBuffer().append("SERVER_LAST_SYNC_END_TIME").append("-").append(id);
        configuration.setLongValue(keyName.toString(), getLastSyncEndTime());

        keyName = new StringBuffer().append("CONF_KEY_PENDING_ORIGINS").append("-").append(id);
        // A null or empty list writes an empty string, which load reads back as no origins.
        String origins = "";
        if (pendingOrigins != null && !pendingOrigins.isEmpty()) {
            // Joined with commas, the same separator loadFromStorage splits on, so an origin that
            // itself contains a comma would be read back as two origins.
            origins = StringUtils.join(pendingOrigins, ",");
        }
        configuration.setStringWithDefault(keyName.toString(), origins);

        keyName = new StringBuffer().append("CONF_KEY_FIRST_IMPORT_MODE").append("-").append(id);
        configuration.setStringWithDefault(keyName.toString(), createJsonConverter().toJson(firstImportMode));

        // Cleared only after every key is written, so an exception in one of the writes above
        // leaves the object dirty for the next save.
        dirty = false;

        // Sent only after a dirty save; a clean save that rewrote just the SourceConfig bytes
        // sends nothing.
        configuration.sendConfigurationMessage(source);

    }

    public long getLastSyncEndTime() {
        return lastSyncEndTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getSourceStatus() {
        return sourceStatus;
    }

    public long getMaxItemSize() {
        return maxItemSize;
    }

    /**
     * Unlike save, commit skips the SourceConfig bytes when nothing is dirty, and it always calls
     * copyDefaults afterwards.
     */
    public void commit() {
        // Save the source configuration
        if (dirty) {
            save();
        }
        configuration.copyDefaults();
    }

    public void saveSourceConfig() {
        int id = source.getId();
        // Without a SyncSource there is nothing to serialize, so the call returns without writing.
        SyncSource sourceConfigHolder = source.getSyncConfig();
        if(sourceConfigHolder == null) {
            return;
        }
        SourceConfig sourceConfig = sourceConfigHolder.getConfig();
        try {
            String sourceConfigKey = "SOURCE_CONFIG" + id;
            // 512 is only the starting capacity; the buffer grows as serialize writes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(baos);
            sourceConfig.serialize(out);
            configuration.setBytesValue(sourceConfigKey, baos.toByteArray());
            out.close();
        } catch (Exception e) {
            AppLogger.error("RefreshablePluginConfig", "Exception while storing SourceConfig [" + sourceConfig.getName() + "] ", e);
        }
    }

    public void setPendingOrigins(List<String> ids) {
        // The list is stored by reference, so any later change the caller makes to it is what the
        // next dirty save joins and writes.
        this.pendingOrigins = ids;
        dirty = true;
    }

    public void reset() {
    }

    public void setImportMode(ImportMode mode) {
        firstImportMode = mode;
        this.dirty = true;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public ImportMode getImportMode() {
        return firstImportMode;
    }
}
