/*
 * Enum of metadata kinds, each carrying a lowercase name; toString returns that name, so string
 * concatenation yields e.g. picture rather than PICTURE.
 */
package com.gallavio.media.model;

import java.io.Serializable;

public enum MetadataType implements Serializable {
    AUDIO("audio"),
    FILE("file"),
    PICTURE("picture"),
    VIDEO("video"),
    CONTACT("contact"),
    PROFILE("profile");

    private String mName;

    private MetadataType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
