/*
 * RecyclerView adapter that shows four fixed buttons in position order: rotate left, rotate right,
 * flip vertical and flip horizontal. Three separate switches, one each for label, icon and
 * dispatched EditorRotationOption, pick by the same position. Reordering one of them without the
 * others would show one action and send another. Clicks reach whichever listener was last passed
 * to setListener.
 */
package com.altarel.IMP.photoeditor.rotation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

/**
 * RecyclerView Adapter displaying available options for
 * flipping and rotating an image
 */
public class RotationOptionAdapter extends RecyclerView.Adapter {
    private RotationOptionListener listener;
    /**
     * Position whose item view gets the selected state in onBindViewHolder.
     */
    private int selectedIndex = 0;

    @Override
    public int getItemCount() {
        return 4;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates OptionViewHolder instances.
        OptionViewHolder topHolder = (OptionViewHolder) holder;
        topHolder.itemView.setSelected(selectedIndex == position);
        topHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view itself. The parent is
        // still passed so that the layout params are built for it.
        View view = inflater.inflate(R.layout.rotation_option_item, parent, false);
        return new OptionViewHolder(view);
    }

    public void setListener(RotationOptionListener listener) {
        this.listener = listener;
    }

    private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final Button button;

        OptionViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.rotation_option_button);
            button.setOnClickListener(this);
        }

        private int getIconRes(int index) {
            switch (index) {
                case 0:
                    return R.drawable.icn_rotation_left;
                case 1:
                    return R.drawable.icn_rotation_right;
                case 2:
                    return R.drawable.icn_rotate_vertical;
                case 3:
                    return R.drawable.icn_rotate_horizontal;
            }
            // Reached only for an index outside 0..3, which the fixed count of 4 never produces.
            throw new RuntimeException("Illegal option");
        }

        private int getLabelRes(int index) {
            switch (index) {
                case 0:
                    return R.string.editor_rotation_left;
                case 1:
                    return R.string.editor_rotation_right;
                case 2:
                    return R.string.editor_flip_verticaly;
                case 3:
                    return R.string.editor_flip_horizontaly;
            }
            throw new RuntimeException("Illegal option");
        }

        void bind(int position) {
            button.setText(getLabelRes(position));
            // The second slot is the top side, so the icon sits above the label; each 0 leaves
            // that side without a drawable.
            button.setCompoundDrawablesWithIntrinsicBounds(0, getIconRes(position), 0, 0);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time. NO_POSITION (-1), which a holder that is no
            // longer bound returns, matches no case and sends nothing.
            switch (getAdapterPosition()) {
                case 0:
                    dispatchOption(EditorRotationOption.ROTATE_LEFT);
                    break;
                case 1:
                    dispatchOption(EditorRotationOption.ROTATE_RIGHT);
                    break;
                case 2:
                    dispatchOption(EditorRotationOption.FLIP_VERTICAL);
                    break;
                case 3:
                    dispatchOption(EditorRotationOption.FLIP_HORIZONTAL);
                    break;
            }
        }

        private void dispatchOption(EditorRotationOption option) {
            // With no listener set, the click is dropped. The listener can therefore be set after
            // the views exist.
            if (listener != null) {
                listener.onOptionSelected(option);
            }
        }
    }
}
