package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * The story properties that analytics events describe a story by: how it was generated, who
 * chose its content, what a saved story was made from and its global id.
 */
public class RTEventTrackerWrapper {

    /**
     * How a story came about. The group type name is what a saved story keeps in its persistent
     * id to remember the kind of story it was saved from.
     */
    public enum GenerationType {
        TRIP("Trip", "trip"),
        EVENT("Event", "event"),
        CURATED("Curated", "curated"),
        ADHOC("AdHoc", "adhoc"),
        SAVED("Saved", "saved"),
        ALBUM("Album", "album"),
        OTHER("Other", "other");

        private final String name;
        private final String originalGroupTypeName;

        GenerationType(String name, String originalGroupTypeName) {
            this.name = name;
            this.originalGroupTypeName = originalGroupTypeName;
        }

        public String getName() {
            return name;
        }

        public String getOriginalGroupTypeName() {
            return originalGroupTypeName;
        }

        /**
         * The code a saved story's global id carries for this type: its position in the enum.
         */
        public int getCode() {
            return ordinal();
        }

        /**
         * An unknown or missing name gives OTHER.
         */
        public static GenerationType fromOriginalGroupTypeName(String typeName) {
            for (GenerationType type : values()) {
                if (type.originalGroupTypeName.equals(typeName)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * Whether the content of a story was picked automatically or by the user.
     */
    public enum SelectionType {
        AUTO("Auto"),
        USER("User");

        private final String name;

        SelectionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The code a saved story's global id carries for this type: its position in the enum.
         */
        public int getCode() {
            return ordinal();
        }
    }

    private final MediaEntity item;

    public RTEventTrackerWrapper(MediaEntity item) {
        this.item = item;
    }

    public String getGenerationTypeName() {
        if (item instanceof RealTimesGroup) {
            return ((RealTimesGroup) item).getGenerationType().getName();
        }
        return GenerationType.OTHER.getName();
    }

    public String getSelectionTypeName() {
        if (item instanceof RealTimesGroup) {
            return ((RealTimesGroup) item).getSelectType().getName();
        }
        return SelectionType.USER.getName();
    }

    /**
     * Only a saved story has a base type; null otherwise.
     */
    public String getBaseTypeName() {
        if (item instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) item;
            if (group.getGenerationType() == GenerationType.SAVED) {
                return group.getBaseType().getName();
            }
        }
        return null;
    }

    public String getGlobalPersistentId() {
        return item.getGlobalPersistentID();
    }
}
