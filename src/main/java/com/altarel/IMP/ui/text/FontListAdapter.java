/*
 * Feeds a RecyclerView with the fonts that have finished loading, showing each name in its own
 * typeface, and reports taps through OnFontSelectedListener. The list is filtered once in the
 * constructor, so fonts that load later appear only in a newly built adapter. The selected id
 * decides which row is painted in the highlight color.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {

    private ArrayList<DownloadedFont> fonts = new ArrayList<>();
    private Context context;
    private OnFontSelectedListener listener;
    private int selectedId;

    /**
     * Unloaded fonts are dropped here. If selectedId is not the id of a loaded font, the field
     * stays at 0, and no row matches it unless some font has id 0.
     */
    public FontListAdapter(ArrayList<DownloadedFont> fonts, Context context, int selectedId,
            OnFontSelectedListener listener) {
        for (DownloadedFont f : fonts) {
            if (f.isLoaded()) {
                if (f.getId() == selectedId) {
                    this.selectedId = selectedId;
                }
                this.fonts.add(f);
            }
        }
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(context).inflate(R.layout.font_selection_card_item, parent, false);
        return new FontViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        final DownloadedFont font = fonts.get(position);
        holder.bind(font, font.getId() == selectedId);
        // The click listener is set again on every bind because holders are recycled across
        // positions. The captured font is always the one bound at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFontSelected(font);
            }
        });
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView nameView;
        ColorStateList defaultColors;

        FontViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.font_name);
            // The colors are read before any highlight is applied. A recycled holder that was
            // highlighted for another row can then be put back to the layout's original colors.
            defaultColors = nameView.getTextColors();
        }

        public void bind(DownloadedFont font, boolean isSelected) {
            Typeface typeface = font.getTypeface();
            String label = font.getName();
            nameView.setText(label);
            nameView.setTypeface(typeface);
            if (isSelected) {
                nameView.setTextColor(nameView.getResources().getColor(R.color.blue_0398e6));
            } else {
                nameView.setTextColor(defaultColors);
            }
        }
    }
}
