/*
 * Lists configuration page entries in a RecyclerView, one row per entry. Each row has an icon, a
 * title, a click action on the whole row and an under-development marker that shows when the entry
 * is highlighted. The entry's icon enum is mapped to a drawable, with a generic settings drawable
 * as the fallback.
 */
package com.gallavio.android.activities.browse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.ConfigurationPageEntry;

import java.util.Collections;
import java.util.List;

public class ConfigurationPageAdapter extends RecyclerView.Adapter<ConfigurationPageAdapter.ConfigurationPageViewHolder> {

    private final List<ConfigurationPageEntry> entries;


    public ConfigurationPageAdapter(List<ConfigurationPageEntry> entries) {
        // unmodifiableList is a read-only view. The adapter cannot change the list, but changes
        // made through the caller's list still appear and need a notify call.
        this.entries =  Collections.unmodifiableList(entries);
    }

    @Override
    public void onBindViewHolder(ConfigurationPageViewHolder holder, int position) {
        ConfigurationPageEntry entry = entries.get(position);
        holder.setIconResource(getIconResId(entry.getIcon()));
        holder.setText(entry.getTitle());
        holder.setOnClickListener(entry.getClickListener());

        holder.setUnderDevVisible(entry.isHighlighted());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public ConfigurationPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout's root params are dropped. They are replaced just
        // below with full width and wrapped height.
        View view = View.inflate(parent.getContext(), R.layout.lay_configuration_page_entry, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ConfigurationPageViewHolder(view);
    }

    private int getIconResId(ConfigurationPageEntry.Icon icon) {
        // Icons not listed here fall through to the settings drawable returned after the switch.
        switch (icon) {
            case app_list:
                return R.drawable.app_list_config_icon;
            case sms:
                return R.drawable.sms_config_icon;
            case call_log:
                return R.drawable.call_log_config_icon;
            case contacts:
                return R.drawable.contacts_source_icon;
            case about:
                return R.drawable.about_config_icon;
            case help:
                return R.drawable.help_config_icon;
            case privacy:
                return R.drawable.configuration_privacy_icon;
            case whatsapp:
                return R.drawable.configuration_whatsapp_icon;
        }
        return R.drawable.settings_config_icon;
    }

    public static class ConfigurationPageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView textView;
        private final ImageView underDevIcon;

        /**
         * The three views are looked up once per holder and reused across binds.
         */
        public ConfigurationPageViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.configuration_page_entry_icon);
            textView = (TextView) itemView.findViewById(R.id.configuration_page_entry_text);
            underDevIcon = (ImageView) itemView.findViewById(R.id.configuration_page_entry_under_dev_icon);
        }

        public void setIconResource(int iconResource) {
            iconView.setImageResource(iconResource);
            iconView.invalidate();
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }

        public void setUnderDevVisible(boolean visible) {
            // GONE rather than INVISIBLE, so a hidden marker takes no space in the row.
            underDevIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
