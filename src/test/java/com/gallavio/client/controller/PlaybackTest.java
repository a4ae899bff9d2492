package com.gallavio.client.controller;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A playback that nothing has been played from yet stands at its start: its current item is the empty one, which has no record. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void newPlaybackGivesTheEmptyItemWithNoRecord() {
        Playback playback = new ItemLocationArrayPlayback(new ItemLocation(1L, null), new ItemLocation(2L, null));

        ItemLocation current = playback.getCurrentItem();

        assertSame(ItemLocation.EMPTY, current);
        assertNull(current.getTuple());
    }
}
