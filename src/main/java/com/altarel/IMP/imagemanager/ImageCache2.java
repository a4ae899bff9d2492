/*
 * Keeps image files in a cache directory, one file per variant of a key (a key plus a decoded
 * width and height), and mirrors their metadata in the SQLite table ZCACHE and in memory as a map
 * from key to a linked chain of entries. open() must run before any member that reads the map or
 * the database; it loads every row into the chains and sums their sizes. Writers save a file and
 * then call addEntry, which inserts or replaces both the chain entry and the row, and evicts least
 * recently used entries once the running total passes maxSize. Readers pick a variant with
 * findEntry and may decode it, dropping the entry when decoding fails. All public methods except
 * open, close and addEntry hold lock.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

/**
 * Synchronized image cache that stores entries in files on the disk and uses
 * SQLite to keep the metadata.
 */
final class ImageCache2
{
    /**
     * One stored variant of a key; variants that share a key are linked through next, and each
     * newly created variant becomes the head of that chain in the map.
     */
    private static final class Entry
    {
        public String key;
        public int width; // width of the decoded image. could be different from the size used by clients
        public int height; // height of the decoded image. could be different from the size used by clients
        /**
         * EXIF orientation read from the file when it was stored; readOrientation turns a missing
         * or zero tag into 1.
         */
        public int orientation;
        /**
         * Stored and returned exactly as callers pass it; downloadAndPut and the video frame
         * loader pass the request's sample size here.
         */
        public int bucketId;
        /**
         * Bit 0x1 is passed on to ImageData as a boolean, and findEntry uses it to pick an entry
         * when the requested width or height is negative.
         */
        public int flags;
        /**
         * Bare file name, always resolved against cacheDir.
         */
        public String fileName;
        /**
         * Size in bytes as measured by File.length when the entry was added or loaded.
         */
        public long fileSize;
        /**
         * Milliseconds since the epoch, set on insert and on decoding reads; the table has no
         * column for it, so entries loaded by open start at 0 and are the first to be evicted.
         */
        public long lastUsed;

        /**
         * Next variant in the same key's chain, or null at the end of the chain.
         */
        public Entry next;

        /**
         * Debug text for one entry; the size is shown in whole kilobytes with grouping, e.g.
         * 1,536,000 bytes prints as "1,500 KB".
         */
        @Override public String toString()
        {
            StringBuilder result = new StringBuilder();
            result.append("   Image(\"");
            result.append(this.key);
            result.append("\", w: ");
            result.append(this.width);
            result.append(", h: ");
            result.append(this.height);
            result.append(", o: ");
            result.append(this.orientation);
            result.append(", filename: ");
            result.append(this.fileName);
            result.append(", flags: ");
            result.append(this.flags);
            result.append(", bid: ");
            result.append(this.bucketId);
            result.append(", size: ");
            result.append(String.format("%,d KB", this.fileSize / 1024));
            result.append(")\n");

            return result.toString();
        }
    }

    /**
     * Monitor for the map, totalSize and the database; it is public, so code outside this class
     * can synchronize on the same object around several calls.
     */
    public final Object lock = new Object();

    private CacheDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Key to head of its variant chain; created by open and null until then.
     */
    private HashMap<String, Entry> entries;
    private File cacheDir;

    /**
     * 256 MiB, i.e. 268,435,456 bytes; this class never changes it.
     */
    private long maxSize = 256 * 1024 * 1024;
    /**
     * Running counter that loading and addEntry add to, while removeEntry does not subtract from
     * it; addEntry replaces it with the exact sum from currentSize before deciding to evict.
     */
    private long totalSize;


    /**
     * The application context is used for the directory and the helper, so neither holds on to a
     * shorter-lived context; the database is not opened until open() is called.
     */
    public ImageCache2(Context context)
    {
        this.cacheDir = AppConfigProvider.getAppConfig().getImageCacheDir(context.getApplicationContext(), true);
        this.helper = new CacheDbHelper(context.getApplicationContext());
    }

