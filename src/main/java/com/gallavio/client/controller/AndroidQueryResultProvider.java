/*
 * Makes a source query parcelable on Android and runs it against a media data source to produce a
 * cursor. writeToParcel and the Parcel constructor must stay in step. Both handle parent id,
 * filter, group-by, source, label, service key, sort settings, query and flags in the same order,
 * so a change to one needs the same change to the other. createCursor queries with a fixed
 * two-column projection and then positions the cursor on the parent id.
 */
package com.gallavio.client.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.platform.android.AndroidDataUtils;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;

public abstract class AndroidQueryResultProvider extends SourceQuery implements Parcelable {

    public AndroidQueryResultProvider(){
    }

    private String[] projection() {
       return new String[] {
               "id",
               "media_type"
        };
    }

    @Override
    public RecordCursor createCursor(Object source) {
        MediaDataSource dataSource = convertItem(source);
        RecordCursor result = null;

        try {
            result = dataSource.query(
                    projection(),
                    null,
                    null,
                    getLabel(),
                    getSource(),
                    getService(),
                    getFilter(),
                    getGroupBy(),
                    getSortBy(),
                    isAscending(),
                    getSortOrder(),
                    isIncludeShared(),
                    getQuery(),
                    isRecursive(),
                    getDateRange(),
                    isCached()
            );

            // The returned cursor is cast to CursorUtils so that its underlying Android cursor can
            // be moved to the row whose id is the parent id.
            AndroidDataUtils.seekToId(((CursorUtils) result).getCursor(), getParentId());
        } catch (IOException e) {
            // On IOException the error is logged and null is returned, so callers must handle a
            // null cursor.
            AppLogger.error("AndroidQueryResultProvider", e.getMessage());
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getParentId());
        dest.writeString(getFilter());
        dest.writeString(getGroupBy());
        // -1 marks an absent source or label. For an absent source no name string is written, and
        // the reader matches this by reading the name only after an id other than -1.
        Long parcelConst = -1L;

        if(getSource() != null) {
            dest.writeLong(getSource().getId());
            dest.writeString(getSource().getName());
        }else{
            dest.writeLong(parcelConst);
        }

        if(getLabel() != null) {
            dest.writeLong(getLabel().getId());
        }else{
            dest.writeLong(parcelConst);
        }

        if (getService() != null) {
            dest.writeString(getService().getServiceKey());
        } else {
            // Only the key string is parcelled, so NO_SERVICE stands in the stream for having no
            // service.
            dest.writeString("NO_SERVICE");
        }

        dest.writeString(getSortBy());
        // Booleans are written with writeValue, and the constructor reads them back with readValue
        // and unboxes them.
        dest.writeValue(isAscending());
        dest.writeString(getSortOrder());
        dest.writeValue(isIncludeShared());
        dest.writeString(getQuery());
        dest.writeValue(isRecursive());
        dest.writeValue(isCached());
    }

    public AndroidQueryResultProvider(Parcel in) {
        setParentId(in.readLong());
        setFilter(in.readString());
        setGroupBy(in.readString());
        Long readParcel = in.readLong();

        if (readParcel != -1L) {
            setSource(new FolderInfo(readParcel, in.readString()));
        }

        readParcel = in.readLong();

        if (readParcel != -1L) {
            // Only the label id is parcelled, so on reading the label object is looked up again
            // through the Controller singleton's Labels.
            Controller controller = Controller.getInstance();
            Labels labelManager = controller.getLabels();
            setLabel(labelManager.getLabelById(readParcel));
        }

        String serviceKey = in.readString();

        // A service is rebuilt holding only its key, and only when the key is neither blank nor
        // NO_SERVICE.
        if ((StringUtils.isNotBlank(serviceKey) && !serviceKey.equals("NO_SERVICE"))) {
            ServiceInfo service = new ServiceInfo();
            service.setServiceKey(serviceKey);
            setService(service);
        }

        setSortBy(in.readString());
        setAscending((boolean) in.readValue(null));
        setSortOrder(in.readString());
        setIncludeShared((boolean) in.readValue(null));
        setQuery(in.readString());
        setRecursive((boolean) in.readValue(null));
        setCached((boolean) in.readValue(null));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
