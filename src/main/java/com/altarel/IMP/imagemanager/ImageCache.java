package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * An in-memory bitmap cache. Entries are chained per key, and each entry also sits in one of two
 * age-ordered buckets. Eviction drains bucket 0 oldest-first before bucket 1. All state is guarded
 * by lock.
 */
final class ImageCache {
    public final Object lock = new Object();
    private HashMap<String, CacheEntry> entriesByKey;
    private CacheEntry[] firstByBucket = new CacheEntry[2];
    private CacheEntry[] lastByBucket = new CacheEntry[2];
    private int totalSize;
    /**
     * The default limit is 2 MB, and a single bitmap over half the limit is never cached.
     */
    private int maxSize = 2<<20;
    private int evictTarget = maxSize / 2;


    public ImageCache()
    {
        this.entriesByKey = new HashMap<String, CacheEntry>();
    }

    public ImageData getImage(String key, int width, int height, int scaleMode)
    {
        synchronized (lock) {
            CacheEntry entry = findEntry(key, width, height, scaleMode);

            if (entry == null)
                return null;

            // A recycled bitmap cannot be drawn, so its entry is dropped and the lookup counts as
            // a miss.
            if (entry.bitmap.isRecycled()) {
                removeEntry(entry);
                entry = null;
            }
            else {
                int bucketIdx = entry.bucket;

                // bump up the entry's age
                if (lastByBucket[bucketIdx] != entry) {
                    CacheEntry prev = entry.prevInBucket;
                    CacheEntry next = entry.nextInBucket;

                    if (prev != null) {
                        prev.nextInBucket = next;
                    } else {
                        firstByBucket[bucketIdx] = next;
                    }

                    if (next != null) {
                        next.prevInBucket = prev;
                    } else {
                        lastByBucket[bucketIdx] = prev;
                    }

                    // This is non-null here because the entry was not the tail, so another entry
                    // remains as the tail.
                    lastByBucket[bucketIdx].nextInBucket = entry;
                    entry.nextInBucket = null;
                    entry.prevInBucket = lastByBucket[bucketIdx];
                    lastByBucket[bucketIdx] = entry;
                }
            }

            // Hint bit 0x1 is reported as the native flag of the returned ImageData.
            return (entry == null)? null : new ImageData(entry.bitmap, entry.orientation, (entry.hints & 1) != 0, entry.bitmapId);
       }
    }

    public void setMaxSize(int maxSize) {
        synchronized(lock) {
            this.maxSize = maxSize;
            this.evictTarget = maxSize / 2;
        }
    }

    public int getMaxSize() {
        synchronized(lock) {
            return maxSize;
        }
    }

    public boolean putImage(String key, Bitmap image, int orientation, int bitmapId, int bucket, int hints) {
        // The size is read before the isRecycled check. That check then rejects recycled bitmaps
        // without taking the lock.
        int width = image.getWidth();
        int height = image.getHeight();

        if (image.isRecycled())
            return false;

        int bitmapSize = sizeOf(image);

        // This compares against evictTarget outside the lock, so a concurrent setMaxSize may be
        // seen late.
        if (bitmapSize > evictTarget)
            return false;

        synchronized (lock) {
            // remove an existing entry if present
            CacheEntry entry = findEntry(key, width, height, 0);
            if (entry != null) {
                removeEntry(entry);
                entry = null;
            }

            // evict if necessary
            if ((totalSize + bitmapSize) > maxSize) {
                // Evicts at least bitmapSize bytes, oldest first, not down to evictTarget.
                evictBytes(bitmapSize);
            }

            // new entry
           entry = new CacheEntry();
           entry.bitmap = image;
           // Dimensions are stored as short, so sizes above 32767 pixels wrap and will not match
           // later lookups.
           entry.width = (short) width;
           entry.height = (short) height;
           entry.orientation = (byte) orientation;
           entry.hints = (byte) hints;
           entry.key = key;
           entry.bucket = (byte) bucket;
           entry.bitmapId = bitmapId;

            // entries with hint bit 0x1 also get bit 0x2, which makes them matchable by size
            if ((hints & 1) != 0)
                entry.hints |= 0x2;

            // update entry list
            CacheEntry existingEntry = entriesByKey.get(key);
            if (existingEntry != null) {
                // The new entry becomes the head of the key chain, so lookups find the newest
                // entries first.
                entry.nextWithSameKey = existingEntry;
            }
            entriesByKey.put(key, entry);

            totalSize += bitmapSize;

            // update age list
            if (lastByBucket[bucket] != null) {
                lastByBucket[bucket].nextInBucket = entry;
                entry.prevInBucket = lastByBucket[bucket];
                lastByBucket[bucket] = entry;
            } else {
                firstByBucket[bucket] = lastByBucket[bucket] = entry;
            }

            return true;
        }
    }


