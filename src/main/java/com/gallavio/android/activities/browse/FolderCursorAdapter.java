/*
 * Shows folder rows from a cursor. Each row is converted with the table's column set into a
 * StorageRecord, and the FolderBinder writes that record into a view from the FolderViewProvider.
 * All rows share one view type, registered under "folder_view" in the set returned to the
 * composite adapter.
 */
package com.gallavio.android.activities.browse;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.storage.ColumnSet;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.FolderBinder;
import com.gallavio.client.ui.view.FolderItemView;
import com.gallavio.client.ui.view.FolderViewProvider;
import com.gallavio.platform.database.CursorUtils;

import java.util.HashMap;
import java.util.Map;

public class FolderCursorAdapter extends CursorRecyclerAdapter<FolderCursorAdapter.FolderViewHolder> {

    private static final Map<String, Integer> viewTypeIds = new HashMap<>();

    static {
        viewTypeIds.put("folder_view", 21);
    }

    private final ColumnSet columns;

    private final FolderViewProvider viewFactory;
    private final FolderBinder binder;

    public FolderCursorAdapter(FolderViewProvider viewFactory, FolderBinder binder, Table table) {
        // Starts with no cursor, so the count is zero until changeCursor supplies one.
        super(null);
        this.viewFactory = viewFactory;
        this.binder = binder;
        this.columns = table.getColumnSet();
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        // The cursor must be positioned before toRecord reads the row.
        cursor.moveToPosition(position);
        StorageRecord record = CursorUtils.toRecord(cursor, columns);
        binder.bindFolder(holder.getView(), record);
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypeIds);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the folder view.
        return new FolderViewHolder(viewFactory.getFolderView());
    }

    @Override
    public final int getItemViewType(int position) {
        // Must equal the id registered for folder_view in the static map.
        return 21;
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public FolderViewHolder(FolderItemView view) {
            super((View) view);
        }

        public FolderItemView getView() {
            return (FolderItemView) itemView;
        }
    }

}
