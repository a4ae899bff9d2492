/*
 * Chooses between the editable and the read-only PropertyView from the property's isEditable flag,
 * then forwards text, hint, focus, icon and property updates to it. The row is inflated once in
 * the constructor and cached, so getView returns the same view on every call, and the caller must
 * add it to the parent.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Shows a profile property with an editable or uneditable view
 */
public class ProfilePropertyView {
    private View view;
    private PropertyView propertyView;

    public ProfilePropertyView(ProfileProperty profileProperty, ViewGroup parent) {
        boolean isEditable = profileProperty.isEditable();
        setupView(isEditable, parent);
    }

    private void setupView(boolean isEditable, ViewGroup parent) {
        if (isEditable) {
            // The implementation chosen here decides what later calls do: on the read-only one,
            // setFocusableEnabled and applyProperty have no effect.
            propertyView = new EditablePropertyView();
        } else {
            propertyView = new UneditablePropertyView();
        }
        propertyView.inflateInto(parent);
        view = propertyView.getView();
    }

    public View getView() {
        return view;
    }

    public void hideIcon() {
        propertyView.setIconResource(ProfileProperty.Property.getHiddenIcon());
        // INVISIBLE, unlike GONE, keeps the icon's space in the row, so rows with a hidden icon
        // stay aligned with rows that show one.
        propertyView.setIconVisibility(View.INVISIBLE);
    }

    public void setText(String val) {
        propertyView.setText(val);
    }

    /**
     * @return the input layout of an editable view, otherwise null
     */
    public TextInputLayout getInputLayout() {
        return (propertyView instanceof EditablePropertyView) ? ((EditablePropertyView)propertyView).getInputLayout() : null;
    }

    public void setHint(String hint) {
        propertyView.setHint(hint);
    }

    public void setFocusableEnabled(boolean focusable) {
        propertyView.setFocusableEnabled(focusable);
    }

    public void applyProperty(ProfileProperty profileProperty) {
        propertyView.applyProperty(profileProperty);
    }

    public void setIconVisibility(int visibility) {
        propertyView.setIconResource(visibility);
    }
}
