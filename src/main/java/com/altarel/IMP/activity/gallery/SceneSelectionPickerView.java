/*
 * Keeps its own list of scenes and the index of the selected one. One adapter draws each scene as
 * a square thumbnail and outlines the selected one. A tap goes from the holder's click handler to
 * select. select moves the outline by refreshing only the old and new rows, then hands the tapped
 * scene's segment to the listener. The list starts empty, so nothing can be tapped until setScenes
 * has been called.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip with the artwork of a story's scenes; tapping one selects it, outlines it
 * and tells the listener, which uses it as the title slide background.
 */
public class SceneSelectionPickerView extends RecyclerView {

    public interface OnScenePickListener {
        void onScenePick(Segment scene);
    }

    /**
     * setScenes fills this with addAll, so later changes to the caller's list do not reach the
     * adapter.
     */
    private final List<SceneSelection> scenes = new ArrayList<>();
    /**
     * Index into scenes of the outlined thumbnail. It starts at 0 and is replaced by each
     * setScenes or tap.
     */
    private int selectedPosition;
    private OnScenePickListener listener;

    public SceneSelectionPickerView(Context context) {
        this(context, null);
    }

    public SceneSelectionPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        setAdapter(new SceneAdapter());
    }

    public void setScenes(List<SceneSelection> scenes, int selectedPosition) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
        this.selectedPosition = selectedPosition;
        getAdapter().notifyDataSetChanged();
        scrollToPosition(selectedPosition);
    }

    public void setOnScenePickListener(OnScenePickListener listener) {
        this.listener = listener;
    }

    /**
     * Notifying both rows rebinds only those two, which moves the outline from the old thumbnail
     * to the new one. Tapping the selected thumbnail again refreshes the same row twice and still
     * calls the listener.
     */
    private void select(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        getAdapter().notifyItemChanged(previous);
        getAdapter().notifyItemChanged(position);
        if (listener != null) {
            listener.onScenePick(scenes.get(position).getSegment());
        }
    }

    private final class SceneAdapter extends RecyclerView.Adapter<SceneHolder> {
        @Override
        public SceneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each thumbnail is 72 dp square, converted to pixels for this screen. For example, at
            // density 2.0 that is 144 px, with 12 px (size / 12) of margin on the left and right.
            int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics()));
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setContentMode(ImageView.CONTENT_MODE_SCALE_ASPECT_FILL);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            params.setMargins(size / 12, 0, size / 12, 0);
            imageView.setLayoutParams(params);
            return new SceneHolder(imageView);
        }

        @Override
        public void onBindViewHolder(SceneHolder holder, int position) {
            Segment segment = scenes.get(position).getSegment();
            holder.imageView.setImageURL(segment.getArtworkUrl());
            // Selection is shown only by the border. Unselected rows get a transparent, zero-width
            // border, so a recycled view loses the outline it had before.
            boolean selected = position == selectedPosition;
            holder.imageView.setBorderColor(selected ? Color.WHITE : Color.TRANSPARENT);
            holder.imageView.setBorderWidthDips(selected ? 2 : 0);
        }

        @Override
        public int getItemCount() {
            return scenes.size();
        }
    }

    private final class SceneHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;

        SceneHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be NO_POSITION while the list is being refreshed, and such a tap is
            // ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                select(position);
            }
        }
    }
}
