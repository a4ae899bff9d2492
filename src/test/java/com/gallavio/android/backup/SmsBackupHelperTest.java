package com.gallavio.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidMainScreen;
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
        Configuration configuration = SignedInUser.signIn();
        configuration.setSmsAutobackupEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        TableProvider.register("sms", Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ,
                Telephony.Sms.SEEN, Telephony.Sms.STATUS, Telephony.Sms.SUBJECT, Telephony.Sms.BODY,
                Telephony.Sms.PROTOCOL, Telephony.Sms.SERVICE_CENTER);
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, "+8801711000000");
        v.put(Telephony.Sms.BODY, "Your code is 1234");
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);

        AndroidDisplayManager navigator = (AndroidDisplayManager) AndroidDisplayManager.getDisplayManager(app);
        Robolectric.buildActivity(AndroidMainScreen.class,
                new Intent(app, navigator.getScreenClass(Controller.ScreenID.HOME_SCREEN_ID))).setup();

        File file = new File(app.getFilesDir(), "SMS_" + Build.MODEL + "_" + configuration.getDeviceId() + ".smsbk");
        SnapshotBackupInfo info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                    .getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        }
        assertTrue(file.exists());
        assertEquals(1, info.getItems());
    }
}
