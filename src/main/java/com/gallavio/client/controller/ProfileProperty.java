/*
 * Describes one profile field shown to the user. The Property enum fixes each field's default
 * editability, whether its value is sensitive and an optional icon resource. A ProfileProperty
 * instance pairs a field with its label, its description and its own current state.
 */
package com.gallavio.client.controller;

import com.gallavio.functional.OptionalValue;

import bd.com.robi.mydrive.R;

public class ProfileProperty {

    public enum Property {
        /**
         * The only field without an icon and the only one that is uneditable by default.
         */
        USERID (State.UNEDITABLE, false, OptionalValue.empty()),
        FIRSTNAME (State.EDITABLE, false, OptionalValue.of(R.drawable.profile_first_last_name)),
        LASTNAME (State.EDITABLE, false,  OptionalValue.of(R.drawable.profile_first_last_name)),
        PHONENUMBER (State.EDITABLE, true,  OptionalValue.of(R.drawable.profile_phone)),
        EMAIL (State.EDITABLE, true, OptionalValue.of(R.drawable.profile_e_mail));

        private final State state;
        private final boolean sensitive;
        private final OptionalValue<Integer> iconResId;

        Property(State state, boolean sensitive, OptionalValue<Integer> iconResId) {
            this.state = state;
            this.sensitive = sensitive;
            this.iconResId = iconResId;

        }

        /**
         * Returns the same drawable as the first and last name fields, independent of any enum
         * constant.
         */
        public static Integer getHiddenIcon() {
            return R.drawable.profile_first_last_name;
        }

        /**
         * Only the default; isEditable on ProfileProperty reads the state passed to its
         * constructor, which may differ.
         */
        public State getDefaultState() {
            return state;
        }

        public OptionalValue<Integer> getIconResId() {
            return iconResId;
        }

        public boolean isSensitive() {
            return sensitive;
        }
    }

    public enum State {
        EDITABLE,
        UNEDITABLE
    }

    private Property property;
    private String label;
    private String description;
    private State state;

    public ProfileProperty(Property property, String label, String description, State state) {
        this.property = property;
        this.label = label;
        this.description = description;
        this.state = state;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Delegates to the enum, so every instance of the same field shares one icon; the value is
     * empty for USERID.
     */
    public OptionalValue<Integer> getIcon() {
        return getProperty().getIconResId();
    }

    public Property getProperty() {
        return property;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditable() {
        return state == State.EDITABLE;
    }
}
