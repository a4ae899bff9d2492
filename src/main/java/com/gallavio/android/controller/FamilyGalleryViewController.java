package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.platform.android.AndroidDataUtils;
import com.gallavio.platform.database.CursorUtils;

/**
 * Controller of the family gallery page: the pictures and videos (all items but files) posted to
 * the family.
 */
public class FamilyGalleryViewController extends AndroidFamilyViewController {

    public FamilyGalleryViewController(ThumbnailsGridView gridView) {
        super(gridView, Controller.getInstance());
    }

    @Override
    protected Cursor queryCursor() {
        return (Cursor) family.getSecondaryView().queryAll(null);
    }

    @Override
    protected SourceQuery createActions() {
        return new GalleryQueryResultProvider();
    }

    /**
     * Query over the family gallery items, newest posting first, for the previewer.
     */
    public static class GalleryQueryResultProvider extends AndroidQueryResultProvider {

        public static final Parcelable.Creator<GalleryQueryResultProvider> CREATOR =
                new Parcelable.Creator<GalleryQueryResultProvider>() {
                    @Override
                    public GalleryQueryResultProvider createFromParcel(Parcel in) {
                        return new GalleryQueryResultProvider(in);
                    }

                    @Override
                    public GalleryQueryResultProvider[] newArray(int size) {
                        return new GalleryQueryResultProvider[size];
                    }
                };

        public GalleryQueryResultProvider() {
        }

        GalleryQueryResultProvider(Parcel parcel) {
            super(parcel);
        }

        @Override
        public RecordCursor createCursor(Object context) {
            RecordCursor result = queryFamily();
            // As for the other providers, the cursor is moved to the parent id before being returned.
            if (result instanceof CursorUtils) {
                AndroidDataUtils.seekToId(((CursorUtils) result).getCursor(), getParentId());
            }
            return result;
        }

        /**
         * The family items of this query, in the order of the family view.
         */
        protected RecordCursor queryFamily() {
            return Controller.getInstance().getContentStore().getFamily().getSecondaryView().queryAll(null);
        }

        @Override
        protected MediaDataSource convertItem(Object item) {
            // The cursor comes from the family query, not from a media data source.
            return null;
        }
    }
}
