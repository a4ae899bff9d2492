/*
 * Operations for setting the transfer, source, size and quota flags of a thumbnail; implemented by
 * StateLayer subclasses and by StateLayerGroup for several layers at once.
 */
package com.gallavio.android.widget.statelayer;

public interface StateLayerControl {

    void clearStates();

    void setUploading(boolean uploading);
    void setDownloading(boolean downloading);

    void setIsDropbox(boolean isDropbox);
    void setIsFacebook(boolean isFacebook);
    void setIsInstagram(boolean isInstagram);
    void setItemOverMaxSize(boolean isItemOverMaxSize);

    void setOverQuota(boolean overQuota);

    void setToDownload(boolean toDownload);
    void setToUpload(boolean toUpload);
}
