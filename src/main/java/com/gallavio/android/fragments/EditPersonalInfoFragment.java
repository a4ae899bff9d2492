/*
 * Builds one input row per profile property and acts as the view for a profile-editing controller.
 * The controller supplies a sorted map of property states, which is cached, plus one
 * ProfileProperty per key. Each property becomes a row appended to the container in key order.
 * Editable rows keep their TextInputLayout so that getProperty and setProperty can read values and
 * show validation errors. showProgress clears the cache and rebuilds every row on the UI thread.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DefaultNameProfileController;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ProfilePropertyView;
import com.gallavio.domain.profile.ProfileHelper;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class EditPersonalInfoFragment extends BaseFragment implements ProfilePropertyView {
    private ViewGroup profileContainer;
    /**
     * Holds entries only for editable properties; other types look up as null, which getProperty
     * and setProperty treat as having no field.
     */
    private Map<ProfileProperty.Property, TextInputLayout> inputLayouts = new HashMap<>();
    /**
     * Null means not fetched yet; it is filled on the first getProperties call and reset by
     * showProgress.
     */
    private SortedMap<ProfileProperty.Property,  ProfileProperty.State> cachedProperties = null;
    /**
     * Created together with the fragment object, with this fragment passed as its view.
     */
    protected EditPersonalInfoController propertiesController = new DefaultNameProfileController(this, new ProfileHelper(Controller.getInstance()));

    /**
     * Iterates the sorted keys so rows appear in the map's order; the value map serves only as a
     * lookup by type.
     */
    private void buildPropertyViews() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State > properties = getProperties();

        Map<ProfileProperty.Property, ProfileProperty> values =
                createPropertyValueMap(properties);


        for (ProfileProperty.Property type : properties.keySet()) {
            ProfileProperty property = values.get(type);
            com.gallavio.android.activities.view.ProfilePropertyView view =
                    new com.gallavio.android.activities.view.ProfilePropertyView(property, profileContainer);

            // Read-only rows are shown but not registered, so their values can't be read back or
            // marked with errors.
            if (property.isEditable()) {
                inputLayouts.put(type,view.getInputLayout());
            }

            bindView(view, property);

            // Rows are appended, so the container must be emptied before a rebuild, as
            // showProgress does.
            profileContainer.addView(view.getView());
        }
    }

    private SortedMap<ProfileProperty.Property,  ProfileProperty.State> getProperties() {
        // The controller is asked only once until the cache is cleared.
        if(cachedProperties == null) {
            cachedProperties = propertiesController.getPropertyStates();
        }
        return cachedProperties;
    }

    private void bindView(com.gallavio.android.activities.view.ProfilePropertyView view, ProfileProperty property) {
        view.setHint(property.getLabel());
        view.setText(property.getDescription());
        view.setFocusableEnabled(property.isEditable());
        view.applyProperty(property);
        // A present icon is passed to setIconVisibility; without one the icon is hidden.
        property.getIcon()
        .ifPresent(view::setIconVisibility);
        if(!property.getIcon()
        .isPresent()) {
            view.hideIcon();
        }

    }

    private TextInputLayout getInputLayout(ProfileProperty.Property type) {
        return inputLayouts.get(type);
    }

    @Override
    public void showProgress() {
        // Cache and layouts are cleared first so the rebuild fetches fresh states, and the
        // container is emptied on the UI thread before rows are added again, so none are
        // duplicated.
        cachedProperties = null;
        inputLayouts.clear();
        getActivity().runOnUiThread(() -> {
            profileContainer.removeAllViews();
            this.buildPropertyViews();
        });
    }

    /**
     * True while one of the editable properties has the focus, that is while the user edits it;
     * dismissDialog moves the focus away.
     */
    public boolean isEditing() {
        for (TextInputLayout inputLayout : inputLayouts.values()) {
            // A layout whose EditText is not attached is skipped.
            if (inputLayout.getEditText() != null && inputLayout.getEditText().hasFocus()) {
                return true;
            }
        }
        return false;
    }

    public EditPersonalInfoController getPropertiesController() {
        return propertiesController;
    }

    @Override
    public ScreenContext getScreen() {
        return (ScreenContext) getActivity();
    }

    @Override
    public void dismissDialog() {
        // The hosting activity's layout must contain account_settings_main_layout, or findViewById
        // returns null here.
        getActivity().findViewById(R.id.account_settings_main_layout).requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        profileContainer = view.findViewById(R.id.edit_personal_info_property_container);
        // Rows are built here rather than in onCreateView because the container must be found in
        // the inflated view first.
        buildPropertyViews();
    }

    private Map<ProfileProperty.Property, ProfileProperty> createPropertyValueMap(SortedMap<ProfileProperty.Property,  ProfileProperty.State> states) {
        Map<ProfileProperty.Property, ProfileProperty> values = new HashMap<>();
        for (ProfileProperty.Property type : states.keySet()) {
            // One createProperty call per key; three states give three ProfileProperty values.
            values.put(type, propertiesController.createProperty(type));
        }
        return values;
    }

    @Override
    public String getProperty(ProfileProperty.Property type) {
        TextInputLayout inputLayout = getInputLayout(type);
        if(inputLayout != null)
        {
            // Returns the current text of an editable field, or null below for a type without one.
            return inputLayout.getEditText().getText().toString();
        }
        return null;
    }

    @Override
    public void setProperty(ProfileProperty.Property type, boolean status, String message) {
        TextInputLayout inputLayout = getInputLayout(type);
        if(inputLayout != null)
        {
            // A true status turns the error display off; false turns it on and shows the message,
            // so status false with Required puts that text under the field.
            inputLayout.setErrorEnabled(!status);
            if(!status) {
                inputLayout.setError(message);
            }
        }
    }
}
