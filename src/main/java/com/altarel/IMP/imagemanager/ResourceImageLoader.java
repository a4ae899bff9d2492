package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Decodes drawable resources. A URL path starting with /rid addresses a resource
 * by identifier, one starting with /sid addresses it by name.
 */
final class ResourceImageLoader extends ImageProvider
{
    @Override
    public ImageRequest resolveSpec(URL url, int width, int height) throws IOException
    {
        return new ImageRequest(url, 0, true);
    }

    @Override
    public ImageData decode(ImageRequest2 spec, ImageRequest request, Context context) throws IOException
    {
        // The URL's extension carries either a numeric resource id for /rid or a drawable name for
        // /sid.
        Resources resources = context.getResources();

        URL url = request.getUrl();
        String path = url.getPath();
        String value = url.getExtension();

        int resourceIdentifier;
        if (path.startsWith("/rid"))
        {
            // A value that is not numeric throws NumberFormatException.
            resourceIdentifier = Integer.parseInt(value);
        }
        else if (path.startsWith("/sid"))
        {
            // TODO: this is too costly and we should move it into the bitmap cache
            resourceIdentifier = resources.getIdentifier(value, "drawable", context.getPackageName());
        }
        else
        {
            // Terminate here
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceIdentifier, spec.getDecodeOptions());

        if (bitmap == null)
        {
            throw new FileNotFoundException(url.toString());
        }

        // Resource images always get orientation 1, the normal EXIF value.
        return new ImageData(bitmap, 1, true, request.getSampleSize());
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
}
