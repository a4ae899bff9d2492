/*
 * Holds an image URL with a decode sample size and a cacheable flag, all set only by the
 * constructor and read through the getters or toString.
 */
package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

public final class ImageRequest {
    private URL url;
    private int sampleSize;
    private boolean cacheable;

    public ImageRequest(URL url, int sampleSize, boolean cacheable)
    {
        this.url = url;
        this.sampleSize = sampleSize;
        this.cacheable = cacheable;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public URL getUrl() {
        return url;
    }


    @Override
    public String toString() {
        // Concatenation prints a null url as "null", so a request for url u with sample size 2
        // reads {u, 2, true}.
        return "{"+this.url+", "+this.sampleSize+", "+this.cacheable+"}";
    }
}
