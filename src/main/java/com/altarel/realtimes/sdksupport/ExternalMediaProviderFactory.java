package com.altarel.realtimes.sdksupport;

import android.net.Uri;

/**
 * A factory to customize the behavior of loading external media URLs.
 */
public interface ExternalMediaProviderFactory {
    /**
     * Returns an {@link ExternalMediaProvider} instance that loads the media
     * URL in a custom fashion.
     *
     * @param url
     *            The media URL to load.
     *
     * @return An {@link ExternalMediaProvider} instance.
     */
    ExternalMediaProvider imageProviderForUrl(Uri url);
}
