package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.ProfileProperty.Property;
import com.gallavio.client.controller.ProfileProperty.State;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.ProfilePropertyView;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.profile.ProfileModel;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.systeminformation.model.LoginInfo;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.ProfilePropertyKeys;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Given the profile model and the view returns the list of profile properties
 */
public class EditPersonalInfoController {

    private static final String TAG_LOG = "EditPersonalInfoController";

    // The property states
    SortedMap<Property, State> propertyStates;

    private boolean editMode = false; // when not editing, an empty configured name is accepted

    // The view that will be used to display the edit personal info view
    private final ProfilePropertyView view;

    // The profile helper
    private final ProfileHelper profileHelper;


    public EditPersonalInfoController(ProfilePropertyView view, ProfileHelper profileHelper) {
        this.view = view;
        this.profileHelper = profileHelper;
    }

    /**
     * Return true if the field has changed, false otherwise
     */
    private boolean isChanged(Property property) {
        // An empty view value counts as a change only when the model value is non-empty, since a
        // null model value is compared as "".
        String viewProp = view.getProperty(property);
        String modelProp = createProperty(property).getDescription();

        // A null view value means the field is not shown, so it never counts as changed.
        return viewProp != null &&
                !viewProp.equals(modelProp != null ? modelProp : "");
    }

    /**
     * Builds a fresh map holding every Property with its default state, sorted by the enum's
     * declaration order.
     */
    private static SortedMap<Property, State> createDefaultStates() {
        SortedMap<Property, State> propertyStates = new TreeMap<>();

        for (Property property : EnumSet.allOf(Property.class)) {
            propertyStates.put(property, property.getDefaultState());
        }

        return propertyStates;
    }

    /**
     * Return the value of the first login field taken from the configured profile,
     * or the user id if no login field is known.
     *
     * @return the userid to use in the edit dialog
     */
    private String getUserId() {
        // Returns the value of the first known login field, or the user id when the server gives
        // no login fields.
        List<? extends Property> loginFields = getLoginFields();
        if (loginFields.isEmpty()) {
            return Controller.getInstance().getConfiguration().getProfileModel().getProperty(Property.USERID);
        } else {
            return Controller.getInstance().getConfiguration().getProfileModel().getProperty(loginFields.get(0));
        }
    }

    private boolean isNameValid() {
        ProfileModel profileModel = profileHelper.getConfiguredProfile();

        String firstName = profileModel.getFirstName();
        String lastName = profileModel.getLastName();

        // The configured profile is checked first, so a profile saved without any name passes
        // until edit mode is on.
        if (!editMode && StringUtils.isBlank(firstName) && StringUtils
                .isBlank(lastName)) {
            // when not editing, an empty configured first and last name are accepted
            return true;
        }

        // From here on the values typed in the view are checked, not the configured ones.
        firstName = view.getProperty(Property.FIRSTNAME);
        lastName = view.getProperty(Property.LASTNAME);

        if (StringUtils.isBlank(firstName) && StringUtils
                .isBlank(lastName)) {
            // first name and last name cannot be both empty
            return false;
        }

        return true;
    }