    /**
     * Only the references are dropped; bitmaps are not recycled.
     */
    public void clear() {
        synchronized (lock) {
            entriesByKey.clear();
            for (int i = 0; i < 2; i++) {
                firstByBucket[i] = lastByBucket[i] = null;
            }
            totalSize = 0;
        }
    }


    private static int sizeOf(Bitmap image) {
        return image.getRowBytes() * image.getHeight();
    }


    private int evictBytes(int bytesToEvict) {
        int evicted = 0;

        for (int i=0; i < 2; i++) {
            // removeEntry leaves the entry's own nextInBucket intact, so advancing through it
            // after removal still works.
            for (CacheEntry entry = firstByBucket[i]; entry != null; entry = entry.nextInBucket) {
                int size = removeEntry(entry);
                evicted += size;
                if (evicted >= bytesToEvict)
                    break;
            }

            if (evicted >= bytesToEvict)
                break;
        }

        return evicted;
    }


    /**
     * Finds and returns a requested image in the cache
     * @param key the image identified
     * @param width image pixel width, or -1, -1 if not a bitmap query
     * @param height image pixel height
     * @param scaleMode one of: 0 (fill), 1 (aspect-fit), 2 (aspect-fill) or 3 (closest size)
     * @return returns the entry, or null if the entry was not found.
     */
    public CacheEntry findEntry(String key, int width, int height, int scaleMode)
    {
        CacheEntry entry = entriesByKey.get(key);
        if (entry == null)
            return null;

        // no size constraints
        if (width < 0 || height < 0) {
            while (entry != null) {
                // pick the first entry with hint bit 0x1
                if ((entry.hints & 1) != 0)
                    return entry;
                entry = entry.nextWithSameKey;
            }
            return null;
        }

        // look for a bitmap with fill-mode fitting this request
        if (scaleMode == 0) {
            while (entry != null) {
                if (entry.width == width && entry.height == height)
                    return entry;
                entry = entry.nextWithSameKey;
            }
            return null;
        }

        if (scaleMode == 1) {
            while (entry != null) {
                if ((entry.hints & 2) != 0) {
                    // Aspect-fit match: one side equals the request and the other fits inside it.
                    if (entry.width == width && entry.height <= height
                            || entry.height == height && entry.width <= width) {
                        return entry;
                    }
                }
                entry = entry.nextWithSameKey;
            }
            return null;
        }

        if (scaleMode == 2) {
            while (entry != null) {
                if ((entry.hints & 2) != 0) {
                    // Aspect-fill match: one side equals the request and the other covers it.
                    if (entry.width == width && entry.height >= height
                            || entry.height == height && entry.width >= width) {
                        return entry;
                    }
                }
                entry = entry.nextWithSameKey;
            }

            return null;
        }

        if (scaleMode == 3) {
            CacheEntry match = null;
            int hitWidthDelta = Integer.MAX_VALUE;
            int hitHeightDelta = Integer.MAX_VALUE;

            while (entry != null) {
                int widthDelta = Math.abs(entry.width - width);
                int heightDelta = Math.abs(entry.height - height);

                // Keeps the candidate that is no farther in either dimension than the current
                // best, so a later entry can replace a tie. An exact match returns at once.
                if ((entry.hints & 2) != 0
                    && widthDelta <= hitWidthDelta && heightDelta <= hitHeightDelta)
                {
                    if (widthDelta == 0 && heightDelta == 0)
                        return entry;

                    match = entry;
                    hitWidthDelta = widthDelta;
                    hitHeightDelta = heightDelta;
                }

                entry = entry.nextWithSameKey;
            }

            return match;
        }

        return null;
    }


