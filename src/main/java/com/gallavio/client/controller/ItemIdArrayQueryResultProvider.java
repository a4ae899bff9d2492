/*
 * Turns a fixed Vector of item IDs into a one-column integer cursor named "_id", with rows in the
 * vector's order, wrapped in CursorUtils. convertItem converts nothing and returns null. When
 * parcelled, the superclass state is written first and the IDs follow as a long array; the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package com.gallavio.client.controller;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.platform.database.CursorUtils;

import java.util.Arrays;
import java.util.Vector;

/**
 * {@link com.gallavio.client.controller.AndroidQueryResultProvider} that creates a {@link android.database.Cursor} from an array of item IDs.
 */
public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {
    private final Vector<Long> itemIds;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemIds) {
        this.itemIds = itemIds;
    }

    @Override
    protected MediaDataSource convertItem(Object recordFromQuery) {
        // No-op
        return null;
    }

    @Override
    public RecordCursor createCursor(Object context) {
        // The vector's size is passed as the initial row capacity, so the cursor does not need to
        // grow while the rows are added.
        MatrixCursor cursor = new TypedMatrixCursor(new String[]{ "_id" }, new int[]{ TypedMatrixCursor.FIELD_TYPE_INTEGER }, itemIds.size());
        // A single array is reused for every row, because MatrixCursor.addRow copies the values
        // out of the array it is given.
        Object[] rows = new Object[1];
        for (Long id : itemIds) {
            rows[0] = id;
            cursor.addRow(rows);
        }
        return new CursorUtils(cursor);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ItemIdArrayQueryResultProvider createFromParcel(Parcel parcel) {
            return new ItemIdArrayQueryResultProvider(parcel);
        }

        public ItemIdArrayQueryResultProvider[] newArray(int size) {
            return new ItemIdArrayQueryResultProvider[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Long[] array = new Long[itemIds.size()];
        itemIds.toArray(array);
        // Null IDs are written as -1, so [5, null, 7] goes out as [5, -1, 7] and comes back after
        // unparcelling as -1 rather than null.
        dest.writeLongArray(toLongArray(array, -1));
    }

    /**
     * Returns null for a null array; otherwise each null element is replaced by the placeholder.
     */
    public static long[] toLongArray(Long[] array, long placeholder) {
        if (array == null) return null;
        long[] ret = new long[array.length];
        for(int i=0;i<array.length;i++){
            Long part = array[i];
            ret[i] = part != null?part.longValue():placeholder;
        }
        return ret;
    }

    /**
     * Package-private and used by CREATOR. It reads the superclass fields before the long array,
     * matching the order in which writeToParcel writes them.
     */
    ItemIdArrayQueryResultProvider(Parcel parcel) {
        super (parcel);
        this.itemIds = new Vector<Long>();
        itemIds.addAll(Arrays.asList(toLongObjectArray(parcel.createLongArray())));
    }

    public static Long[] toLongObjectArray(long[] array) {
        if (array == null) return null;
        Long[] ret = new Long[array.length];
        for(int i=0;i<array.length;i++){
            ret[i] = array[i];
        }
        return ret;
    }
}
