package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaTypeProxy;

/**
 * Represents type of the media item
 */
public enum MediaType {
    /**
     * Still image
     */
    PHOTO,

    /**
     * Video clip
     */
    VIDEO;

    /**
     * Helper conversion to proxy.
     * 
     * @return proxy for this media type
     * 
     * @hide
     */
    MediaTypeProxy toProxy() {
        // A new proxy is made on each call.
        return new MediaTypeProxy(this);
    }

}
