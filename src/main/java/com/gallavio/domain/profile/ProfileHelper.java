/*
 * Reads, writes and syncs the user's profile. Requests go through a new SapiHandler with nested
 * {"data":{"user":...}} JSON bodies, and an "error" object in a response becomes either a returned
 * SapiErrorResponse or a thrown SapiException. IO, JSON and unsupported-call failures are mapped
 * to SapiException subclasses. The stored copy lives in Configuration as profile JSON, and
 * saveProfile writes it, resetting platform user data when the creation date shows a different
 * account. updateProfileAsync runs getProfileChangeErrors, which sends the generic details and,
 * only when the phones changed, runs syncProfileDevice to register, update or delete the device;
 * the profile is then saved and a ProfileUpdatedMessage is posted.
 */
package com.gallavio.domain.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.profile.model.UserProfile;
import com.gallavio.profile.sapi.ProfileService;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.bus.EventBus;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Provides a number of utility methods for handling different aspects of the user profile.
 */
public class ProfileHelper {

    /**
     * Turns server error codes into messages in parseUpdateError, under the "updateprofile"
     * context.
     */
    private MessageResolver errorStrings;
    /**
     * Source of the remote profile for fetchProfileOrDefault; loadUserProfile awaits its result
     * with blockingGet.
     */
    private final ProfileService profileApi;
    private Controller controller;
    /**
     * Checked before fetching the profile, so an offline device falls back to the stored copy
     * without making a request.
     */
    private PlatformFeatures networkStatus;
    private Configuration configuration;
    /**
     * Decides whether updateProfileDetails sends the email: it is sent only when the
     * EMAIL_VALIDATION feature check returns false.
     */
    private FeaturesHelper serverCaps;

    @Deprecated
    public ProfileHelper() {
        // Delegates with the Controller singleton.
        this(Controller.getInstance());
    }

    @Deprecated
    public ProfileHelper(Controller controller) {
        // Builds every collaborator from the controller and PlatformLocator; the six-argument
        // constructor takes them directly instead.
        this(controller, controller.getConfiguration(), controller.getCoreServices(), PlatformLocator.getResources(), PlatformLocator.getLegacyProfileApi(), new FeaturesHelper(ServerCaps.of(controller)));
    }

    public ProfileHelper(Controller controller, Configuration configuration, MessageResolver errorStrings, PlatformFeatures networkStatus, ProfileService profileApi, FeaturesHelper serverCaps) {
        this.controller = controller;
        this.configuration = configuration;
        this.errorStrings = errorStrings;
        this.networkStatus = networkStatus;
        this.profileApi = profileApi;
        this.serverCaps = serverCaps;
    }

    /**
     * Uploads the provided ProfileModel to the server and if successful it persists it to the local storage.
     *
     * @param oldProfile the current profile model
     * @param newProfile the new profile model
     * @param currentUserPwd the current user password
     * @return a Completable for handling the asynchronous execution of the request
     */
    public Completable updateProfileAsync(ProfileModel oldProfile, ProfileModel newProfile, String currentUserPwd) {
        // fromAction defers all work until subscription and sets no scheduler, so the requests run
        // on the subscribing thread. A SapiException from the requests and the
        // UpdateUserProfileException both reach the subscriber through onError.
        return Completable.fromAction(() -> {
            List<SapiErrorResponse> errors = getProfileChangeErrors(oldProfile, newProfile, currentUserPwd);

            // Any collected error stops the flow before saving, so the local copy and the posted
            // event only reflect a profile the server accepted without error.
            if (errors != null && !errors.isEmpty()) {
                throw new UpdateUserProfileException(errors);
            }

            // Saved only after the details step and the device step both reported no error;
            // listeners are notified after the save, so they can read the new stored profile.
            saveProfile(newProfile);
            EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
        });
    }

    /**
     * Expects a response whose "error" object holds a "code" string. The code is kept and is also
     * resolved to a message, unlike parseErrorResponse, which keeps only the code.
     */
    SapiErrorResponse parseUpdateError(JSONObject data) throws JSONException {
        if (!data.has("error")) {
            throw new JSONException("object does not contains erro");
        }

        String code = data.getJSONObject("error").getString("code");
        return new SapiErrorResponse(code, errorStrings.getErrorMessage(code, "updateprofile"));
    }

