/*
 * Renders a media thumbnail cell whose frame border switches between default, highlighted and
 * selected drawables, with an overlay and a checkmark shown only while the cell is selected.
 * createImageView loads the borders, inflates the subclass layout and stacks the state layer,
 * overlay and checkmark on top. The border and visibility methods use those fields, so it must run
 * first. State changes are posted through runOnUiThread. ThumbnailRunnable applies the default
 * border and registers bus listeners for one view, and holders reuse it when recyclable. Cells are
 * measured square by default.
 */
package com.gallavio.android.media2;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.browse.AsyncThumbnailAdapter;
import com.gallavio.android.widget.statelayer.StateLayer;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.EventBus;

public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    private Drawable defaultBorder;
    private Drawable highlightedBorder;
    private Drawable selectedBorder;
    protected FrameLayout thumbnailFrame;
    private View selectedOverlay;
    private ImageView checkmarkView;

    public MediaThumbnailView(Activity context) {
        super(context);
    }

    protected abstract int getThumbnailFixedImageResourceId();

    protected abstract int getLayoutResourceId();

    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlay;
    }

    protected abstract int getThumbnailImageResourceId();

    /**
     * Captures the outer view's thumbnail view when constructed. equals compares that captured
     * view with the outer view's current getThumbnailView() by identity.
     */
    public class ThumbnailRunnable implements Runnable {

        private Context context;
        private GradientDrawable background;
        private ThumbnailView thumbnailView;
        private EventBus eventBus;

        public ThumbnailRunnable(Context context) {
            this.context = context;
            this.eventBus = EventBus.getInstance();
            this.thumbnailView = (ThumbnailView) getThumbnailView();
        }

        /**
         * Applies the background to the current thumbnail view and registers
         * the view listeners in the EventBus.
         */
        @Override
        public void run() {
            // Loads the default border drawable; applyBorder posts the background change to the UI
            // thread, while listener registration runs on the calling thread.
            background = (GradientDrawable) context.getResources().getDrawable(R.drawable.common_thumbborder);

            applyBorder();

            registerListeners(eventBus);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ThumbnailRunnable) {
                return ((ThumbnailRunnable) other).thumbnailView == getThumbnailView();
            }
            return false;
        }

        private void applyBorder() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    applyBackground(thumbnailFrame, background);
                }
            });
        }

        final MediaThumbnailView getOuter() {
            return MediaThumbnailView.this;
        }
    }

    /**
     * Disables the marks.
     *
     * @return the current media thumbnail view
     */
    public MediaThumbnailView disableMarks() {
        setMarksEnabled(false);
        return this;
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A highlight shows only while not selected; a selected view always shows the
                // selected border.
                if (highlighted && !isItemSelected()) {
                    ViewUtils.setViewBackground(thumbnailFrame, highlightedBorder);
                } else if (isItemSelected()) {
                    ViewUtils.setViewBackground(thumbnailFrame, selectedBorder);
                } else {
                    ViewUtils.setViewBackground(thumbnailFrame, defaultBorder);
                }
                // Reads back the border just set and applies it again; the cast needs every border
                // drawable to be a GradientDrawable.
                GradientDrawable background = (GradientDrawable) MediaThumbnailView.this.thumbnailFrame.getBackground();
                applyBackground(thumbnailFrame, background);
            }

        });
    }

    @Override
    public void setItemSelected(final boolean selected) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs on the UI thread, so the border, overlay and checkmark change together with
                // the superclass selection state.
                MediaThumbnailView.super.setItemSelected(selected);
                Drawable frameBackground;
                if (selected) {
                    frameBackground = selectedBorder;
                } else {
                    frameBackground = defaultBorder;
                }
                ViewUtils.setViewBackground(thumbnailFrame, frameBackground);
                setSelectedViewVisibility(selected);
                GradientDrawable background = (GradientDrawable) MediaThumbnailView.this.thumbnailFrame.getBackground();
                applyBackground(thumbnailFrame, background);
            }
        });
    }

    private void setSelectedViewVisibility(boolean selected) {
        int visibility = selected ? View.VISIBLE : View.GONE;
        // Both views are created in createImageView, which must have run before this.
        selectedOverlay.setVisibility(visibility);
        checkmarkView.setVisibility(visibility);
    }

    @Override
    protected ImageView createImageView(Activity context) {
        LayoutInflater inflater;
        // The borders are loaded before inflating, so the later state methods find them set.
        highlightedBorder = context.getResources().getDrawable(R.drawable.common_thumbborder_highlighted);
        selectedBorder = context.getResources().getDrawable(R.drawable.common_thumbborder_selected);
        defaultBorder = createDefaultBorder(context);
        inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns the root, this view, so thumbnailFrame is this
        // view with the layout's children added. The cast needs this view to be a FrameLayout.
        thumbnailFrame = (FrameLayout) inflater.inflate(getLayoutResourceId(), this, true);
        checkmarkView = (ImageView) inflater.inflate(R.layout.vwthumbnailselectedcheckmark, thumbnailFrame, false);
        selectedOverlay = inflater.inflate(getSelectedOverlayLayout(), thumbnailFrame, false);
        StateLayer stateView = stateLayer.addLayer(context);
        stateView.resetMatrix();
        // Children added later draw on top: the state layer, then the overlay, then the checkmark.
        thumbnailFrame.addView(stateView);
        thumbnailFrame.addView(selectedOverlay);
        thumbnailFrame.addView(checkmarkView);
        return (ImageView) findViewById(getThumbnailImageResourceId());
    }

    protected Drawable createDefaultBorder(Context context) {
        return context.getResources().getDrawable(R.drawable.common_thumbborder);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Gets the runnable from the given thumbnailViewHolder. If the holder is not recyclable
     * or has no runnable, creates a new one.
     *
     */
    @Override
    public ThumbnailRunnable getThumbnailRunnable(AsyncThumbnailAdapter.ThumbnailViewHolder holder) {
        // The cast assumes that the holder's fetch task, when present, is a ThumbnailRunnable.
        MediaThumbnailView.ThumbnailRunnable runnable = (MediaThumbnailView.ThumbnailRunnable) holder
                .getFetchTask();
        if (holder.isRecyclable() && runnable != null) {
            return runnable;
        } else {
            return new ThumbnailRunnable(getContext());
        }
    }

    /**
     * Both values are measure specs, so returning the width spec twice makes the height equal the
     * width: an exact width of 240 px gives a 240×240 cell.
     */
    protected int[] computeMeasureSpecs(int width, int height) {
        // square cell: the height follows the width
        return new int[]{width, width};
    }

    protected void setEllipsizeEnd(TextView filename) {
        filename.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void bindItem(CollectionItem item, ThumbnailView.ThumbnailToken token) {
        super.bindItem(item, token);
        // The marks are refreshed after the superclass binds the item, so they match the newly
        // bound item.
        updateMarks();
    }

    /**
     * Measures with the sizes given by {@link #computeMeasureSpecs(int, int)}.
     */
    @Override
    public void onMeasure(int width, int height) {
        // Both measure specs come from computeMeasureSpecs, so the default makes the cell square.
        int[] available = computeMeasureSpecs(width, height);
        super.onMeasure(available[0], available[1]);
    }

    private void applyBackground(View view, GradientDrawable background) {
        ViewUtils.setViewBackground(view, background);
    }

}
