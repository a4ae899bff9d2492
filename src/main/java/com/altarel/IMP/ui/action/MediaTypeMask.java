/*
 * Stores a set of media-type flags as bits of one long, where positions 1 to 63 are usable and bit
 * 0 is ignored by every accessor. The constants are built once in the static initializer, and
 * forEntity maps an entity to one of them by testing photo, video, album, event group and video
 * story in that order. Iteration walks set bits from low to high through BitIterator, which needs
 * hasNext before each next.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.AppInfo;

import java.util.Iterator;

/**
 * 
 * A class to represent media types as a bit mask
 *
 * 
 */
public final class MediaTypeMask implements Iterable<Integer> {
    // --- public constants ---

    public static final MediaTypeMask NONE;
    public static final MediaTypeMask VIDEO;
    public static final MediaTypeMask PHOTO;
    public static final MediaTypeMask ALBUM;
    public static final MediaTypeMask EVENT;
    public static final MediaTypeMask VIDEO_STORY;

    static {
        boolean jbMR2 = AppInfo.isJellyBeanMr2OrLater();

        NONE = new MediaTypeMask();
        VIDEO = new MediaTypeMask();
        // VIDEO and PHOTO end up with the same bits, 1 and 13, so they compare equal; ALBUM and
        // EVENT likewise share bits 1 and 2.
        VIDEO.addBit(1);
        VIDEO.addBit(13);

        PHOTO = new MediaTypeMask();
        PHOTO.addBit(1);
        PHOTO.addBit(13);

        ALBUM = new MediaTypeMask();
        ALBUM.addBit(1);
        ALBUM.addBit(2);

        EVENT = new MediaTypeMask();
        EVENT.addBit(1);
        EVENT.addBit(2);

        VIDEO_STORY = new MediaTypeMask();
        VIDEO_STORY.addBit(1);

        // the combined mask is built but not kept
        MediaTypeMask all = new MediaTypeMask();
        all.union(PHOTO);
        all.union(VIDEO);
        all.union(ALBUM);
        all.union(EVENT);
        if (jbMR2)
            all.union(VIDEO_STORY);
    }

    // --- construction ---

    public MediaTypeMask() {
    }

    public MediaTypeMask(MediaTypeMask other) {
        if (other != null)
            bits = other.bits;
    }

    // --- public methods ---

    public static MediaTypeMask forEntity(MediaEntity entity) {
        // Returns the shared constants themselves, so a caller that changes the result changes
        // that constant everywhere. A video story maps to VIDEO_STORY only on Jelly Bean MR2 or
        // later, otherwise to NONE.
        if (entity != null) {
            if (entity.isPhoto())
                return PHOTO;
            if (entity.isVideo())
                return VIDEO;
            if (entity.isAlbum())
                return ALBUM;
            if (entity.isEventGroup())
                return EVENT;
            if (entity.isVideoStory() && AppInfo.isJellyBeanMr2OrLater())
                return VIDEO_STORY;
        }

        return NONE;
    }

    public void union(MediaTypeMask other) {
        if (other != null)
            bits |= other.bits;
    }

    /**
     * A long shift uses only the low six bits of its count, so 65 acts as 1 and 64 as the ignored
     * bit 0.
     */
    public void addBit(int bit) {
        if (bit == 0)
            return;

        bits |= (1L << bit);
    }

    public void removeBit(int bit) {
        if (bit == 0)
            return;

        bits &= ~(1L << bit);
    }

    public boolean hasBit(int bit) {
        if (bit == 0)
            return false;

        return (bits & (1L << bit)) != 0L;
    }

    // --- inherited ---

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MediaTypeMask) && ((MediaTypeMask) obj).bits == bits;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Keeps only the low 32 bits; equal masks still give equal hashes.
        return (int) bits;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Integer> iterator() {
        return new BitIterator(this);
    }

    // --- nested types ---

    class BitIterator implements Iterator<Integer> {
        // --- construction ---

        public BitIterator(MediaTypeMask mask) {
            this.mask = mask;
        }

        // --- inherited ---

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // hasNext advances index past the bit it finds and next returns index - 1 without
            // moving. For bits {1, 13}: the first hasNext stops at index 2 and next gives 1, the
            // second stops at 14 and next gives 13, the third scans to 64 and returns false.
            while (index < 64)
                if (mask.hasBit(index++))
                    return true;

            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#next()
         */
        @Override
        public Integer next() {
            return index - 1;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            mask.removeBit(index - 1);
        }

        // --- members ---

        private MediaTypeMask mask;
        private int index;
    }

    // --- members ---

    private long bits;
}
