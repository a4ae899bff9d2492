package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

import java.io.IOException;

/**
 * A loader that removes a fixed-length prefix from the input URL.
 */
final class TrimmedUrlLoader extends HttpImageLoader
{
    @Override
    public ImageRequest resolveSpec(URL url, int width, int height) throws IOException
    {
        URL resolvedUrl = trimUrl(url);

        // The sample size is 0 and the boolean argument is true, the same values the other loaders
        // pass.
        return new ImageRequest(resolvedUrl, 0, true);
    }

    /**
     * Assumes the URL string is at least 15 characters long; a shorter one makes substring throw.
     */
    private URL trimUrl(URL url)
    {
        // Drop the first 15 characters of the URL
        String absoluteUrl = url.toString().substring(15);

        return new URL(absoluteUrl);
    }
}
