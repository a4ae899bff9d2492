package com.gallavio.util;

import com.gallavio.media.model.Thumbnail;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers to pick thumbnails by their size.
 *
 */
public class ThumbnailUtils {

    /**
     * Returns the urls of the smallest and the biggest thumbnails, prefixed with base.
     *
     * @param thumbnails the list of thumbnails
     * @return the urls of the smaller and the bigger thumbnails (if they exist)
     * @throws IllegalArgumentException if thumbnails is null
     */
    public static String[] getThumbnailUrls(Thumbnail[] thumbnails, String base) {
        // Every thumbnail covers 0x0, so the one with the smallest distanceTo wins the first slot.
        // No thumbnail covers the maximum size, so the one leaving least of it uncovered, meaning
        // the largest width times height, wins the second.
        Size sizeToBeSmallerThan = new Size(0, 0);
        Size sizeToBeBiggerThan = new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);


        return getThumbnailUrlsForBase(thumbnails, sizeToBeSmallerThan, sizeToBeBiggerThan, base);
    }

    /**
     * Returns two slots, smaller first, and a slot stays null when nothing is selected. A null
     * array throws, and an empty array gives two nulls.
     */
    public static Thumbnail[] selectThumbnails(
            Thumbnail[] thumbnails, Size t1, Size t2) {

        if (thumbnails == null) {
            throw new IllegalArgumentException("you passed a null parameter, unable to extract urls from it");
        }
        Thumbnail selectedThumbnails[] = new Thumbnail[2];
        if(thumbnails.length == 0) {
            return selectedThumbnails;
        }
        // With exactly two thumbnails, t1 and t2 are ignored and the pair is only ordered by size.
        if(thumbnails.length == 2) {
            // A result below 1 means the first is not bigger, so equal sizes keep array order.
            if (ThumbnailUtils.compareThumbnailSize(thumbnails[0], thumbnails[1]) < 1) {
                // thumbnail[0] is smaller or equal then thumbnail[1]
                selectedThumbnails[0] = thumbnails[0];
                selectedThumbnails[1] = thumbnails[1];
            } else {
                selectedThumbnails[0] = thumbnails[1];
                selectedThumbnails[1] = thumbnails[0];
            }
        } else {
            // pick the thumbnails closest to the requested sizes

            Map<Size, Thumbnail> flavor2thumb = new HashMap<Size, Thumbnail>(thumbnails.length);
            // With one, or three or more, thumbnails, each slot gets the thumbnail closest to its
            // requested size.
            for(Thumbnail thumbnail : thumbnails) {
                flavor2thumb.put(new Size(thumbnail.getWidth(), thumbnail.getHeight()), thumbnail);
            }
            Size smaller = ThumbnailUtils.findClosestSize(t1, flavor2thumb.keySet().toArray(new Size[0]));
            Size bigger = ThumbnailUtils.findClosestSize(t2, flavor2thumb.keySet().toArray(new Size[0]));

            selectedThumbnails[0] = flavor2thumb.get(smaller);
            selectedThumbnails[1] = flavor2thumb.get(bigger);
        }

        return selectedThumbnails;
    }

    /**
     * Returns the urls that are closer to the passed sizes.
     *
     * @param thumbnails the list of thumbnails
     * @return the urls of the smaller and the bigger thumbnails (if they exist)
     * @throws IllegalArgumentException if thumbnails is null
     */
    public static String[] getThumbnailUrlsForBase(
            Thumbnail[] thumbnails, Size t1, Size t2, String base) {
        String[] thumbnailUrls = new String[2];

        Thumbnail selectedThumbnails[] = ThumbnailUtils.selectThumbnails(thumbnails, t1, t2);
        if(selectedThumbnails[0] != null) {
            thumbnailUrls[0] = ThumbnailUtils.joinBaseAndUrl(base, selectedThumbnails[0].getUrl());
        }
        if(selectedThumbnails[1] != null) {
            thumbnailUrls[1] = ThumbnailUtils.joinBaseAndUrl(base, selectedThumbnails[1].getUrl());
        }

        return thumbnailUrls;
    }

    private static String joinBaseAndUrl(String base, String url) {
        // base is prefixed only when both parts are non-blank. Otherwise url is returned as is,
        // possibly null.
        if(!StringUtils.isBlank(base) && !StringUtils.isBlank(url)) {
            return base + url;
        } else {
            return url;
        }
    }

    /**
     * Returns the etags that are closer to the passed sizes.
     *
     * @param thumbnails the list of thumbnails
     * @return the etags of the smaller and the bigger thumbnails (if they exist)
     * @throws IllegalArgumentException if thumbnails is null
     */
    public static String[] getThumbnailEtags(Thumbnail[] thumbnails, Size t1, Size t2) {
        String[] thumbnailEtags = new String[2];

        Thumbnail selectedThumbnails[] = ThumbnailUtils.selectThumbnails(thumbnails, t1, t2);
        if(selectedThumbnails[0] != null) {
            thumbnailEtags[0] = selectedThumbnails[0].getEtag();
        }
        if(selectedThumbnails[1] != null) {
            thumbnailEtags[1] = selectedThumbnails[1].getEtag();
        }

        return thumbnailEtags;
    }

    private static int compareThumbnailSize(Thumbnail t0, Thumbnail t1) {
        // Area is used only when all four dimensions are positive. Otherwise the getSize() values
        // are compared, squared.
        if(t0.getHeight() > 0 && t0.getWidth()>0 &&
                t1.getWidth() > 0 && t1.getHeight()>0 ) {
            //if t0 < t1 return a negative value
            // if t0 > t1 return a positive value
            // if t0 == t1 return 0
            return (t0.getHeight() * t0.getWidth()) - (t1.getHeight() * t1.getWidth());
        } else {
            return square(t0.getSize()) - square(t1.getSize());
        }
    }

    /**
     * Returns the size contained in sizes that is closer to the passed size.
     *
     * @return the closer element contained in sizes
     */
    protected static Size findClosestSize(
            Size size, Size... sizes) {
        // A covering size always beats a non-covering one. Among covering sizes the smallest
        // distanceTo wins, and ties keep the earlier one. size must not be null, and an empty
        // sizes gives null.
        Size biggerEnough = null;
        Size smallerButClosest = null;
        // Loop over the size list and find the closest one at least as big as size
        // and the smaller one covering the most of size
        for (Size target : sizes) {
            if(target.getWidth() >= size.getWidth() && target.getHeight() >= size.getHeight()) {
                // the target is bigger then what we need
                if(biggerEnough == null ||
                        target.distanceTo(size) <
                        biggerEnough.distanceTo(size)) {
                    biggerEnough = target;
                }
            } else {
                // smallerButClosest starts as null, which uncoveredArea scores as the whole
                // requested area. A candidate must therefore overlap part of size to be picked.
                if(ThumbnailUtils.uncoveredArea(
                        target, size) <
                        ThumbnailUtils.uncoveredArea(
                        smallerButClosest, size)) {
                    smallerButClosest = target;
                }
            }
        }
        if(biggerEnough != null) {
            return biggerEnough;
        } else {
            return smallerButClosest;
        }

    }

    /**
     * Returns the uncovered area (if any) of the target comparing it with the test one.
     * The closer this number is to 0 the more closer the two values are.
     *
     * @param test the size to compare
     * @return the distance between the two sizes
     */
    protected static double uncoveredArea(Size test, Size target) {
        // test is the candidate and target is the requested size. Example: for a requested
        // 100x100, a candidate of 80x120 leaves 10000 - 80*100 = 2000 uncovered.
        if(target == null) {
            // if there is no preference then any measure is fine, return anything
            return 0;
        }
        if(test == null) {
            return target.getWidth()*target.getHeight();
        }
        // A candidate at least as big on both sides leaves nothing uncovered.
        if(test.getWidth() >= target.getWidth() &&
                test.getHeight() >= target.getHeight()) {
            return 0;
        } else {
            double widthSide = Math.min(target.getWidth(), test.getWidth());
            double heightSide = Math.min(target.getHeight(), test.getHeight());
            return target.getWidth()*target.getHeight() - widthSide*heightSide;
        }
    }

    private static int square(int a) {
        return a*a;
    }
}
