package com.gallavio.dal.userfeature;

/**
 * Maps each feature constant to the name the server uses for it; lookups compare getFeatureName()
 * with Feature.getName(), so SCENES matches "tagging" and VIEWANDEDIT matches "msoffice".
 */
public enum UserFeature {
    PHONEBACKUP("phonebackup"),
    FACERECOGNITION("facerecognition"),
    EDITPICTURE("editpicture"),
    SCENES("tagging"),
    MONTAGES("montages"),
    VERSIONING("versioning"),
    VIEWANDEDIT("msoffice"),
    PDFVIEWER("pdfviewer"),
    DESKTOP("desktop"),
    SECURELINKS("securelinks");

    private final String name;

    UserFeature(String name) {
        this.name = name;
    }

    public String getFeatureName() {
        return name;
    }
}
