/*
 * Loads images from the device whose id is the URL host, builds the request spec through that
 * device and decodes it with the HTTP superclass. When decoding fails with an HTTP status the
 * device marks as retryable, it refreshes the device and decodes once more with a rebuilt spec.
 * resolveSpec must run before decode, because decode reuses the device, URL and size stored here.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

final class DeviceBucketLoader extends HttpImageLoader {
    private Device device;
    private URL url;
    private int width;
    private int height;

    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight)
            throws IOException {
        this.url = url;
        width = requestWidth;
        height = requestHeight;
        device = DeviceManager.getInstance().getDeviceById(url.getHost());
        if (device == null) {
            // An unknown host id is reported as a missing file.
            throw new FileNotFoundException(url.toString());
        }
        return device.createImageRequest(url, requestWidth, requestHeight, true);
    }

    @Override
    public ImageData decode(ImageRequest2 request, ImageRequest spec, Context context) throws
            IOException {
        ImageData result;
        try {
            result = super.decode(request, spec, context);
        } catch (ImageLoadingException ex) {
            if (device.shouldRetryForStatus(ex.getHttpStatus())) {
                device.refresh();
                // The spec is rebuilt after the refresh, so the retry uses the device's refreshed
                // state; a second failure propagates without another retry.
                spec = device.createImageRequest(url, width, height, true);
                RtLogger.debug("RP-Images", "accessTokenRefreshedBucket(" + spec + ")");
                result = super.decode(request, spec, context);
            } else {
                throw ex;
            }
        }
        return result;
    }
}
