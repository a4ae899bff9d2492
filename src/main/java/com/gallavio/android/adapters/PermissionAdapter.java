/*
 * Lists permissions, each row showing an icon and one line of text built from the title and
 * subtitle, with the title bolded. Permission is a plain holder of icon resource, title and
 * subtitle. getView inflates a new row for every position, and bindView fills it.
 */
package com.gallavio.android.adapters;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.util.StringUtils;

import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    private List<Permission> permissions;

    public PermissionAdapter(final List<Permission> permissions) {
        this.permissions = permissions;
    }

    private View inflateView(final ViewGroup root) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        return inflater.inflate(R.layout.single_permission_layout, root, false);
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(final int position) {
        return permissions.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // The passed view is not reused; every call inflates a fresh row.
        view = inflateView(parent);
        bindView(view, permissions.get(position));
        return view;
    }

    private View bindView(final View view, final Permission permission) {
        // Title and subtitle are joined with a space: title "Camera" and subtitle "to take photos"
        // give "Camera to take photos". The title is then passed with a bold span so that part of
        // the text is emphasized.
        String fullString = permission.getTitle() + ' ' + permission.getSubtitle();
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

        SpannableStringBuilder styledString = StringUtils
                .highlightSubstring(fullString, permission.getTitle(), boldStyle);

        TextView permissionDescriptionView =
                (TextView) view.findViewById(R.id.permission_description);
        ImageView permissionImageView = (ImageView) view.findViewById(R.id.permission_image);

        permissionDescriptionView.setText(styledString);
        permissionImageView.setImageResource(permission.getIconRes());

        return view;
    }

    /**
     * Values are fixed at construction; iconRes is set directly as the image resource, so it must
     * be a drawable resource id.
     */
    public static class Permission {
        private int iconRes;
        private String title;
        private String subtitle;

        public Permission(final int iconRes, final String title, final String subtitle) {
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }
    }

}
