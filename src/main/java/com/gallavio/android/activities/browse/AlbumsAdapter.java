/*
 * Binds label rows from the cursor into album cards. Cover images go through the base adapter's
 * item-task queue. The date and the item/share text are built by a LabelInfoTask on a new thread
 * started on every bind. That task stores both strings in two maps keyed by label id, so a later
 * bind of the same label shows them at once before the refresh arrives. Results are posted to the
 * main thread and applied only if the holder's timestamp still equals the label id, because
 * holders are recycled while tasks run.
 */
package com.gallavio.android.activities.browse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import app.messages.MessageResolver;
import app.media.MediaTypePluginRegistry;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.android.AndroidDataUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlbumsAdapter extends SearchSuggestionAdapter {

    /**
     * Filled only by LabelInfoTask. An id missing from either map leaves that text view as it was
     * on bind.
     */
    private Map<Long, String> dateByLabel;
    private Map<Long, String> itemsByLabel;
    /**
     * Passed unchanged to bindMenu on every bind.
     */
    private boolean showShare;

    public AlbumsAdapter(ScreenContext context, LabelsViewController controller, BaseSyncSource source, boolean showShare) {
        super(context, controller, source);
        this.showShare = showShare;
        dateByLabel = Collections.synchronizedMap(new HashMap<>());
        itemsByLabel = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    protected Context getContext() {
        // A new wrapper is built on each call, which applies the album_white_toolbar style over
        // the screen context.
        return new ContextThemeWrapper((Context) context, R.style.album_white_toolbar);
    }

    /**
     * Wires the card's child views into a new holder and stores the holder as the card's tag. The
     * thumbnail is passed in because it sits inside a container built in code rather than being
     * found by id.
     */
    private AlbumViewHolder createHolder(ThumbnailView thumbnail, View parent) {
        AlbumViewHolder holder = new AlbumViewHolder(parent);
        holder.titleView = parent.findViewById(R.id.cover_txt_album_name);
        holder.itemsView = parent.findViewById(R.id.cover_txt_items_share);
        holder.thumbnail = thumbnail;
        holder.menuView = parent.findViewById(R.id.rowlabel_menu);
        holder.dateView = parent.findViewById(R.id.cover_txt_album_date);
        parent.setTag(holder);
        return holder;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This line uses the adapter's screen-context field, and the local declared next shadows
        // it for the rest of the method. Only the first thumbnail of the row for the source's item
        // type is used.
        ThumbnailView thumbnail = MediaTypePluginRegistry.createThumbnailFactory(context).getThumbnailRow(source.getItemType()).getFirstThumbnail();
        Context context = parent.getContext();

        View viewFromFactory = (View) thumbnail.getThumbnailView();
        View albumCard = LayoutInflater.from(context).inflate(R.layout.layout_albums_card, parent, false);
        LinearLayout albumContainer = albumCard.findViewById(R.id.rowalbum_cover);
        // Cleared so that the cover holds only the thumbnail container added below.
        albumContainer.removeAllViews();

        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((MediaBaseThumbnailView) viewFromFactory).setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        container.addView(viewFromFactory);

        albumContainer.addView(container);
        return createHolder(thumbnail, albumCard);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        Label currentLabel = AndroidDataUtils.getCurrentLabel(cursor);

        albumViewHolder.titleView.setText(currentLabel.getName());
        // LabelInfoTask compares this stored label id against its own before it touches the text
        // views.
        albumViewHolder.timestamp = currentLabel.getId();
        // The selected state is on exactly when the label's origin string equals
        // Labels.Origin.SHARED.
        albumViewHolder.setSelectedState(Labels.Origin.SHARED.toString().equals(currentLabel.getOrigin()));

        bindMenu(currentLabel, albumViewHolder, showShare);

        // A fresh token for this label id is taken from the holder's thumbnail and handed to the
        // preview task that enqueue schedules.
        ThumbnailRecyclerAdapter.ItemTask itemTask = createBinding(
                albumViewHolder,
                currentLabel,
                albumViewHolder.thumbnail.acquireToken(currentLabel.getId()),
                position);
        enqueue(itemTask);
        bindClick(albumViewHolder.itemView, currentLabel);

        loadLabelDetails(albumViewHolder, currentLabel);
    }

    /**
     * Shows cached text first and then always starts a thread to rebuild it. A label bound for the
     * first time keeps whatever text the recycled holder last showed until the task posts.
     */
    protected void loadLabelDetails(AlbumViewHolder holder, Label label) {
        if (dateByLabel.containsKey(label.getId())) {
            holder.dateView.setText(dateByLabel.get(label.getId()));
        }

        if (itemsByLabel.containsKey(label.getId())) {
            holder.itemsView.setText(itemsByLabel.get(label.getId()));
        }

        Runnable detailsTask = new LabelInfoTask(label, holder, source);
        Thread thread = new Thread(detailsTask);
        thread.start();
    }

    @Override
    protected void bindMenu(Label currentItem, LabelViewHolder holder, boolean origin) {
        super.bindMenu(currentItem, holder, origin);
        // Tinting runs after the base class has filled the menu, so it also covers the items added
        // there.
        tintMenuIcons(holder.menuView.getMenu());
    }

    protected void tintMenuIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the white filter does not spread to
                // other drawables loaded from the same resource.
                icon.mutate();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    protected ThumbnailRecyclerAdapter<LabelViewHolder>.ItemTask createBinding(LabelViewHolder holder, Label currentItem, ThumbnailView.ThumbnailToken newToken, int position) {
        return new ThumbnailRecyclerAdapter.PreviewItemTask(holder.thumbnail, currentItem, newToken, position);
    }

    @Override
    protected Runnable createLoadTask(Label labelItem, ThumbnailView thumbView, ThumbnailView.ThumbnailToken thumbnailToken) {
        // Requires the thumbnail view to be a ThumbnailBitmapView, or the cast throws.
        return new ThumbnailRecyclerAdapter.PreviewLoadTask(labelItem, (ThumbnailBitmapView) thumbView, thumbnailToken);
    }

    @Override
    protected int getHeaderCount() {
        return 2;
    }

    /**
     * Builds one label's date and item/share strings off the main thread, caches them by label id
     * and posts the view update.
     */
    public class LabelInfoTask implements Runnable {

        private Label label;
        private AlbumViewHolder holder;
        private long labelId;
        private BaseSyncSource store;

        public LabelInfoTask(Label label, AlbumViewHolder holder, BaseSyncSource store) {
            this.label = label;
            this.holder = holder;
            this.store = store;
            // The id is copied once at construction. updateHolder checks both this copy and the
            // label's current id against the holder.
            this.labelId = label.getId();
        }

        protected void updateHolder() {
            postToMain(() -> {
                // Only update when the holder still shows this label
                if (label.getId() == holder.timestamp
                        && labelId == holder.timestamp) {
                    holder.dateView.setText(label.getDateRepresentation());
                    holder.itemsView.setText(itemsByLabel.get(labelId));
                }
            });
        }

        @Override
        public void run() {
            MessageResolver mr = Controller.getInstance().getCoreServices();
            label.buildLabelItemAndShareString(store);
            // The maps are written from worker threads and read on the main thread through
            // synchronized wrappers.
            dateByLabel.put(labelId, label.getDateRepresentation());
            // The items text is read back from this map in updateHolder, so the put must happen
            // before the post.
            itemsByLabel.put(labelId, label.getLabelItemsAndState(mr));
            updateHolder();
        }

        private void postToMain(Runnable action) {
            // A Handler on the main looper is created for each post, so the update runs on the UI
            // thread whichever thread calls it.
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
