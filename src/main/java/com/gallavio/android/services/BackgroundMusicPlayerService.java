/*
 * Runs music playback in a bound Android service around a single EmbeddedMediaPlayer. Clients bind
 * through LocalBinder, call initializePlayer or prepareToPlayMusic with a Playback, and then drive
 * it with playMusic, pauseMusic and applyPlaybackAction. playMusic requests audio focus, reports
 * an analytics event, and either plays the current item or switches the playback to PENDING and
 * waits for handlePlayback. Audio focus changes and phone call state both pause the music and
 * share the pausedByFocus flag to decide when to resume. The player and the stop flag are static,
 * so they outlive any one service instance until stop() is called.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import bd.com.robi.mydrive.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.media2.AudioBecomingNoisyReceiver;
import com.gallavio.android.music.EmbeddedMediaPlayer;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackListener;
import com.gallavio.client.controller.PlaybackPolicy;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.android.AndroidMediaUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;

/**
 * Service handling the background playback
 */
public class BackgroundMusicPlayerService extends Service implements MediaPlayer.OnCompletionListener, PlaybackListener {

    private static final String LOG_TAG = "BackgroundMusicPlayerService";

    /**
     * Fixed id, so every startForeground call replaces the same foreground notification instead of
     * adding a new one.
     */
    private static final int NOTIFICATION_ID = 6987552;

    private final LocalBinder binder = new LocalBinder();

    private PhoneStateListener phoneStateListener;
    /**
     * Call state from the previous callback, used to tell a call that ends after ringing from one
     * that ends after going off-hook.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    private AudioManager audioManager;
    /**
     * Set when a focus loss or a call paused the music; only while it is true will focus regain or
     * the end of a call restart playback.
     */
    private boolean pausedByFocus = false;

    private AudioBecomingNoisyReceiver noisyReceiver;
    /**
     * Headset state at the last call-state change; resuming after an off-hook call needs it to
     * equal the current state.
     */
    private boolean wasHeadsetPlugged = false;

    private SourceQuery queryResultProvider;

    /**
     * Static, so the player and its playback survive when the service is destroyed and recreated;
     * it is only created once, in initializePlayer.
     */
    private static EmbeddedMediaPlayer embeddedPlayer;

