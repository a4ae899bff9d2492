package com.gallavio.domain.profile;

import static org.junit.Assert.assertEquals;

import com.gallavio.org.json.me.JSONObject;

import org.junit.Test;

/** The profile's phone number is the first active phone's, also when another phone has no active flag. */
public class ProfileModelTest {

    @Test
    public void aPhoneWithoutAnActiveFlagIsSkipped() throws Exception {
        ProfileModel profile = ProfileModel.fromJson(new JSONObject("{\"data\":{\"user\":{\"generic\":{},\"phones\":["
                + "{\"phonenumber\":\"+8801711000009\"},{\"phonenumber\":\"+8801711000001\",\"active\":\"true\"}]}}}"));

        assertEquals("+8801711000001", profile.getPhoneNumber());
    }
}
