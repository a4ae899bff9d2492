/*
 * Declares the row operations that ProfilePropertyView forwards to, implemented by an editable
 * view and a read-only view. inflateInto must be called before the others, since the
 * implementations create their widgets there.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

/**
 * A view showing a single profile property
 */
public interface PropertyView {
    void inflateInto(ViewGroup parent);

    void setText(String text);

    void setIconResource(int resource);

    View getView();

    void setHint(String hint);

    void setIconVisibility(int visibility);

    void applyProperty(ProfileProperty profileProperty);

    void setFocusableEnabled(boolean focusable);

}