    /**
     * Set only by stop() and cleared in onDestroy, both under stateLock, so that onDestroy can
     * tell a requested stop from a lifecycle teardown.
     */
    private static boolean stopRequested;
    private static final Object stateLock = new Object();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public BackgroundMusicPlayerService getService() {
            // Return this instance of BackgroundMusicPlayerService so clients can call public methods
            return BackgroundMusicPlayerService.this;
        }
    }

    /**
     * Transient losses, with or without ducking, pause the music and mark it for resume. A
     * permanent loss gives up focus and pauses but leaves pausedByFocus alone, so a later gain
     * does not restart it.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(AppLogger.isLoggable(3)) {
                AppLogger.trace(LOG_TAG, "Audio focus change: " + focusChange);
            }
            
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pauseMusic();
                pausedByFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pauseMusic();
                pausedByFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback 
                if(pausedByFocus) {
                    playMusic();
                    pausedByFocus = false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.trace(LOG_TAG, "onBind"); 
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLogger.trace(LOG_TAG, "onCompletion");
        if(AppLogger.isLoggable(2)) {
            AppLogger.debug(LOG_TAG, "Embedded player status before moving to next track = " + embeddedPlayer.getStatus());
        }
        // Moves to the next track and calls playMusic, so a finished track goes through the full
        // focus, policy and notification checks again.
        embeddedPlayer.next();
        if(AppLogger.isLoggable(2)) {
            AppLogger.debug(LOG_TAG, "Embedded player status after moving to next track = " + embeddedPlayer.getStatus());
        }
        playMusic();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.trace(LOG_TAG, "onCreate");
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        //Manage Intents for headset plug and unplug
        noisyReceiver = new AudioBecomingNoisyReceiver();
        // The same receiver instance is registered twice, for the noisy-audio and headset-plug
        // actions; onDestroy unregisters it with a single call.
        IntentFilter intentFilter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
        intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(noisyReceiver, intentFilter);

        registerPhoneStateListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.trace(LOG_TAG, "onDestroy");
        unregisterReceiver(noisyReceiver);
        unregisterPhoneStateListener();
        // Listeners and audio focus are released on every destroy, whether or not stop() was
        // requested.
        abandonAudioFocus();

        // if stop was not requested and we are being destroyed because of lifecycle
        // reasons let's not stop the player, so we free resources for the OS
        synchronized (stateLock) {
            // Only a destroy that follows stop() tears down the player and the notification;
            // otherwise the static player keeps its state for the next service instance.
            if (stopRequested) {
                if (null != embeddedPlayer) {
                    embeddedPlayer.stopForGood();
                }
                stopForeground(true);
                hideNotification();
                stopRequested = false;
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.trace(LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Hide the notification
     */
    public void hideNotification() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.debug(LOG_TAG, "Hide the notification");
        }
        stopForeground(true);
    }

    /**
     * Decides from the current item's location: local items are always playable, remote-only items
     * only while PlatformLocator reports resources available, and nothing is playable before a
     * player exists.
     */
    public boolean isPlayableNow() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.debug(LOG_TAG, "Checking if the item is avaiable to play.The critical aspect is the working network for remote items playback");
        }
        if(embeddedPlayer!=null) {
            ItemLocation location = embeddedPlayer.getCurrentItem();
            if(location.getLocation().isRemoteOnly()) {
                if(PlatformLocator.getResources().isAvailable()) {
                    if(AppLogger.isLoggable(3)) {
                        AppLogger.debug(LOG_TAG, "Playable from remote");
                    }
                    return true;
                } else {
                    if(AppLogger.isLoggable(3)) {
                        AppLogger.debug(LOG_TAG, "Not playable from remote");
                    }
                    return false;
                }
            } else {
                if(AppLogger.isLoggable(3)) {
                    AppLogger.debug(LOG_TAG, "Playable from local");
                }
                return true;
            }
        } else {
            if(AppLogger.isLoggable(3)) {
                AppLogger.debug(LOG_TAG, "Not Playable at all");
            }
            return false;
        }
    }

    public boolean pauseMusic() {
        AppLogger.trace(LOG_TAG, "pauseMusic");
        hideNotification();

        if(embeddedPlayer!=null) {
            return embeddedPlayer.start();
        }
        return false;
    }

    /**
     * Returns false when focus is refused, when there is no current item, or when the playback is
     * parked as PENDING. For a remote-only item it returns true as soon as a worker thread starts;
     * for a local item it returns the result of playItem.
     */
    public boolean playMusic() {
        AppLogger.trace(LOG_TAG, "playMusic");

        final Context context = getApplicationContext();

        // Focus is requested again on every call, so a resume after a focus loss or a call
        // registers the listener anew.
        int audiofocus = this.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (audiofocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if(AppLogger.isLoggable(3)) {
                AppLogger.debug(LOG_TAG, "Audiofocus granted, start playback");
            }

            // ItemLocation.EMPTY counts as no item, the same as null.
            if(embeddedPlayer!=null && embeddedPlayer.getCurrentItem() != null && embeddedPlayer.getCurrentItem() != ItemLocation.EMPTY) {

                // The play event is reported before the policy check, so attempts that end in
                // PENDING are reported too.
                reportPlayEvent();

                final Controller controller = AppInitializer.getInstanceForContext(context).getController();

                // When PlaybackPolicy.canStartPlayback returns true, playback is parked: the
                // player pauses, the mode becomes PENDING, and this service listens for the answer
                // in handlePlayback. The question screen is shown if navigation is possible;
                // otherwise a play-button notification is shown.
                if(isPlaybackReady()) {
                    embeddedPlayer.pause();
                    pauseMusic();
                    embeddedPlayer.getPlayback().setMode(Playback.PlaybackMode.PENDING);
                    embeddedPlayer.getPlayback().setModeListener(this);
                    if(embeddedPlayer.getScreenHolder().canNavigate()) {
                        embeddedPlayer.getScreenHolder().showScreenForSource(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,controller.getContentStore().getSourceById(512));
                    } else {
                        showForegroundNotification(true);
                    }
                    return false;
                } else {
                    Runnable syncUIRunnable = new Runnable() {

                        @Override
                        public void run() {
                        }

                    };

                    // The notification is shown before the item starts, and it is hidden when a
                    // remote-only item cannot be reached.
                    if(isPlayableNow()) {
                        showNotification();
                    } else {
                        hideNotification();
                    }

                    // Refreshing the URLs of a remote-only item is done off the calling thread,
                    // and playItem runs only after the refresh completes on that worker thread.
                    if(embeddedPlayer.getCurrentItem().getLocation().isRemoteOnly()){
                        AppLogger.trace(LOG_TAG,"current item is remote, need to refresh locations from server");
                        final Runnable finalSyncUIRunnable = syncUIRunnable;
                        new Thread() {
                            public void run() {
                                embeddedPlayer.getCurrentItem().refreshUrls();
                                embeddedPlayer.playItem(context,finalSyncUIRunnable);
                            }
                        }.start();
                        return true;
                    } else {
                        return embeddedPlayer.playItem(context, syncUIRunnable);
                    }
                }

            } else {
                AppLogger.error(LOG_TAG,"No current item location within embedded player's playback");
                return false;
            }
        } else {
            if(AppLogger.isLoggable(3)) {
                AppLogger.debug(LOG_TAG, "Audiofocus not granted, deny playback");
            }
            return false;
        }
    }

    public void setPlayback(Playback playback) {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(LOG_TAG, "Setting playback with " + playback.getSize() + " tracks");
        }
        if(embeddedPlayer!=null) {
            embeddedPlayer.setPlayback(playback);
        }
    }

    public void setQueryResultProvider(SourceQuery provider) {
        this.queryResultProvider = provider;
    }
    
    /**
     * Sets up the player and its playback but leaves it paused, so that playMusic can be called
     * later.
     */
    public void prepareToPlayMusic(Controller controller, SourceContext source, Playback playback) {

        AppLogger.trace(LOG_TAG, "prepareToPlayMusic");

    	initializePlayer(controller, source, playback);
        embeddedPlayer.pause();
    }
    
    /**
     * Only the first call creates the player. Later calls reuse it with its original controller
     * and source and only swap in the new playback; setPlayback does nothing while the player is
     * null.
     */
    public void initializePlayer(Controller controller, SourceContext source, Playback playback) {

    	AppLogger.trace(LOG_TAG, "setUp");

    	if (null == embeddedPlayer) {
            // the embeddedPlayer will be kept in memory here
            embeddedPlayer = new EmbeddedMediaPlayer(controller, source, this);
        }

        setPlayback(playback);
    }
    
    /**
     * Looks up the current track through its sync source's table. When no record is found,
     * startForeground is not called and no notification is shown. startPlay picks the play icon
     * instead of the pause icon.
     */
    public void showForegroundNotification(boolean startPlay) {
        if(AppLogger.isLoggable(3)) {
            AppLogger.debug(LOG_TAG, "Show the notification");
        }
        Long itemId = embeddedPlayer.getCurrentItem().getItemId();
        BaseSyncSource source = (BaseSyncSource) embeddedPlayer.getCurrentItem().getSource();

        // finds the track through the sync source associated with it
        StorageRecord item = MediaMetadataUtils.findItem(itemId, source.getTable());

        if (item != null) {
            startForeground(NOTIFICATION_ID, buildTrackNotification(itemId, source, item, startPlay));
        }
    }

    public void showNotification() {
        showForegroundNotification(false);
    }

    
    public void abandonAudioFocus() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace(LOG_TAG, "Abandon audio focus");
        }        
        if(audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }
    
    public void releasePlayer() {
    	if(embeddedPlayer!=null) {
    		embeddedPlayer.release();
    	}
    }

    /**
     * Builds a notification whose back stack is the main screen with the track screen on top, and
     * whose extras are the item id, the source id and, when set, the query provider pointed at
     * this item. The notification that is returned opens the track screen through
     * PendingIntent.getActivity with request code 0 and FLAG_CANCEL_CURRENT, which replaces any
     * earlier pending intent with that code.
     */
    protected Notification buildTrackNotification(Long itemId, SourceContext source, StorageRecord item, boolean startPlay) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        Intent topIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);
        Intent notificationIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        notificationIntent.putExtra("id", itemId);
        notificationIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", source.getId());
        if(queryResultProvider != null) {
            queryResultProvider.withParentId(itemId);
            notificationIntent.putExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider)queryResultProvider); 
        }
        
        // CLEAR_TOP with SINGLE_TOP reuses an open track screen instead of stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        stackBuilder.addNextIntent(topIntent);
        stackBuilder.addNextIntent(notificationIntent);
        
        String title = getTrackTitle(item);
        String message = buildNotificationText(item);
        Bitmap largeIcon = ((AndroidMediaUtils)PlatformLocator.getMediaUtils()).getAlbumCover(embeddedPlayer.getCurrentItem().getLocation().getLocalPath());
        int iconId;
        if(startPlay){
        	iconId= R.drawable.music_player_play_button;
        }else{
        	iconId= R.drawable.music_player_pause_button;
        }
        
        buildNotification(title, message, iconId, largeIcon, 
        		stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
        
        
        return buildNotification (title, message, 
        		iconId, largeIcon, 
        		PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Returns -2 when no player exists yet; otherwise returns the player's own status code
     * unchanged.
     */
    public int getPlayerState() {
        if(BackgroundMusicPlayerService.embeddedPlayer==null) {
            return -2;
        } else {
            return embeddedPlayer.getStatus();
        }
    }

    protected Notification buildNotification(String title, String message, int iconId, Bitmap largeIcon, PendingIntent pIntent) {
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, 
				ChannelIdProvider.create(this, new AndroidLocalization(this))
        		.getChannelId(ChannelIdProvider.Channel.MUSIC_PLAYER_NOTIFICATION_CHANNEL));
        
        n.setSmallIcon(iconId);
        
        //set the title and the message as text
        if (title != null) {
        	n.setContentTitle(title);
            n.setContentText((CharSequence) message);
        }
        //set just the message as title
        else {
        	n.setContentTitle(message);
        }
        
        //set the large icon
        if (largeIcon != null) {
            n.setLargeIcon(largeIcon);
        }
        // Ongoing, so the user cannot swipe it away while it backs the foreground service.
        n.setOngoing(true);
        
        //associate an intent to the notification
        n.setContentIntent(pIntent);
        
        n.setTicker(title);
        return n.build();
    }

    /**
     * Joins the artist with the album in brackets, trimming both. For example, "Foo" and "Bar"
     * give "Foo (Bar)", an empty artist with "Bar" gives "(Bar)", and null or blank values for
     * both give an empty string.
     */
    private String buildNotificationText(StorageRecord item) {
    	String artist = item.getString(item.getColumnIndex("trackArtist"));
        if (artist == null) {
            artist = "";
        }
        
        String album = item.getString(item.getColumnIndex("trackAlbum"));
        if (album == null) {
            album = "";
        }
        
        if (album.trim().length() > 0) {
        	album = "(" + album + ")";
        }
        
        String ret = null;
        if (artist.trim().length() > 0) {
            ret = artist.trim() + " " + album.trim();
        }
        else {
            ret = album.trim();
        }
        
        return ret;
    }

    protected String getTrackTitle(StorageRecord item) {
    	String title = item.getString(item.getColumnIndex("trackTitle"));
        // A blank tag falls back to the file name without its extension; for example, a name of
        // "song.mp3" gives "song".
        if (StringUtils.isBlank(title)) {
            title = StringUtils.removeExtension(item.getString(item.getColumnIndex("name")));
        }
        return title;
    }

    /**
     * A non-null position seeks the player and then plays only if the player reports it is active.
     * A null position, or an inactive player, pauses instead. Nothing happens before a player
     * exists.
     */
    public void applyPlaybackAction(Playback.Position position) {
        if (embeddedPlayer != null) {
            if (position != null) {
                embeddedPlayer.seek(position, 0);
            }

            if (position != null && embeddedPlayer.isActive()) {
                BackgroundMusicPlayerService.this.playMusic();
            } else {
                BackgroundMusicPlayerService.this.pauseMusic();
            }
        }
    }

    @Override
    public void handlePlayback(Playback playback) {
        AppLogger.trace(LOG_TAG, "onPlaybackModeChange start");
        if(playback.getMode() == Playback.PlaybackMode.LOCAL_AND_REMOTE || playback.getMode() == Playback.PlaybackMode.LOCAL_ONLY) {
            AppLogger.trace(LOG_TAG, "onPlaybackModeChange changed with a valid answer, stopping listening to it");
            // The listener is removed before playMusic runs again, so a later mode change does not
            // start playback a second time.
            embeddedPlayer.getPlayback().setModeListener(null);
            if(!embeddedPlayer.isPlaybackActive()) {
                AppLogger.trace(LOG_TAG, "onPlaybackModeChange we have something in the playback that we can play");
                if(!embeddedPlayer.canPlay(embeddedPlayer.getCurrentItem())) {
                    AppLogger.trace(LOG_TAG, "onPlaybackModeChange we need to skip current item, calling next");
                    embeddedPlayer.next();
                }
                AppLogger.trace(LOG_TAG, "onPlaybackModeChange playing music");
                playMusic();
            }
        } else if(playback.getMode() == Playback.PlaybackMode.UNDEFINED) {
            pauseMusic();
        }

    }
    
    private boolean isPlaybackReady() {
        return PlaybackPolicy.canStartPlayback(embeddedPlayer.getPlayback(), embeddedPlayer.getCurrentItem());
    }

    private void registerPhoneStateListener() {
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if(AppLogger.isLoggable(3)) {
                    AppLogger.trace(LOG_TAG, "onCallStateChanged: ");
                }
                
                // Scenario: music is playing and a call rings, so it pauses and pausedByFocus
                // becomes true. On answering (OFFHOOK), the flag is kept unless the player state
                // is 2, because the last state was RINGING. On hanging up (IDLE after OFFHOOK),
                // playback resumes only if the headset state has not changed and the flag is still
                // set.
                switch(state){
                case TelephonyManager.CALL_STATE_IDLE: 
                    if(AppLogger.isLoggable(3)) {
                        AppLogger.trace(LOG_TAG, "isIdle");
                    }
                    
                    if(lastCallState == TelephonyManager.CALL_STATE_OFFHOOK &&
                            wasHeadsetPlugged == noisyReceiver.isHeadsetConnected() &&
                            pausedByFocus) {
                        playMusic();
                    }
                    // A call that rang but was never answered resumes playback as long as the
                    // ringing state paused it.
                    if(lastCallState == TelephonyManager.CALL_STATE_RINGING &&
                            pausedByFocus) {
                        playMusic();
                    }
                    // Every handled state records the headset and call state, so the next callback
                    // compares against this one.
                    wasHeadsetPlugged = noisyReceiver.isHeadsetConnected();
                    lastCallState = state;
                    break; 
                case TelephonyManager.CALL_STATE_OFFHOOK: 
                    if(AppLogger.isLoggable(3)) {
                        AppLogger.trace(LOG_TAG, "isOffhook");
                    }
                    if(getPlayerState() == 2) {
                        // pause the music
                        pauseMusic();
                        pausedByFocus = true;
                    } else if (lastCallState!=TelephonyManager.CALL_STATE_RINGING) {
                        pausedByFocus = false;
                    }
                    wasHeadsetPlugged = noisyReceiver.isHeadsetConnected();
                    lastCallState = state;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if(AppLogger.isLoggable(3)) {
                        AppLogger.trace(LOG_TAG, "isRinging");
                    }
                    if(getPlayerState() == 2) {
                        // pause the music
                        pauseMusic();
                        pausedByFocus = true;
                    } else {
                        pausedByFocus = false;
                    }
                    wasHeadsetPlugged = noisyReceiver.isHeadsetConnected();
                    lastCallState = state;
                    break;
                default: break;
                }
                // The listener is registered only for call state changes and unregistered in
                // onDestroy by passing LISTEN_NONE for the same listener instance.
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneStateListener() {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
    
    public ItemPlayer getEmbeddedPlayer() {
        return embeddedPlayer;
    }

    /**
     * Sets the flag before stopService, while holding the same lock onDestroy takes, so the
     * destroy that follows sees the stop as requested and releases the player.
     */
    public static void stop(Context context){
        AppLogger.trace(LOG_TAG, "stop");
        synchronized (stateLock) {
            stopRequested = true;
            context.stopService(new Intent(context, BackgroundMusicPlayerService.class));
        }
    }

    /**
     * Logs a play event tagged as music with the normalised origin of the current item. It returns
     * quietly when there is no item or record, and catches and logs any exception so that
     * reporting cannot block playback.
     */
    private void reportPlayEvent() {
        try {
            ItemLocation currentItemLocation = embeddedPlayer.getCurrentItem();
            if (currentItemLocation==null)
                return;
            StorageRecord itemStorage = currentItemLocation.getTuple();
            if (itemStorage==null)
                return;
            String origin = MediaMetadataUtils.getOrigin(itemStorage);
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.setString(ExtraKey.ITEM, "music");
            extras.setString(ExtraKey.CLOUD, AnalyticsBundles.Companion.normalizeSource(origin));
            AnalyticsRegistry.monitor.logEventWithExtras(Event.PLAY, extras);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "error trying to report to monitor", e);
        }
    }

}
