/*
 * Drives one Chromecast session through the Google Cast and MediaRouter APIs, serving the app as a
 * Cast controller and the casting dialog as its CastSession. attach comes first: it stores the
 * application context and the receiver app id that isEnabled and discovery depend on. Selecting a
 * route found by startDiscovery builds the Cast listener, RemoteMediaPlayer and device. It then
 * connects a GoogleApiClient whose onConnected launches the receiver app, wires the media channel
 * and runs any cast queued by setPendingCast. castItem loads media on a worker thread; disconnect,
 * reached from unselection, app disconnection, connection failure or reset, tears it all down.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.android.castdialog.CastSession;
import app.messages.MessageResolver;
import app.media.MediaTypePluginRegistry;
import app.db.SourceContext;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.MediaSourceInfo;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ItemUploadHelper;
import com.gallavio.util.StringUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChromecastController extends Cast implements CastSession {

    private static final String TAG_LOG = "ChromecastController";

    /**
     * Created on the first getInstance call; the dialog and all other callers share this one
     * object and its session state.
     */
    private static ChromecastController instance;

    private String appId;
    private MediaRouteSelector routeSelector;
    private MediaRouter mediaRouter;
    private MediaRouter.Callback routerCallback;
    private com.google.android.gms.cast.Cast.Listener castListener;
    private CastDevice castDevice;
    private GoogleApiClient apiClient;
    private ChromecastControllerDialogFragment controllerDialog;
    private Context context;

    private RemoteMediaPlayer mediaPlayer;
    private MediaInfo mediaInfo;

    private ScreenNavigator navigator;
    private MessageResolver stringResolver;
    private String sessionId;
    /**
     * True from a successful launchApplication until disconnect. disconnect stops the receiver app
     * and disconnects the client only while this is set.
     */
    private boolean appLaunched = false;

    /**
     * The item currently requested to be cast.
     */
    private MediaSourceInfo pendingCast = null;
    /**
     * Makes the crouton bar appear once per connection. The first successful load sets it, and
     * both a successful launch and disconnect clear it.
     */
    private boolean mediaChannelReady = false;
    /**
     * A cast requested before the receiver app was running. setPendingCast fills these fields; a
     * successful launch replays them through castItem and then clears them whether or not one was
     * requested.
     */
    private SourceContext pendingItem;
    private StorageRecord pendingMetadata;
    private boolean pendingCastRequested = false;

    private ChromecastController() {
        // Chromecast player state values
        setIdleState(1);
        setBufferingState(4);
        setFinishedState(1);
        setPausedState(3);
        setPlayingState(2);
    }

    /**
     * Drops the current item, so isCasting and getRouteId report nothing, and tells listeners
     * through notifyRefresh(false). castItem's failure paths use it once pendingCast has been set.
     */
    private void clearPendingCast() {
        pendingCast = null;
        notifyRefresh(false);
    }

    public static ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    /**
     * A MediaRouteDialogFactory that gives MediaRouter a new ChromecastDialogFactory fragment for
     * each controller dialog; that fragment in turn builds a ChromecastCastingDialog.
     */
    public class ChromecastControllerDialogFragment extends
            MediaRouteDialogFactory {

        private ChromecastDialogFactory factory;

        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            factory = new ChromecastDialogFactory();
            return factory;
        }
    }

    /**
     * The listener is passed into the CastOptions in connectApiClient, so it must exist before
     * that call. When the receiver app disconnects, it ends the whole session.
     */
    private void createCastListener() {
        castListener = new com.google.android.gms.cast.Cast.Listener() {

            @Override
            public void onApplicationDisconnected(int statusCode) {
                disconnect();
            }
        };
    }

    /**
     * Creates a fresh RemoteMediaPlayer on each route selection and passes its status and metadata
     * updates to every registered Cast listener, skipping null entries. The player receives
     * updates only after reconnectChannels registers it on its namespace.
     */
    private void setupMediaPlayerListeners() {
        mediaPlayer = new RemoteMediaPlayer();
        mediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

            @Override
            public void onStatusUpdated() {
                for (Cast.CastListener castListener : getListeners()) {
                    if (castListener != null) {
                        castListener.onStatusUpdated();
                    }
                }
            }

        });

        mediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {

            @Override
            public void onMetadataUpdated() {
                for (Cast.CastListener castListener : getListeners()) {
                    if (castListener != null) {
                        castListener.onMetadataUpdated();
                    }
                }
            }
        });
    }

    /**
     * Builds the GoogleApiClient for castDevice with verbose Cast logging, so castDevice and
     * castListener must already be set. connect is asynchronous: the launch follows in
     * ChromecastConnectionCallbacks.onConnected, and a failed connection leads to disconnect.
     */
    private void connectApiClient() {
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions
                .builder(castDevice, castListener);
        apiOptionsBuilder.setVerboseLoggingEnabled(true);
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new ChromecastConnectionCallbacks();
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new ChromecastConnectionFailedListener();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build());
        builder.addConnectionCallbacks(connectionCallbacks);
        builder.addOnConnectionFailedListener(connectionFailedListener);
        apiClient = builder.build();
        apiClient.connect();
    }

    /**
     * Reports what the receiver's player holds, which can differ from the mediaInfo field last
     * built by castItem; null while there is no player.
     */
    public MediaInfo getMediaInfo() {
        if (mediaPlayer != null) {
            return mediaPlayer.getMediaInfo();
        } else {
            return null;
        }
    }

    public MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    public RemoteMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * True only when the player's current item and the item last built by castItem both exist and
     * share a content id, that is, when the receiver holds media loaded by this controller.
     */
    public boolean isCurrentMediaLoaded() {
        if (mediaPlayer != null) {
            MediaInfo currentMediaInfo = mediaPlayer.getMediaInfo();
            if ((currentMediaInfo != null && mediaInfo != null)
                    && currentMediaInfo.getContentId().equals(mediaInfo.getContentId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void volumeUp() {
        if (isDeviceSelected() && apiClient != null && apiClient.isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            // Steps by 0.03 on the 0 to 1 scale, capped at 1.0. From 0.99 the sum 1.02 becomes
            // 1.0, and at 1.0 no call is made.
            if (currentVolume < 1) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, Math.min(currentVolume + 0.03,
                            1.0));
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            AppLogger.error(TAG_LOG, "dispatchKeyEvent - volume up");
        }
    }

    @Override
    public void pause() {
        // Needs a selected device, a player and a client. An IllegalStateException from the player
        // is logged, not rethrown; play below follows the same rule.
        if (isDeviceSelected() && mediaPlayer != null && apiClient != null) {
            try {
                mediaPlayer.pause(apiClient);
            } catch (IllegalStateException e) {
                AppLogger.error(TAG_LOG, "Error pausing the video", e);
            }
        }
    }

    @Override
    public void play() {
        if (isDeviceSelected() && mediaPlayer != null && apiClient != null) {
            try {
                mediaPlayer.play(apiClient);
            } catch (IllegalStateException e) {
                AppLogger.error(TAG_LOG, "Error playing the video", e);
            }
        }
    }

    @Override
    public void startDiscovery() {
        if (!isEnabled()) {
            return;
        }

        // The router and selector are built once, filtered to routes that can run the receiver app
        // named by appId. This needs the context from attach, which stopDiscovery later clears.
        if (mediaRouter == null) {
            mediaRouter = MediaRouter.getInstance(context);
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.addControlCategory(CastMediaControlIntent.categoryForCast(appId));
            routeSelector = builder.build();
        }

        // A new callback is created on each call, and the stored one is what stopDiscovery
        // removes.
        routerCallback = new ChromecastController.ChromecastRouterCallback();
        mediaRouter.addCallback(routeSelector, routerCallback,
                1);
    }

    @Override
    public void stopMedia() {
        // Stops playback only when the receiver holds this controller's item, so other media on
        // the device keeps running.
        if (mediaPlayer != null && apiClient != null && apiClient.isConnected()
                && isCurrentMediaLoaded()) {
            mediaPlayer.stop(apiClient);
        }
    }

    @Override
    public void stopDiscovery() {
        if (!isEnabled()) {
            return;
        }
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routerCallback);
        }
        // After this, castItem shows no messages, and startDiscovery can build the router only
        // after attach stores a context again.
        context = null;
    }

    public ChromecastControllerDialogFragment createControllerDialog() {
        controllerDialog = new ChromecastControllerDialogFragment();
        return controllerDialog;
    }

    /**
     * Toggles between play and pause.
     */
    @Override
    public void togglePlayPause() {
        // isConnected is true while buffering or playing, so those states pause. In every other
        // state play is sent, except idle with reason finished.
        if (isConnected()) {
            pause();
        } else {
            int playerState = mediaPlayer.getMediaStatus().getPlayerState();
            int idleReason = mediaPlayer.getMediaStatus().getIdleReason();
            if (playerState != MediaStatus.PLAYER_STATE_IDLE
                    || idleReason != MediaStatus.IDLE_REASON_FINISHED) {
                play();
            }
        }
    }

    @Override
    public void disconnect() {
        if (!isEnabled()) {
            return;
        }

        final AnalyticsExtras extra = new AnalyticsExtras();
        extra.setValue(ExtraKey.ACTION, ExtraValue.CAST_CONNECTION_DISCONNECT);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.CAST_CONNECTION, extra);

        // stopMedia runs first because it needs apiClient, which this method clears below.
        stopMedia();

        if (apiClient != null) {
            // The receiver app is stopped, the media channel unregistered and listeners told only
            // if the app was launched and the client is still connected. In every case apiClient
            // is then dropped.
            if (appLaunched) {
                if (apiClient.isConnected()) {
                    try {
                        com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient);
                        if (mediaPlayer != null) {
                            com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace());
                            mediaPlayer = null;
                        }
                    } catch (IOException e) {
                        AppLogger.error(TAG_LOG,
                                "Exception while removing application " + e);
                    }
                    notifyDisconnect();
                    apiClient.disconnect();
                }
                appLaunched = false;
            }
            apiClient = null;
        }

        if (mediaRouter != null) {
            // this requires to be done in the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                }
            });
        }
        // Clearing castDevice makes isDeviceSelected false, so casts, playback and volume calls
        // are refused until a route is selected again.
        castDevice = null;
        castListener = null;
        mediaChannelReady = false;
        hideCroutonBar();
    }

    @Override
    public int getIdleReason() {
        // -1 stands for no status yet, the same convention getState uses.
        MediaStatus mediaStatus = getMediaPlayer().getMediaStatus();
        if (mediaStatus == null) {
            return -1;
        }
        return mediaStatus.getIdleReason();
    }

    @Override
    public boolean isDeviceSelected() {
        return castDevice != null;
    }

    @Override
    public boolean isEnabled() {
        return !StringUtils.isBlank(appId);
    }

    @Override
    public void volumeDown() {
        if (isDeviceSelected() && apiClient != null && apiClient.isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            // Mirrors volumeUp: from 0.02 the difference -0.01 is clamped to 0.0, and at 0 no call
            // is made.
            if (currentVolume > 0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, Math.max(currentVolume - 0.03,
                            0.0));
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            AppLogger.error(TAG_LOG, "dispatchKeyEvent - volume down");
        }
    }

    @Override
    public void setPendingCast(SourceContext sc, StorageRecord meta) {
        // Queues a cast for when the receiver app launches. A later call overwrites an earlier
        // one, and nothing is cast until a launch in onConnected succeeds.
        pendingCastRequested = true;
        pendingItem = sc;
        pendingMetadata = meta;
    }

    @Override
    public boolean isConnected() {
        // Reads the player state, not the client link: true only while buffering or playing.
        // Requires a player that already has a status.
        int playerState = mediaPlayer.getMediaStatus().getPlayerState();
        return playerState == MediaStatus.PLAYER_STATE_BUFFERING
                || playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }


    private class ChromecastConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle arg0) {

            // Launch the media player app.
            try {
                // With relaunch false, a receiver app that is already running is joined rather
                // than restarted.
                PendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult> pr = com.google.android.gms.cast.Cast.CastApi.launchApplication(
                        apiClient, appId, false);
                ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult> resultCallback = new ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {

                    @Override
                    public void onResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
                        final Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // On success the selected route's id is kept, the media channel is
                            // registered and a status request is sent, all before any queued cast
                            // is replayed through castItem.
                            sessionId = mediaRouter.getSelectedRoute().getId();
                            mediaChannelReady = false;
                            appLaunched = true;
                            reconnectChannels(null);
                            if (apiClient != null) {
                                mediaPlayer.requestStatus(apiClient);
                            }

                            if (pendingCastRequested) {
                                castItem(pendingItem, pendingMetadata);
                            }

                            pendingCastRequested = false;
                            pendingItem = null;
                            pendingMetadata = null;

                        }
                        // The connect event is logged after both successful and failed launches.
                        final AnalyticsExtras extra = new AnalyticsExtras();
                        extra.setValue(ExtraKey.ACTION,
                                ExtraValue.CAST_CONNECTION_CONNECT);
                        AnalyticsRegistry.monitor.logEventWithExtras(Event.CAST_CONNECTION, extra);
                    }
                };
                pr.setResultCallback(resultCallback);
            } catch (Exception e) {

            }
        }

        @Override
        public void onConnectionSuspended(int arg0) {
            // Only cause code 1 ends the session; other suspension causes are ignored here.
            if (arg0 == 1) {
                disconnect();
            }
        }

    }

    private class ChromecastConnectionFailedListener implements
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            disconnect();
        }
    }

    /*
     * Connects to the device of the selected route and disconnects when the
     * route is unselected.
     */
    private class ChromecastRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Order matters: connectApiClient reads castListener and castDevice, and the new
            // player must exist before onConnected registers its channel.
            createCastListener();
            setupMediaPlayerListeners();
            castDevice = CastDevice.getFromBundle(route.getExtras());
            connectApiClient();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            disconnect();
        }
    }

    /**
     * Casts only an item whose content is uploaded; any other item is uploaded instead. The load
     * itself runs on a worker thread and gives up after 15 s if the client is still connecting.
     */
    @Override
    public void castItem(final SourceContext sc, final StorageRecord meta) {
        // With no device, listeners are only refreshed and pendingCast keeps its value.
        if (!isDeviceSelected()) {
            notifyRefresh(false);
            return;
        }

        // Items whose content is not yet uploaded go to the uploader instead. The message is shown
        // only when the stored context is a ScreenContext.
        if (!MediaMetadataUtils.isContentUploaded(meta)) {
            if (context instanceof ScreenContext) {
                navigator.showMessage(
                        (ScreenContext) context, stringResolver.lookupWithDetail(
                                "chromecast_cannot_cast_while_uploading",
                                sc.getName()));
            }
            shareItem(meta, sc);
            notifyRefresh(false);
            return;
        }

        if (!sc.isVisible()) {
            // silently ignore the request
            notifyRefresh(false);
            return;
        }
        // Set before the client checks, so isCasting reports this item while the load is in
        // flight; the failure paths below clear it.
        pendingCast = new MediaSourceInfo(meta, sc, Controller.getInstance());

        if (apiClient == null) {
            clearPendingCast();
            return;
        }

        // The load runs off the calling thread because it may first wait for the client to finish
        // connecting.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final long timeout = 15 * 1000;
                Long timeStart = System.currentTimeMillis();
                Long timeStop = timeStart + timeout;
                Long currentTimeStamp = System.currentTimeMillis();

                if (apiClient == null) {
                    clearPendingCast();
                    return;
                }

                // Loops until the client stops connecting or the deadline passes. Started at time
                // T, timeStop is T + 15000 ms.
                while (apiClient != null
                        && apiClient.isConnecting() == true) {
                    currentTimeStamp = System.currentTimeMillis();
                    if (currentTimeStamp >= timeStop) {
                        break;
                    }
                }
                if (apiClient == null) {
                    clearPendingCast();
                    return;
                }
                // currentTimeStamp changes only inside the loop, so only a timeout there takes
                // this path. A client already connected skips the loop and keeps the start time.
                if (currentTimeStamp >= timeStop) {
                    clearPendingCast();
                    return;
                }

                // An item with no source URI is not cast; the user is told only when a
                // ScreenContext is available.
                String sourceUri = pendingCast.getSourceUri();
                if (sourceUri == null || sourceUri.isEmpty()) {
                    if (context instanceof ScreenContext) {
                        navigator.showMessage(
                                (ScreenContext) context, stringResolver.lookupWithDetail(
                                        "chromecast_cannot_cast",
                                        sc.getName()));
                    }

                    clearPendingCast();
                    return;
                }

                Map<String, String> metaDataMap = new HashMap<String, String>();
                // The title comes from the record's "name" field.
                metaDataMap.put(MediaMetadata.KEY_TITLE,
                        meta.getString(meta.getFieldIndex("name")));

                String mimeType = pendingCast.getMimeType();

                // Without a MIME type nothing is loaded and the cast is dropped.
                if (mimeType != null) {

                    // The metadata type is the item plugin's sort order, the same number
                    // getRouteId reports. A preview image is added only when the plugin supports
                    // previews and a fallback URI exists.
                    MediaMetadata metadata = new MediaMetadata(
                            MediaTypePluginRegistry.lookupPluginForItem(
                                    meta).getSortOrder());
                    if (MediaTypePluginRegistry.lookupPluginForItem(meta)
                            .supportsPreview()) {
                        String thumbnailUrl = pendingCast
                                .getFallbackUri();
                        if (thumbnailUrl != null) {
                            metadata.addImage(new WebImage(Uri
                                    .parse(thumbnailUrl)));
                        }
                    }
                    for (Map.Entry<String, String> entry : metaDataMap
                            .entrySet()) {
                        metadata.putString(entry.getKey(),
                                entry.getValue());
                    }
                    // The built info is kept in mediaInfo so that isCurrentMediaLoaded and
                    // stopMedia can later recognise this item on the receiver.
                    mediaInfo = new MediaInfo.Builder(sourceUri).setContentType(
                            mimeType).setStreamType(
                                    0).setMetadata(
                                            metadata).build();

                    try {
                        // autoplay is true, so playback starts as soon as the receiver has loaded
                        // the item.
                        mediaPlayer.load(apiClient, mediaInfo, true).setResultCallback(
                                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                    @Override
                                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                        Status status = result.getStatus();
                                        // The first successful load of a connection shows the
                                        // crouton bar; later ones only refresh. Cancelled or
                                        // interrupted loads drop the item, and other failures
                                        // leave pendingCast set.
                                        if (status.isSuccess()) {
                                            if (!mediaChannelReady) {
                                                showCroutonBar();
                                                mediaChannelReady = true;
                                            }
                                            notifyRefresh(true);
                                        } else if (status.isCanceled()
                                                || status.isInterrupted()) {
                                            clearPendingCast();
                                        }

                                        // The cast-item event carries the item plugin's
                                        // description and is skipped once the item has been
                                        // cleared.
                                        if (pendingCast != null) {
                                            final AnalyticsExtras extra = new AnalyticsExtras();
                                            extra.setString(ExtraKey.ITEM,
                                                    MediaTypePluginRegistry
                                                            .lookupPluginForItem(
                                                                    pendingCast
                                                                            .getItem())
                                                            .getDescription());
                                            AnalyticsRegistry.monitor.logEventWithExtras(
                                                    Event.CAST_ITEM, extra);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        AppLogger.error(TAG_LOG, "Error casting: " + e);
                        clearPendingCast();
                    }
                } else {
                    clearPendingCast();
                }
            }
        }).start();

    }

    private void shareItem(StorageRecord metadata, SourceContext sc) {
        List<Long> items = new ArrayList<Long>();
        // Uploads the one item whose record key is its id; the key must be a Long.
        long itemId = (Long) metadata.getKey();
        items.add(itemId);
        ItemUploadHelper uh = new ItemUploadHelper(Controller.getInstance());
        uh.uploadItems(items, sc);
    }

    @Override
    public boolean isCasting(StorageRecord metadata, SourceContext sc) {
        return isCasting((Long) metadata.getKey(), sc);
    }

    @Override
    public boolean isCasting(Long itemId, SourceContext sc) {
        // Matches the pending item by record key and its source by id; false when nothing is
        // pending or the id is null.
        return (pendingCast != null)
                && itemId != null
                && itemId.equals(pendingCast.getItem().getKey())
                && sc.getId() == pendingCast.getProvider().getId();
    }

    @Override
    public void attach(Context context) {
        // A null context is ignored and earlier settings are kept. Only the application context is
        // stored, so it is not tied to the calling screen's lifetime.
        if (context != null) {
            this.context = context.getApplicationContext();
            appId = Controller.getInstance()
                    .getCustomization().getChromecastAppId();
            navigator = Controller.getInstance().getUiState();
            stringResolver = Controller.getInstance().getCoreServices();
        }
    }

    /**
     * Returns the cast media type of the item being cast, or -1 if there is none.
     */
    @Override
    public int getRouteId() {
        if (pendingCast != null) {
            return MediaTypePluginRegistry
                    .lookupPluginForItem(pendingCast.getItem()).getSortOrder();
        }
        return -1;
    }

    @Override
    public int getState() {
        // Returns -1 when there is no player or no status yet; otherwise it returns the
        // MediaStatus player state, numbered as set in the constructor.
        if (getMediaPlayer() == null) {
            return -1;
        }
        MediaStatus mediaStatus = getMediaPlayer().getMediaStatus();
        if (mediaStatus == null) {
            return -1;
        }
        return mediaStatus.getPlayerState();
    }

    private void reconnectChannels(Bundle hint) {
        // A hint carrying the app-no-longer-running flag ends the session. Otherwise the player is
        // registered for messages on its namespace, so status and metadata updates reach it. The
        // launch path passes null, which always takes this second branch.
        if ((hint != null)
                && hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
            disconnect();
        } else {
            try {
                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(),
                        mediaPlayer);
            } catch (IOException e) {
                AppLogger.error(TAG_LOG,
                        "Exception while creating media channel ", e);
            } catch (NullPointerException e) {
                AppLogger.error(TAG_LOG,
                        "Something wasn't reinitialized for reconnectChannels");
            }
        }
    }

    @Override
    public String getType() {
        return "chromecast";
    }

    /**
     * Called on resume: route discovery starts again (see startDiscovery).
     */
    @Override
    public void refresh() {
        startDiscovery();
    }

    /**
     * Ends the cast session, e.g. when the account changes.
     */
    @Override
    public void reset() {
        disconnect();
    }

    /**
     * Called when the screen goes away: stops route discovery and drops the context.
     */
    @Override
    public void close() {
        stopDiscovery();
    }
}
