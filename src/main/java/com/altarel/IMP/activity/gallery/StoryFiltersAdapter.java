/*
 * Shows a list of RealTimesFilter values as tappable rows, each with a placeholder image, a
 * localized title and a highlight on one preselected position. The constructor wraps the caller's
 * listener in one shared click handler. onBindViewHolder stores each row's filter in the row
 * view's tag, and that handler reads the tag back to report which filter was tapped. Titles come
 * from a static lookup that maps each filter constant to a string resource.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;

/**
 * Declared without a ViewHolder type, so onBindViewHolder casts each holder to FilterItem; this
 * holds because onCreateViewHolder only returns FilterItem.
 */
public class StoryFiltersAdapter extends RecyclerView.Adapter {

  /**
   * The caller's list is kept by reference, and the row count and positions follow it as it stands
   * whenever the RecyclerView asks.
   */
  private final ArrayList<RealTimesFilter> mFilters;
  /**
   * Final, so the highlighted row does not move when a row is tapped; showing a different
   * selection needs a new adapter. A value outside 0..size-1 highlights no row.
   */
  private final int mSelectedFilterPos;
  private final boolean mShowPremiumBadge;

  private View.OnClickListener mOnItemClickedListener;

  /**
   * Returns a string resource id for a filter; the switch returns for each of the fifteen listed
   * constants. A null filter throws NullPointerException at the switch.
   */
  private static int getTitleForFilterType(RealTimesFilter filter) {
    switch (filter) {
      case ORIGINAL:
        return R.string.rt_filter_original;

      case LIVELY:
        return R.string.rt_filter_lively;

      case LIVELY_WARM:
        return R.string.rt_filter_warm;

      case LIVELY_FRESH:
        return R.string.rt_filter_fresh;

      case INSTANT:
        return R.string.rt_filter_instant;

      case VIBRANT:
        return R.string.rt_filter_vibrant;

      case NOSTALGIA:
        return R.string.rt_filter_nostalgia;

      case POSTER:
        return R.string.rt_filter_poster;

      case AVANTGARDE:
        return R.string.rt_filter_avantgarde;

      case NIGHT_FALL:
        return R.string.rt_filter_nightfall;

      case NOIR:
        return R.string.rt_filter_noir;

      case SEPIA:
        return R.string.rt_filter_sepia;

      case BLACK_AND_WHITE:
        return R.string.rt_filter_black_and_white;

      case AZURE:
        return R.string.rt_filter_azure;

      case SURREAL:
        return R.string.rt_filter_sureal;
    }

    // Reached only when no case matched; logs the constant's name, ordinal and string form before
    // trying again by name.
    RtLogger.error("FILTERS", "Invalid filter enum name=" + filter.name() +
        " value=" + filter.ordinal() + " - " + filter.toString());

    // Matches on the name() string instead of enum identity and maps the same fifteen names to the
    // same resources; for example, a filter whose name() is "SEPIA" yields rt_filter_sepia.
    if ("ORIGINAL".equals(filter.name())) {
      return R.string.rt_filter_original;

    } else if ("LIVELY".equals(filter.name())) {
      return R.string.rt_filter_lively;

    } else if ("LIVELY_WARM".equals(filter.name())) {
      return R.string.rt_filter_warm;

    } else if ("LIVELY_FRESH".equals(filter.name())) {
      return R.string.rt_filter_fresh;

    } else if ("INSTANT".equals(filter.name())) {
      return R.string.rt_filter_instant;

    } else if ("VIBRANT".equals(filter.name())) {
      return R.string.rt_filter_vibrant;

    } else if ("NOSTALGIA".equals(filter.name())) {
      return R.string.rt_filter_nostalgia;

    } else if ("POSTER".equals(filter.name())) {
      return R.string.rt_filter_poster;

    } else if ("AVANTGARDE".equals(filter.name())) {
      return R.string.rt_filter_avantgarde;

    } else if ("NIGHT_FALL".equals(filter.name())) {
      return R.string.rt_filter_nightfall;

    } else if ("NOIR".equals(filter.name())) {
      return R.string.rt_filter_noir;

    } else if ("SEPIA".equals(filter.name())) {
      return R.string.rt_filter_sepia;

    } else if ("BLACK_AND_WHITE".equals(filter.name())) {
      return R.string.rt_filter_black_and_white;

    } else if ("AZURE".equals(filter.name())) {
      return R.string.rt_filter_azure;

    } else if ("SURREAL".equals(filter.name())) {
      return R.string.rt_filter_sureal;

    } else {
      // Any other name ends here, so bind sees an IllegalArgumentException rather than an invalid
      // resource id.
      throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + filter);
    }
  }

  /**
   * Interface for listeners of filter item clicks.
   */
  public interface StoryFilterItemClickListener {
    /**
     * Called when a filter option is clicked.
     * @param filter The filter that was clicked.
     */
    void onFilterItemClick(RealTimesFilter filter);
  }

  /**
   * filters must be non-null because getItemCount calls size() on it; listener may be null, in
   * which case taps do nothing.
   */
  public StoryFiltersAdapter(ArrayList<RealTimesFilter> filters,
                             int selectedFilterPos,
                             final StoryFilterItemClickListener listener) {
    mFilters = filters;
    mSelectedFilterPos = selectedFilterPos;
    mShowPremiumBadge = false;

    mOnItemClickedListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          // The cast relies on onBindViewHolder having stored a RealTimesFilter in the tag before
          // the row can be clicked.
          listener.onFilterItemClick((RealTimesFilter) view.getTag());
        }
      }
    };
  }

  @Override
  public int getItemCount() {
    return mFilters.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Holds the filter itself; the title text is resolved inside bind.
    RealTimesFilter title = mFilters.get(position);
    ((FilterItem) holder).bind(title, mShowPremiumBadge, mSelectedFilterPos == position);

    // This tag is what the shared click handler reads, and it is rewritten on every bind because
    // recycled views move between positions.
    holder.itemView.setTag(title);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    View itemView = inflater.inflate(R.layout.story_config_effect_item, parent, false);
    // One listener instance serves every row and tells them apart only by the tag set during
    // binding.
    itemView.setOnClickListener(mOnItemClickedListener);

    return new FilterItem(itemView);
  }

  /**
   * Looks up the three child views once for each inflated row, so bind only updates them.
   */
  public static final class FilterItem extends RecyclerView.ViewHolder {
    public TextView mTextView;
    public ImageView mImageView;
    public View mSelectedOverlay;

    public FilterItem(View itemView) {
      super(itemView);
      mTextView = (TextView) itemView.findViewById(R.id.title);
      mImageView = (ImageView) itemView.findViewById(R.id.image);
      mSelectedOverlay = itemView.findViewById(R.id.selected_image_highlight);

      mImageView.setContentMode(3);
    }

    /**
     * The title comes from getTitleForFilterType, which throws for an unrecognised filter. The
     * overlay is set to GONE on unselected rows so that a recycled row loses an earlier highlight.
     */
    public void bind(RealTimesFilter filter, boolean showPremiumBadge, boolean isSelected) {
      mImageView.setPlaceholderImage(PlaceholderCache.getFilterPlaceholder(filter));
      mTextView.setText(getTitleForFilterType(filter));
      mSelectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);

    }
  }

}
