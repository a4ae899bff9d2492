package watch.folder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.gallavio.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Provides the media store buckets (folders) found at the given uris
 *
 */
public class WatchFolderBucketSource implements BucketsProvider {

    private Uri[] uris;
    private String idColumn;
    private String nameColumn;
    private Context context;


    public WatchFolderBucketSource(Context context, Uri[] uris, String idColumn, String nameColumn) {
        this.uris = uris;
        this.idColumn = idColumn;
        this.nameColumn = nameColumn;
        this.context = context;
    }


    @Override
    public Vector<WatchFolderBucket> getBuckets() {
        // A set keyed on bucket id merges duplicates across rows and uris.
        Set<WatchFolderBucket> buckets = new HashSet<>();

        for (Uri uri : uris) {

            Cursor cursor = queryBuckets(uri, new String[]{idColumn, nameColumn});

            if (cursor != null) {
                try {
                    /**
                     * Step through all rows and collect the allowed buckets
                     */
                    while (cursor.moveToNext()) {
                        String folderName = cursor.getString(cursor.getColumnIndex(nameColumn));
                        // Camera-style folder names and empty names are skipped before the id is
                        // read.
                        if (!isAllowedName(folderName)) {
                            continue;
                        }

                        // getInt on a missing column index of -1 throws, so idColumn must be in
                        // the projection.
                        Integer id = cursor.getInt(cursor.getColumnIndex(idColumn));
                        // isAllowedName already rejects null, so this never skips.
                        if (folderName == null) {
                            continue;
                        }
                        buckets.add(new WatchFolderBucket(id, folderName));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Set order is not kept, so bucket order is unspecified.
        return new Vector<>(buckets);
    }

    /**
     * Avoid folders with names starting with DSC_, VID_ and IMG_
     */
    private boolean isAllowedName(String name) {
        // Case-insensitive: "IMG_2020" and "img_x" are both rejected.
        return StringUtils.isNotBlank(name) && !(name.toLowerCase().startsWith("dsc_") || name.toLowerCase().startsWith("img_") || name.toLowerCase().startsWith("vid_"));
    }


    /**
     * Query the bucket ids and names, grouped by bucket id before Android Q
     */
    private Cursor queryBuckets(Uri uri, String[] projections) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The selection injects a GROUP BY clause into the query, which yields one row per
            // bucket; from Android Q on the provider no longer accepts this.
            return context.getContentResolver().query(uri, projections, "1) GROUP BY (" + idColumn, null, null);
        } else {

            //No grouping here: all rows are returned and duplicate buckets are dropped by the set
            return context.getContentResolver().query(uri, projections, null,
                    null, null);
        }
    }

}
