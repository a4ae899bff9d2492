/*
 * The abstract base for players that move through a Playback of items while tracking an integer
 * status. Every change of status is posted on the EventBus as an ItemPlayerStatusChangeMessage
 * carrying the old and new status, the direction and the current item id. next and previous go
 * through step, then offsetPosition, which wraps around modulo the playback size, and then seek.
 * seek sets the new position and then walks the status through intermediate values, so listeners
 * see each transition. setPlayback chooses between switching and replacing the playback according
 * to whether the old and new playbacks have a current item. Subclasses supply start, handleScreen
 * and release.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Playback.Position;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;

/**
 * An ItemPlayer handles the logic necessary to open and view an item and
 * tracks the playback status, posting a message on every status change.
 */
public abstract class ItemPlayer {

    /**
     * Integer status. 0 is logged as BROKEN, and isActive treats 1 and 2 as active.
     */
    private int status;
    protected Playback playback;
    protected SourceQuery listener;
    protected SourceContext refreshablePlugin;
    private Configuration configuration;

    /**
     * Used when both the old and the new playback have a current item: the player is reset, but
     * start is not called.
     */
    private void switchPlayback(Playback newPlayback) {
        onReset();
        playback = newPlayback;
    }

    public ItemPlayer(SourceContext refreshablePlugin, int status, Configuration configuration) {
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = configuration;
        this.status = status;
    }

    public void setListener(SourceQuery listener) {
        this.listener = listener;
    }

    /**
     * Routes the notification of screen lifecycle events to the current item player.
     *
     * @param paused if true, the current screen ask to pause
     *               if false, the current screen ask to resume.
     */
    public void onScreenChanged(boolean paused) {

    }

    /**
     * Called when the item screen is closed. It relies on
     * {@link ItemPlayer#isStoppable()}
     *
     */
    public void onItemScreenClosed(OpenItemScreen screen) {

        // An active player is started again as its screen closes. This happens before the playback
        // is dropped below, so start still sees it.
        if (this.isActive()) {
            start();
        }

        // The default isStoppable returns false, so unless a subclass overrides it, closing the
        // item screen clears the playback.
        if (!isStoppable()) {
            // This player is not stoppable, so we force stopping
            this.playback = null;
        }
    }

