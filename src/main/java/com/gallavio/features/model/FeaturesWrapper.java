package com.gallavio.features.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Envelope data whose "features" member lists the features of the user.
 */
public class FeaturesWrapper implements Serializable {

    @SerializedName("features")
    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
