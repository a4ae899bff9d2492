package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;

final class VideoFrameLoader extends ImageProvider
{
    /**
     * Format: tth://video?p=ENCODEDVIDEOPATH&t=TIMEINMICROSECONDS
     */
    public static URL buildUrl(String pathName, long timeInMicroseconds, int frameOptions)
    {
        // The path is encoded so that characters such as "&" or "?" in it cannot break the query
        // string.
        String encodedPath = UrlEncoder.encode(pathName);
        String encodedTime = Long.toString(timeInMicroseconds);
        String urlString = "tth://video?p=" + encodedPath + "&t=" + encodedTime;

        // The default option is left out of the URL
        if (frameOptions != MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
        {
            String codeString = null;

            // Each mode maps to one letter, and a value outside the listed modes adds no "o"
            // parameter, so decode falls back to OPTION_PREVIOUS_SYNC. For example, OPTION_CLOSEST
            // appends "&o=c".
            switch (frameOptions)
            {
                case MediaMetadataRetriever.OPTION_PREVIOUS_SYNC:
                    codeString = "P";
                    break;

                case MediaMetadataRetriever.OPTION_NEXT_SYNC:
                    codeString = "N";
                    break;

                case MediaMetadataRetriever.OPTION_CLOSEST_SYNC:
                    codeString = "C";
                    break;

                case MediaMetadataRetriever.OPTION_CLOSEST:
                    codeString = "c";
                    break;
            }

            if (codeString != null)
            {
                urlString = urlString + "&o=" + codeString;
            }
        }

        return new URL(urlString);
    }

    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight) throws IOException
    {
        // The requested size is ignored; the sample size recorded is 0, and the frame is returned
        // at the retriever's resolution.
        return new ImageRequest(url, 0, true);
    }

    @Override
    public ImageData decode(ImageRequest2 imageSpec, ImageRequest request, Context context) throws IOException
    {
        URL url = request.getUrl();
        int sampleSize = request.getSampleSize();
        String path = url.getQueryParameter("p");
        // A missing "t" parameter means time 0, the start of the video.
        long time = url.getLongQueryParameter("t", 0);
        String options = url.getQueryParameter("o");
        int frameOptions = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;

        // Only the first character of "o" is read, case-sensitively; an unknown letter keeps the
        // default mode.
        if (options != null && !options.isEmpty())
        {
            char option = options.charAt(0);

            switch (option)
            {
                case 'P':
                    frameOptions = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;
                    break;

                case 'N':
                    frameOptions = MediaMetadataRetriever.OPTION_NEXT_SYNC;
                    break;

                case 'C':
                    frameOptions = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                    break;

                case 'c':
                    frameOptions = MediaMetadataRetriever.OPTION_CLOSEST;
                    break;
            }
        }

        Bitmap bitmap;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource(path);
        }
        catch (Exception e)
        {
            // The retriever is released before a bad or unreadable path is reported as
            // FileNotFoundException.
            retriever.release();

            throw new FileNotFoundException(url.toString());
        }

        try
        {
            // TODO: scalability - translate the new method to support scaling
            bitmap = retriever.getFrameAtTime(time, frameOptions);
        }

        finally
        {
            // Released whether or not frame extraction succeeds, so the native resources are freed
            // before the bitmap is used.
            retriever.release();
        }

        if (bitmap != null)
        {
            ImageData result;

            // TODO: resize the bitmap to match the sample size
            if (imageSpec.getOptions().isCacheResult())
            {
                // TODO: dynamically figure out the orientation for video frames
                String key = imageSpec.getKey();
                ImageCache2 cache = imageSpec.getMemoryCache();
                // Stored with normal orientation, the sample size as bucket id and flags 1, so the
                // returned ImageData reports bit 0x1 as true; an IOException while writing the PNG
                // reaches the caller.
                result = cache.putBitmap(key, bitmap, ExifInterface.ORIENTATION_NORMAL, sampleSize, 1);
            }
            else
            {
                // Without caching, the frame is wrapped directly with the same orientation, flag
                // and bucket values.
                result = new ImageData(bitmap, ExifInterface.ORIENTATION_NORMAL, true, sampleSize);
            }

            return result;
        }
        else
        {
            // A null frame from the retriever is reported as OutOfMemoryError, with the URL as its
            // message.
            throw new OutOfMemoryError(url.toString());
        }
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
}
