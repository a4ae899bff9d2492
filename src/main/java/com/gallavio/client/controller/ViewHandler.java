package com.gallavio.client.controller;

import java.util.Vector;

/**
 * Getters and commands that the player UI uses on the playlist player.
 */
public interface ViewHandler {

    /* Getters */

    /** 0 based index of the current item within the playlist */
    int getIndex();

    /** Whether playlist shuffling is enabled or not */
    boolean isShuffled();

    /** Whether the player is playing or not */
    boolean isPlaying();

    /** True if there is a next element to play */
    boolean hasNext();

    /** True if there is a previous element to play */
    boolean hasPrevious();

    /** The ids of the items in the playlist */
    Vector<Long> getIds();

    /** The current repeat mode */
    int getRepeatMode();

    /** Position within the current item, in millis */
    long getPosition();

    /* Commands */
    void previous();

    /**
     * Moves to the next item; hasNext tells whether there is one.
     */
    void next();

   /**
    * Pauses the player, does not save state
    */
   void pause();

   /**
    * Turns playlist shuffling on or off; isShuffled reports the current setting.
    */
   void setShuffle(boolean shuffle);

   /**
    * Starts or stops playback; isPlaying reports the current state.
    */
   void setPlaying(boolean playing);

    /**
     * Handles a back button press while the player is shown.
     *
     * @return true if the back button event has been consumed
     */
    boolean onBackPressed();
}
