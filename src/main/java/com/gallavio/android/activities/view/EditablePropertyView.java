/*
 * Wraps a Material text input and an icon in one inflated row so that a profile property can be
 * edited. inflateInto must run first, because it inflates the layout and caches the input layout
 * and the icon that every other method then uses. applyProperty picks the keyboard type for the
 * property through getInputTypeFor.
 */
package com.gallavio.android.activities.view;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Property view with an editable text input
 */
public class EditablePropertyView implements PropertyView {
    private LinearLayout layout;
    private TextInputLayout inputLayout;
    private ImageView iconView;

    @Override
    public void inflateInto(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the caller must add getView() to a parent itself; the parent
        // is passed only so that its layout params apply to the row.
        layout = (LinearLayout) inflater.inflate(R.layout.lay_editable_property, parent, false);
        inputLayout = layout.findViewById(R.id.layout_editable_text_input);
        iconView = layout.findViewById(R.id.layout_editable_icon);
    }

    @Override
    public void setText(String text) {
        // Writes to the EditText inside the TextInputLayout rather than to the layout, so the hint
        // set by setHint stays on the floating label.
        inputLayout.getEditText().setText(text);
    }

    @Override
    public void setIconResource(int iconResource) {
        iconView.setImageResource(iconResource);
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    /**
     * Maps the property type to the input type of the text field
     */
    private int getInputTypeFor(ProfileProperty.Property propertyType) {
        // Every branch adds TYPE_TEXT_FLAG_NO_SUGGESTIONS. For example, EMAIL yields the text
        // class plus the email-address variation plus that flag, and any property other than
        // PHONENUMBER or EMAIL gets plain text.
        switch (propertyType) {
            case PHONENUMBER:
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void setFocusableEnabled(boolean focusable) {
        inputLayout.getEditText().setFocusable(focusable);
    }

    @Override
    public void setHint(String hint) {
        inputLayout.setHint(hint);
    }

    @Override
    public void applyProperty(ProfileProperty property) {
        // Only the input type changes; the text, hint and icon that were set earlier stay as they
        // are.
        inputLayout.getEditText().setInputType(getInputTypeFor(property.getProperty()));
    }

    @Override
    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }
}
