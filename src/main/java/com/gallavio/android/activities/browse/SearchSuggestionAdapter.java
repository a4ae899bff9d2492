/*
 * Builds label cards for a composite adapter. Creating a holder inflates the rowlabel layout,
 * swaps a thumbnail view from the media-type plugin's thumbnail factory into the cover slot, and
 * keeps the title, thumbnail and menu views on the holder. Binding reads the label at the cursor's
 * current row, sets the name and menu, queues the cover task from createBinding and wires the tap
 * through bindClick. Subclasses can override those two hooks to change how the cover loads and
 * what a tap does.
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
 * Grid of label cards: each card shows the label's cover, loaded in the background, its name and
 * its menu. Tapping a card opens the label.
 */
public class SearchSuggestionAdapter extends ThumbnailRecyclerAdapter<LabelViewHolder> {

    /**
     * The only view type this adapter reports is the key label_grid_view with type number 95,
     * which getViewTypes wraps in a ViewTypeSet.
     */
    private static final Map<String, Integer> VIEW_TYPES = new HashMap<>();

    static {
        VIEW_TYPES.put("label_grid_view", 95);
    }

    /**
     * The same screen context is passed to the superclass; onCreateViewHolder uses it to get the
     * thumbnail factory.
     */
    protected final ScreenContext context;

    public SearchSuggestionAdapter(ScreenContext context, LabelsViewController controller, BaseSyncSource source) {
        super(source, context, controller);
        this.context = context;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(VIEW_TYPES);
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is not read, because every card is built the same way.
        ThumbnailView thumbnail = MediaTypePluginRegistry.createThumbnailFactory(context)
                .getThumbnailRow(source.getItemType())
                .getSeventhThumbnail();

        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel, parent, false);
        LinearLayout cover = card.findViewById(R.id.rowlabel_cover);
        // Clearing the cover container first leaves the thumbnail view as its only child.
        cover.removeAllViews();
        cover.addView((View) thumbnail.getThumbnailView());

        LabelViewHolder holder = new LabelViewHolder(card);
        holder.titleView = card.findViewById(R.id.rowlabel_lbldescription);
        holder.thumbnail = thumbnail;
        holder.menuView = card.findViewById(R.id.rowlabel_menu);
        card.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // getItemId has moved the cursor to this position before the bind.
        Label label = AndroidDataUtils.getCurrentLabel(cursor);
        holder.titleView.setText(label.getName());
        holder.timestamp = label.getId();

        bindMenu(label, holder, false);

        // A fresh token is acquired for the label's id on each bind, and the task built from it is
        // queued with the card's position.
        enqueue(createBinding(holder, label, holder.thumbnail.acquireToken(label.getId()), position));
        bindClick(holder.itemView, label);
    }

    /**
     * The task that loads the cover of the label into the holder's thumbnail.
     */
    protected ThumbnailRecyclerAdapter<LabelViewHolder>.ItemTask createBinding(LabelViewHolder holder,
                                                                               Label label,
                                                                               ThumbnailView.ThumbnailToken token,
                                                                               int position) {
        return new ItemTask(holder.thumbnail, label, token, position);
    }

    /**
     * Tapping the view opens the label.
     */
    protected void bindClick(View view, Label label) {
        // The lambda captures this bind's label, and each bind replaces the previous listener, so
        // a reused card opens the label it now shows.
        view.setOnClickListener(v -> controller.openLabel(label));
    }
}
