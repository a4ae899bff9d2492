/*
 * Builds one list row per label for a composite adapter. Creating a holder inflates the rowlabel
 * layout, puts a thumbnail view from the media-type plugin's thumbnail factory into the cover
 * slot, and keeps the title, count, thumbnail and menu views on the holder. Binding reads the
 * label at the cursor's current row, fills the texts and menu, queues a background task for the
 * cover and makes the row open the label.
 */
package com.gallavio.android.activities.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bd.com.robi.mydrive.R;

import app.media.MediaTypePluginRegistry;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.android.AndroidDataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * List of labels, one row each: the cover loaded in the background, the name, the summary of the
 * label's items and the label's menu. Tapping a row opens the label.
 */
public abstract class DefaultThumbnailRecyclerAdapter extends ThumbnailRecyclerAdapter<LabelListAdapter.LabelRowViewHolder> {

    /**
     * The only view type this adapter reports is the key label_row_view with type number 96, which
     * getViewTypes wraps in a ViewTypeSet.
     */
    private static final Map<String, Integer> VIEW_TYPES = new HashMap<>();

    static {
        VIEW_TYPES.put("label_row_view", 96);
    }

    public DefaultThumbnailRecyclerAdapter(BaseSyncSource source, ScreenContext uiController, LabelsViewController controller) {
        super(source, uiController, controller);
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(VIEW_TYPES);
    }

    @Override
    public LabelListAdapter.LabelRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is not read, because every row is built the same way from the
        // thumbnail row for the source's item type.
        ThumbnailView thumbnail = MediaTypePluginRegistry.createThumbnailFactory(uiController)
                .getThumbnailRow(source.getItemType())
                .getSeventhThumbnail();

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel, parent, false);
        LinearLayout cover = row.findViewById(R.id.rowlabel_cover);
        // Clearing the cover container first leaves the thumbnail view as its only child.
        cover.removeAllViews();
        cover.addView((View) thumbnail.getThumbnailView());

        LabelListAdapter.LabelRowViewHolder holder = new LabelListAdapter.LabelRowViewHolder(row);
        holder.titleView = row.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = row.findViewById(R.id.rowlabel_lblcount);
        holder.thumbnail = thumbnail;
        holder.menuView = row.findViewById(R.id.rowlabel_menu);
        row.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelListAdapter.LabelRowViewHolder holder, int position) {
        // getItemId has moved the cursor to this position before the bind.
        Label label = AndroidDataUtils.getCurrentLabel(cursor);
        holder.titleView.setText(label.getName());
        holder.countView.setText(controller.getItemsSummary(label));
        holder.timestamp = label.getId();

        bindMenu(label, holder, false);

        // A fresh token is acquired for the label's id on each bind and handed to the queued task,
        // together with the row's position.
        enqueue(new ItemTask(holder.thumbnail, label, holder.thumbnail.acquireToken(label.getId()), position));
        // The listener is set again on each bind and captures this bind's label, so a reused row
        // opens the label it now shows.
        holder.itemView.setOnClickListener(v -> controller.openLabel(label));
    }
}
