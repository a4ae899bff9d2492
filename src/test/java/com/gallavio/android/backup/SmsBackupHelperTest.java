/*
 * Signs a user in, turns SMS auto-backup on and puts one message into the SMS inbox table, then
 * starts the main screen. It polls the Controller's notifier for the SnapshotBackupInfo stored
 * under SMS_LAST_BACKUP_STORE_KEY. It expects a backup file named from the device model and the
 * configuration's device id, holding one item.
 */
package com.gallavio.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.activities.SignedInUser;
import com.gallavio.android.activities.TableProvider;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The automatic SMS backup: each start of the main screen backs up the messages when the SMS backup is on and permitted. */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupHelperTest {

    @Test
    public void theMainScreenStartBacksUpTheMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in without a server address, unlike the terms test.
        Configuration configuration = SignedInUser.signIn();
        configuration.setSmsAutobackupEnabled(true);
        // Exactly one message in the inbox, so the backup must count one item.
        TableProvider.smsInbox("Your code is 1234");

        Robolectric.buildActivity(AndroidMainScreen.class, ScreenTestSupport.screenIntent(Controller.ScreenID.HOME_SCREEN_ID)).setup();

        // File name: "SMS_", the device model, "_", the device id, then ".smsbk", in the app's
        // files directory.
        File file = new File(app.getFilesDir(), "SMS_" + Build.MODEL + "_" + configuration.getDeviceId() + ".smsbk");
        SnapshotBackupInfo info = null;
        // Up to 100 rounds of 50 ms sleep plus a looper idle, about 5 s of real waiting.
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // getOptional returns an Optional; orElse(null) keeps the loop running until the info
            // is stored.
            info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                    .getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        }
        assertTrue(file.exists());
        // If the info never appeared, info is null and this line throws a NullPointerException.
        assertEquals(1, info.getItems());
    }
}
