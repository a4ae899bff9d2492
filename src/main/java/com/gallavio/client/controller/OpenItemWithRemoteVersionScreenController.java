package com.gallavio.client.controller;

import com.gallavio.util.AppLogger;

/**
 * Screen controller handling operations for those items which remote playback
 * could be supported
 *
 */
public abstract class OpenItemWithRemoteVersionScreenController extends OpenItemScreenController {

    /**
     * Set while a remote playback is being started; cleared once it starts
     * or is interrupted.
     */
    protected Boolean playPending = Boolean.FALSE;

    /**
     * Pauses the player if it is playing, otherwise plays the current item.
     */
    private boolean playOrPause() {
        boolean ok = true;
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("OpenItemWithRemoteVersionScreenController", "PLAY or PAUSE");
        }
        if (player.isActive()) {
            // The lock is taken on the current Boolean instance, and playPending is reassigned
            // inside the block, so later callers may lock a different object than earlier ones.
            synchronized (playPending) {
                // Clearing the flag here makes a background start from startRemotePlay skip
                // playing once its content has loaded.
                playPending = Boolean.FALSE;
                player.pause();
            }
        } else {
            ok = play();
        }
        return ok;
    }

    @Override
    public void onAction() {
        if (!playOrPause()) {
            AppLogger.error("OpenItemWithRemoteVersionScreenController", "This item cannot be played");
        }
    }

    

    public boolean play() {
        
        if(AppLogger.isLoggable(2)) {
            AppLogger.debug("OpenItemWithRemoteVersionScreenController", "Playing " + currentItemRef().getLocation().toString());
        } 
        boolean ok = true;
        // Local items play directly; remote items either show a toast or ask for confirmation; any
        // other item cannot be opened and returns false.
        if (currentItemRef().getLocation().hasLocal()) {
            if (!player.handleScreen(screen)) {
                ok = false;
            }
            player.setListener(getLabelManager());
        } else if (currentItemRef().getLocation().hasRemote()) {
            // The item is remote
            if (MontageFeatureChecker.isMontageAvailable()) {
                String message = strings.lookup("no_roaming_toast");
                dialogs.showToast(message);
                ok = false;
            } else {
                if ( dialogs.checkConnection(screen, strings.lookup("no_connection_toast")) ) {
                    if (isCachedLocally()) {
                        startRemotePlay();
                    } else {
                        saveAndPlay();
                    }
                } else {
                    // When the user declines, the screen is attached again and the result is
                    // false, so play() logs an error.
                    attachPlayerToScreen();
                    ok = false;
                }
            }
        } else {
            AppLogger.error("OpenItemWithRemoteVersionScreenController", "Cannot open file " + currentItemRef().getLocation().getLocalPath());
            ok = false;
        }
        return ok;
    }

    /**
     * Requests the player action for the current item.
     */
    protected void saveAndPlay() {
        requestPlayerAction(true, true);
    }

    /**
     * Loads the current item in a background thread and starts playing it,
     * unless the playback was interrupted meanwhile.
     */
    protected void startRemotePlay() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.debug("OpenItemWithRemoteVersionScreenController", "Starting remote play");
        }
        // prepare and setting the flag happen together under the lock, so the loader thread sees a
        // consistent pending state.
        synchronized (playPending) {

            player.applyStatus(1);

            playPending = Boolean.TRUE;
        }

        Thread st = new Thread() {
            @Override
            public void run() {
                // Loading runs off the calling thread; the flag is checked only afterwards, so a
                // pause during loading cancels the start.
                currentItemRef().refreshUrls();
                synchronized (playPending) {
                    if (playPending.booleanValue() == true) {
                        player.setListener(getLabelManager());
                        player.handleScreen(screen);
                    } else {
                        AppLogger.info("OpenItemWithRemoteVersionScreenController", "Playback was interrupted before starting");
                    }
                    // Reset the pending flag
                    playPending = Boolean.FALSE;
                }
            }
        };
        st.start();
    }
}
