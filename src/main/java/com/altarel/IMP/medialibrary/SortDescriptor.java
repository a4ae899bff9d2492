/*
 * Holds one sort key, an optional value type and a direction, with all three fields fixed once
 * built. The three-argument constructor does the checking: a null key throws
 * IllegalArgumentException, while valueType may be null, which is what the two-argument form
 * passes. equals and hashCode both use only key and direction, so descriptors that differ only in
 * value type compare equal.
 */
package com.altarel.IMP.medialibrary;

public final class SortDescriptor {

    private final MediaProperty key;
    private final Class<?> valueType;
    private final boolean ascending;

    public SortDescriptor(MediaProperty mediaProperty, boolean ascending) {
        this(mediaProperty, null, ascending);
    }

    public final MediaProperty getKey() {
        return this.key;
    }

    public final Class<?> getValueType() {
        return this.valueType;
    }

    public final boolean isAscending() {
        return this.ascending;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        // Requires the exact same class; null or any other type is unequal.
        if (obj == null || SortDescriptor.class != obj.getClass()) {
            return false;
        }
        SortDescriptor sortDescriptor = (SortDescriptor) obj;
        if (this.ascending != sortDescriptor.ascending) {
            return false;
        }
        MediaProperty mediaProperty = this.key;
        if (mediaProperty == null) {
            if (sortDescriptor.key != null) {
                equal = false;
            }
        } else {
            equal = mediaProperty.equals(sortDescriptor.key);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int keyHash = 0;
        // Example: ascending with a key hash of 5 gives (1231 + 31) * 31 + 5 = 39127; 1231 and
        // 1237 are the values Boolean.hashCode uses for true and false.
        int i3 = (this.ascending ? 1231 : 1237) + 31;
        int i4 = i3 * 31;
        MediaProperty mediaProperty = this.key;
        if (mediaProperty != null) {
            keyHash = mediaProperty.hashCode();
        }
        return i4 + keyHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text like "Sort key: <key>  ASC", using the key's own toString.
        sb.append("Sort key: " + this.key + "  ");
        if (this.ascending) {
            sb.append("ASC");
        } else {
            sb.append("DESC");
        }
        return sb.toString();
    }

    public SortDescriptor(MediaProperty mediaProperty, Class<?> valueType, boolean ascending) {
        this.valueType = valueType;
        this.ascending = ascending;
        if (mediaProperty != null) {
            this.key = mediaProperty;
            return;
        }
        throw new IllegalArgumentException("SortDescriptor: The sort key needs to be specified");
    }
}
