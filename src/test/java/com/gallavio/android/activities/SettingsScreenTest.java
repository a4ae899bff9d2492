/*
 * Checks the settings screen's roaming and bandwidth-saver switches against the stored
 * configuration. Both start unchecked from stored zeros, one click flips each, and after the
 * activity is destroyed the configuration holds 1 for both. A second instance of the screen then
 * shows both as checked. That same instance confirms that the additional-folders item starts the
 * watch-folder selection screen.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The settings screen: it shows the stored backup settings, the user's changes are stored when it leaves and shown when it opens again, and it leads to the choice of folders to back up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void showsAndStoresTheBackupSettings() {
        // signIn saves a signed-in configuration and returns the object that the screen reads and
        // writes, so the assertions can read it directly.
        Configuration configuration = SignedInUser.signIn();
        // Storing 0 for both settings fixes the starting state, so the unchecked assertions below
        // do not depend on earlier tests.
        configuration.setRoamingStatus(0);
        configuration.setBandwidthSaverStatus(0);

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.SETTINGS_SCREEN_ID);
        ActivityController<AndroidSettingsScreen> screen = Robolectric.buildActivity(AndroidSettingsScreen.class, intent).setup();
        SwitchCompat roaming = screen.get().findViewById(R.id.settingsadvanced_btnroaming);
        SwitchCompat bandwidthSaver = screen.get().findViewById(R.id.settings_spibandwidthsaver);
        assertFalse(roaming.isChecked());
        assertFalse(bandwidthSaver.isChecked());

        roaming.performClick();
        bandwidthSaver.performClick();
        // The stored values are checked only after the full pause, stop and destroy, so this
        // covers the screen storing the changes on its way out.
        screen.pause().stop().destroy();

        assertEquals(1, configuration.getRoamingMode());
        assertEquals(1, configuration.getBandwidthSaver());
        // A new activity built from the same intent can only show checked switches by reading them
        // back from the configuration.
        AndroidSettingsScreen again = Robolectric.buildActivity(AndroidSettingsScreen.class, intent).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.settingsadvanced_btnroaming)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_spibandwidthsaver)).isChecked());

        // The folders backed up automatically are chosen on their own screen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The started-activity list was cleared just above, so the next started intent is the one
        // this click produces.
        again.findViewById(R.id.settings_autoupload_additional_folders_title).performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidWatchfolderSelectionScreen.class.getName(), next.getComponent().getClassName());
    }
}
