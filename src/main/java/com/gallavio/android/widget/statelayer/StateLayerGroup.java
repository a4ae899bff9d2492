/*
 * Holds several state layers for one item and passes each StateLayerControl call to every layer in
 * the order they were added, so all layers show the same flags. Each layer then applies its own
 * upload and download rules and UI-thread posting. With no layers added, every call does nothing.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class StateLayerGroup implements StateLayerControl {

    private final List<StateLayer> layers = new ArrayList<>();

    /**
     * Builds a FullStatesLayer for the given activity and keeps it in the group; the caller still
     * has to place the returned view in a layout.
     */
    public StateLayer addLayer(Activity activity) {
        FullStatesLayer layer = new FullStatesLayer(activity);
        layers.add(layer);
        return layer;
    }

    @Override
    public void setDownloading(boolean downloading) {
        for(StateLayer l : layers) {
            l.setDownloading(downloading);
        }
    }

    @Override
    public void setIsDropbox(boolean isDropbox) {
        for(StateLayer l : layers) {
            l.setIsDropbox(isDropbox);
        }
    }

    @Override
    public void setIsFacebook(boolean isFacebook) {
        for(StateLayer l : layers) {
            l.setIsFacebook(isFacebook);
        }
    }

    @Override
    public void setIsInstagram(boolean isInstagram) {
        for(StateLayer l : layers) {
            l.setIsInstagram(isInstagram);
        }
    }

    @Override
    public void setItemOverMaxSize(boolean isItemOverMaxSize) {
        for(StateLayer l : layers) {
            l.setItemOverMaxSize(isItemOverMaxSize);
        }
    }

    @Override
    public void setOverQuota(boolean overQuota) {
        for(StateLayer l : layers) {
            l.setOverQuota(overQuota);
        }
    }

    @Override
    public void setToDownload(boolean toDownload) {
        for(StateLayer l : layers) {
            l.setToDownload(toDownload);
        }
    }

    @Override
    public void setToUpload(boolean toUpload) {
        for(StateLayer l : layers) {
            l.setToUpload(toUpload);
        }
    }

    /**
     * Not part of StateLayerControl; each layer applies the value on the UI thread.
     */
    public void setVisibility(final int visibility) {
        for(StateLayer l : layers) {
            l.setVisibility(visibility);
        }
    }

    @Override
    public void setUploading(boolean uploading) {
        for(StateLayer l : layers) {
            l.setUploading(uploading);
        }
    }

    @Override
    public void clearStates() {
        for(StateLayer l : layers) {
            l.clearStates();
        }
    }
}
