/*
 * Loads images through an ExternalMediaProvider and reports itself as remote. resolveSpec keeps
 * rtexternal URLs, asks the owning device to translate any other URL, and always returns spec 0.
 * decode either hands a full-size request to the cache as a jpg file when downsampling is enabled,
 * or asks the provider directly for a bitmap at the requested size.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.IOException;

class ExternalMediaImageLoader extends ImageProvider
{
    private final ExternalMediaProvider provider;

    ExternalMediaImageLoader(ExternalMediaProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }

    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight)
    {
        URL externalUrl = resolveExternalUrl(url);
        return new ImageRequest(externalUrl, 0, true);
    }

    @Override
    public ImageData decode(ImageRequest2 dataRequest, ImageRequest imageRequest, Context context) throws IOException
    {
        ImageData imageData = null;
        // A width or height of -1 marks a request for the full-size image.
        boolean decodeToFile = (dataRequest.getRequestWidth() == -1 || dataRequest.getRequestHeight() == -1);
        Uri uri = Uri.parse(imageRequest.getUrl().toString());

        if (decodeToFile && AppConfigProvider.getAppConfig().isDownsamplingEnabled())
        {
            String imgFileKey = dataRequest.getKey();
            ImageCache2 imageCache = dataRequest.getMemoryCache();

            String outputExt = "jpg";
            
            // The key, request, provider and caller decode options go to the cache, which produces
            // the returned ImageData at the best quality option.
            imageData = imageCache.downloadAndPut(imgFileKey, imageRequest, provider,
                                                  outputExt, dataRequest.getDecodeOptions(), ExternalMediaQualityOptions.BEST);
        }
        else // don't pull to file
        {
            Bitmap bitmap = provider.loadImage(uri, dataRequest.getRequestWidth(), dataRequest.getRequestHeight());
            if (bitmap != null)
            {
                // Orientation 1 and cacheable true are fixed here; sizing is left to the provider.
                imageData = new ImageData(bitmap, 1,
                        true,
                        imageRequest.getSampleSize());
            }
            else
            {
                // On failure only an error is logged, and decode returns null instead of throwing.
                RtLogger.error("RP-EMP", "Failed loading external bitmap");
            }
        }

        return imageData;
    }

    private URL resolveExternalUrl(URL url)
    {
        // rtexternal URLs are already in provider form; any other URL goes through its device with
        // zero size.
        if ("rtexternal".equals(url.getScheme()))
        {
            return url;
        }
        return DeviceManager.getInstance().findDeviceByUrl(url).createImageRequest(url, 0, 0, true).getUrl();
    }
}
