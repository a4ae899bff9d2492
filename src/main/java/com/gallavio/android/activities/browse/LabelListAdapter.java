/*
 * Shows labels as rows, each with a cover image, a name, an item-count summary and an optional
 * action menu, reading each label from the inherited cursor. Creating a holder builds a cover view
 * from the media-type plugin registry and places it into the inflated row layout. Binding fills
 * the text, attaches the menu and queues a PreviewItemTask on the parent's single binding thread.
 * When a label has no local cover record, that task calls back into this class's createLoadTask,
 * so the cover is then downloaded as a bitmap.
 */
package com.gallavio.android.activities.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.MediaTypePluginRegistry;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.android.AndroidDataUtils;

import java.util.HashMap;
import java.util.Map;

public class LabelListAdapter extends ThumbnailRecyclerAdapter<LabelListAdapter.LabelRowViewHolder> {

    /**
     * The only view type reported to the composite adapter; its code must match what
     * getItemViewType returns.
     */
    private static final Map<String, Integer> VIEW_TYPES = new HashMap<>();

    static {
        VIEW_TYPES.put("label_list_view", 94);
    }

    protected boolean showMenu = true;
    protected boolean showFooter;

    public LabelListAdapter(ScreenContext uiController,
                            LabelsViewController controller,
                            BaseSyncSource source,
                            boolean showFooter,
                            boolean showMenu) {
        super(source, uiController, controller);
        this.showFooter = showFooter;
        this.showMenu = showMenu;
    }

    /**
     * Looks up the row's child views once and stores the holder as the view's tag.
     */
    private LabelRowViewHolder createHolder(ThumbnailView thumbnail, View parent) {
        LabelRowViewHolder h = new LabelRowViewHolder(parent);
        h.titleView = parent.findViewById(R.id.rowlabel_lbldescription);
        h.countView = parent.findViewById(R.id.rowlabel_lblcount);
        h.thumbnail = thumbnail;
        h.menuView = parent.findViewById(R.id.rowlabel_menu);
        parent.setTag(h);
        return h;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(VIEW_TYPES);
    }

    @Override
    public LabelRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The seventh slot of the row for the source's item type serves as the cover, and its
        // underlying view is moved into the inflated layout below.
        ThumbnailView thumbnailView = MediaTypePluginRegistry.createThumbnailFactory(uiController)
                                                             .getThumbnailRow(source.getItemType())
                                                             .getSeventhThumbnail();
        View square = (View) thumbnailView.getThumbnailView();

        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.rowlabel, parent, false);
        LinearLayout l = view.findViewById(R.id.rowlabel_cover);
        // The container is cleared first so that it holds exactly one child, the new thumbnail
        // view.
        l.removeAllViews();
        l.addView(square);
        return createHolder(thumbnailView, view);
    }

    @Override
    public void onBindViewHolder(LabelRowViewHolder holder, final int position) {
        final Label label = AndroidDataUtils.getCurrentLabel(cursor);

        // nome e conteggio
        holder.titleView.setText(label.getName());
        holder.countView.setText(controller.getItemsSummary(label));

        if (showMenu) {
            bindMenu(label, holder, showFooter);
        }

        // usiamo l'id
        ThumbnailView.ThumbnailToken token = holder.thumbnail.acquireToken(Long.valueOf(label.getId()));
        enqueue(createItemTask(holder, label, token, position));

        // The listener captures this bind's label, so a recycled row opens the label it was most
        // recently bound to.
        holder.itemView.setOnClickListener(v -> controller.openLabel(label));
    }

    private ItemTask createItemTask(LabelViewHolder holder, Label label, ThumbnailView.ThumbnailToken token, int position) {
        return new PreviewItemTask(holder.thumbnail, label, token, position);
    }

    @Override
    protected Runnable createLoadTask(Label label, ThumbnailView view, ThumbnailView.ThumbnailToken token) {
        // The cast requires the holder's thumbnail to be a ThumbnailBitmapView, because the
        // preview task sets a bitmap on it directly.
        return new PreviewLoadTask(label, (ThumbnailBitmapView) view, token);
    }

    @Override
    public int getItemViewType(int position) {
        // This is the same code as in VIEW_TYPES, since every row in this adapter is a label row.
        return 94;
    }

    public static class LabelRowViewHolder extends LabelViewHolder {
        TextView countView;

        public LabelRowViewHolder(View parent) {
            super(parent);
        }
    }
}
