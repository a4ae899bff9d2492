/*
 * A static gate consulted before playback starts, combining network state, the bandwidth saver
 * setting and the playback's mode and remote items. Each call reads the controller singleton and
 * the platform resources. The item's size is looked up in storage only when the network usage
 * state is bounded.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;

/**
 * Decides whether playback may start. It needs a connected network, no WiFi connection, and the
 * bandwidth saver on.
 */
public class PlaybackPolicy {

    public static boolean canStartPlayback(Playback playback, ItemLocation item) {
        Controller controller = Controller.getInstance();
        PlatformFeatures platformFeatures = PlatformLocator.getResources();

        if(!platformFeatures.isNetworkConnected()) {
            return false;
        }
        if(platformFeatures.isWifiConnected()) {
            return false;
        }

        boolean bwsOn = controller.getConfiguration().isBandwidthSaverOn();
        if (!bwsOn) {
            return false;
        }

        // Playback counts as having items in any mode other than UNDEFINED and PENDING, and a true
        // value here makes the method return false.
        boolean playbackHasItems = playback.getMode() != Playback.PlaybackMode.UNDEFINED && playback.getMode() != Playback.PlaybackMode.PENDING;
        boolean downloadBounded = controller.getBandwidthSaver().getNetworkUsageState() == 2;

        // In this state the saver stays on only if the item is larger than the customised
        // threshold. For example, a 50 MB item against a 20 MB limit keeps it on, while a 10 MB
        // item turns it off and playback is refused.
        if (downloadBounded) {
            long itemSize = getItemSize(item);
            long downloadLimit = controller.getCustomization().getBandwidthSaverThreshold();
            bwsOn = itemSize > downloadLimit;
        }

        // The playback must also hold remote items for the result to be true.
        return !playbackHasItems && bwsOn && playback.hasRemoteItems();
    }

    protected static long getItemSize(ItemLocation item) {
        // The item's source must be a BaseSyncSource, or the cast throws ClassCastException.
        BaseSyncSource source = (BaseSyncSource) item.getSource();
        StorageRecord record = MediaMetadataUtils.findItem(item.getItemId(), source.getTable());
        return MediaMetadataUtils.getSize(record);
    }

}
