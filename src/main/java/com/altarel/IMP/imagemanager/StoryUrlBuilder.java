package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

final class StoryUrlBuilder extends ImageProvider
{
    public static URL buildUrl(Story story, long sampleSize)
    {
        String name;
        if (story.isVideoStory())
        {
            name = "video";
        }
        else if (story.isPhotoCollage())
        {
            name = "collage";
        }
        else if (story.isStickeredPhoto())
        {
            name = "stickeredphoto";
        }
        else
        {
            throw new IllegalArgumentException();
        }

        try
        {
            String persistentId = story.getPersistentID();
            persistentId = URLEncoder.encode(persistentId, "UTF-8");

            String encodedSampleSize = Long.toString(sampleSize);

            String urlString = "spi://" + name + "?pid=" + persistentId + "&m=" + encodedSampleSize;
            return new URL(urlString);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 support is required on every Java platform, so this exception cannot occur in
            // practice.
            throw new AssertionError(e);
        }
    }

    @Override
    public ImageRequest resolveSpec(URL url, int reqWidth, int reqHeight) throws IOException
    {
        // The requested size is ignored; the artwork provider resolves its own request in decode.
        return new ImageRequest(url, 0, true);
    }

    /**
     * A story is shown by the artwork of its first item, decoded by that artwork's own provider.
     */
    @Override
    public ImageData decode(ImageRequest2 request, ImageRequest spec, Context context) throws IOException
    {
        String persistentId = spec.getUrl().getQueryParameter("pid");
        MediaQuery query = new MediaQuery(1);
        // Matches the persistent ID exactly (operator 0), and the query is limited to one result.
        query.addPredicate(new MediaPropertyPredicate(persistentId, MediaEntity.PROPERTY_PERSISTENT_ID, 0));
        List<?> stories = MediaLibrary.getInstance().executeBlockingQuery(query);
        if (stories.isEmpty())
        {
            throw new FileNotFoundException(spec.getUrl().toString());
        }

        // The single result is treated as a MediaItemGroup; a group with no first item, or an item
        // without artwork, ends in FileNotFoundException.
        MediaItem item = ((MediaItemGroup) stories.get(0)).getFirstItem();
        URL artworkUrl = (item != null) ? item.getArtworkURL() : null;
        if (artworkUrl == null)
        {
            throw new FileNotFoundException(spec.getUrl().toString());
        }

        ImageProvider provider = ImageProviderResolver.providerFor(artworkUrl);
        // The artwork spec is resolved with size 0×0, while the original request object, with its
        // decode options and cache, is passed through unchanged.
        return provider.decode(request, provider.resolveSpec(artworkUrl, 0, 0), context);
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
}
