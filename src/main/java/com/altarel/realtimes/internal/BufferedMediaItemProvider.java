/*
 * Wraps another MediaItemProvider and keeps a look-ahead list whose first entry is the current
 * item, so callers can peek at later items by offset without losing their place. getMediaItemAt
 * pulls items from the source on demand, and moveToNext uses up buffered items before asking the
 * source again. moveToFirst must succeed before getMediaItem or moveToNext, since both expect a
 * non-empty buffer.
 */
package com.altarel.realtimes.internal;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

import java.util.LinkedList;
import java.util.List;

public class BufferedMediaItemProvider implements MediaItemProvider
{
    public BufferedMediaItemProvider(MediaItemProvider source)
    {
        this.source = source;
        buffer = new LinkedList<>();
    }

    public MediaItem getMediaItemAt(int index)
    {
        // Example: with buffer [A], index 2 pulls B and C from the source and returns C, or null
        // if the source ends first.
        while (index >= buffer.size())
        {
            if (!source.moveToNext())
                return null;
            buffer.add(source.getMediaItem());
        }

        return buffer.get(index);
    }


    @Override
    public MediaItem getMediaItem()
    {
        return buffer.get(0);
    }

    @Override
    public boolean moveToFirst()
    {
        buffer.clear();

        if (!source.moveToFirst())
            return false;
        buffer.add(source.getMediaItem());

        return true;
    }

    @Override
    public boolean moveToNext()
    {
        buffer.remove(0);

        if (buffer.isEmpty())
        {
            if (!source.moveToNext())
                return false;
            buffer.add(source.getMediaItem());
        }

        return true;
    }

    private MediaItemProvider source;
    private List<MediaItem> buffer;
}
