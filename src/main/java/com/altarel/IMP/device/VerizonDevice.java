/*
 * Maps media item URLs into a "vzw" scheme pseudo-device and back. toVzwUrl encodes a full URL
 * spec as the path of a vzw URL, and normalizeUrl and resolveUrl decode that path back into a
 * plain URL. acceptsUrl claims only vzw URLs, so resolveItem and createImageRequest work on such
 * URLs and hand on the decoded address. The class reports no support for audio, photo, video or
 * entities. getHeaders adds to the base headers a user agent, a client platform and a client
 * identifier, built from Android Build fields and DeviceClassifier.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.AppInfo;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;
import com.altarel.util.UrlEncoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VerizonDevice extends Device
{
    /**
     * Static twin of resolveUrl: it treats the whole path as an encoded URL string and decodes it
     * into a new URL, undoing the encoding that toVzwUrl puts in the path.
     */
    public static URL normalizeUrl(URL url)
    {
       String path = url.getPath();
       
       // decode the path into a plain url
       return new URL(UrlDecoder.decode(path));
    }
    
    /**
     * Converts a media item URL to Verizon pseudo-device URL
     */
    public static URL toVzwUrl(URL url)
    {
        // The full spec, scheme included, is encoded so it can sit as the path of a vzw URL whose
        // host is VZ_DEVICE.
        return new URL("vzw", "VZ_DEVICE", UrlEncoder.encode(url.getSpec()));
    }
    
    public VerizonDevice(Context context)
    {
        // The identifier passed here is the same string that toVzwUrl writes as the host of every
        // vzw URL.
        super(context, 128,
                "VZ_DEVICE", "Verizon", 
                0);
    }

    @Override
    protected boolean supportsAudio(MediaItem item)
    {
        return false;
    }

    @Override
    public boolean supportsEntity(MediaEntity entity)
    {
        return false;
    }

    @Override
    public void resolveItem(MediaItem item, int version, HashMap<MediaProperty, Object> metadata,
            boolean isBatch, MetadataCallback callback)
    {
        // No metadata is fetched. The only value reported is the decoded asset URL, and the
        // callback runs once, before this method returns. The version, metadata and isBatch
        // arguments are not used.
        URL originalItemURL = item.getAssetURL();
        
        // decode the original url from the vzw:// path
        URL rtsUrl = this.resolveUrl(originalItemURL);
        
        HashMap<MediaProperty, Object> values =  new HashMap<MediaProperty, Object>();
        values.put(MediaItem.assetUrl, rtsUrl);
        callback.onResult(this, values, false, null);
    }

    @Override
    protected boolean supportsPhoto(MediaItem item)
    {
        return false;
    }

    @Override
    protected boolean supportsVideo(MediaItem item)
    {
        return false;
    }

    @Override
    public boolean acceptsUrl(URL url)
    {
        // The literal is on the left so a URL with a null scheme yields false instead of throwing.
        return "vzw".equals(url.getScheme());
    }

    protected URL resolveUrl(URL url)
    {
        return new URL(UrlDecoder.decode(url.getPath()));
    }

    @Override
    public ImageRequest createImageRequest(URL url, int width, int height, boolean disableSampling)
    {
        // The image is loaded from the decoded address, not the vzw URL. Width, height and
        // disableSampling are not used.
        url = this.resolveUrl(url);
        return new ImageRequest(url, 0, true);
    }
    
    @Override
    public Map<String, String> getHeaders(URL url) {
        // The base map is extended in place, and put replaces any value it already holds under
        // these four header names.
        Map<String, String> headers = super.getHeaders(url);
        
        headers.put("User-Agent", buildUserAgent());
        headers.put("X-Client-Platform", getClientPlatform());
        headers.put("X-Client-Identifier", buildClientIdentifier());
        headers.put("Accept", "*/*");
        
        return headers;
    }
    
    private static String buildUserAgent()
    {
        // Example: App/4.2.0 (en_US; Android 4.4.2)/LGE/Nexus 5
        
        String appName = AppInfo.getAppLabel();
        // The version is a fixed literal, not read from the installed package.
        String appVersion = "4.2.0";
        
        Locale locale = Locale.getDefault();
        String release = Build.VERSION.RELEASE;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
        StringBuilder sb = new StringBuilder();

        sb.append(appName);
        sb.append("/");
        sb.append(appVersion);

        sb.append(" (");

        // Locale.toString gives language_COUNTRY, such as en_US, or just the language when no
        // country is set.
        sb.append(locale.toString());

        sb.append("; ");
        sb.append("Android ");
        sb.append(release);
        
        sb.append(")");
        
        sb.append("/");
        sb.append(manufacturer);
        sb.append("/");
        sb.append(model);
        
        return sb.toString();
    }

    /**
     * Same manufacturer/model pair that buildUserAgent appends after its closing parenthesis.
     */
    private static String buildClientIdentifier() {
        // Example: LGE/Nexus 5
        
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(manufacturer);
        
        sb.append("/");
        
        sb.append(model);
        
        return sb.toString();
    }

    private static String getClientPlatform()
    {
        DeviceClassifier dc = DeviceClassifier.getInstance();

        // The tablet check runs first, so a device classified as both tablet and television
        // reports TABLET. A device that is neither falls through to HANDSET.
        if (dc.isTablet())
        {
            return "TABLET";
        }
        else if (dc.isTelevision())
        {
            return "TV";
        }
        else
        {
            return "HANDSET";
       }
    }
}
