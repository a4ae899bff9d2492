/*
 * Base holder for label rows whose views are public fields filled in by the adapter. In
 * AlbumsAdapter, timestamp holds the bound label's id. setSelectedState does nothing unless a
 * subclass overrides it.
 */
package com.gallavio.android.activities.browse;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.ui.view.ThumbnailView;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public ThumbnailView thumbnail;
    public ActionMenuView menuView;
    public long timestamp;

    public LabelViewHolder(
            final View itemView) {
        super(itemView);
    }

    public void setSelectedState(boolean show) {
    }
}
