package com.gallavio.android.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.MenuAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists menu actions as rows of an icon and a text. The icon is the drawable resource id that the
 * action carries as its position; tapping a row runs the action, if it has one.
 */
public class ImageTextAdapter extends RecyclerView.Adapter<ImageTextAdapter.ImageTextViewHolder> {

    private final LayoutInflater inflater;
    private final List<MenuAction> items;

    public ImageTextAdapter(Context context, List<MenuAction> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>(items);
    }

    @Override
    public ImageTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.lay_configuration_page_entry, parent, false);
        return new ImageTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageTextViewHolder holder, int position) {
        MenuAction item = items.get(position);
        holder.iconView.setImageResource(item.getPosition());
        holder.textView.setText(item.getLabel());
        holder.itemView.setOnClickListener(v -> {
            Runnable action = item.getAction();
            if (action != null) {
                action.run();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ImageTextViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView textView;

        ImageTextViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.configuration_page_entry_icon);
            textView = itemView.findViewById(R.id.configuration_page_entry_text);
            // The row has no work-in-progress marker here.
            itemView.findViewById(R.id.configuration_page_entry_under_dev_icon).setVisibility(View.GONE);
        }
    }
}
