/*
 * Shows eight color swatches and tells a listener which color filter option the tapped swatch
 * stands for. selectedPosition is the one selection state: both setSelectedOption and taps change
 * it, and binding marks the matching row selected so its StateListDrawable shows the selected
 * shape. lightMode changes only the two end positions: 0 means WHITE instead of NONE and 7 means
 * BLACK instead of BLACK_AND_WHITE, in the option reported and in the swatch drawn. Three switch
 * statements tie positions, options and drawables together and must list the same eight positions.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;

import bd.com.robi.mydrive.R;

/**
 * Adapter that renders color filters
 */
public class ColorFilterAdapter extends RecyclerView.Adapter {
    /**
     * Called only when a tap changes the selection; setSelectedOption does not call it.
     */
    private OnColorFilterSelectedListener listener;
    /**
     * Set only in the constructor; chooses WHITE and BLACK over NONE and BLACK_AND_WHITE at the
     * two end positions.
     */
    private boolean lightMode = false;
    private int selectedPosition = 0;

    public ColorFilterAdapter() {
        this(false);
    }

    public ColorFilterAdapter(boolean lightMode) {
        this.lightMode = lightMode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSwatch((ColorFilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.color_filter_item, viewGroup, false);
        return new ColorFilterViewHolder(view);
    }

    private void bindSwatch(ColorFilterViewHolder holder, int position) {
        final Resources resources = holder.itemView.getResources();
        holder.itemView.setSelected(selectedPosition == position);
        // A new drawable is built on every bind, so each row holds its own recolored copy.
        holder.swatchView.setBackground(createSwatchDrawable(position, resources));
    }

    /**
     * Options from both modes share the end slots: NONE and WHITE both give 0, BLACK_AND_WHITE and
     * BLACK both give 7. Passing an option from the other mode still highlights the end swatch,
     * though a tap there reports this adapter's mode option.
     */
    private int getPositionForOption(ColorFilterOption option) {
        switch (option) {
            case NONE:
            case WHITE:
                return 0;
            case RED:
                return 1;
            case YELLOW:
                return 2;
            case GREEN:
                return 3;
            case BLUE:
                return 4;
            case PURPLE:
                return 5;
            case PINK:
                return 6;
            case BLACK_AND_WHITE:
            case BLACK:
                return 7;
            default:
                throw new IllegalArgumentException("invalid position");
        }
    }

    public void setSelectedOption(ColorFilterOption option) {
        selectedPosition = getPositionForOption(option);
        // Rebinding all eight rows clears the old highlight and sets the new one.
        notifyDataSetChanged();
    }

    private ColorFilterOption getOptionForPosition(int position) {
        switch (position) {
            case 0:
                return lightMode ? ColorFilterOption.WHITE : ColorFilterOption.NONE;
            case 1:
                return ColorFilterOption.RED;
            case 2:
                return ColorFilterOption.YELLOW;
            case 3:
                return ColorFilterOption.GREEN;
            case 4:
                return ColorFilterOption.BLUE;
            case 5:
                return ColorFilterOption.PURPLE;
            case 6:
                return ColorFilterOption.PINK;
            case 7:
                return lightMode ? ColorFilterOption.BLACK : ColorFilterOption.BLACK_AND_WHITE;
            default:
                throw new IllegalArgumentException("invalid position");
        }
    }

    private Drawable createSwatchDrawable(int position, Resources resources) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // mutate() gives each drawable its own state, so setColor below does not recolor other
        // drawables loaded from the same resource.
        Drawable selected = resources.getDrawable(R.drawable.color_filter_selected_shape).mutate();
        Drawable normal = resources.getDrawable(R.drawable.color_filter_default_shape).mutate();

        switch (position) {
            case 0:
                // In light mode the first swatch is a white-filled shape; otherwise dedicated
                // drawables are used, which are not recolored and so need no mutate().
                if (lightMode) {
                    ((GradientDrawable) selected).setColor(0xFFFFFFFF);
                    ((GradientDrawable) normal).setColor(0xFFFFFFFF);
                } else {
                    selected = resources.getDrawable(R.drawable.color_filter_none_selected_shape);
                    normal = resources.getDrawable(R.drawable.color_filter_none_default_shape);
                }
                break;
            // getSwatchColor lists only real colors, so NONE and BLACK_AND_WHITE are never
            // requested here; their swatches come from drawables in the non-light branches.
            case 1:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.RED));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.RED));
                break;
            case 2:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.YELLOW));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.YELLOW));
                break;
            case 3:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.GREEN));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.GREEN));
                break;
            case 4:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.BLUE));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.BLUE));
                break;
            case 5:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.PURPLE));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.PURPLE));
                break;
            case 6:
                ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.PINK));
                ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.PINK));
                break;
            case 7:
                // Light mode fills both shapes with black and adds a stroke to the unselected one
                // only, its width a dimension resource rounded to whole pixels.
                if (lightMode) {
                    ((GradientDrawable) selected).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.BLACK));
                    ((GradientDrawable) normal).setColor(ColorFilterOption.getSwatchColor(ColorFilterOption.BLACK));
                    ((GradientDrawable) normal).setStroke(Math.round(resources.getDimension(R.dimen.rt_photo_editor_black_color_selection_border)), resources.getColor(R.color.white_60_opacity));
                } else {
                    selected = resources.getDrawable(R.drawable.color_filter_bw_selected_shape);
                    normal = resources.getDrawable(R.drawable.color_filter_bw_default_shape);
                }
                break;
            default:
                throw new IllegalArgumentException("invalid position");
        }

        // The selected entry must be added first: a StateListDrawable uses the first entry whose
        // states match, and the empty set matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        stateListDrawable.addState(new int[]{}, normal);

        return stateListDrawable;
    }

    public void setListener(OnColorFilterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Must equal the eight positions each switch handles; any other position throws
        // IllegalArgumentException.
        return 8;
    }

    private class ColorFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View swatchView;

        public ColorFilterViewHolder(View itemView) {
            super(itemView);
            swatchView = itemView.findViewById(R.id.drawable);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or updates are pending; such taps
            // are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                int selectedPos = getAdapterPosition();
                if (selectedPos != selectedPosition) {
                    // selection changed
                    notifyItemChanged(selectedPosition);
                    notifyItemChanged(selectedPos);

                    // The notifications above only schedule rebinding; the rebind reads
                    // selectedPosition after this update, so the old swatch loses its highlight
                    // and the new one gains it.
                    selectedPosition = selectedPos;

                    if (listener != null) {
                        // getOptionForPosition applies lightMode, so position 0 reports WHITE or
                        // NONE and position 7 reports BLACK or BLACK_AND_WHITE.
                        listener.onColorFilterSelected(getOptionForPosition(selectedPosition));
                    }
                }
            }
        }
    }
}