    public void seek(Position position, int direction) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("ItemPlayer", "seek to " + position);
        }
        playback.setPosition(position);

        // From status -2 the player posts -2 to -1 and then -1 to -2; from -1 only the second
        // change posts, since the first is no change. From 1 it posts 1 to -2 and then -2 to 1;
        // from 0 or 2 it moves straight to 1. Any other status is left as it is.
        switch(getStatus()) {
            case -2:
            case -1:
                setStatus(-1, direction);
                setStatus(-2, direction);
                break;
            case 1:
                setStatus(-2, direction);
                // falls through
            case 0:
            case 2:
                setStatus(1, direction);
            default:
        }
    }

    public Playback getPlayback() {
        return playback;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        return getStatus() == 2 || getStatus() == 1;
    }

    public void next() {
        step(1);
    }

    public void pause() {
        applyStatus(1);
    }

    public void previous() {
        step(-1);
    }

    public boolean isPlaybackActive() {
        // Checks every item of the current playback against canPlay's rules.
        return canPlay(getPlayback().getItems());
    }

    /**
     * A snapshot of one status change. A null plugin is logged as an error and leaves the field
     * null.
     */
    public static class ItemPlayerStatusChangeMessage extends BusMessage {

        private SourceContext refreshablePlugin;
        private int direction;
        private int newStatus = 0;
        private int oldStatus = 0;

        public ItemPlayerStatusChangeMessage(SourceContext refreshablePlugin, int oldStatus, int newStatus, int direction, long itemId) {
            setOldStatus(oldStatus);
            setNewStatus(newStatus);
            setDirection(direction);
            setItemId(itemId);
            if (refreshablePlugin == null) {
                AppLogger.error("ItemPlayer", "Creating generic ItemPlayerStatusChangeMessage without a reference to any refreshablePlugin");
            } else {
                setRefreshablePlugin(refreshablePlugin);
            }
        }

        private void setItemId(long itemId) {

        }

        private void setOldStatus(int oldStatus) {
            this.oldStatus = oldStatus;
        }

        private void setNewStatus(int newStatus) {
            this.newStatus = newStatus;
        }

        public void setRefreshablePlugin(SourceContext refreshablePlugin) {
            this.refreshablePlugin = refreshablePlugin;
        }

        public int getOldStatus() {
            return oldStatus;
        }

        public SourceContext getRefreshablePlugin() {
            return refreshablePlugin;
        }

        public int getNewStatus() {
            return newStatus;
        }

        @Override
        public String toString() {
            return getOldStatus()+" --> "+getNewStatus()+" for "+refreshablePlugin.getName()+" & direction: "+direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public int getDirection() {
            return direction;
        }
    }

    /**
     * A non-static inner class, so an instance can only be created through an ItemPlayer.
     */
    public class ItemPlayerPlaybackChanged extends BusMessage {
        private Playback playback;

        public ItemPlayerPlaybackChanged(Playback playback) {
            this.playback = playback;
        }

        public Playback getPlayback() {
            return playback;
        }
    }

    public boolean isAllowedOn(com.gallavio.client.ui.ScreenContext screenContext) {
        return false;
    }

    protected void applyStatus(int status) {
        setStatus(status, 0);
    }

    protected Playback.PlaybackMode getPlaybackMode() {
        return getPlayback().getMode();
    }

    /**
     * A null playback, or one equal to the current one, is ignored. If both playbacks have a
     * current item the player switches; if only the new one does, it replaces; if the new one has
     * none, nothing happens.
     */
    public void setPlayback(Playback pb) {
        Playback oldPb = getPlayback();
        if(pb != null && !pb.equals(oldPb)) {
            ItemLocation newItem = pb.getCurrentItem();
            ItemLocation oldItem = oldPb != null?oldPb.getCurrentItem():null;
            if(newItem == null || oldItem == null) {
                if(newItem != null) {
                    replacePlayback(pb);
                }
            } else {
                switchPlayback(pb);
            }
        }
    }

    /**
     * start runs before the new playback is assigned, so during start the player still holds the
     * old playback.
     */
    private void replacePlayback(Playback newPlayback) {
        onReset();
        start();
        playback = newPlayback;
    }

    /**
     * A start position is replaced by index 0 before offsetting, because offsetPosition leaves
     * start positions unchanged.
     */
    protected  void step(int direction) {
        Playback playback = this.playback;
        if(playback != null) {
            Position position = playback.getPosition();
            if(position.isStart()) {
                // reset the offset while stepping forward or backward
                position = playback.new Position(0);
            }
            Position newPosition = offsetPosition(position, direction);
            seek(newPosition, direction);
        }
    }

    /**
     * The target index is also passed as the direction, so status messages from this call carry
     * the index in their direction field.
     */
    public void seekToIndex(int index) {
        seek(playback.new Position(index), index);
    }

    public abstract boolean start();

    /**
     * The logging level depends on the change: entering status 0 is logged as an error, leaving 0
     * as info, and everything else as trace.
     */
    protected void setStatus(int status, int direction) {
        int oldStatus = getStatus();
        if(status == 0) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("ItemPlayer", () -> "setStatus "+status + " (entering BROKEN status)");
            }
        } else if(oldStatus == 0) {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("ItemPlayer", () -> "setStatus "+status + " (recovering from BROKEN status)");
            }

        } else {
            if (AppLogger.isLoggable(3)) {
                AppLogger.trace("ItemPlayer", () -> "setStatus "+status);
            }
        }

        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("ItemPlayer", () -> "Status: internal="+this.status+", tracked="+oldStatus+", new="+status);
        }
        // The field is assigned before the message is posted, so subscribers that call getStatus
        // see the new value. A message is posted only when the status actually changes.
        this.status = status;
        if(oldStatus!=status) {

            // With no playback the message carries the item id of ItemLocation.EMPTY.
            postStatusChange(new ItemPlayerStatusChangeMessage(refreshablePlugin, oldStatus, status, direction, getCurrentItem().getItemId()));

        }
    }

    /**
     * Wraps around in both directions. With size 5, index 0 and offset -1, the result is (0 - 1) %
     * 5 = -1, which becomes -1 + 5 = 4; index 4 with offset +1 becomes 5 % 5 = 0. A start
     * position, or an empty playback, is returned unchanged.
     */
    protected Position offsetPosition(Position currentPosition, int offset) {
        if (!currentPosition.isStart() && playback.getSize() != 0 ) {
            int newPosition = (currentPosition.getIndex() + offset) % playback.getSize();
            if (newPosition < 0) {
                newPosition = newPosition + playback.getSize();
            }
            currentPosition = playback.new Position(newPosition);
        }
        return currentPosition;
    }

    public ItemLocation getCurrentItem() {
        if (getPlayback() == null) {
            return ItemLocation.EMPTY;
        } else {
            return getPlayback().getCurrentItem();
        }
    }

    protected void postStatusChange(ItemPlayerStatusChangeMessage statusChangeMessage) {
        EventBus.getInstance().post(statusChangeMessage);
    }

    public void onReset() {
        // override whenever a ItemPlayer could hold status while activities change (pause/resume) but it does not
        // get a new playback. For example, it should keep track of the current item during OpenItemScreen lifetime
    }

    public abstract boolean handleScreen(ScreenContext sc);

    protected boolean isStoppable(){
        return false;
    }

    /**
     * Every item must have a local location. When the mode is not LOCAL_ONLY, it also fails if the
     * player is inactive, or if the network is connected and either the sync mode is not 2 or
     * casting is unsupported. With no items at all, it returns true.
     */
    public boolean canPlay(ItemLocation ... items) {
        PlatformFeatures resources = PlatformLocator.getResources();
        for (ItemLocation item : items) {
            if (!item.getLocation().hasLocal()) {
                return false;
            }
            // outside of the local-only mode the player must be active and the platform must allow it
            if (getPlaybackMode() != Playback.PlaybackMode.LOCAL_ONLY
                    && (!isActive() || resources.isNetworkConnected() && (2 != configuration.getSyncMode() || !resources.isCastSupported()))) {
                return false;
            }
        }
        return true;
    }

    public int getOffset() {
        return 0;
    }

    public int getDelay() {
        return 0;
    }

    public void setDelay(int delay) {

    }

    public abstract void release();
}
