package com.altarel.realtimes.sdksupport;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * An {@link ExternalMediaProvider} exposes an interface for handling
 * interactions with media located on URLs unknown to the SDK. The client
 * that issued the URL is responsible for providing an implementation for
 * this interface.
 *
 */
public interface ExternalMediaProvider {
    /**
     * Loads an image specified by the associated URL on this provider, at the
     * exact width and height dimensions specified.
     *
     * @param url
     *            The URL to load the image from.
     *
     * @param width
     *            The desired width of the image.
     *
     * @param height
     *            The desired height of the image.
     *
     * @return The image
     */
    public Bitmap loadImage(Uri url, int width, int height);

    /**
     * Downloads a file specified by the associated URL on this provider to a
     * local file on the device, at the quality expressed by
     * {@link ExternalMediaQualityOptions}.
     *
     * @param url
     *            The URL to load the file from.
     *
     * @param localFile
     *            The local path to save the downloaded media file
     *
     * @param maxSize
     *            The maximum allowed dimension (in pixels) of the longest side
     *            of the media.
     *
     * @param quality
     *            The quality of the output
     *
     * @return true if the media was successfully downloaded to the local file,
     *         false otherwise.
     */
    public boolean downloadFile(Uri url, File localFile, long maxSize,
            ExternalMediaQualityOptions quality);
}
