/*
 * A file row that differs from its parent only in its subtitle, which uses ItemFormatter's posted
 * description.
 */
package com.gallavio.android.thumbnail;

import android.app.Activity;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.util.ItemFormatter;

public class FileNameThumbnailView extends FileRowThumbnailView {

    public FileNameThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected String getSubtitle(CollectionItem item) {
        return ItemFormatter.formatPostedDescription(item);
    }
}
