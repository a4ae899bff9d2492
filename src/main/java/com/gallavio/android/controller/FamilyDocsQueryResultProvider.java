package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;

/**
 * Query over the documents (file items) posted to the family, newest posting first, the same
 * items the family files page lists. The display manager opens these in the item screen. The
 * cursor is made as for the gallery query; only the family view differs.
 */
public class FamilyDocsQueryResultProvider extends FamilyGalleryViewController.GalleryQueryResultProvider {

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
    protected RecordCursor queryFamily() {
        return Controller.getInstance().getContentStore().getFamily().getOrderedView().queryAll(null);
    }
}
