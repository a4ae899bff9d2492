/*
 * Contract for sources that list media folder buckets, returned as a Vector.
 */
package watch.folder;

import java.util.Vector;

public interface BucketsProvider {
    Vector<WatchFolderBucket> getBuckets();
}
