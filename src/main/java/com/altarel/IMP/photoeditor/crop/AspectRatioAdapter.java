/*
 * Shows a fixed row of six crop aspect-ratio choices, each with a label and a frame drawn to that
 * ratio, and reports the choice the user taps. selectedIndex is the only selection state:
 * onBindViewHolder highlights the row it names, and the holder's onClick moves it and calls the
 * listener with that position's ratio and name. The position alone picks the label, ratio, name
 * and frame shape, so every switch must cover the same positions that getItemCount reports.
 * setAspectRatio and setTargetSize only change fields and call no notify method, so they affect
 * only rows bound afterwards.
 */
package com.altarel.IMP.photoeditor.crop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import java.lang.ref.WeakReference;

public class AspectRatioAdapter extends RecyclerView.Adapter {
    /**
     * Position of the highlighted row; starts on Custom (0).
     */
    private int selectedIndex = 0;
    /**
     * Width-to-height ratio reported and drawn for the Original option; values above 1 draw a wide
     * frame, others a tall one.
     */
    private float aspectRatio = 1f;
    /**
     * Length in pixels of the longer side of every frame that applyOptionLayout sizes.
     */
    private int targetSize = 1;

    public interface OnRatioSelectedListener {
        void onRatioSelected(float aspectRatio, String name);
    }

    /**
     * Held weakly so the adapter does not keep the listener alive; get() returns null once it has
     * been collected, which onClick checks.
     */
    private WeakReference<OnRatioSelectedListener> listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AspectRatioViewHolder aspectRatioViewHolder = (AspectRatioViewHolder) holder;
        // Set on every bind because holders are reused, so a recycled row never keeps another
        // row's selected state.
        aspectRatioViewHolder.itemView.setSelected(selectedIndex == position);
        aspectRatioViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.crop_aspect_ratio_option_view, viewGroup, false);
        return new AspectRatioViewHolder(view);
    }

    public void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setListener(OnRatioSelectedListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public int getItemCount() {
        // Must match cases 0 to 5 in each switch of the holder; binding any higher position would
        // throw.
        return 6;  // Custom, Original, Square, 4:3, 6:4, 16:9
    }

    private class AspectRatioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameText;
        final View drawableView;

        AspectRatioViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameText = itemView.findViewById(R.id.name_text);
            drawableView = itemView.findViewById(R.id.drawable_view);
        }

        /**
         * Plain name handed to the listener, separate from the string resource that bind shows in
         * the row.
         */
        private String getOptionName(int option) {
            switch (option) {
                case 0:
                    return "Custom";
                case 1:
                    return "Original";
                case 2:
                    return "Square";
                case 3:
                    return "4:3";
                case 4:
                    return "6:4";
                case 5:
                    return "16:9";
            }
            throw new IllegalArgumentException("Illegal crop option");
        }

        private float getOptionRatio(int option) {
            switch (option) {
                case 0:
                    // Custom reports -1, a negative value that no real ratio can take.
                    return -1f;
                case 1:
                    // Original reports whatever setAspectRatio last stored, 1 by default.
                    return aspectRatio;
                case 2:
                    return 1;
                case 3:
                    return 4f / 3f;
                case 4:
                    return 6f / 4f;
                case 5:
                    return 16f / 9f;
            }
            throw new RuntimeException("Illegal option");
        }

        private int getOptionLabelRes(int option) {
            switch (option) {
                case 0:
                    return R.string.ar_option_free;
                case 1:
                    return R.string.ar_option_original;
                case 2:
                    return R.string.ar_option_square;
                case 3:
                    return R.string.ar_option_4_3;
                case 4:
                    return R.string.ar_option_6_4;
                case 5:
                    return R.string.ar_option_16_9;
            }
            throw new RuntimeException("Illegal option");
        }

        void bind(int position) {
            nameText.setText(getOptionLabelRes(position));
            applyOptionLayout(drawableView, position);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or the adapter has pending
            // changes; such taps are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                final int selectedPosition = getAdapterPosition();
                // Tapping the row that is already selected does nothing, so the listener is not
                // called twice for one choice.
                if (selectedPosition != selectedIndex) {

                    // Both rows are only marked for rebinding; the rebind runs in a later layout
                    // pass, after selectedIndex is updated below, so the old row loses its
                    // highlight and the new one gains it.
                    notifyItemChanged(selectedIndex);
                    notifyItemChanged(selectedPosition);

                    selectedIndex = selectedPosition;
                    final OnRatioSelectedListener listener = AspectRatioAdapter.this.listener.get();

                    if (listener != null) {
                        listener.onRatioSelected(getOptionRatio(selectedIndex), getOptionName(selectedIndex));
                    }
                }
            }
        }

        private void applyOptionLayout(View view, int position) {
            // The cast assumes the frame view's parent is a ConstraintLayout; the params object is
            // changed in place.
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            // Solid border by default; only Custom swaps it for the dashed one.
            view.setBackgroundResource(R.drawable.white_border);
            switch (position) {
                case 0: // Custom
                    marginLayoutParams.width = (int) (targetSize);
                    marginLayoutParams.height = (int) (targetSize * 0.7f);
                    view.setBackgroundResource(R.drawable.white_border_dash);
                    break;
                case 1: // Original
                    // With targetSize 100, ratio 1.5 gives 100 x 66 and ratio 0.75 gives 75 x 100,
                    // so the longer side always equals targetSize.
                    if (aspectRatio > 1f) {
                        marginLayoutParams.width = (int) (targetSize);
                        marginLayoutParams.height = (int) (targetSize / aspectRatio);
                    } else {
                        marginLayoutParams.width = (int) (aspectRatio * (float) targetSize);
                        marginLayoutParams.height = (int) (targetSize);
                    }
                    break;
                case 2:
                    marginLayoutParams.width = (int) (targetSize);
                    marginLayoutParams.height = (int) (targetSize);
                    break;
                case 3:
                    marginLayoutParams.width = (int) (targetSize);
                    // Fixed ratios keep width at targetSize and divide for height: 100 / (4/3) =
                    // 75, and 100 / (16/9) = 56 after truncation.
                    marginLayoutParams.height = (int) (targetSize / (4f / 3f));
                    break;
                case 4:
                    marginLayoutParams.width = (int) (targetSize);
                    marginLayoutParams.height = (int) (targetSize / (6f / 4f));
                    break;
                case 5:
                    marginLayoutParams.width = (int) (targetSize);
                    marginLayoutParams.height = (int) (targetSize / (16f / 9f));
                    break;
                default:
                    throw new RuntimeException("Illegal option");
            }
        }
    }
}