    /**
     * Return true if the password needs to be validated. This happens if the server feature is enabled,
     * the login type is 0 and we have some sensitive field changed
     */
    private boolean needsPasswordValidation() {
        // All three conditions must hold: the feature is on, login type is 0, and a sensitive
        // field has changed.
        if(!FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.PASSWORD_VALIDATION_IN_EDIT_PROFILE)) {
            return false;
        } else if (Controller.getInstance().getConfiguration().getLoginType() != 0) {
                return false;
        } else {
            return hasSensitiveChange();
        }
    }

    private void clearSession() {
        // Both flags are passed as false to the server caps check; the checks run in a fresh
        // handler each time.
        newSaveTask().startServerCapsCheck(false, false);
    }

    /**
     * Return true if one of the sensitive fields has been changed, false otherwise
     */
    private boolean hasSensitiveChange() {
        // Only properties still in the state map are checked, so a hidden user id or e-mail can
        // never trigger validation.
        for (Property property : getPropertyStates().keySet()) {
            if(property.isSensitive()){
                if( isChanged(property) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


    /**
     * Maps the server login field keys to properties and skips any unknown key; it returns an
     * empty list when there is no system information or login info.
     */
    protected List<? extends Property> getLoginFields() {
        final List<Property> unEditableFields = new ArrayList<Property>();

        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();

        if (systemInformation == null) {
            return unEditableFields;    // empty
        }

        LoginInfo loginInfo;

        try {
            loginInfo = systemInformation.getLoginInfo();

            if (loginInfo == null) {
                return unEditableFields;    // empty
            }

            Iterator<String> fields;
            fields = loginInfo.getLoginFields().iterator();


            while (fields.hasNext()) {
                String key;
                key = fields.next();
                Property property = ProfilePropertyKeys.getProperty(key);
                if (property != null) {
                    unEditableFields.add(property);
                }
            }
        } catch (Exception ignore) {
            // the fields collected so far are returned
        }

        return unEditableFields;
    }

    /**
     * Returns true if one or more field has been changed in the view and a new
     * save profile will be necessary. Returns false otherwise.
     *
     * @return true if one or more field has been changed in the view and a new
     * save profile will be necessary. Returns false otherwise.
     */
    public boolean hasChanges() {

        // This stops at the first changed property; the map order makes the check deterministic.
        for (Property property : getPropertyStates().keySet()) {
            if(isChanged(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the values of the editable fields in the view and the name,
     * showing the errors in the view.
     *
     * @return true if all the values are valid. False otherwise.
     */
    protected boolean validateFields() {

        boolean ok = true;
        boolean fieldsOk = true;
        String errorMessage = null;
        // Uneditable fields are skipped, and every other field is updated in the view as valid or
        // invalid so that old error marks are cleared.
        for (Property property : getPropertyStates().keySet()) {
            if (getPropertyStates().get(property).equals(State.UNEDITABLE)) {
                continue;
            }
            errorMessage = validateValue(property, view.getProperty(property));
            if (StringUtils.isNotBlank(errorMessage)) {
                fieldsOk = false;
                view.setProperty(property,false,errorMessage);
            } else {
                view.setProperty(property,true,null);
            }
        }

        // The name check runs even when the fields fail, so every error is shown at once.
        if (!isNameValid()) {
            ok = false;
            errorMessage = Controller.getInstance().getCoreServices().lookup("first_last_name_error_message");
            view.setProperty(Property.LASTNAME, false, errorMessage);
            // Only the last name shows the message; the first name is marked invalid with a single
            // space so no text is repeated.
            view.setProperty(Property.FIRSTNAME, false, " ");
        }

        return fieldsOk && ok;
    }

    /**
     * Return the states of the properties to display in the user profile, computed once.
     * The login fields are uneditable, the user id is not shown for login type 1 and
     * the e-mail is not shown when the e-mail validation feature is enabled.
     */
    public SortedMap<Property, State> getPropertyStates() {
        // The map is built once and cached; showErrors resets it to null so it is built again
        // after the session is cleared.
        if (propertyStates == null) {

            propertyStates = createDefaultStates();

            List<? extends Property> loginFields = getLoginFields();

            for (Property property : loginFields) {
                // The check is made against a fresh default map, so any Property returned as a
                // login field passes, including ones later removed below.
                if (createDefaultStates().containsKey(property)) {
                    propertyStates.put(property, State.UNEDITABLE);
                }
            }

            if (Controller.getInstance().getConfiguration().getLoginType() == 1) {
                propertyStates.remove(Property.USERID);
            }

            FeaturesHelper featuresHelper = new FeaturesHelper(ServerCaps
                    .of(Controller.getInstance()));

            if (featuresHelper.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)) {
                // if the email validation server feature has been enabled,
                // do not show e-mail account field in the account settings view
                propertyStates.remove(Property.EMAIL);
            }

        }

        return propertyStates;
    }

    protected ServerCapsHandler newSaveTask() {
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler(
                Controller.getInstance().getConfiguration());

        ServerCapsHandler task = new ServerCapsHandler(
                Controller.getInstance(), subscriptionHandler);
        return task;
    }

    /**
     * Saves the current profile with the new data from the view
     *
     * @param successMessage message shown instead of the server error message, if not empty
     */
    public void saveProfile(String successMessage, Runnable callbackAfterSave) {
        ScreenNavigator uiState = Controller.getInstance().getUiState();
        MessageResolver coreServices = Controller.getInstance().getCoreServices();

        // Do not do anything if there is no connection available.
        if (!uiState.checkConnection(view.getScreen(), coreServices.lookup("no_connection_toast"))) {
            return;
        }

        // Validate fields. If there is an error, the view will be updated with the
        // appropriate error and we exit
        if (!validateFields()) {
            return;
        }

        // The same callback is used whether or not a password is asked for; the password is null
        // when it is not needed.
        DialogManager.TextInputCallback saveCallback = password -> {
            updateProfile(successMessage, password);
            // if callback was provided, call it
            if (callbackAfterSave != null) {
                callbackAfterSave.run();
            }
        };

        if (needsPasswordValidation()) {
            PlatformLocator.getScheduler().showInputDialog(
                    view.getScreen(),
                    coreServices.lookup("edit_profile_validate_password_title"),
                    null, true,
                    coreServices.lookup("edit_profile_validate_password_button_ok"),
                    saveCallback, null, null);
        } else { // just call directly the callback
            // With no dialog, the save and the callback run synchronously on the calling thread.
            saveCallback.accept(null);
        }
    }

    public void saveProfile(Runnable callbackAfterSave) {
        saveProfile(null, callbackAfterSave);
    }

    protected void updateProfile(String successMessage, String password) {
        ProfileHelper profileHelper = this.profileHelper;
        ProfileModel oldProfileModel = profileHelper.getConfiguredProfile();
        // Both models come from separate getConfiguredProfile calls; the old one is kept as the
        // base for the update.
        ProfileModel newProfileModel = profileHelper.getConfiguredProfile();

        for (Property property : getPropertyStates().keySet()) {
            String value = view.getProperty(property);

            // Null view values are left out, so hidden fields keep their stored values.
            if (value != null) {
                newProfileModel.setProperty(property, value);
            }
        }

        // The update runs on the Rx scheduler's io pool and the result is observed on the
        // main-thread scheduler; success is ignored.
        profileHelper
                .updateProfileAsync(oldProfileModel, newProfileModel, password)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DisposableUtils.EMPTY_ACTION, e -> {
                    AppLogger
                            .error(TAG_LOG, () -> "unexpected exception updating user profile",
                                    e);
                    List<SapiErrorResponse> errors = new ArrayList<>();

                    if (e instanceof ProfileHelper.UpdateUserProfileException) {
                        errors = ((ProfileHelper.UpdateUserProfileException) e).errors;
                    } else {
                        // Errors of any other type are reported as a generic PRO-1000 error for
                        // the update profile operation.
                        SapiErrorResponse sapiErrorResponse = new SapiErrorResponse("PRO-1000",
                                Controller.getInstance().getCoreServices()
                                        .getErrorMessage("PRO-1000", "updateprofile"));
                        errors.add(sapiErrorResponse);
                    }
                    showErrors(errors, successMessage);
                });

        // The dialog is closed at once without waiting for the update to finish.
        view.dismissDialog();
    }

    /**
     * Returns a message only for an invalid value: phone may be empty but must be valid when
     * present, e-mail is required, and other fields always pass.
     */
    protected String validateValue(Property property, String value) {
        String error = null;
        switch (property) {
            case PHONENUMBER:
                if (StringUtils.isBlank(value)) {
                    return null;
                }
                if (!StringUtils.isValidPhoneNumber(value)) {
                    error = Controller.getInstance().getCoreServices()
                            .lookup("common_invalid_phone_number");
                }
                break;
            case EMAIL:
                if (StringUtils.isBlank(value)) {
                    return Controller.getInstance().getCoreServices()
                            .lookup("common_empty_email_address");
                }
                if (!StringUtils.isValidEmail(value)) {
                    return Controller.getInstance().getCoreServices()
                            .lookup("common_invalid_email_address");
                }
                break;
            case FIRSTNAME:
                break;
            case LASTNAME:
                break;
            default:
                break;
        }
        return error;
    }

    /**
     * Given a property, create the corresponding key/value pair
     * and set the correct property state
     */
    public ProfileProperty createProperty(Property property) {
        String title;
        String value;

        switch (property) {
            case USERID:
                title = Controller.getInstance().getCoreServices().lookup("account_lbl_username");
                value = getUserId();
                break;
            case PHONENUMBER:
                title = Controller.getInstance().getCoreServices().lookup("account_lbl_phone");
                value = Controller.getInstance().getConfiguration()
                        .getProfilePhoneNumber();
                break;
            case EMAIL:
                title = Controller.getInstance().getCoreServices().lookup("account_lbl_email");
                value = Controller.getInstance().getConfiguration()
                        .getEmailDeprecated();
                break;
            case FIRSTNAME:
                title = Controller.getInstance().getCoreServices().lookup("account_lbl_firstname");
                value = Controller.getInstance().getConfiguration()
                        .getFirstNameDeprecated();
                break;
            case LASTNAME:
                title = Controller.getInstance().getCoreServices().lookup("account_lbl_lastname");
                value = Controller.getInstance().getConfiguration()
                        .getLastNameDeprecated();
                break;
            default:
                return null;
        }
        State state;
        // A login field is uneditable here whatever its default state, matching getPropertyStates.
        if (!getLoginFields().contains(property)) {
            state = property.getDefaultState();
        } else {
            state = State.UNEDITABLE;
        }

        return new ProfileProperty(property, title, value, state);
    }

    /**
     * Shows the caller's message if one is given, otherwise the first error's message; with no
     * errors nothing is shown.
     */
    public void showErrors(List<SapiErrorResponse> errors, String successMessage) {
        if (errors.isEmpty()) {
            return;
        }
        String errorMessage = errors.get(0).getMessage();
        if (StringUtils.isBlank(successMessage)) {
            successMessage = errorMessage;
        }
        Controller.getInstance().getUiState()
                .showMessage(view.getScreen(), successMessage);
        Collection<String> errorCodes = new Vector<String>();
        for (SapiErrorResponse sapiErrorResponse : errors) {
            errorCodes.add(sapiErrorResponse.getCode());
        }
        // These two codes clear the session and force the property states to be rebuilt.
        if (errorCodes.contains("PRO-1142") || errorCodes.contains("PRO-1134")) {
            clearSession();
            propertyStates = null;
            view.showProgress();
        }
    }
}