    @Deprecated
    public String getCarrierId(String country) {
        // Ignores the country and returns a fixed carrier id string; registerDevice uses the same
        // literal as its fallback.
        return "10019";
    }

    @Deprecated
    public String getModelId(String manufacturerId) {
        // Ignores the manufacturer id and returns a fixed model id string. The same value appears
        // in registerDevice, as a number in updateDeviceNumber, and in ProfileModel's default
        // phone.
        return "3482";
    }

    /**
     * The argument is matched case-insensitively against manufacturer names. An
     * exact match wins and stops the scan; otherwise the id of the entry named "android" is the
     * fallback. It returns null on a null argument, on an empty list, or when the request or
     * parsing fails, since those errors are logged and swallowed.
     */
    String getManufacturerId(String manufacturer) {
        if (manufacturer == null) {
            return null;
        }

        String id = null;
        String androidManufacturerId = null;
        try {
            // Makes one GET request per call with no caching, so every registerDevice call repeats
            // this lookup.
            JSONObject response = createSapiHandler().query(
                    "system/manufacturer",
                    "get",
                    null, null, null, "GET");

            if (response != null) {
                JSONArray manufacturers =
                        response.getJSONObject("data").getJSONArray("manufacturers");
                // Example: for [{"name":"Android","id":5},{"name":"Acme","id":7}] and "acme", the
                // first entry records "5" as the fallback and the second entry matches, so "7" is
                // returned. For "other" the loop ends and "5" is returned. An exact match earlier
                // in the list stops the scan before any later android entry is read.
                for (int i = 0; i < manufacturers.length(); i++) {
                    if (manufacturers.getJSONObject(i).getString("name").equalsIgnoreCase(manufacturer)) {
                        id = String.valueOf(manufacturers.getJSONObject(i).getInt("id"));
                        break;
                    }
                    if (manufacturers.getJSONObject(i).getString("name").equalsIgnoreCase("android")) {
                        androidManufacturerId = String.valueOf(manufacturers.getJSONObject(i).getInt("id"));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            AppLogger.error("ProfileHelper", () -> "Error getting manufactor id", e);
        }
        return id != null? id: androidManufacturerId;
    }

    public ProfileModel getStoredProfile() {
        String json = configuration.getProfileJson();
        ProfileModel model = null;
        try {
            // Any failure here, such as malformed or missing JSON, is logged and yields null
            // rather than an exception.
            model = ProfileModel.fromJson(new JSONObject(json));
        } catch (Exception e) {
            AppLogger.error("ProfileHelper", () -> "Error while retrieving profile model: " + e.getMessage());
        }
        return model;
    }

    /**
     * Loads a Maybe<Drawable> that emits the user profile picture, or an empty one
     * if it can't be loaded.
     *
     * @return a Maybe with the User profile picture.
     */
    public Maybe<Drawable> loadProfilePicture() {
        // Maybe.create runs the decoding on the io scheduler for each subscription. It reads the
        // picture from the Controller singleton's configuration, not from the injected one.
        return Maybe.<Drawable>create(emitter -> {
            Configuration configuration = Controller.getInstance().getConfiguration();
            Drawable drawable = null;

            // Null data, or data of one byte or fewer, counts as no picture and the Maybe
            // completes empty.
            if (configuration.getUserPicture() != null && configuration.getUserPicture().length > 1) {
                // decodeByteArray returns null for bytes it cannot decode, which also leads to an
                // empty result.
                Bitmap bitmap = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
                if (bitmap != null) {
                    int origWidth = bitmap.getWidth();
                    int origHeight = bitmap.getHeight();
                    // Square the image
                    final int destWidth = Math.min(origWidth, origHeight);
                    // Example: a 300x200 bitmap gives destWidth 200, and extractThumbnail
                    // center-crops it to 200x200.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, destWidth, destWidth);

                    drawable = new BitmapDrawable(bitmap);
                }
            }

            // Completing empty rather than erroring means subscribers get no error when there is
            // no usable picture.
            if (drawable != null) {
                emitter.onSuccess(drawable);
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Sends the given token to the server
     *
     * This is a synchronous call.
     *
     * @param token the token
     */
    public void sendTokenToServer(String token) throws SapiException, NotAuthorizedCallException {
        try {
            // The body is {"data":{"token":token}}, and the device id travels as a query
            // parameter.
            JSONObject root = buildTokenRequest(token);
            Vector<String> params = new Vector<String>();
            params.add("deviceid=" + Controller.getInstance().getConfiguration().getOrCreateDeviceId());

            JSONObject response = createSapiHandler().query("profile/device/token",
                    "save",
                    params, null, root, "POST");
            // A null response is treated as success. The error response
            // is passed to SapiClient to raise the matching exception.
            if (response != null && response.has("error")) {
                SapiClient.handleFailedResponse(response, null, true);
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error("ProfileHelper", () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            // NotAuthorizedCallException is caught here as an IOException and rethrown unchanged,
            // so callers can tell an authorization failure from the NoConnection raised for other
            // IO errors.
            if (e instanceof NotAuthorizedCallException) {
                throw (NotAuthorizedCallException) e;
            }
            AppLogger.error("ProfileHelper", () -> "ioexception sending token to server", e);
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Updates the user email.
     *
     * This is a synchronous call.
     *
     * @param email the new profile email
     */
    public void updateUserEmail(String email) throws SapiException {
        try {
            // The body is {"data":{"user":{"generic":{"useremail":email}}}}, the same shape that
            // updateProfileDetails sends with more fields.
            JSONObject rootJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            JSONObject genericJson = new JSONObject();
            genericJson.put("useremail", email);
            userJson.put("generic", genericJson);
            dataJson.put("user", userJson);
            rootJson.put("data", dataJson);
            JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, rootJson, "POST");
            if (null != response) {
                // Unlike updateProfileDetails, an error here is thrown as a SapiException carrying
                // the server code instead of being returned; a null response counts as success.
                if (response.has("error")) {
                    JSONObject error = response.getJSONObject("error");
                    String code = error.getString("code");
                    throw new SapiException(code, "Error in profile update");
                }
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error("ProfileHelper", () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
    }


    private JSONObject buildTokenRequest(String token) throws JSONException {
        JSONObject rootJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        dataJson.put("token", token);
        rootJson.put("data", dataJson);
        return rootJson;
    }

    public ProfileModel getProfile() {
        // Returns the Configuration's profile model, not the copy that getStoredProfile parses
        // from JSON.
        return getConfiguredProfile();
    }

    public boolean hasFirstAndLastName() {
        // Reads and parses the stored JSON twice, once per name; both names must be non-blank.
        return StringUtils.isNotBlank(getStoredProfile().getFirstName()) && StringUtils.isNotBlank(getStoredProfile().getLastName());
    }

    /**
     * Loads the current profile using the ProfileService, saves and returns the result or
     * the current profile if it can't be loaded.
     *
     * This is a synchronous call.
     *
     * @return the updated profile or the current profile (if it can't be loaded)
     */
    public ProfileModel fetchProfileOrDefault() throws SapiException {
        try {
            // Being offline, or getting a null server profile, gives an empty value; in that case
            // nothing is saved and the configured profile is returned.
            OptionalValue<ProfileModel> userProfile = loadUserProfile();
            // The profile is saved before it is returned, so a fetched profile with a different
            // creation date resets platform user data first.
            userProfile.ifPresent(this::saveProfile);
            return userProfile.orElse(getConfiguredProfile());
        } catch (NotSupportedCallException e) {
            AppLogger.error("ProfileHelper", () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
    }

    private OptionalValue<ProfileModel> loadUserProfile() throws IOException, JSONException {
        if (!networkStatus.isNetworkConnected()) {
            return OptionalValue.empty();
        }
        // blockingGet holds the calling thread until the service answers, which is what makes
        // fetchProfileOrDefault synchronous.
        UserProfile profile = profileApi.getUserProfile().blockingGet();
        if (profile == null) {
            return OptionalValue.empty();
        }
        // ProfileConverter maps the service model to a ProfileModel.
        return OptionalValue.of(ProfileConverter.convert(profile));
    }

    /**
     * Updates the basic profile details using a SAPI call and returns the error if any.
     *
     * This is a synchronous call.
     *
     * @return a SapiErrorResponse, or null if there are no errors
     */
    public SapiErrorResponse updateProfileDetails(String firstName, String lastName, String email, String oldPassword) throws SapiException {
        try {
            JSONObject rootJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            JSONObject genericJson = new JSONObject();
            // Null arguments are left out of the body, so the request only carries the fields that
            // were passed.
            SapiErrorResponse errorResponse = null;
            // Fill generic json with info

            if (firstName != null)
                genericJson.put("firstname", firstName);
            if (lastName != null)
                genericJson.put("lastname", lastName);
            // When the server reports EMAIL_VALIDATION, the email is not sent here even if it is
            // non-null.
            if (email != null && !serverCaps.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION))
                genericJson.put("useremail", email);
            if (oldPassword != null) {
                // The current password goes into the same generic object when it is given.
                genericJson.put("oldpassword", oldPassword);
            }
            userJson.put("generic", genericJson);
            dataJson.put("user", userJson);
            rootJson.put("data", dataJson);
            JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, rootJson, "POST");
            if (null != response) {
                if (response.has("error")) {
                    errorResponse = parseUpdateError(response);
                }
            }
            // Null means success, and that includes a null response from the handler.
            return errorResponse;
        } catch (NotSupportedCallException e) {
            AppLogger.error("ProfileHelper", () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            AppLogger.error("ProfileHelper", () -> "ioexception updating profile", ex);
            throw new SapiException.NoConnection();
        }
    }

    public List<SapiErrorResponse> getProfileChangeErrors(ProfileModel oldProfile, ProfileModel newProfile, String currentUserPwd) throws SapiException {
        // Errors from the details update and the device sync are collected, so the caller sees
        // them together; a SapiException thrown by either step aborts the whole call instead.
        List<SapiErrorResponse> errors = new Vector<>();

        // The details are always sent, even when unchanged, and always before the device step.
        SapiErrorResponse profileErrorResponse = updateProfileDetails(newProfile.getFirstName(), newProfile.getLastName(), newProfile.getEmail(), currentUserPwd);

        if (profileErrorResponse != null) {
            errors.add(profileErrorResponse);
        }

        // The device is synced only when the phones changed
        if (! Arrays.deepEquals(oldProfile.getPhones(), newProfile.getPhones())) {
            errors.addAll(syncProfileDevice(newProfile, currentUserPwd));
        }

        return errors;
    }

    public SapiErrorResponse activateAccount(String username, String activationCode) throws SapiException {
        SapiErrorResponse errorResponse = null;
        try {
            JSONObject rootJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            //Build the request parameters
            userJson.put("username", username);
            userJson.put("activationcode", activationCode);
            dataJson.put("user", userJson);
            rootJson.put("data", dataJson);
            // Posts {"data":{"user":{"username":...,"activationcode":...}}}; a server error is
            // returned as a code-only SapiErrorResponse through parseErrorResponse.
            JSONObject response = createSapiHandler().query("profile", "activate", null, null, rootJson, "POST");
            if (null != response) {
                if (response.has("error")) {
                    errorResponse = parseErrorResponse(response);
                }
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error("ProfileHelper", () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            AppLogger.error("ProfileHelper", () -> "ioexception updating profile", ex);
            throw new SapiException.NoConnection();
        }
        return errorResponse;
    }

    public List<SapiErrorResponse> syncProfileDevice(ProfileModel profileModel, String currentUserPassword) throws SapiException {
        List<SapiErrorResponse> errors = new Vector<>();

        // firstActivePhone always returns a phone, creating the default one when none is active,
        // and it replaces the model's phones with that phone. The saveProfile below therefore
        // stores only this phone.
        ProfileModelPhone profilePhone = profileModel.firstActivePhone();

        // Registration comes first so that a newly created device id is available to the update
        // below in the same call.
        if (StringUtils.isBlank(profilePhone.getDeviceId())) {
            String deviceId = registerDevice(PlatformEnvironmentHolder.getManufacturer(), profilePhone.getPhoneNumber(), currentUserPassword);

            // A failed registration returns null and adds no error. The phone keeps its blank id,
            // and the update below then sends nothing.
            if (deviceId != null) {
                profilePhone.setDeviceId(deviceId);
                // Saved right away so the new id persists even if the following update fails.
                saveProfile(profileModel);
            }
        }

        // There are three cases: a present number updates the device, a blank number with a known
        // id deletes the device, and a blank number with no id does nothing.
        if (StringUtils.isNotBlank(profilePhone.getPhoneNumber())) {
            SapiErrorResponse updateDeviceError = updateDeviceNumber(
                    profilePhone.getDeviceId(),
                    profilePhone.getPhoneNumber(),
                    currentUserPassword);

            if (updateDeviceError != null) {
                errors.add(updateDeviceError);
            }

        } else if (StringUtils.isNotBlank(profilePhone.getDeviceId()) && StringUtils.isBlank(profilePhone.getPhoneNumber())) {
            SapiErrorResponse deleteError = deleteDevice(profilePhone.getDeviceId());

            if (deleteError != null) {
                errors.add(deleteError);
            }
        }

        return errors;
    }

    /**
     * Like parseUpdateError, but it keeps only the code and resolves no message.
     */
    private SapiErrorResponse parseErrorResponse(JSONObject data) throws JSONException {
        if (!data.has("error")) {
            throw new JSONException("object does not contains erro");
        }
        JSONObject error = data.getJSONObject("error");
        String code = error.getString("code");
        return new SapiErrorResponse(code);
    }

    public void saveProfile(ProfileModel model) {
        // Read before writing so the previous account's creation date can be compared with the new
        // one.
        ProfileModel oldProfile = configuration.getProfileModel();
        resetCacheIfAccountChanged(oldProfile, model);
        try {
            // Stored as the JSON produced by ProfileModel.toJson, which getStoredProfile parses
            // back with fromJson.
            configuration.setProfileJson(ProfileModel.toJson(model).toString());
            //set the verified flag if the user has set the email
            if(controller.getCustomization().isVerifiedFlagEnabled()) {
                // The verified flag follows whether the email is non-blank, but only when the
                // customization enables it; otherwise the stored flag is left as it was.
                configuration.setVerifiedFlag(StringUtils.isNotBlank(model.getEmail()));
            }
            // Called after all values are set, so the scheduled save includes them.
            configuration.scheduleSave();
        } catch (Exception e) {
            // Failures are logged at debug level and swallowed, so callers cannot tell whether the
            // profile was stored.
            AppLogger.debug("ProfileHelper", () -> "Error while setting profile model: " + e.getMessage());
        }
    }

    private void resetPlatformCache() {
        // Clears platform-held user data through a new helper created for the controller.
        PlatformLocator.createHelper(controller).resetUserData();
    }

    private void resetCacheIfAccountChanged(ProfileModel oldProfile, ProfileModel model) {
        // A reset happens only when both creation dates are present and differ; a missing date on
        // either side never triggers one.
        if (oldProfile.getCreationDate() != null && model.getCreationDate() != null) {
            if (!oldProfile.getCreationDate().equals(model.getCreationDate())) {
                resetPlatformCache();
            }
        }
    }

    public ProfileModel getConfiguredProfile() {
        return configuration.getProfileModel();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static String getDisplayName(Configuration configuration) {
        String firstName = configuration.getFirstNameDeprecated();
        String lastName = configuration.getLastNameDeprecated();

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        // Example: first name "A" and a null last name give "A ", which is trimmed to "A". Null or
        // blank names on both sides give an empty string, so the username is returned instead.
        String displayName = firstName + " " + lastName;
        displayName = displayName.trim();

        if (displayName.isEmpty()) {
            displayName = configuration.getUsername();
        }

        return displayName;
    }

    protected SapiHandler createSapiHandler() {
        // Creates a new handler for each request, with a credentials provider created from the
        // configuration; subclasses can override this method to supply a different handler.
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    String registerDevice(String manufacturer, String number, String currentUserPwd) {
        String deviceId = null;
        // A missing manufacturer, number or user id means no request is made and the result is
        // null.
        if (manufacturer == null || number == null || configuration.getUserIdDeprecated() == null) {
            return deviceId;
        }

        // The default locale's country is sent only if it is exactly two characters long; anything
        // else, such as an empty country, is replaced with "US" below.
        String countryA2 = Locale.getDefault().getCountry();
        String carrierId = getCarrierId(countryA2);
        // This makes its own manufacturer-list request before the device request below; a null id
        // leaves modelId null.
        String manufacturerId = getManufacturerId(manufacturer);
        String modelId = null;
        if (manufacturerId != null) {
            modelId = getModelId(manufacturerId);
        }

        try {
            JSONObject phoneJson = new JSONObject();
            phoneJson.put("phonenumber", number);
            if (currentUserPwd != null) {
                phoneJson.put("password", currentUserPwd);
            }

            // Falls back to the same literal that getModelId returns when no manufacturer id was
            // found.
            phoneJson.put("modelid", modelId != null ? modelId : "3482");
            phoneJson.put("carrierid", carrierId != null ? carrierId : "10019");

            phoneJson.put("countrya2", countryA2.length() == 2 ? countryA2: "US");
            JSONObject userJson = new JSONObject();

            userJson.put("phone", phoneJson);
            JSONObject dataJson = new JSONObject();
            dataJson.put("user", userJson);
            JSONObject rootJson = new JSONObject();
            rootJson.put("data", dataJson);

            Vector<String> params = new Vector<String>();
            params.add("userid=" + configuration.getUserIdDeprecated());

            // The user id is passed as a query parameter, and the new device id is read from
            // data.user.phone.deviceid.
            JSONObject response = createSapiHandler().query("profile/device", "add",
                    params, null, rootJson, "POST");
            if (response != null) {
                deviceId = String.valueOf(
                        response.getJSONObject("data").getJSONObject("user").getJSONObject("phone").getString("deviceid"));
            }

        } catch (JSONException | IOException ex) {
            // JSON and IO failures are printed and swallowed, and the method returns null, which
            // syncProfileDevice treats as no registration.
            ex.printStackTrace();
        }
        return deviceId;
    }

    SapiErrorResponse deleteDevice(String deviceId) throws SapiException {
        SapiErrorResponse errorResponse = null;
        try {
            AppLogger.debug("ProfileHelper", () -> "deleting deviceId: " + deviceId);

            // A null or empty id is rejected before any request is made.
            if (deviceId == null || deviceId.isEmpty()) {
                throw new SapiException.Unknown();
            }
            Vector<String> params = new Vector<String>();
            params.addElement("deviceid=" + deviceId);
            // No body is sent; the id travels only as a query parameter.
            JSONObject response = createSapiHandler().query("profile/device", "delete", params, null, null, "POST");
            if (null != response) {
                if (response.has("error")) {
                    errorResponse = parseUpdateError(response);
                }
            }
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
        return errorResponse;
    }

    private SapiErrorResponse updateDeviceNumber(String deviceId, String number,
                                         String currentUserPwd) throws SapiException {
        SapiErrorResponse errorResponse = null;
        try {
            // Returns with no request when no device id is present, so an update is sent only with
            // a non-empty id.
            if (StringUtils.isBlank(deviceId)) {
                return null;
            }

            JSONObject phoneJson = new JSONObject();
            phoneJson.put("phonenumber", number);
            if (currentUserPwd != null) {
                phoneJson.put("password", currentUserPwd);
            }
            JSONObject userJson = new JSONObject();
            userJson.put("phone", phoneJson);
            JSONObject dataJson = new JSONObject();
            dataJson.put("user", userJson);

            // phoneJson is already nested in userJson by reference, so this late put still appears
            // in the sent body. The model id goes as a number here, not as a string.
            phoneJson.put("modelid", 3482);

            JSONObject rootJson = new JSONObject();
            rootJson.put("data", dataJson);
            AppLogger.debug("ProfileHelper", () -> "deviceId: " + deviceId + " number: " + number);
            Vector<String> params = new Vector<String>();
            params.addElement("deviceid=" + deviceId);
            JSONObject response = createSapiHandler().query("profile/device", "update",
                    params, null, rootJson, "POST");
            if (null != response) {
                if (response.has("error")) {
                    // Parsed with parseUpdateError, so the returned error carries a resolved
                    // message as well as the code.
                    errorResponse = parseUpdateError(response);
                }
            }
        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
        return errorResponse;
    }

    /**
     * Carries the errors collected by getProfileChangeErrors; updateProfileAsync throws it only
     * with a non-empty list.
     */
    public static class UpdateUserProfileException extends Exception {
        public final List<SapiErrorResponse> errors;

        public UpdateUserProfileException(List<SapiErrorResponse> errors) {
            this.errors = errors;
        }
    }

}
