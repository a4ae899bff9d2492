/*
 * Shows a property as a hint label and a value text beside an icon, with no input field.
 * inflateInto inflates the layout unattached and caches the three child views that setHint,
 * setText and the icon methods then write to; applyProperty and setFocusableEnabled leave the row
 * unchanged.
 */
package com.gallavio.android.activities.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.ProfileProperty;

/**
 * Property view showing a read-only value
 */
public class UneditablePropertyView implements PropertyView {
    private LinearLayout layout;
    private TextView hintView;
    private TextView valueView;
    private ImageView iconView;

    @Override
    public void inflateInto(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, so the owner must add getView() to the parent itself.
        layout = (LinearLayout) inflater.inflate(R.layout.lay_uneditable_property, parent, false);
        hintView = layout.findViewById(R.id.layout_uneditable_hint);
        valueView = layout.findViewById(R.id.layout_uneditable_property);
        iconView = layout.findViewById(R.id.layout_uneditable_icon);
    }

    @Override
    public void setText(String val) {
        valueView.setText(val);
    }


    @Override
    public void applyProperty(ProfileProperty property) {
    }

    @Override
    public void setFocusableEnabled(boolean focusable) {
        // do nothing
    }

    @Override
    public void setIconResource(int resource) {
        iconView.setImageResource(resource);
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void setHint(String hint) {
        // In the editable row the hint is the floating label of the input, but here it is a
        // separate TextView shown alongside the value.
        hintView.setText(hint);
    }

    @Override
    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }
}
