package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to translate the known view types from strings to enum and vice versa
 */
public class ViewTypes {

    public enum ViewType {
        PICTURE, VIDEO, FILE, AUDIO
    }

    /**
     * Keyed by ordinal, so reordering the ViewType constants changes which integer maps to which
     * name.
     */
    private static final Map<Integer, String> nameByOrdinal = new HashMap<Integer, String>();

    private static final Map<String, ViewType> typeByName   = new HashMap<String, ViewType>();
    static {
        nameByOrdinal.put(ViewType.PICTURE.ordinal(), "picture");
        nameByOrdinal.put(ViewType.VIDEO.ordinal(), "video");
        nameByOrdinal.put(ViewType.FILE.ordinal(), "file");
        nameByOrdinal.put(ViewType.AUDIO.ordinal(), "audio");

        // Must stay the exact inverse of nameByOrdinal, because CollectionItemFactory finds its
        // factories by these same names.
        typeByName.put("picture", ViewType.PICTURE);
        typeByName.put("video", ViewType.VIDEO);
        typeByName.put("file", ViewType.FILE);
        typeByName.put("audio", ViewType.AUDIO);
    }

    /**
     * retrieves the type name for the specified key
     */
    public static String getTypeName(int key) {
        // Returns null for any integer that is not the ordinal of a ViewType.
        return nameByOrdinal.get(key);
    }

    /**
     * retrieves the {@link ViewType} associated with the specified name
     */
    public static ViewType getViewType(String name) {
        // Lookup is case sensitive. "Picture" or a null name returns null.
        return typeByName.get(name);
    }
}
