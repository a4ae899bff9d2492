/*
 * Plays one track at a time through the single Android MediaPlayer held in player, recreating that
 * player whenever it reports an illegal state or an error. startPlayerIntent compares the
 * requested item with currentTrack by name, size and etag: the same track is resumed or seeked in
 * place, while another track releases the old player, sets a new data source and calls
 * prepareAsync, and onPrepared then starts it. Status values given to applyStatus are 1 while
 * preparing, 2 while playing, 0 on failure and -2 after pausing or stopping. Callbacks compare mp
 * with player so those from replaced instances do nothing.
 */
package com.gallavio.android.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gallavio.android.controller.ItemPlayer2;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;

import java.io.IOException;

/**
 * Plays tracks with the Android embedded media player.
 */

public class EmbeddedMediaPlayer extends ItemPlayer2 implements MediaPlayer.OnPreparedListener,
                                                                                 MediaPlayer.OnCompletionListener,
                                                                                 MediaPlayer.OnErrorListener {
    private static final String TAG_LOG = "EmbeddedMediaPlayer";

    /**
     * Listener supplied by the caller; createPlayer registers it on each new player, so completion
     * events go to it rather than to this class's onCompletion.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    // The object containing all the identifying properties of the current track
    private TrackIdentity currentTrack;

    /**
     * Replaced with a fresh instance after every failure path; callbacks use identity with this
     * field to tell the live player from released ones.
     */
    private MediaPlayer player;

    /**
     * Remembers the record of the track last given to the player, plus its duration read lazily
     * from that record.
     */
    private static class TrackIdentity {
        /**
         * -1 means not read yet; a failed read leaves it at -1, so each later call tries again.
         */
        private int cachedDuration = -1;
        public StorageRecord item;

        TrackIdentity(StorageRecord item) {
            this.item = item;
        }

        /**
         * Null records never match, while two records that both lack an etag count as equal.
         */
        boolean sameEtag(StorageRecord i1, StorageRecord i2) {
            if ((i1 == null) || (i2 == null)) {
                return false;
            }

            String e1 = getEtag(i1);
            String e2 = getEtag(i2);
            if(e1 != null && e2 != null) {
                return e1.equals(e2);
            } else if(e1 == null && e2 == null){
                return true;
            } else {
                return false;
            }
        }


        /**
         * Has no null guard on the records; isSameTrack checks them before calling.
         */
        boolean sameName(StorageRecord i1, StorageRecord i2) {
            String n1 = getName(i1);
            String n2 = getName(i2);
            if (n1 != null && n2 != null) {
                return n1.equals(n2);
            } else if ( n1 == null && n2 == null) {
                return true;
            } else {
                return  false;
            }
        }

        boolean sameSize(StorageRecord i1, StorageRecord i2) {
            if ((i1 == null) || (i2 == null)) {
                return false;
            }

            // getLong yields a Long that may be null; two null sizes count as equal, one null does
            // not.
            Long s1 =getSize(i1);
            Long s2 =getSize(i2);
            if (s1 != null && s2 != null )  {
                return s1.equals(s2);
            } else if ( s1 == null && s2 == null) {
                return true;
            } else {
                return  false;
            }
        }

        /**
         * Checks that the passed item has the same name, size and etag as the current item
         */
        boolean isSameTrack(StorageRecord item) {

            if (this.item == null || item == null ) {
                return false;
            }
            // All three must agree; for example, same name and size but etags "a" and "b" make it
            // a different track.
            if (sameName(this.item, item) && sameSize(this.item, item) && sameEtag(this.item, item)) {
                return true;
            } else {
                return false;
            }
        }

        String getEtag(StorageRecord i) {
            return i.getString(i.getColumnIndex("item_etag"));
        }

        String getName(StorageRecord i) {
            return i.getString(i.getColumnIndex("name"));
        }

        Long getSize(StorageRecord i) {
            return i.getLong(i.getColumnIndex("size"));
        }

        int getDuration() {
            if (cachedDuration == -1) {
                try {
                    // A missing column or null value throws inside this block and is ignored,
                    // keeping -1.
                    cachedDuration = item.getInt(item.getColumnIndex("trackDuration")).intValue();
                } catch(Exception e) {
                }
            }
            return cachedDuration;
        }
    }

    public EmbeddedMediaPlayer(Controller controller, SourceContext source, MediaPlayer.OnCompletionListener listener) {
        super(controller, source, -2);
        this.completionListener = listener;
        // Created eagerly so every method can use player without a null check.
        player = createPlayer();
    }

    private MediaPlayer createPlayer() {
        AppLogger.debug(TAG_LOG, () -> "Recreating player");
        MediaPlayer p = new MediaPlayer();
        AppLogger.debug(TAG_LOG, () -> "setting completion listener");
        p.setAudioAttributes(new AudioAttributes.
                Builder().
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                setUsage(AudioAttributes.USAGE_MEDIA).build());
        p.setOnPreparedListener(this);
        // Registers the caller's completion listener, not this object.
        p.setOnCompletionListener(completionListener);
        p.setOnErrorListener(this);
        return p;
    }

    @Override
    protected boolean startPlayerIntent(String urlOrPath, String url, Context context,
            Runnable callbackPause, boolean online, StorageRecord item) {

        // Both are required because the URI is built from urlOrPath.
        if (context == null || urlOrPath == null) {
            AppLogger.error(TAG_LOG, () -> "No context, or null urlOrPath, unable to play");
            return false;
        }

        // currentTrack is null on first play and after stopForGood or a failed start, so those
        // cases always take the new-track path.
        if (currentTrack != null && currentTrack.isSameTrack(item)) {
            // If the same track must be played as the one that just finished, prepare the player and
            // start playing the same track from the beginning
            AppLogger.debug(TAG_LOG, () -> "It's still the same track as before");

            try {
                if(player.isPlaying()) {
                    AppLogger.debug(TAG_LOG, () -> "The native player is playing, nothing to do");
                    applyStatus(2);
                } else {
                    AppLogger.info(TAG_LOG, () -> "Resuming play from position " + player.getCurrentPosition());
                    AppLogger.info(TAG_LOG, () -> "Position requested: " + getPlayback().getPosition());
                    // If the player already sits at the requested time, it starts only when that
                    // time is non-zero; otherwise it seeks first. For example, requested 30000 ms
                    // with the player at 12000 ms seeks to 30000 and starts.
                    if (player.getCurrentPosition() == getPlayback().getPosition().getTime().longValue()) {
                        if(player.getCurrentPosition() == 0) {
                            AppLogger.debug(TAG_LOG, () -> "Not starting");
                        } else {
                            player.start();
                            applyStatus(2);
                        }
                    } else {
                        player.seekTo(getPlayback().getPosition().getTime().intValue());
                        player.start();
                        applyStatus(2);
                    }
                }
                return true;
            } catch(IllegalStateException e) {
                AppLogger.info(TAG_LOG, () -> "The native player was broken and it is not ready to play yet", e);
                // After recreating the player, execution falls through with currentTrack kept and
                // loads the data source again from scratch.
                resetAndRelease(player);
                player = createPlayer();
                // do nothing, will fall through and start the player again
            }

        } else {

            if (currentTrack != null) {
                // Some other track is playing, stop the playback
                AppLogger.debug(TAG_LOG, () -> "Stopping play of the previous track");
                // The previous player is released before the new track identity is recorded.
                resetAndRelease(player);
                player = createPlayer();
            }
            currentTrack = new TrackIdentity(item);
        }

        // Online paths get their last segment encoded
        Uri uri = getUri(online
                ? urlOrPath.substring(0, urlOrPath.lastIndexOf("/") + 1)
                        + Uri.encode(urlOrPath.substring(urlOrPath.lastIndexOf("/") + 1))
                : urlOrPath, url, context);

        // The URI above keeps everything up to and including the last "/" and percent-encodes the
        // rest when online; for example ".../my song.mp3" becomes ".../my%20song.mp3", and with no
        // "/" the whole string is encoded.
        try {
            AppLogger.debug(TAG_LOG, () -> "Picking the track");
            try {
                // A player in a bad state gets one retry on a freshly created instance; a second
                // failure reaches the outer catches.
                player.setDataSource(context, uri);
            } catch(IllegalStateException e) {
                AppLogger.info(TAG_LOG, () -> "Cannot set data source, trying to stop and recreate the media player", e);
                resetAndRelease(player);
                player = createPlayer();
                player.setDataSource(context, uri);
            }
            AppLogger.debug(TAG_LOG, () -> "Preparing the player");
            // Status 1 marks preparation; onPrepared moves it to 2 once the asynchronous prepare
            // completes.
            applyStatus(1);
            player.prepareAsync();

            // onPrepared will start the playback
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "I/O error while playing file: " + e.getMessage());
            // Clearing currentTrack in each failure path makes the next call treat any item as a
            // new track; only the I/O path also runs callbackPause.
            currentTrack = null;
            applyStatus(0);
            if(callbackPause!=null){
                callbackPause.run();
            }
        } catch (IllegalStateException e) {
            AppLogger.error(TAG_LOG, () -> "Illegal state exception from player " + e.getMessage());
            currentTrack = null;
            applyStatus(0);
        } catch (IllegalArgumentException e) {
            AppLogger.error(TAG_LOG, () -> "Illegal argument exception from player " + e.toString());
            currentTrack = null;
            applyStatus(0);
        }
        return false;
    }

    /**
     * Returns the duration from currentTrack's record, or -1 when it cannot be read.
     */
    @Override
    public int getOffset() {
        // The duration is always retrieved from the last specified database record (if it exists)
        return currentTrack.getDuration();
    }

    @Override
    public int getDelay() {
        // The player's current position in milliseconds.
        return player.getCurrentPosition();
    }

    @Override
    public boolean start() {
        // Despite its name, this pauses a playing player and returns true only in that case; an
        // already paused player returns false.
        boolean started = false;
        try {
            if (player.isPlaying()) {
                AppLogger.debug(TAG_LOG, () -> "Pausing play");
                player.pause();

                // We treat seek position in Playback as an offset from the
                // beginning of the current track
                Integer currentTrackIndex = getPlayback().getPosition().getIndex();
                // The position is stored only when the playback holds items; the track index is
                // kept and only its time is replaced by the player's position.
                if(getPlayback().getSize() > 0) {
                    try {
                        getPlayback().setPosition(getPlayback().new Position(currentTrackIndex, Long.valueOf(player.getCurrentPosition())));
                    } catch(IllegalArgumentException e) {
                        AppLogger.info(TAG_LOG, () -> "Error while trying to pause the track", e);
                    }
                }
                AppLogger.debug(TAG_LOG, () -> "Playback position set to " + getPlayback().getPosition());
                started = true;
                onScreenChanged(true);
            } else {
                AppLogger.debug(TAG_LOG, () -> "Native media player is already in pause");
            }

        } catch(IllegalStateException e) {
            // when trying to interact with the player, the player may be in dirty status.
            AppLogger.info(TAG_LOG, () -> "Native media player in dirty status", e);
            resetAndRelease(player);
            player = createPlayer();
        } finally {
            // Runs on every path, including a recreated player: status 0 stays 0, anything else
            // becomes -2.
            if(getStatus() == 0){
                applyStatus(0);
            } else {
                applyStatus(-2);
            }
        }
        return started;
    }

    @Override
    public void onReset() {
        if(playback != null){
            playback.reset();
        }
    }

    @Override
    public void release() {
        if(player != null){
            // Only rewinds to the start; the native player is not freed here.
            player.seekTo(0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the live instance is reset and released; completions from replaced players are
        // logged and ignored.
        if(mp == player) {
            AppLogger.debug(TAG_LOG, () -> "Completion of track by native media player");
            resetAndRelease(mp);
        } else {
            AppLogger.debug(TAG_LOG, () -> "Completion of track by another instance of the native media player");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.error(TAG_LOG, () -> "Error " + what + ", " + extra + " in native media player, resetting it!");
        applyStatus(0);
        resetAndRelease(mp);
        if(mp == player) {
            player = createPlayer();
        }
        // Returning true marks the error as handled, so Android does not go on to call the
        // completion listener for it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.trace(TAG_LOG, () -> "onPrepared");
        // If playback became inactive while preparing, the prepared player is left unstarted.
        if (!isActive()) {
            AppLogger.info(TAG_LOG, () -> "Playback was aborted during preparation");
            return;
        }
        if(mp == player) {
            applyStatus(1);
            player.start();
            applyStatus(2);
        } else {
            AppLogger.debug(TAG_LOG, () -> "Native media player in use has changed");
        }
    }

    /**
     * Stops and frees the player; the finally block always clears currentTrack and sets status -2,
     * even when stop throws and the result is false.
     */
    public boolean stopForGood() {
        AppLogger.trace(TAG_LOG, () -> "stopForGood");
        boolean result = false;
        try {
            AppLogger.debug(TAG_LOG, () -> "Stopping player " + player + " @ " + player.getCurrentPosition());
            player.stop();
            resetAndRelease(player);
            result = true;
        } catch(IllegalStateException e) {
            result = false;
        } finally {
            currentTrack = null;
            applyStatus(-2);
        }
        return result;
    }

    @Override
    public void setDelay(int timeInMillis) {
        // Seeks, then stores the player's reported position under the current track index.
        player.seekTo(timeInMillis);

        Integer currentTrackIndex = getPlayback().getPosition().getIndex();
        long trackOffset = player.getCurrentPosition();
        getPlayback().setPosition(getPlayback().new Position(currentTrackIndex, Long.valueOf(trackOffset)));
    }

    /**
     * reset is attempted only while looping or playing, release is always attempted, and the
     * listeners are cleared in finally so a released instance cannot call back into this object.
     */
    private static void resetAndRelease(MediaPlayer mp) {
        AppLogger.trace(TAG_LOG, () -> "resetAndRelease");
        try {

            AppLogger.debug(TAG_LOG, () -> "Resetting the native player");
            if(mp.isLooping() || mp.isPlaying()) {
                mp.reset();
            }
        } catch(IllegalStateException e) {
            AppLogger.info(TAG_LOG, () -> "Unable to reset player", e);
        }
        try {
            AppLogger.debug(TAG_LOG, () -> "Releasing the native player");
            mp.release();
        } catch(IllegalStateException e) {
            AppLogger.info(TAG_LOG, () -> "Unable to release player", e);
        } finally {
            AppLogger.debug(TAG_LOG, () -> "Nullifying all listeners of the native player");
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            mp.setOnBufferingUpdateListener(null);
            mp.setOnVideoSizeChangedListener(null);
        }
    }
}
