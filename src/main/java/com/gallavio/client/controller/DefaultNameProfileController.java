/*
 * Limits the personal-info editor to first and last name, each in its property's default state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.view.ProfilePropertyView;
import com.gallavio.domain.profile.ProfileHelper;

import java.util.SortedMap;
import java.util.TreeMap;

public class DefaultNameProfileController extends EditPersonalInfoController {

    public DefaultNameProfileController(ProfilePropertyView v, ProfileHelper profileHelper) {
        super(v, profileHelper);
    }

    @Override
    public SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertyStates() {
        // The TreeMap keeps the two entries in the keys' natural order, which the SortedMap return
        // type promises callers.
        SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStates = new TreeMap<>();

        ProfileProperty.Property firstname = ProfileProperty.Property.FIRSTNAME;
        propertyStates.put(firstname, firstname.getDefaultState());

        ProfileProperty.Property lastname = ProfileProperty.Property.LASTNAME;
        propertyStates.put(lastname, lastname.getDefaultState());

        return propertyStates;
    }
}
