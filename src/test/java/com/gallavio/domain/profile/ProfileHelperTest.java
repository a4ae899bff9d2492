/*
 * Signs in to CloudServerRule's server and reads the stored profile twice, once as the old state
 * and once to change. It sets a phone number on the second copy and expects getProfileChangeErrors
 * to return no errors. It also expects the account to end up with exactly one device carrying that
 * number.
 */
package com.gallavio.domain.profile;

import static org.junit.Assert.assertEquals;

import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileProperty;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/** Against the cloud server's stand-in: a phone number added to the profile registers the phone with it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHelperTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @Test
    public void anAddedNumberRegistersThePhone() throws Exception {
        cloud.signIn(Store.USER, Store.PASSWORD);
        ProfileHelper profiles = new ProfileHelper(Controller.getInstance());
        // Read twice so that setting the number on after leaves before as the unchanged state; the
        // test relies on each call returning its own object.
        ProfileModel before = profiles.getStoredProfile();
        ProfileModel after = profiles.getStoredProfile();
        after.setProperty(ProfileProperty.Property.PHONENUMBER, "+8801711000001");

        assertEquals(Collections.emptyList(), profiles.getProfileChangeErrors(before, after, Store.PASSWORD));
        // One device only, so the number check below can take the first value of the devices map.
        assertEquals(1, cloud.account().devices.size());
        assertEquals("+8801711000001",
                cloud.account().devices.values().iterator().next().get("phonenumber").getAsString());
    }
}