    private int removeEntry(CacheEntry entry)
    {
        if (entry == null)
            return 0;

        // delete from the entry list
        String key = entry.key;
        CacheEntry cur = entriesByKey.get(key);
        CacheEntry prev = null;
        // The entry must be in its key chain; otherwise this loop reaches null and throws.
        while (cur != entry) {
            prev = cur;
            cur = cur.nextWithSameKey;
        }

        if (prev != null) {
            prev.nextWithSameKey = entry.nextWithSameKey;
        } else {
            CacheEntry next = entry.nextWithSameKey;
            if (next != null) {
                entriesByKey.put(key, next);
            } else {
                entriesByKey.remove(key);
            }
        }

        // delete from the age list
        byte bucket = entry.bucket;
        prev = entry.prevInBucket;

        if (prev != null) {
            prev.nextInBucket = entry.nextInBucket;
        } else {
            firstByBucket[bucket] = entry.nextInBucket;
        }

        if (entry.nextInBucket != null) {
            entry.nextInBucket.prevInBucket = prev;
        } else {
            lastByBucket[bucket] = prev;
        }

        // The size is measured again here. If the bitmap's row bytes changed after insertion,
        // totalSize drifts.
        int size = sizeOf(entry.bitmap);
        totalSize -= size;
        return size;
    }


    /**
     * Returns the maximum cache size to allocate depending on how much memory is available to the app, and the size of
     * the screen on the device.  If the full size of the screen cannot be stored in the cache, the value is clamped to
     * 'maxPercentage', 0.0 - 1.0, relative to the memory allocated to the device.
     * @param context the context
     * @param minPercentage the minimum fractional percent of the memory to reserve for the cache
     * @param maxPercentage the maximum fractional percent of the memory to reserve for the cache
     * @param maxScale fractional scale of the screen size check
     * @return the maximum cache size, in bytes
     */
    @SuppressWarnings("deprecation")
	public static int computeMaxSize(Context context, float minPercentage, float maxPercentage, float maxScale) {
        long memSize = Runtime.getRuntime().maxMemory();

        // Long.MAX_VALUE means the runtime reports no limit, so a fixed 16 MB is assumed.
        if (memSize == Long.MAX_VALUE)
            memSize = 16 << 20; // assume 16 MB by default

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        // Four bytes per pixel for a full-screen bitmap.
        int screenSize = point.x * 4 * point.y;

        float minSize = minPercentage * memSize;
        float maxSize = maxPercentage * memSize;
        // The size is clamped to [minSize, maxSize]; if minPercentage > maxPercentage, maxSize
        // wins.
        int maxCacheSize = (int)Math.min(Math.max(minSize, maxScale * screenSize), maxSize);
        return  maxCacheSize;
    }


    /**
     * A cache entry contains an instance of the image, its orientation, and cache bucket.
     */
    private static final class CacheEntry {
        Bitmap bitmap;          // bitmap image
        short width;            // pixel width
        short height;           // pixel height
        byte orientation;       // the image's orientation
        byte bucket;            // the bucket this entry will keep a stake in
        byte hints;             // hint flags
        String key;             // the image key
        int bitmapId;           // bitmap id
        CacheEntry nextInBucket;
        CacheEntry prevInBucket;
        /**
         * Links to older entries with the same key, possibly cached at other sizes.
         */
        CacheEntry nextWithSameKey;

        @Override
        public String toString() {
            return "   Image(" + "\"" + key + "\", w: " + width + ", h: " + height + ", o: " + orientation + ", hints: "
                    + hints + ", bid: " + bitmapId + ", size: " + String.format("%,d KB", sizeOf(bitmap) / 1024) + ")\n";
        }
    }
}
