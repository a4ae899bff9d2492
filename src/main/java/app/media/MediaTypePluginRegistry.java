/*
 * Keeps a static map from type id to the registered MediaTypePlugin. It answers lookups by type
 * id, by a record's media_type column or by MIME type. Registering a second plugin with the same
 * id replaces the first. The finders return null for a null or unknown type. createMapperForType
 * and getStorageDirectoryForItem call straight into the plugin they find, so the type must be
 * registered.
 */
package app.media;

import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaStore2;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry of media types plugins installed in the client, keyed by type id.
 */
public class MediaTypePluginRegistry {

    /**
     * A HashMap, so the order in which findTypeForMimeType visits plugins is not defined.
     */
    static final Map<String, MediaTypePlugin> plugins = new HashMap<String, MediaTypePlugin>();

    public static void register(MediaTypePlugin plugin) {
        plugins.put(plugin.getTypeId(), plugin);
    }

    public static String getLabelForType(String type) {
        if (type == null) {
            return null;
        } else {
            MediaTypePlugin plugin = findPlugin(type);
            if (plugin != null) {
                return plugin.getTypeLabel();
            } else {
                return null;
            }
        }
    }

    public static MediaTypePlugin findPlugin(String type) {
        if (type == null) {
            return null;
        } else {
            return plugins.get(type);
        }
    }

    public static String[] getMimeTypesForType(String type) {
        if (type == null) {
            return null;
        } else {
            MediaTypePlugin plugin = findPlugin(type);
            if (plugin != null) {
                return plugin.getSupportedMimeTypes();
            } else {
                return null;
            }
        }
    }

    public static ItemInfoFactory findPluginForItem(StorageRecord record){
        return lookupPluginForItem(record);
    }

    public static MediaTypePlugin lookupPluginForItem(StorageRecord itemRecord){
        if (itemRecord == null) return null;
        // Reads the media_type column, the same column ItemContentValuesMapper fills from the
        // server's media type.
        String itemType = itemRecord.getString(itemRecord.getFieldIndex("media_type"));
        return findPlugin(itemType);
    }

    /**
     * Canonicalizes the MIME type, then scans plugins whose id is in supportedTypes, and the first
     * exact case-insensitive match wins. With plugin picture accepting image/jpeg and a fallback
     * plugin, "image/jpeg" gives picture and "text/plain" gives the fallback's id. A null mimeType
     * returns null.
     */
    public static String findTypeForMimeType(String mimeType, List<String> supportedTypes) {
        String canonicalized = null;
        String type = null;
        MediaTypePlugin defaultPlugin = null;
        if(mimeType != null){
            canonicalized = PlatformLocator.getUrlHelper().canonicalizeMimeType(mimeType);
            Iterator<MediaTypePlugin> it = plugins.values().iterator();
            while (it.hasNext()) {
                MediaTypePlugin plugin = it.next();
                if (supportedTypes.contains(plugin.getTypeId())) {

                    // A plugin without mime types is the fallback for any mime type
                    if(plugin.getSupportedMimeTypes() == MediaTypePlugin.EMPTY_TYPES) {
                        defaultPlugin = plugin;
                    }
                    else {
                        String types[] = plugin.getSupportedMimeTypes();
                        for (int i = 0; i < types.length; ++i) {
                            if (types[i].equalsIgnoreCase(canonicalized)) {
                                type = plugin.getTypeId();
                                break;
                            }
                        }
                        if (type != null) {
                            break;
                        }
                    }
                }
            }
        }

        if(type == null && defaultPlugin!=null){
            type = defaultPlugin.getTypeId();
        }

        return type;
    }

    public static ThumbnailSlotsFactory createThumbnailFactory(final ScreenContext context) {
        // Each factory call looks the type up again, so plugins registered after creation are
        // found. A type with no plugin is logged and gets null slots.
        ThumbnailSlotsFactory factory = type -> {
            ThumbnailSlots slots = null;
            MediaTypePlugin plugin = findPlugin(type);
            if (plugin != null) {
                slots = plugin.createThumbnailViews(context);
            } else {
                AppLogger.error("MediaTypePluginManager", () -> "Cannot find plugin for type: " + type);
                slots = null;
            }
            return slots;
        };
        return factory;
    }

    public static FolderItemHandler createMapperForType(String type, FolderSourceStore folderMapper, MediaStore2 mediaStore2){
        return findPlugin(type).createItemMapper(folderMapper, mediaStore2);
    }

    public static File getStorageDirectoryForItem(StorageRecord itemRecord) {
        MediaTypePlugin plugin = lookupPluginForItem(itemRecord);
        return plugin.getStorageDirectory();
    }
}
