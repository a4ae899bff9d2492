/*
 * Turns photo URIs into bitmaps of exactly frameSize, passed through the current filter. Each
 * photo is decoded with power-of-two subsampling and center-cropped to fill the frame. loadBitmap
 * checks the filtered cache, then the decoded cache, and only on a miss runs decode, which opens
 * the URI twice through decodeStream: once for the size, once for the pixels. Both caches are
 * guarded by the object lock, and a filter change empties only the filtered one, so photos are not
 * decoded again.
 */
package com.altarel.IMP.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Size;

import com.altarel.IMP.photoeditor.filters.FilterProcessor;
import com.altarel.IMP.realtimes.RealTimesFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the photos of an animation at the frame size, cropped to fill it, and keeps them with
 * the current filter applied.
 */
public class FrameBitmapLoader
{
    private final Context context;
    private final Size frameSize;
    /**
     * Unfiltered frame-size crops, kept across filter changes; entries are only ever added.
     */
    private final Map<Uri, Bitmap> decoded = new HashMap<>();
    /**
     * Frames with the current filter; with ORIGINAL this holds the same bitmap objects as decoded.
     */
    private final Map<Uri, Bitmap> filtered = new HashMap<>();
    private RealTimesFilter filter = RealTimesFilter.ORIGINAL;

    public FrameBitmapLoader(Context context, Size frameSize)
    {
        this.context = context;
        this.frameSize = frameSize;
    }

    /**
     * Changes the filter; frames are filtered again when next loaded.
     */
    public synchronized void setFilter(RealTimesFilter filter)
    {
        if (this.filter != filter)
        {
            this.filter = filter;
            filtered.clear();
        }
    }

    /**
     * @return the frame with the current filter, or null when the photo cannot be read
     */
    public synchronized Bitmap loadBitmap(Uri uri)
    {
        Bitmap bitmap = filtered.get(uri);
        if (bitmap != null)
            return bitmap;

        Bitmap source = decoded.get(uri);
        if (source == null)
        {
            source = decode(uri);
            if (source == null)
                return null;
            decoded.put(uri, source);
        }

        // The cached instance itself is returned, shared by every later call for the same URI
        // until the filter changes.
        bitmap = (filter == RealTimesFilter.ORIGINAL) ? source : FilterProcessor.apply(source, filter, context);
        filtered.put(uri, bitmap);
        return bitmap;
    }

    private Bitmap decode(Uri uri)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the size; a failed open or a size that isn't positive means
        // the photo cannot be read.
        if (!decodeStream(uri, bounds) || bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least
        // frame-sized. For a 4000x3000 photo and a 480x360 frame this stops at 8, giving about
        // 500x375, since 16 would give only 250 wide.
        while (bounds.outWidth / (options.inSampleSize * 2) >= frameSize.getWidth()
                && bounds.outHeight / (options.inSampleSize * 2) >= frameSize.getHeight())
        {
            options.inSampleSize *= 2;
        }

        Bitmap[] holder = new Bitmap[1];
        if (!decodeStream(uri, options, holder) || holder[0] == null)
            return null;
        Bitmap photo = holder[0];

        // crop the center to the frame's aspect ratio and scale it to the frame size
        float scale = Math.max((float) frameSize.getWidth() / photo.getWidth(), (float) frameSize.getHeight() / photo.getHeight());
        // For a 500x500 photo and a 480x360 frame, scale is max(0.96, 0.72) = 0.96, the crop is
        // 500x375 and top is (500 - 375) / 2 = 62, so the middle band is kept.
        int cropWidth = Math.round(frameSize.getWidth() / scale);
        int cropHeight = Math.round(frameSize.getHeight() / scale);
        int left = (photo.getWidth() - cropWidth) / 2;
        int top = (photo.getHeight() - cropHeight) / 2;

        Bitmap frame = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawBitmap(photo, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        // Only the frame-size copy is kept, so the subsampled photo is freed at once.
        photo.recycle();
        return frame;
    }

    private boolean decodeStream(Uri uri, BitmapFactory.Options options)
    {
        // Serves the bounds pass, which produces no bitmap, so the result holder is discarded.
        return decodeStream(uri, options, new Bitmap[1]);
    }

    private boolean decodeStream(Uri uri, BitmapFactory.Options options, Bitmap[] result)
    {
        try
        {
            // file URIs are opened directly by path; other schemes go through the content
            // resolver, which may return null.
            InputStream in = "file".equals(uri.getScheme())
                    ? new java.io.FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            if (in == null)
                return false;
            try
            {
                result[0] = BitmapFactory.decodeStream(in, null, options);
                return true;
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
