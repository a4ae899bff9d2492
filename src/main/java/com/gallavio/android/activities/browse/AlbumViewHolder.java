/*
 * Album-card holder that adds item-count, date and extra views to the label holder.
 * setExtraVisible uses GONE, so a hidden extra view takes no space in the card.
 */
package com.gallavio.android.activities.browse;

import android.view.View;
import android.widget.TextView;

public class AlbumViewHolder extends LabelViewHolder {

    public TextView itemsView;
    public TextView dateView;
    public View extraView;

    public AlbumViewHolder(
            final View itemView) {
        super(itemView);
    }

    @Override
    public void setSelectedState(boolean show) {
        super.setSelectedState(show);
    }

    public void setExtraVisible(boolean visible) {
        extraView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
