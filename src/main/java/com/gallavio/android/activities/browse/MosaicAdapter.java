/*
 * Sizes the cells of a staggered grid: each bound thumbnail gets the column width and a height
 * derived from an aspect ratio read from the cursor, then from the item's record, then from the
 * decoded thumbnail file. The RecyclerView captured on attach supplies the measured width, and
 * setColumns changes the divisor used from the next bind on.
 */
package com.gallavio.android.activities.browse;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.AppLogger;

public class MosaicAdapter extends MediaMetadataAdapter {

    /**
     * Set in onAttachedToRecyclerView; bindExtra reads its measured width.
     */
    private RecyclerView recyclerView;
    private int columns;

    public MosaicAdapter(ThumbnailSlotsFactory thumbnailsFactory,
                         ThumbnailLoader thumbnailLoader,
                         SectionProvider sectionSource, boolean withThumbnailInfo,
                         int columnCount) {
        super(thumbnailsFactory, thumbnailLoader, sectionSource,
                withThumbnailInfo);
        this.columns = columnCount;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    @Override
    protected void bindExtra(AsyncThumbnailAdapter.ThumbnailViewHolder holder, int position) {
        // Integer division: 1080 px over 3 columns gives 360, and remainder pixels are dropped.
        int width = recyclerView.getMeasuredWidth() / columns;
        Long id = getItemId(position);
        // Before the RecyclerView is measured the width is 0 and the cell's layout params are left
        // alone.
        if (width > 0) {
            double ratio;
            if (!skipsTupleRatio()) {
                try {
                    // Read errors such as a missing column are logged and become 0.0, which
                    // selects the record fallback below.
                    ratio = ScaleInfo.fromPercent(cursor.getLong(cursor.getColumnIndex("thumbnail_aspect_ratio")));
                } catch (Exception e) {
                    AppLogger.debug("MosaicMediaMetadataRVAdapter", () -> "Exception while reading from tuple: " + e.getMessage());
                    ratio = 0.0;
                }
            } else {
                ratio = 0.0;
            }

            double height;
            // 0.0 marks that no ratio is known, whether it was read as zero or caused by an error.
            if (Double.compare(ratio, 0.0) == 0) {
                StorageRecord tuple = findItemTuple(id);
                if (!skipsTupleRatio()) {
                    try {
                        // Second attempt reads the same column from the record found by id, unless
                        // the subclass skips stored ratios.
                        ratio = ScaleInfo.fromPercent(tuple.getLong(tuple.getColumnIndex("thumbnail_aspect_ratio")).longValue());
                    } catch (Exception e) {
                        AppLogger.debug("MosaicMediaMetadataRVAdapter", () -> "Exception while reading from tuple: " + e.getMessage());
                    }
                }
                if (Double.compare(ratio, 0.0) == 0) {
                    // Fall back to the decoded bounds of the local thumbnail
                    ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnailInfo(tuple);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Decodes only the bounds; for a 720 x 480 file and width 360 the height is
                    // 480 * (360 / 720) = 240, and an unreadable file leaves outWidth not
                    // positive, giving a square cell.
                    BitmapFactory.decodeFile(thumbnailInfo.thumbnailPath, options);
                    double outHeight = options.outHeight;
                    double outWidth = options.outWidth;
                    height = outWidth > 0.0 ? outHeight * (width / outWidth) : width;
                } else {
                    // Width divided by ratio, e.g. 360 / 1.5 = 240; fractional heights are
                    // truncated by the int cast below.
                    height = width / ratio;
                }
            } else {
                height = width / ratio;
            }
            // Fixes the cell to the computed width and height with staggered-grid layout params.
            holder.itemView.setLayoutParams(
                    new StaggeredGridLayoutManager.LayoutParams(
                            width,
                            (int) height
                    ));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    protected ThumbnailView pickThumbnail(ThumbnailSlots thumbnails) {
        // Each cell uses the sixth thumbnail variant.
        return thumbnails.getSixthThumbnail();
    }

    /**
     * Hook for subclasses: true skips both stored-ratio reads and goes straight to the decoded
     * bounds.
     */
    protected boolean skipsTupleRatio() {
        return false;
    }
}
