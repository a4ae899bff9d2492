package com.gallavio.client.collection;

import com.gallavio.client.collection.ViewTypes.ViewType;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CollectionItemFactory {

    private interface ItemFactory {
        CollectionItem createJsonItem(JSONObject json);
        
        CollectionItem createStorageItem(StorageRecord storage);
    }
    
    /**
     * Keyed by the names from ViewTypes, so media types must use those exact names.
     */
    private static Map<String, ItemFactory> factories = new HashMap<String, ItemFactory>(4);
    
    static {
        // Relies on the ViewTypes static maps being filled before this block runs.
        factories.put(ViewTypes.getTypeName(ViewType.PICTURE.ordinal()), new ImageItemFactory());
        factories.put(ViewTypes.getTypeName(ViewType.VIDEO.ordinal()), new VideoItemFactory());
        factories.put(ViewTypes.getTypeName(ViewType.AUDIO.ordinal()), new AudioItemFactory());
        factories.put(ViewTypes.getTypeName(ViewType.FILE.ordinal()), new OtherItemFactory());
    }

    /**
     * Creates a collection item from a json object given the item type.
     */
    public static CollectionItem createJsonItem(JSONObject json) {
        String mediaType = json.optString("mediatype");
        return getFactory(mediaType).createJsonItem(json);
    }

    /**
     * Creates a collection item from a storage object given the item type.
     */
    public static CollectionItem createStorageItem(StorageRecord storage) {
        String mediaType = storage.getStringValue(storage.getColumnIndex("media_type"));
        return getFactory(mediaType).createStorageItem(storage);
    }
    
    private static ItemFactory getFactory(String mediaType) {
        // Null, empty or unknown media types fall back to DefaultItemFactory, which builds plain
        // items.
        ItemFactory factory = StringUtils.isNotBlank(mediaType) ? factories.get(mediaType) : null;
        return factory != null ? factory : new DefaultItemFactory();
    }
    
    /**
     * A default factory class to create a StorageItem and JsonItem
     */
    private static class DefaultItemFactory implements ItemFactory {
        public CollectionItem createJsonItem(JSONObject json) {
            return new JsonItem(json);
        }

        public CollectionItem createStorageItem(StorageRecord record) {
            return new StorageItem(record);
        }
    }                
    
    /**
     * A class capable of building Json or Storage items related to images
     */
    private static class ImageItemFactory implements ItemFactory {

        public CollectionItem createJsonItem(JSONObject json) {
            return new ExifPictureInfo(json);
        }

        public CollectionItem createStorageItem(StorageRecord record) {
            return new StorageExifItem(record);
        }
    }

    /**
     * A class capable of building Json or Storage items related to video
     */
    private static class VideoItemFactory implements ItemFactory {

        public CollectionItem createJsonItem(JSONObject json) {
            return new JsonVideoItem(json);
        }

        public CollectionItem createStorageItem(StorageRecord record) {
            return new StorageVideoItem(record);
        }
    }

    /**
     * A class capable of building Json or Storage items related to audio
     */
    private static class AudioItemFactory implements ItemFactory {

        public CollectionItem createJsonItem(JSONObject json) {
            return new JsonAudioItem(json);
        }

        public CollectionItem createStorageItem(StorageRecord record) {
            return new StorageAudioItem(record);
        }
    }

    /**
     * A factory class capable of creating items falling under "Other" category
     */
    private static class OtherItemFactory implements ItemFactory {

        public CollectionItem createJsonItem(JSONObject json) {
            return new JsonOtherItem(json);
        }

        public CollectionItem createStorageItem(StorageRecord record) {
            return new StorageOtherItem(record);
        }
    }
}
