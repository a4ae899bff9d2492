/*
 * Holds one user's profile: named string properties in a map keyed by ProfileProperty.Property,
 * plus phones, a creation date and a list of email entries. fromJson and toJson convert between
 * the model and the stored shape {"data":{"user":{"generic":{...},"phones":[...]}}}, with emails
 * kept inside generic, so a model written by toJson reads back through fromJson. The phone number
 * is not kept in the map: getProperty and setProperty route it to firstActivePhone, which
 * collapses the phones array to the one phone it returns.
 */
package com.gallavio.domain.profile;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.profile.model.Email;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileModel {

    /**
     * Package-visible map; every property except PHONENUMBER lives here, and an absent key reads
     * as null.
     */
    HashMap<ProfileProperty.Property, String> properties = new HashMap<ProfileProperty.Property, String>();
    private ProfileModelPhone[] phones;
    private String creationDate;
    private List<Email> emails;

    public String getProperty(ProfileProperty.Property propName) {
        if (propName == ProfileProperty.Property.PHONENUMBER) {
            // Calls firstActivePhone, which never returns null and rewrites the phones array, so
            // even reading the number changes the model's phones.
            return firstActivePhone() == null? null: firstActivePhone().getPhoneNumber();
        }

        return properties.get(propName);
    }

    public void setProperty(ProfileProperty.Property propName, String value) {
        if (propName == ProfileProperty.Property.PHONENUMBER) {
            // The value is set on the phone now stored in the array, so it persists; with no
            // active phone, the default phone is created first and receives the number.
            firstActivePhone().setPhoneNumber(value);
            return;
        }
        properties.put(propName, value);
    }

    public void setPhones(ProfileModelPhone[] phones) {
        this.phones = phones;
    }

    /**
     * Returns the first active phone.
     *
     * It will also replace the phones on the model with the returned one.
     *
     * @return the first active ProfilePhone from an array of phones or a default value
     */
    public ProfileModelPhone firstActivePhone() {
        Observable<ProfileModelPhone> source = Observable.empty();
        if (phones != null) {
            // Example: [inactive A, active B, active C] yields B and leaves phones as [B]. A null,
            // empty or all-inactive array yields a new default phone, which is also stored.
            source = Observable.fromArray(phones);
        }

        // Only phones whose active flag is the string "true", ignoring case, count. A null active
        // flag does not count. The result always replaces the array with one phone, so other phones
        // are dropped from later saves.
        return source.filter(p -> "true".equalsIgnoreCase(p.getActive()))
                .first(defaultPhone())
                .doOnSuccess(phone -> {setPhones(new ProfileModelPhone[]{phone});})
                .blockingGet();
    }

    public String getFirstName() {
        return getProperty(ProfileProperty.Property.FIRSTNAME);
    }

    public String getLastName() {
        return getProperty(ProfileProperty.Property.LASTNAME);
    }

    @Deprecated
    public String getEmail() {
        return getProperty(ProfileProperty.Property.EMAIL);
    }

    public String getPhoneNumber() {
        return getProperty(ProfileProperty.Property.PHONENUMBER);
    }

    public String getUserId() {
        return getProperty(ProfileProperty.Property.USERID);
    }

    public void setEmail(String email) {
        setProperty(ProfileProperty.Property.EMAIL, email);
    }

    private ProfileModelPhone defaultPhone() {
        // Marked active with "true", so later calls find it through the filter instead of creating
        // another one.
        return  ProfileModelPhone.create("3482", "true");
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    protected ProfileModelPhone[] getPhones() {
        // Returns the stored array itself; ProfileHelper reaches it through same-package access.
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    private static ProfileModelPhone[] parsePhones(JSONArray jsonArray) throws JSONException {
        // The array has the JSON array's length, and each element is read as an object and parsed
        // by ProfileModelPhone.fromJson.
        ProfileModelPhone[] arr = new ProfileModelPhone[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = (JSONObject) jsonArray.getValue(i);
            arr[i] = ProfileModelPhone.fromJson(obj);
        }
        return arr;
    }

    public static ProfileModel fromJson(JSONObject jsonObject) throws JSONException {
        // Requires data.user.generic; phones are read from data.user, beside generic.
        JSONObject dataObj = jsonObject.getJSONObject("data").getJSONObject("user");
        JSONObject userJson = dataObj.getJSONObject("generic");
        ProfileModel model = new ProfileModel();

        if (userJson.has("userid")) {
            model.setProperty(ProfileProperty.Property.USERID, userJson.getString("userid"));
        }

        if (userJson.has("firstname")) {
            model.setProperty(ProfileProperty.Property.FIRSTNAME, userJson.getString("firstname"));
        }

        if (userJson.has("lastname")) {
            model.setProperty(ProfileProperty.Property.LASTNAME, userJson.getString("lastname"));
        }

        // useremail is read first and may be replaced below by the first entry of the emails
        // array.
        if (userJson.has("useremail")) {
            model.setProperty(ProfileProperty.Property.EMAIL, userJson.getString("useremail"));
        }
        if (userJson.has(CREATION_DATE)) {
            model.setCreationDate(userJson.getString(CREATION_DATE));
        }
        if (dataObj.has(PHONES)) {
            ProfileModelPhone[] arr = parsePhones(dataObj.getJSONArray(PHONES));
            model.setPhones(arr);
        }

        if (userJson.has(EMAILS)) {
            List<Email> emails = new ArrayList<>();
            JSONArray emailsJson = userJson.getJSONArray(EMAILS);
            for (int i = 0; i < emailsJson.length(); i++) {
                Email email = JsonParserImpl.getDefault().fromJson(emailsJson.getJSONObject(i).toString(), Email.class);
                emails.add(email);
            }
            // The first obtained email is also stored as the EMAIL property
            String firstEmail = firstEmailAddress(emails);
            // A null address on the first entry leaves the useremail value in place.
            if (firstEmail != null) {
                model.setProperty(ProfileProperty.Property.EMAIL, firstEmail);
            }
            model.setEmails(emails);
        }

        return model;
    }

    public static JSONObject toJson(ProfileModel profileModel) throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject generic = new JSONObject();
        //fill generic json object with properties
        JSONObject userJsonObject = new JSONObject();

        // For these keys getProperty reads only the map, so toJson does not collapse the phones.
        String userId = profileModel.getProperty(ProfileProperty.Property.USERID);
        if (null != userId) {
            userJsonObject.put("userid", userId);
        }

        String firstname = profileModel.getProperty(ProfileProperty.Property.FIRSTNAME);
        if (null != firstname) {
            userJsonObject.put("firstname", firstname);
        }

        String lastname = profileModel.getProperty(ProfileProperty.Property.LASTNAME);

        if (null != lastname) {
            userJsonObject.put("lastname", lastname);
        }

        String email = profileModel.getProperty(ProfileProperty.Property.EMAIL);
        if (null != email) {
            userJsonObject.put("useremail", email);
        }
        String creationDate = profileModel.getCreationDate();
        if (null != creationDate) {
            userJsonObject.put(CREATION_DATE, creationDate);
        }

        // The emails key is written only for a non-empty list, so an empty list reads back as null
        // emails.
        if ((profileModel.getEmails() != null) && !profileModel.getEmails().isEmpty()) {
            JSONArray emailsJson = new JSONArray();
            for (Email e: profileModel.getEmails()) {
                String emailJsonString = JsonParserImpl.getDefault().toJson(e);
                emailsJson.append(new JSONObject(emailJsonString));
            }
            userJsonObject.put(EMAILS, emailsJson);
        }

        // All stored phones are written, and an empty array is still written; they sit beside
        // generic under the user object.
        if (profileModel.getPhones() != null) {
            JSONArray phones = new JSONArray();
            for (ProfileModelPhone phone : profileModel.getPhones()) {
                JSONObject phoneObj = ProfileModelPhone.toJson(phone);
                phones.append(phoneObj);
            }

            generic.put(PHONES, phones);
        }

        // The object named generic holds the user level and the one named user holds the data
        // level, which gives data.user.generic as fromJson expects.
        generic.put("generic", userJsonObject);
        user.put("user", generic);
        data.put("data", user);
        return data;
    }

    private static String firstEmailAddress(List<Email> emails) {
        // Only the first entry is read; an empty list gives null.
        if(!emails.isEmpty()) {
            return emails.get(0).getAddress();
        }
        return null;
    }

    /**
     * Keys shared by fromJson and toJson, so both directions use the same names.
     */
    private static final String EMAILS = "emails";
    private static final String PHONES = "phones";
    private static final String CREATION_DATE = "creationdate";
}
