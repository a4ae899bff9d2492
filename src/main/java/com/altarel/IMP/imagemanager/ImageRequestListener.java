package com.altarel.IMP.imagemanager;

/**
 * A callback for one ImageRequest2.
 */
public interface ImageRequestListener {
    /**
     * Image request callback.
     *
     * @param request the originating ImageRequest2 object.
     * @param image   the resulting ImageData structure.  The bitmap field can be null if it could not be decoded.
     * @param error   a Throwable returned if the bitmap could not be decoded, otherwise null. If this value is non-null,
     *                the image may still produced as it could be cached.
     */
    public void imageRequestDidComplete(ImageRequest2 request, ImageData image, Throwable error);
}
