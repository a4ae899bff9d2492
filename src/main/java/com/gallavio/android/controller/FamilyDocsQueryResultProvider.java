package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.platform.android.AndroidDataUtils;
import com.gallavio.platform.database.CursorUtils;

/**
 * Query over the documents (file items) posted to the family, newest posting first, the same
 * items the family files page lists. The display manager opens these in the item screen.
 */
public class FamilyDocsQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator<FamilyDocsQueryResultProvider> CREATOR =
            new Parcelable.Creator<FamilyDocsQueryResultProvider>() {
                @Override
                public FamilyDocsQueryResultProvider createFromParcel(Parcel in) {
                    return new FamilyDocsQueryResultProvider(in);
                }

                @Override
                public FamilyDocsQueryResultProvider[] newArray(int size) {
                    return new FamilyDocsQueryResultProvider[size];
                }
            };

    public FamilyDocsQueryResultProvider() {
    }

    FamilyDocsQueryResultProvider(Parcel parcel) {
        super(parcel);
    }

    @Override
    public RecordCursor createCursor(Object context) {
        RecordCursor result = Controller.getInstance().getContentStore().getFamily()
                .getOrderedView().queryAll(null);
        // As for the other providers, the cursor is moved to the parent id before being returned.
        if (result instanceof CursorUtils) {
            AndroidDataUtils.seekToId(((CursorUtils) result).getCursor(), getParentId());
        }
        return result;
    }

    @Override
    protected MediaDataSource convertItem(Object item) {
        // The cursor comes from the family query, not from a media data source.
        return null;
    }
}
