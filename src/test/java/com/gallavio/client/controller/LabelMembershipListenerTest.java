/*
 * Checks how LabelMembershipListener is delivered through BusRegistry; the listener's target is a
 * callback that counts wakes. The first test registers it for both LabelMembershipBusMessage and
 * its base class and checks one wake per membership message, no wake for a plain BusMessage and
 * none after unregistering. The second posts from another thread and checks that the wake waits
 * for the main looper and then runs on its thread. @After unregisters both registrations so the
 * listener cannot receive messages posted by later tests.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The message bus wakes a label view when label membership changes: once a message, on the main thread, until unregistered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabelMembershipListenerTest {

    /**
     * Counts how many times the listener woke its target.
     */
    private final AtomicInteger wakes = new AtomicInteger();
    private final LabelMembershipListener listener = new LabelMembershipListener();

    @After
    public void unregister() {
        // Both registrations are removed even when the test already removed them.
        BusRegistry.unregister(LabelMembershipBusMessage.class, listener);
        BusRegistry.unregister(BusMessage.class, listener);
    }

    @Test
    public void membershipMessagesWakeTheTargetOnceAndOthersDoNot() {
        listener.setTarget(wakes::incrementAndGet);
        BusRegistry.register(LabelMembershipBusMessage.class, listener);
        // registered for the base class too: a membership message still arrives only once
        BusRegistry.register(BusMessage.class, listener);

        BusRegistry.post(new LabelMembershipBusMessage());
        // The test thread is the main looper's thread, so a post from it wakes the target before
        // post returns.
        assertEquals(1, wakes.get());
        BusRegistry.post(new BusMessage());
        // A plain BusMessage reaches the base-class registration but does not wake the target.
        assertEquals(1, wakes.get());

        BusRegistry.unregister(LabelMembershipBusMessage.class, listener);
        BusRegistry.unregister(BusMessage.class, listener);
        BusRegistry.post(new LabelMembershipBusMessage());
        // After both registrations are removed, a membership message no longer wakes anything.
        assertEquals(1, wakes.get());
    }

    @Test
    public void messagePostedOffTheMainThreadIsDeliveredOnIt() throws Exception {
        final Thread[] wokenOn = new Thread[1];
        listener.setTarget(() -> {
            wokenOn[0] = Thread.currentThread();
            wakes.incrementAndGet();
        });
        BusRegistry.register(LabelMembershipBusMessage.class, listener);

        Thread poster = new Thread(() -> BusRegistry.post(new LabelMembershipBusMessage()));
        poster.start();
        // join guarantees the post has finished, so a zero count means delivery was queued and not
        // just slow.
        poster.join();
        assertEquals(0, wakes.get());

        // Idling the main looper runs the queued delivery, which must wake the target on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, wakes.get());
        assertEquals(Looper.getMainLooper().getThread(), wokenOn[0]);
    }
}
