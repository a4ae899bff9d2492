package com.gallavio.android.widget.statelayer;

import bd.com.robi.mydrive.R;

/**
 * List that contains all the possible state linked to the thumbnail icon.
 * Each item contains all the necessary information like the state attribute
 * and the default value.
 */
public enum ThumbnailState {
    /**
     * The file is to download.
     */
    TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
    /**
     * The file is to upload.
     */
    TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
    /**
     * The file has been flagged as on going (upload/download not specified).
     */
    ONGOING("state_ongoing", false, R.attr.state_ongoing),
    /**
     * The file is in OVERQUOTA state.
     */
    OVERQUOTA("state_overquota", false, R.attr.state_over_quota),

    /**
     * Source flags for the item's origin, plus the over-size flag; all start false like the
     * others.
     */
    IS_FACEBOOK("state_is_facebook", false, R.attr.state_is_facebook),
    IS_DROPBOX("state_is_dropbox", false, R.attr.state_is_dropbox),
    IS_INSTAGRAM("state_is_instagram", false, R.attr.state_is_instagram),
    IS_OVERMAXSIZE("state_overmaxsize", false, R.attr.state_overmaxsize);

    private int attributeId;
    private String attributeName;
    private boolean defaultValue;

    /**
     * The attribute id is what the drawable state carries; the name and default are kept alongside
     * it.
     */
    ThumbnailState(final String name,
                   final boolean defValue,
                   final int id) {
        attributeName = name;
        defaultValue = defValue;
        attributeId = id;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Used to seed each layer's state map, so every state starts from this value.
     */
    public boolean getDefaultValue() {
        return defaultValue;
    }
}