    /**
     * mkdir creates only the last path element, so the parent must already exist; returns true
     * only when the path ends up as a directory, including when it already was one.
     */
    private boolean ensureDirectory()
    {
        if (!this.cacheDir.exists())
        {
            if (!this.cacheDir.mkdir())
            {
                return false;
            }
        }

        return this.cacheDir.isDirectory();
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, in which case nothing is
     * deleted; the result of each delete is ignored.
     */
    private void deleteAllFiles()
    {
        File[] files = this.cacheDir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                files[i].delete();
            }
        }
    }

    /**
     * Rebuilds the map and totalSize from every row of ZCACHE; column indexes are looked up once
     * by name before the row loop.
     */
    private void loadEntries()
    {
        Cursor cursor = null;
        try
        {
            try
            {
                cursor = this.database.rawQuery("SELECT * FROM ZCACHE", null);
                if (cursor.moveToFirst())
                {
                    int keyIndex = cursor.getColumnIndex("KEY");
                    int widthIndex = cursor.getColumnIndex("WIDTH");
                    int heightIndex = cursor.getColumnIndex("HEIGHT");
                    int orientationIndex = cursor.getColumnIndex("ORIENTATION");
                    int bucketIndex = cursor.getColumnIndex("BUCKETID");
                    int fileNameIndex = cursor.getColumnIndex("FILENAME");
                    int fileSizeIndex = cursor.getColumnIndex("FILESIZE");
                    int flagsIndex = cursor.getColumnIndex("FLAGS");
                    do
                    {
                        String key = cursor.getString(keyIndex);

                        Entry entry = new Entry();
                        entry.key = key;
                        entry.width = cursor.getInt(widthIndex);
                        entry.height = cursor.getInt(heightIndex);
                        entry.orientation = cursor.getInt(orientationIndex);
                        entry.bucketId = cursor.getInt(bucketIndex);
                        entry.fileName = cursor.getString(fileNameIndex);
                        entry.fileSize = cursor.getLong(fileSizeIndex);
                        entry.flags = cursor.getInt(flagsIndex);

                        // Rows with the same key but different sizes are chained: the new entry
                        // takes the map slot and links to the entry that was there.
                        Entry current = this.entries.get(key);
                        this.entries.put(key, entry);
                        entry.next = current;

                        this.totalSize += entry.fileSize;

                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                // On any failure while reading, the cache files are deleted and the exception is
                // swallowed, so open still returns normally.
                this.deleteAllFiles();
            }
        }
        finally
        {
            // The cursor is closed whether reading finished or failed.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Exact size: walks every chain and adds the size of every variant, not only the heads.
     */
    public long currentSize()
    {
        synchronized (this.lock)
        {
            long total = 0;
            for (Entry entry : this.entries.values())
            {
                for (Entry current = entry; current != null; current = current.next)
                {
                    total += current.fileSize;
                }
            }
            return total;
        }
    }

    public long getMaxSize()
    {
        synchronized (this.lock)
        {
            return this.maxSize;
        }
    }

    /**
     * Does nothing when a database is already open, so repeated calls keep the current map;
     * getWritableDatabase may create or upgrade the database through the helper callbacks.
     */
    public void open()
    {
        if (this.database != null)
        {
            return;
        }

        // The database must be assigned before loadEntries queries it, and the map and total are
        // reset first so that a reopen after close does not count entries twice.
        this.database = this.helper.getWritableDatabase();
        this.entries = new HashMap<String, Entry>();
        this.totalSize = 0;

        this.loadEntries();
    }

    /**
     * Clearing database lets a later open() reopen and reload; the in-memory map is left as it is
     * until then.
     */
    public void close()
    {
        this.helper.close();
        this.database = null;
    }

    /**
     * Returns the EXIF data of the cached file for the given key, or null if
     * there is no entry with a file name for that key.
     */
    public ExifInterface get(String key) throws IOException
    {
        synchronized (this.lock)
        {
            Entry entry = this.entries.get(key);
            if (entry != null && entry.fileName != null)
            {
                File file = new File(cacheDir, entry.fileName);
                return new ExifInterface(file.getAbsolutePath());
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * The url argument is not used; the name is a random UUID (36 characters) plus an optional
     * ".extension", so "png" yields a 40-character name, and it is never null.
     */
    private String generateFileName(String url, String extension)
    {
        StringBuilder result = new StringBuilder();
        result.append(UUID.randomUUID().toString());

        if (extension != null && extension.length() > 0)
        {
            result.append('.');
            result.append(extension);
        }

        String str = result.toString();

        // Matches the declared length of the FILENAME column.
        int max = 255;
        if (str.length() > max)
        {
            str = str.substring(0, max);
        }

        return str;
    }

    /**
     * findEntry is called with mode 0, so it returns the exact size or the nearest stored size,
     * or, when width or height is negative, the first variant with bit 0x1. With flags 1 the file
     * is decoded and the entry counts as used; with any other flags value only the stored
     * dimensions are returned, and the entry is not touched.
     */
    public ImageData getBitmap(String key, int width, int height, BitmapFactory.Options options, int flags)
    {
        synchronized (this.lock)
        {
            Bitmap bitmap;

            Entry entry = this.findEntry(key, width, height, 0);
            if (entry == null)
            {
                return null;
            }

            bitmap = null;
            // A file that no longer decodes is removed from disk, the table and the chain, so
            // later lookups fall through to another variant or to a miss.
            if (flags == 1)
            {
                bitmap = this.decodeFile(entry.fileName, options);
                if (bitmap == null)
                {
                    this.removeEntry(entry);
                    return null;
                }
            }

            // Only reads that decode count as use for eviction ordering.
            if (flags == 1)
            {
                entry.lastUsed = System.currentTimeMillis();
            }

            if (bitmap != null)
            {
                return new ImageData(bitmap, entry.orientation, (entry.flags & 0x1) != 0, entry.bucketId);
            }
            else
            {
                return new ImageData(entry.width, entry.height, entry.orientation, (entry.flags & 0x1) != 0, entry.bucketId);
            }
        }
    }

    /**
     * Null or recycled bitmaps return null without taking the lock. The bitmap is saved as PNG,
     * where the quality value is ignored because PNG is lossless, and the returned ImageData wraps
     * the caller's own bitmap.
     */
    public ImageData putBitmap(String key, Bitmap bitmap, int orientation, int bucketId, int flags) throws IOException
    {
        if (bitmap == null)
        {
            return null;
        }

        if (bitmap.isRecycled())
        {
            return null;
        }

        synchronized (this.lock)
        {
            File file = null;
            FileOutputStream fos = null;

            try
            {
                // The result is not checked; a directory that cannot be created shows up as an
                // IOException from FileOutputStream below.
                this.ensureDirectory();

                String fileName = this.generateFileName(key, "png");
                if (fileName == null)
                {
                    throw new IllegalStateException();
                }

                file = new File(this.cacheDir, fileName);
                // The name is freshly random, so this removes a leftover file only in the rare
                // case that the name is already taken.
                if (file.exists())
                {
                    file.delete();
                }

                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            }
            catch (IOException e)
            {
                // If the stream was opened, it is closed and the partial file is deleted before
                // the exception is rethrown; if opening failed, no file was created.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception ignored)
                    {

                    }

                    file.delete();
                }

                throw e;
            }

            // The entry is added only after the file is fully written, so the row and chain never
            // point to a partially written file.
            this.addEntry(key, file, orientation, bucketId, flags);
            return new ImageData(bitmap, orientation, (flags & 0x1) != 0, bucketId);
        }
    }

    /**
     * Copies specified stream into the cache and updates metadata. The data in the stream
     * can be compressed, and optionally get decoded if result mode is 1.
     *
     * It is the caller's responsibility to close specified stream once this method has been used.
     */
    public ImageData putStream(String key, InputStream stream, String extension, int bucketId, int flags, int resultMode, BitmapFactory.Options options) throws IOException
    {
        // A null stream returns null without touching the cache.
        ImageData result = null;
        if (stream != null)
        {
            synchronized (this.lock)
            {
                this.ensureDirectory();
                // Order matters: the file must be complete before readOrientation and addEntry
                // read its EXIF data and bounds.
                File file = this.newFile(key, extension);
                this.writeStream(stream, file);
                final int orientation = readOrientation(file);
                Entry entry = this.addEntry(key, file, orientation, bucketId, flags);
                // With resultMode 1 the new file is decoded; if decoding fails the entry is
                // removed again and an IOException is thrown.
                Bitmap bitmap = this.decodeRequired(key, resultMode, options, entry);
                if (resultMode == 1)
                {
                    result = new ImageData(bitmap, orientation, (entry.flags & 0x1) != 0, bucketId);
                }
                else
                {
                    // Any mode other than 1 returns only the decoded bounds recorded by addEntry,
                    // with no bitmap.
                    result = new ImageData(entry.width, entry.height, entry.orientation, (entry.flags & 0x1) != 0, bucketId);
                }
            }
        }

        return result;
    }

    /**
     * The request's sample size doubles as the bucket id, and the provider writes the download
     * straight into the new cache file. The entry is always stored with flags 1 and always
     * decoded, so a corrupt download throws an IOException after its entry is removed.
     */
    public ImageData downloadAndPut(String key, ImageRequest req, ExternalMediaProvider provider, String extension, BitmapFactory.Options options, ExternalMediaQualityOptions qualityOptions) throws IOException
    {
        int bucketId = req.getSampleSize();
        synchronized (this.lock)
        {
            ensureDirectory();

            File outputFile = newFile(key, extension);

            Uri inputUri = Uri.parse(req.getUrl().toString());
            provider.downloadFile(inputUri, outputFile, -1, qualityOptions);

            int orientation = readOrientation(outputFile);

            // Flags 1 sets bit 0x1, which the returned ImageData reports as true.
            Entry entry = addEntry(key, outputFile, orientation, bucketId, 1);

            // make sure we do not decode images that are too large
            adjustSampleSize(entry, options);

            Bitmap bitmap = decodeRequired(key, 1, options, entry);

            return new ImageData(bitmap, orientation, (entry.flags & 0x1) != 0, bucketId);
        }
    }

    /**
     * Doubles options.inSampleSize until the scaled width, height and pixel count fit the
     * configured limits, approximating each halving with integer division. Example with an edge
     * limit of 4096, a pixel limit of 16,777,216 and a 8000×6000 entry: at sample 1 the width 8000
     * is too large, and at sample 2 the size is 4000×3000 = 12,000,000 pixels, which fits. The
     * caller's options object is changed in place.
     */
    private void adjustSampleSize(Entry entry, BitmapFactory.Options options)
    {
        int maxWidth = AppConfigProvider.getAppConfig().getMaxImageEdgeSize();
        int maxHeight = AppConfigProvider.getAppConfig().getMaxImageEdgeSize();
        int maxImageSize = AppConfigProvider.getAppConfig().getMaxImagePixelCount();

        // A sample size of 0 or less would divide by zero below; BitmapFactory treats such values
        // as 1 anyway.
        if (options.inSampleSize < 1)
        {
            options.inSampleSize = 1;
        }

        int width = entry.width / options.inSampleSize;
        int height = entry.height / options.inSampleSize;
        int size = width * height;

        while (width > maxWidth || height > maxHeight || size > maxImageSize)
        {
            options.inSampleSize *= 2;
            width /= 2;
            height /= 2;
            size /= 4;
        }
    }

    /**
     * Returns a path in cacheDir with a fresh name, deleting any file already there so the caller
     * writes to an empty target.
     */
    private File newFile(String key, String extension)
    {
        String fileName = this.generateFileName(key, extension);
        if (fileName == null)
        {
            IllegalStateException e = new IllegalStateException();
        }

        File file = new File(this.cacheDir, fileName);
        if (file.exists())
        {
            file.delete();
        }

        return file;
    }

    /**
     * Copies the stream in 8 KiB chunks until end of stream and leaves the input stream open for
     * the caller. On any failure the partial file is deleted and the error is rethrown; the output
     * stream is closed in every case.
     */
    private void writeStream(InputStream in, File file) throws IOException
    {
        OutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);

            int bytesRead;
            byte[] buffer = new byte[8192];

            while ((bytesRead = in.read(buffer)) != -1)
            {
                fos.write(buffer, 0, bytesRead);
            }
        }
        catch (Throwable e)
        {
            file.delete();

            throw e;
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }
        }
    }

    /**
     * Reads the EXIF Orientation tag, defaulting to 1 (normal) when it is absent; 0 (undefined) is
     * also mapped to 1 so callers always get a usable rotation value.
     */
    private int readOrientation(File file) throws IOException
    {
        ExifInterface ei = new ExifInterface(file.getAbsolutePath());

        int orientation = ei.getAttributeInt("Orientation", 1);
        if (orientation == 0)
        {
            orientation = 1;
        }

        return orientation;
    }

    /**
     * Decodes only when resultMode is 1, and returns null otherwise. A failed decode removes the
     * entry and throws, so callers never get a mode-1 result without a bitmap.
     */
    private Bitmap decodeRequired(String key, int resultMode, BitmapFactory.Options options, Entry entry) throws IOException
    {
        Bitmap bitmap;

        bitmap = null;
        if (resultMode == 1)
        {
            bitmap = this.decodeFile(entry.fileName, options);
            if (bitmap == null)
            {
                this.removeEntry(entry);
                throw new IOException("corrupted image: " + key);
            }
        }

        return bitmap;
    }

    /**
     * Returns null on any exception, including a missing file, as well as when BitmapFactory
     * cannot decode the data; the input stream is closed in every case.
     */
    private Bitmap decodeFile(String fileName, BitmapFactory.Options options)
    {
        File file = new File(this.cacheDir, fileName);
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            return BitmapFactory.decodeStream(fis, null, options);
        }
        catch (Exception e)
        {
            // Ignore
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }

        return null;
    }

    /**
     * Searches one key's chain in one of three modes. If width or height is negative, it returns
     * the first variant with bit 0x1. Flags 1 requires an exact width and height. Flags 0 picks
     * the nearest size, but a candidate replaces the current best only if neither difference is
     * larger. For example, with a chain of 200×100 then 120×90 and a request for 100×100, the
     * first gives differences 100 and 0; the second gives 20 and 10 and is rejected because 10 >
     * 0, so 200×100 is returned. Any other flags value returns null.
     */
    private Entry findEntry(String key, int width, int height, int flags)
    {
        Entry result = this.entries.get(key);
        if (result == null)
        {
            return result;
        }

        if (width < 0 || height < 0)
        {
            while (result != null)
            {
                if ((result.flags & 0x1) != 0)
                {
                    return result;
                }

                result = result.next;
            }

            return null;
        }

        if (flags == 1)
        {
            while (result != null)
            {
                if (result.width == width && result.height == height)
                {
                    return result;
                }

                result = result.next;
            }

            return null;
        }

        if (flags == 0)
        {
            int nw, nh, w, h;
            nw = nh = Integer.MAX_VALUE;

            Entry match = null;

            while (result != null)
            {
                w = Math.abs(result.width - width);
                h = Math.abs(result.height - height);

                if (w <= nw && h <= nh)
                {
                    if (w == 0 && h == 0)
                    {
                        return result;
                    }

                    match = result;
                    nw = w;
                    nh = h;
                }

                result = result.next;
            }

            return match;
        }

        return null;
    }

    /**
     * Reads only the image bounds; if the file cannot be decoded, BitmapFactory reports -1 for
     * both. A variant of the same key and size is reused, and its old file is deleted when the
     * name differs. Otherwise a new entry becomes the head of the chain. This method is public but
     * does not take lock itself; the callers in this class hold it.
     */
    public Entry addEntry(String key, File file, int orientation, int bucketId, int flags) throws SQLException
    {
        // Get image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int width = options.outWidth;
        int height = options.outHeight;

        String fileName = file.getName();

        // Exact-size lookup, matching the table's primary key (KEY, WIDTH, HEIGHT), so the chain
        // never holds two entries that map to the same row.
        Entry entry = this.findEntry(key, width, height, 1);
        if (entry == null)
        {
            entry = new Entry();
            entry.key = key;
            entry.width = width;
            entry.height = height;

            Entry current = this.entries.get(key);
            this.entries.put(key, entry);
            entry.next = current;
        }
        else if (entry.fileName != null && !entry.fileName.equals(fileName))
        {
            // The reused entry is about to point to the new file, so the old one would otherwise
            // be left on disk with no record.
            new File(this.cacheDir, entry.fileName).delete();
        }

        entry.orientation = orientation;
        entry.bucketId = bucketId;
        entry.fileName = fileName;
        entry.fileSize = file.length();
        entry.lastUsed = System.currentTimeMillis();
        entry.flags = flags;

        // The new size is added even when an entry is replaced, so the counter can run high; the
        // recount below brings it back to the exact value before eviction.
        this.totalSize += entry.fileSize;

        // Replace any existing row for the same key and size
        try
        {
            // TODO: for security, use a parametrized call
            this.database.execSQL("INSERT OR REPLACE INTO ZCACHE (KEY, WIDTH, HEIGHT, ORIENTATION, BUCKETID, FILENAME, FILESIZE, FLAGS) VALUES (?, " + entry.width + ", " + entry.height + ", " + entry.orientation + ", " + entry.bucketId + ", ?, " + entry.fileSize + ", " + entry.flags + ")", new String[]{entry.key, entry.fileName});
        }
        catch (SQLException e)
        {
            // removeEntry deletes the new file, tries to delete the row and unlinks the entry
            // before the SQL error is rethrown.
            this.removeEntry(entry);
            throw e;
        }

        // The cheap counter is checked first, and the full walk in currentSize runs only when the
        // counter exceeds the limit. Example: with the limit of 268,435,456 bytes and a recount of
        // 270,000,000, evict is asked for 1,564,544 bytes.
        if (this.totalSize > this.maxSize)
        {
            this.totalSize = this.currentSize();

            if (this.totalSize > this.maxSize)
            {
                this.evict(this.totalSize - this.maxSize);
            }
        }

        return entry;
    }

    /**
     * Removes one variant in three independent steps (file, row, chain link); failures in the
     * first two are ignored so the in-memory chain is always updated.
     */
    private void removeEntry(Entry entry)
    {
        try
        {
            File file = new File(this.cacheDir, entry.fileName);
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            // TODO: for security, use a parametrized call
            this.database.execSQL("DELETE FROM ZCACHE WHERE (KEY, WIDTH, HEIGHT) = (?, " + entry.width + ", " + entry.height + ")", new String[]{entry.key});
        }
        catch (Exception e)
        {

        }

        // The chain is walked by identity. Removing a head moves the map slot to the next variant,
        // or drops the key when no variant remains; removing an inner entry bypasses it.
        Entry original = this.entries.get(entry.key);
        Entry previous = null;

        while (original != null)
        {
            if (original == entry)
            {
                if (previous != null)
                {
                    previous.next = original.next;
                }
                else
                {
                    if (original.next != null)
                    {
                        this.entries.put(entry.key, original.next);
                    }
                    else
                    {
                        this.entries.remove(entry.key);
                    }
                }
                break;
            }

            previous = original;
            original = original.next;
        }
    }

    /**
     * Sorts only the head entry of each key by lastUsed, oldest first. Every entry after the head
     * is not counted and stays in the map when the head is removed.
     */
    private void evict(final long evictionSize)
    {
        // Only the map values, i.e. the chain heads, are collected.
        ArrayList<Entry> entries = new ArrayList<Entry>(this.entries.size());

        for (Entry entry : this.entries.values())
        {
            entries.add(entry);
        }

        // Sort entries in ascending order by last used date
        Collections.sort(entries, new Comparator<Entry>()
        {
            @Override
            public int compare(Entry a, Entry b)
            {
                // Compares explicitly instead of subtracting, because the difference of two long
                // timestamps cast to int could overflow and flip the sign. Collections.sort is
                // stable, so ties keep the map's iteration order.
                return a.lastUsed < b.lastUsed ? -1 : a.lastUsed > b.lastUsed ? 1 : 0;
            }
        });

        // Removes heads oldest first and stops as soon as the removed bytes reach the requested
        // amount. For example, a target of 1,500,000 bytes with heads of 1,000,000 and then
        // 800,000 bytes removes both, freeing 1,800,000. If every head is removed first, the loop
        // ends there.
        long size = 0;
        int count = entries.size();
        for (int n = 0; n < count; n++)
        {
            Entry entry = entries.get(n);

            size += entry.fileSize;
            this.removeEntry(entry);

            if (size >= evictionSize)
            {
                break;
            }
        }
    }

    /**
     * An inner, non-static class, so onUpgrade can call deleteAllFiles on the enclosing cache.
     */
    private final class CacheDbHelper extends SQLiteOpenHelper
    {
        public CacheDbHelper(Context context)
        {
            // Database file name and schema version; opening the file with a different version
            // triggers onUpgrade or onDowngrade.
            super(context, "imagecache.db", null, 6);
        }

        /**
         * Drop and create run in one transaction so they take effect together. The composite
         * primary key (KEY, WIDTH, HEIGHT) lets INSERT OR REPLACE overwrite a variant's row.
         */
        @Override public void onCreate(SQLiteDatabase db)
        {
            try
            {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS ZCACHE");
                db.execSQL("CREATE TABLE ZCACHE ( KEY VARCHAR NOT NULL, WIDTH INT NOT NULL, HEIGHT INT NOT NULL, ORIENTATION INT NOT NULL, BUCKETID INT NOT NULL, FILENAME VARCHAR(255) NOT NULL, FILESIZE long NOT NULL, FLAGS INT NOT NULL, PRIMARY KEY(KEY, WIDTH, HEIGHT))");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }

        @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // SQLiteOpenHelper's default onDowngrade throws, so downgrades rebuild the table the
            // same way upgrades do.
            this.onUpgrade(db, oldVersion, newVersion);
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The table is recreated empty and the files are deleted with it, because no row would
            // refer to them any more.
            this.onCreate(db);
            deleteAllFiles();
        }
    }
}
