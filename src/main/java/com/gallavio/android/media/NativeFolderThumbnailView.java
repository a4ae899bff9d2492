/*
 * Shows a native folder as a thumbnail whose two labels carry the folder name and the number of
 * records stored in that folder. On bind, the count is read synchronously from the list
 * controller's table with a grouped COUNT query. The labels are then written on the UI thread, or
 * hidden if the binding token is no longer active. The label views are only found in
 * createImageView, so it must have run before any bind.
 */
package com.gallavio.android.media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidNativeFoldersFullViewController;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NativeFolderThumbnailView extends MediaThumbnailView {

    private AndroidNativeFoldersFullViewController listController;

    // sub view
    private TextView nameView;
    private TextView itemCountView;

    public NativeFolderThumbnailView(Activity context, AndroidNativeFoldersFullViewController listController) {
        super(context);
        this.listController = listController;
    }

    /**
     * Turns the folder's record count into label text; a failed or empty query yields "0".
     */
    private String formatFolderItemCount(String nativeFolderName) {
        long count = countFolderFiles(nativeFolderName, "native_folder_name", listController.getTable());
        return String.valueOf(count);
    }

    /**
     * Counts the records whose folder column matches folderName. The filter projects the id and
     * media type columns, groups by the folder column and adds a COUNT aggregate, and the third
     * column (index 2) of the first row is read as the count. An IOException is logged and, like
     * an empty result, gives 0. Once the query has returned a cursor, the finally block closes it
     * on every path.
     */
    private long countFolderFiles(String folderName, String dbcolumnPath, Table table){
        RecordCursor cursor = null;
        try {
            table.open();

            RecordFilter f = table.createFilter();
            // count the items stored in the given folder
            String recordCount = "count";
            String idColumn = "_id";
            String idColAlias = "id";

            String typeColumn = "media_type";

            f.setProjection(new String[]{idColumn, typeColumn});

            Map<String, String> colAliases = new HashMap<String, String>();
            colAliases.put(idColumn, idColAlias + " AS " + "_id");
            colAliases.put(typeColumn, "media_type");
            f.setAliases(colAliases);
            f.addCondition(table.getColumnIndex(dbcolumnPath), false,
                    6, folderName);

            f.setGroupBy(dbcolumnPath);
            f.addAggregate(recordCount, "COUNT(" + dbcolumnPath + ")");
            cursor = table.query(f);

            if (cursor != null && cursor.hasMoreElements()) {
                // Reaching the raw Android cursor requires the record cursor to be a CursorUtils;
                // the raw cursor is moved to its first row before reading.
                CursorUtils cu = (CursorUtils)cursor;
                Cursor androidCursor = cu.getCursor();
                if (androidCursor.moveToFirst()) {
                    int columnIndex = 2;
                    return androidCursor.getLong(columnIndex);
                }
            }

        } catch (IOException e) {
            AppLogger.error(() -> e.getMessage());
        } finally {
            if (cursor != null) {
              cursor.close();
            }
        }
        return 0L ;
    }

    private void hideLabels() {
        nameView.setVisibility(View.GONE);
        itemCountView.setVisibility(View.GONE);
    }

    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        // The count query runs here on the calling thread, before the label update is posted.
        super.bindItem(item, token);
        final String folderName = item.getNativeFolderName();
        final String itemsCount = formatFolderItemCount(folderName);
        updateLabels(folderName, itemsCount, token);
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_native_folder_thumbnail;
    }

    @Override
    protected ImageView createImageView(Activity context) {
        final ImageView image = super.createImageView(context);
        // Both labels are assigned only here, after the base class has built the image view;
        // hideLabels and updateLabels depend on them.
        nameView = (TextView) thumbnailFrame.findViewById(R.id.native_folder_name);
        itemCountView = (TextView) thumbnailFrame.findViewById(R.id.native_folder_files_counter);
        return image;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.native_folder_cover_thumbnail;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    private void updateLabels(final String folderName, final String itemsCount, final ThumbnailToken token) {
        runOnUiThread(() -> {
            // A stale token means the view was rebound to another item in the meantime, so the
            // labels are hidden rather than showing this folder's name and count.
            if (token != null && !token.isActive()) {
                AppLogger.error("NativeFolderThumbnailView", () -> "native folder item is invalid, going to hide placeholder");
                hideLabels();
                return;
            }
            nameView.setText(folderName);
            itemCountView.setText(itemsCount);
        });
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }
}
