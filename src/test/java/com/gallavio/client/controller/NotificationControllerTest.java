/*
 * Posts the new-items notification for a shared album whose id is the long 123456789L. It counts
 * the notifications held by the shadow NotificationManager before and after, and expects exactly
 * one more.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.gallavio.client.source.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new-items notification of a shared album is posted whatever the album's id, long ones included. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {

    @Test
    public void newItemsNotificationOfAnAlbumWithALongIdIsPosted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The count starts from the current size rather than from zero, so the check still holds
        // if earlier code in the same process already posted notifications.
        int before = shadowOf(manager).getAllNotifications().size();

        Controller.getInstance().getNotificationController()
                .showNewItemsInLabelNotification(new Label(123456789L, "Holiday", "gallery"), false, null);

        assertEquals(before + 1, shadowOf(manager).getAllNotifications().size());
    }
}
