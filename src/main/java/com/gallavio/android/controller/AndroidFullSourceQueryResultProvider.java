package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.media2.MediaDataSource;

import app.db.SourceContext;

/**
 * Query over the whole content of one source, as the full source grid shows it, so the previewer
 * can page through the same items. With a label or default filter active the label data source
 * of the source is used (all media); otherwise its items in the given view order.
 */
public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator<AndroidFullSourceQueryResultProvider> CREATOR =
            new Parcelable.Creator<AndroidFullSourceQueryResultProvider>() {
                @Override
                public AndroidFullSourceQueryResultProvider createFromParcel(Parcel in) {
                    return new AndroidFullSourceQueryResultProvider(in);
                }

                @Override
                public AndroidFullSourceQueryResultProvider[] newArray(int size) {
                    return new AndroidFullSourceQueryResultProvider[size];
                }
            };

    private final int sourceId;
    private final boolean considerAllMedia;
    private final ThumbnailsGridViewController.ViewOrder viewOrder;

    public AndroidFullSourceQueryResultProvider(int sourceId, boolean considerAllMedia,
                                                ThumbnailsGridViewController.ViewOrder viewOrder) {
        this.sourceId = sourceId;
        this.considerAllMedia = considerAllMedia;
        this.viewOrder = viewOrder;
    }

    @Override
    protected MediaDataSource convertItem(Object item) {
        SourceContext source = Controller.getInstance().getContentStore().getPlugin(sourceId);
        if (considerAllMedia) {
            return source.createViewSource(source.getTable());
        } else {
            return source.createOrderedSource(source.getTable(), viewOrder);
        }
    }

//////////////////////////////// PARCEL //////////////////////////////////

    AndroidFullSourceQueryResultProvider(Parcel parcel) {
        // Read in the order writeToParcel writes: superclass state first.
        super(parcel);
        sourceId = parcel.readInt();
        considerAllMedia = parcel.readInt() != 0;
        viewOrder = ThumbnailsGridViewController.ViewOrder.values()[parcel.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(sourceId);
        out.writeInt(considerAllMedia ? 1 : 0);
        out.writeInt(viewOrder.ordinal());
    }
}
