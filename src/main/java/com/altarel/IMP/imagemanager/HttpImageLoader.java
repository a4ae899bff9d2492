/*
 * Downloads images over HTTP or HTTPS and decodes them, either straight into a bitmap or into the
 * request's cache. resolveSpec passes http and https URLs through and lets the owning device build
 * the request for any other scheme. decode opens the connection, follows at most one redirect,
 * requires status 200, and decodes the body. The connection and stream it uses live in fields, so
 * release can close them from another thread; the cancelled flag and those fields are set and
 * cleared under lock.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.curation.MimeTypes;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class HttpImageLoader extends ImageProvider
{
    /**
     * Connection and stream of the download in progress, shared with release; decode's cleanup
     * resets both to null.
     */
    private volatile HttpURLConnection connection;
    private volatile InputStream stream;
    /**
     * Set only by release and never cleared in this class, so every decode started afterwards
     * returns null without connecting.
     */
    private volatile boolean cancelled;
    private final Object lock;

    HttpImageLoader()
    {
        lock = new Object();
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight) throws IOException
    {
        String scheme = url.getScheme();
        ImageRequest result;

        if ((!"http".equals(scheme) && !"https".equals(scheme))) {
            Device device = DeviceManager.getInstance().findDeviceByUrl(url);

            if (device == null) {
                throw new FileNotFoundException(url.toString());
            }

            // The device builds the request itself, so it receives the requested size; a URL with
            // no device is reported as not found.
            result = device.createImageRequest(url, requestWidth, requestHeight, true);
        } else {
            result = new ImageRequest(url, 0, true);
        }

        return result;
    }

    @Override
    public ImageData decode(ImageRequest2 dataRequest, ImageRequest request, Context context) throws IOException
    {
        BitmapFactory.Options options = dataRequest.getDecodeOptions();
        int spec = request.getSampleSize();
        URL url = request.getUrl();
        Map<String, String> headers = getRequestHeaders(url);

        try {
            // The check and the assignment share the lock, so release either sees this connection
            // or has already made decode return null.
            synchronized (lock) {
                if (cancelled) {
                    return null;
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
            }

            configureConnection(connection, dataRequest, headers);
            connection.setDoOutput(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.connect();

            int responseCode = connection.getResponseCode();

            // Only one redirect hop is followed; a second 3xx response fails the status check
            // below.
            if (responseCode != HttpURLConnection.HTTP_OK &&
                    (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                String newUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");

                URL redirectUrl = new URL(newUrl);
                // Same scheme and host keep the original headers and send the Set-Cookie value
                // back as Cookie; another origin gets its own device headers and no cookie.
                boolean sameOrigin = isSameOrigin(url, redirectUrl);

                connection = (HttpURLConnection) redirectUrl.openConnection();
                configureConnection(connection, dataRequest,
                        sameOrigin ? headers : getRequestHeaders(redirectUrl));
                if (sameOrigin) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                responseCode = connection.getResponseCode();
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ImageLoadingException("HTTP status: " + responseCode + ", URL: " + url,
                        responseCode);
            }

            InputStream is = connection.getInputStream();

            // Publishing the stream under lock lets release close it while decodeStream is
            // reading.
            synchronized (lock) {
                stream = is;
            }

            return decodeStream(dataRequest, is, options, spec);
        }
        catch (Exception e) {
            if (e instanceof IOException)
                throw (IOException) e;

            throw new IOException(e);
        } finally {
            // Runs on every exit, including the early null return; close errors are ignored.
            synchronized (lock) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

                if (connection != null)
                    connection.disconnect();

                stream = null;
                connection = null;
            }
        }
    }

    /**
     * Ports are not compared, so URLs differing only in port count as the same origin; a null
     * scheme or host on the original never matches.
     */
    private static boolean isSameOrigin(URL original, URL target) {
        String scheme = original.getScheme();
        String host = original.getHost();

        return scheme != null && scheme.equalsIgnoreCase(target.getScheme())
                && host != null && host.equalsIgnoreCase(target.getHost());
    }

    private Map<String, String> getRequestHeaders(URL url) {
        Device device = DeviceManager.getInstance().findDeviceByUrl(url);
        return (device != null) ? device.getHeaders(url) : new HashMap<String, String>();
    }

    protected void configureConnection(HttpURLConnection urlConnection, ImageRequest2 dataRequest,
            Map<String, String> headers) {
        int timeout = dataRequest.getRetryTimeout();

        urlConnection.setReadTimeout(timeout);
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setRequestProperty("User-Agent", IMPUtil.getUserAgent());
        // Device headers are set after these, so they can replace User-Agent or Accept-Encoding.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");

        for (String header : headers.keySet()) {
            urlConnection.setRequestProperty(header, headers.get(header));
        }
    }

    /**
     * Reads from the stream field, which decode sets to the same stream it passes in; in the
     * uncached branch, steps is only recorded in the result.
     */
    private ImageData decodeStream(ImageRequest2 dataRequest, InputStream stream, BitmapFactory.Options options,
                                   int steps) throws IOException
    {

        ImageData imageData = null;

        if (dataRequest.getOptions().isCacheResult()) {
            String fileKey = dataRequest.getKey();
            ImageCache2 cache = dataRequest.getMemoryCache();

            // determine output
            String outputExt = MimeTypes.getExtension(connection.getHeaderField("Content-Type"));

            if (outputExt == null)
                outputExt = "jpg";

            imageData = cache.putStream(fileKey, this.stream, outputExt, steps, 1, 1, options);
        } else {
            Bitmap bitmap = BitmapFactory.decodeStream(this.stream, null, options);

            if (bitmap == null) {
                throw new IOException("corrupted image: " + dataRequest.getUrl());
            }

            imageData = new ImageData(bitmap, 1, true, steps);
        }

        return imageData;
    }

    /**
     * May run while decode waits on the network; closing the stream and connection interrupts that
     * transfer. Only decode's cleanup nulls the fields.
     */
    @Override
    public void release()
    {
        synchronized (lock)
        {
            cancelled = true;

            if (stream != null) {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
