/*
 * Shows a list of RealTimesTransition values as tappable rows, each with a placeholder image, a
 * localized title and a highlight on one preselected position. One click handler, built in the
 * constructor around the caller's listener, reads the transition that onBindViewHolder stored in
 * each row view's tag. A static lookup turns each transition into its string resource.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;

/**
 * Declared without a ViewHolder type, so onBindViewHolder casts to TransitionItem, which is the
 * only type onCreateViewHolder returns.
 */
public class StoryTransitionsAdapter extends RecyclerView.Adapter {

    private final ArrayList<RealTimesTransition> mTransitions;
    /**
     * Final, so the highlight does not follow taps; a value outside 0..size-1 highlights no row.
     */
    private final int mSelectedTransitionPos;
    private final boolean mShowPremiumBadge;

    private View.OnClickListener mOnItemClickedListener;

    /**
     * The switch returns a resource for each of the seven listed transitions and has no fallback
     * by name, so any other value reaches the throw below. A null transition throws
     * NullPointerException at the switch.
     */
    private static int getTitleForTransitionType(RealTimesTransition transition) {
        switch (transition) {
            case CUT:
                return R.string.rt_transition_cut;

            case FLASH:
                return R.string.rt_transition_flash;

            case SWIPE:
                return R.string.rt_transition_swipe;

            case BLEND:
                return R.string.rt_transition_blend;

            case BAR_SWIPE:
                return R.string.rt_transition_barswipe;

            case SQUARES:
                return R.string.rt_transition_squares;

          case ACTION:
            return R.string.rt_transition_action;
        }

        throw new IllegalArgumentException("getTitleForTransitionType invalid transition: " + transition);
    }

    /**
     * Interface for listeners of transition item clicks.
     */
    public interface StoryTransitionItemClickListener {
        /**
         * Called when a transition option is clicked.
         * @param transition The transition that was clicked.
         */
        void onTransitionItemClick(RealTimesTransition transition);
    }

    /**
     * transitions must be non-null because getItemCount calls size() on it; a null listener makes
     * taps do nothing.
     */
    public StoryTransitionsAdapter(ArrayList<RealTimesTransition> transitions,
                                   int selectedTransitionPos,
                                   final StoryTransitionItemClickListener listener) {
        mTransitions = transitions;
        mSelectedTransitionPos = selectedTransitionPos;
        mShowPremiumBadge = false;

        mOnItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // The cast relies on onBindViewHolder having tagged the row with its
                    // transition.
                    listener.onTransitionItemClick((RealTimesTransition) view.getTag());
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return mTransitions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RealTimesTransition transition = mTransitions.get(position);
        ((TransitionItem) holder).bind(transition, mShowPremiumBadge, mSelectedTransitionPos == position);

        // Rewritten on every bind because recycled views move between positions and the shared
        // click handler reads this tag.
        holder.itemView.setTag(transition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.story_config_effect_item, parent, false);
        // One listener instance serves all rows and tells them apart only by tag.
        itemView.setOnClickListener(mOnItemClickedListener);

        return new TransitionItem(itemView);
    }

    public static final class TransitionItem extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public View mSelectedOverlay;

        public TransitionItem(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.title);
            mImageView = (ImageView) itemView.findViewById(R.id.image);
            mSelectedOverlay = itemView.findViewById(R.id.selected_image_highlight);

            mImageView.setContentMode(3);
        }

        /**
         * Hides the overlay on unselected rows so that a recycled row does not keep an earlier
         * highlight; the title lookup throws for an unknown transition.
         */
        public void bind(RealTimesTransition transition, boolean showPremiumBadge, boolean isSelected) {
            mImageView.setPlaceholderImage(PlaceholderCache.getTransitionPlaceholder(transition));
            mTextView.setText(getTitleForTransitionType(transition));
            mSelectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        }
    }

}
