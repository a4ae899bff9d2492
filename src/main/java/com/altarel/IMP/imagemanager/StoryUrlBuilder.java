package com.altarel.IMP.imagemanager;

import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.URL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
            // UTF-8 is always supported, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }
}
