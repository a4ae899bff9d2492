/*
 * Lists named image filters, each row showing a small preview of one source bitmap run through
 * that filter, and reports taps to a FilterItemClickListener. Previews are rendered on a filter's
 * first bind and kept in previewCache until the adapter is detached, when they are recycled. A tap
 * only reports the filter stored in the row's view tag; the highlight moves only when selectFilter
 * is called, so the caller decides whether a tap becomes the selection.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.util.RtLogger;

import app.curation.BitmapUtils;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RealTimesFilterAdapter extends RecyclerView.Adapter {
    private final ArrayList<RealTimesFilter> filters;
    /**
     * Input for every preview; also shown unchanged for ORIGINAL and whenever a preview cannot be
     * rendered.
     */
    private final Bitmap sourceBitmap;
    private final boolean locked;
    private int selectedIndex;
    private FilterItemClickListener listener;
    /**
     * Maps each filter to its rendered preview; ORIGINAL is never stored here.
     */
    HashMap<RealTimesFilter, Bitmap> previewCache = new HashMap<>();
    private View.OnClickListener itemClickListener;

    public RealTimesFilterAdapter(Bitmap sourceBitmap, ArrayList<RealTimesFilter> filters, int selectedIndex, FilterItemClickListener listener) {
        this.listener = listener;
        this.sourceBitmap = BitmapUtils.scaleToSquare(sourceBitmap, 128);
        this.filters = filters;
        this.selectedIndex = selectedIndex;
        this.locked = false;
        // One click listener shared by all rows; it reads the filter from the tag that
        // onBindViewHolder sets, so it reports whatever filter the row was last bound to.
        this.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RealTimesFilterAdapter.this.listener != null) {
                    RealTimesFilterAdapter.this.listener.onFilterItemClick((RealTimesFilter) v.getTag());
                }
            }
        };

    }

    private static int getTitleRes(RealTimesFilter filter) {
        switch (filter) {
            case LIVELY:
                return R.string.rt_filter_lively;
            case LIVELY_WARM:
                return R.string.rt_filter_warm;
            case LIVELY_FRESH:
                return R.string.rt_filter_fresh;
            case NIGHT_FALL:
                return R.string.rt_filter_nightfall;
            case ORIGINAL:
                return R.string.rt_filter_original;
            case BLACK_AND_WHITE:
                return R.string.rt_filter_black_and_white;
            case SEPIA:
                return R.string.rt_filter_sepia;
            case INSTANT:
                return R.string.rt_filter_instant;
            case NOSTALGIA:
                return R.string.rt_filter_nostalgia;
            case NOIR:
                return R.string.rt_filter_noir;
            case AZURE:
                return R.string.rt_filter_azure;
            case SURREAL:
                return R.string.rt_filter_sureal;
            case AVANTGARDE:
                return R.string.rt_filter_avantgarde;
            case POSTER:
                return R.string.rt_filter_poster;
            case VIBRANT:
                return R.string.rt_filter_vibrant;
        }
        throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + filter);
    }

    public RealTimesFilter getSelectedFilter() {
        // Index 0, like any out-of-range index, yields ORIGINAL rather than filters.get(0).
        return (selectedIndex > 0 && selectedIndex < filters.size()) ? filters.get(selectedIndex) : RealTimesFilter.ORIGINAL;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final RealTimesFilter filter = filters.get(position);
        // Called during binding, so the first bind of each filter runs FilterProcessor.apply
        // before the row is shown.
        final Bitmap filterBitmap = getPreviewBitmap(filter);
        ((FilterPreviewViewHolder) holder).bind(filter, filterBitmap, locked, selectedIndex == position);
        holder.itemView.setTag(filter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.photo_editor_filter_preview_item, viewGroup, false);
        view.setOnClickListener(itemClickListener);
        return new FilterPreviewViewHolder(view, this.sourceBitmap);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Preview bitmaps are recycled here, so they are rendered again if the adapter is attached
        // later.
        clearPreviewCache();
    }

    public void selectFilter(RealTimesFilter filter) {
        // A filter missing from the list leaves the selection as it was.
        int index = filters.indexOf(filter);
        if (index >= 0) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    public void clearPreviewCache() {
        // The field is swapped to a fresh map before recycling, so getPreviewBitmap never returns
        // a bitmap from the recycled set afterwards.
        final HashMap<RealTimesFilter, Bitmap> cache = previewCache;
        previewCache = new HashMap<>();
        for (Bitmap bitmap : cache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private Bitmap getPreviewBitmap(RealTimesFilter filter) {
        if (filter == RealTimesFilter.ORIGINAL) {
            return sourceBitmap;
        } else if (previewCache.containsKey(filter)) {
            return previewCache.get(filter);
        } else {
            Bitmap result = sourceBitmap;
            try {
                // On an exception the source bitmap is returned and nothing is cached, so the next
                // bind of this filter tries again.
                result = FilterProcessor.apply(sourceBitmap, filter, AppSession.getInstance().getApplicationContext());
                previewCache.put(filter, result);
            } catch (Exception e) {
                RtLogger.error("PhotoEditor", "Could not create filter preview bitmap. Error:" + e.getMessage());
            }
            return result;
        }
    }

    public void setListener(FilterItemClickListener listener) {
        this.listener = listener;
    }

    public interface FilterItemClickListener {
        void onFilterItemClick(RealTimesFilter filterItem);
    }

    public static final class FilterPreviewViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public View selectedHighlight;
        private final Bitmap placeholderBitmap;
        private ConstraintLayout rootLayout;
        /**
         * Set after the first applyAspectRatio that passes its checks; holders are reused, so the
         * ratio from that first bitmap stays for every later row this holder shows.
         */
        private boolean sizeApplied;

        public FilterPreviewViewHolder(View itemView, Bitmap placeholderBitmap) {
            super(itemView);
            this.placeholderBitmap = placeholderBitmap;
            this.titleView = itemView.findViewById(R.id.title);
            this.imageView = itemView.findViewById(R.id.image);
            this.selectedHighlight = itemView.findViewById(R.id.selected_image_highlight);
            this.rootLayout = itemView.findViewById(R.id.constraintLayout);

            this.imageView.setContentMode(3);

            this.sizeApplied = false;
        }

        private void applyAspectRatio(Bitmap bm) {
            // A zero height is skipped to avoid a ratio with a zero term.
            if (sizeApplied || bm == null || bm.getHeight() == 0) {
                return;
            }
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);

            // Wider bitmaps let the width set the height ("H"), others let the height set the
            // width ("W"); a 160 x 90 bitmap gives "H,160:90". Locale.US keeps the digits ASCII
            // whatever the device locale.
            final String aspect = bm.getWidth() > bm.getHeight() ?
                    String.format(Locale.US, "H,%d:%d", bm.getWidth(), bm.getHeight()) :
                    String.format(Locale.US, "W,%d:%d", bm.getWidth(), bm.getHeight());

            set.setDimensionRatio(R.id.selected_image_highlight, aspect);
            set.applyTo(rootLayout);
            sizeApplied = true;
        }

        public void bind(RealTimesFilter filter, Bitmap filterBitmap, boolean locked, boolean isSelected) {
            imageView.setPlaceholderImage(filterBitmap);
            applyAspectRatio(filterBitmap);
            titleView.setText(getTitleRes(filter));
            // Selection is shown only through the highlight view's visibility.
            selectedHighlight.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
