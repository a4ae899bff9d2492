package com.gallavio.android.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;

/**
 * This class is a proxy that is used for all the background playback.
 * It forwards the playback to the actual implementation in the
 * {@link BackgroundMusicPlayerService}, with the exception of all the
 * operations that need to access the controls in the UI ("screen").
 */
public class BackgroundPlayerLink extends FilterableItemPlayer implements BusSubscriber {

	private static final String LOG_TAG = "LinkToBackgroundMediaPlayer";

	/** The service actually playing music. Null until the service is bound */
	private BackgroundMusicPlayerService service;

	/**
	 * Captured by attach() and used when the connection breaks or on quit(), so unbinding always
	 * uses the context that bound.
	 */
	private Activity activity;

	/** True if this linked to the player in the service */
	private boolean linked = false;
	
	/** True if it is expected to play some music when the service is ready */
	private boolean playOnConnect = false;
	
	/**
	 * Tracks whether bindService() succeeded, so unbindService() is only called for a live
	 * binding.
	 */
	private boolean bound = false;

	private Controller controller;
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection connection = new ServiceConnection() {

		/**
		 * Sets up the player in the service and callbacks if it is not playing. If
		 * it is playing it is only linked.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AppLogger.debug(LOG_TAG, "Background service connected");
			// Cast the IBinder and get the service instance
			BackgroundMusicPlayerService.LocalBinder binder = (BackgroundMusicPlayerService.LocalBinder) service;
			// From here on the service is non-null, which makes play(), pausePlayback() and seek()
			// go to the service instead of the fallback.
			BackgroundPlayerLink.this.service = binder.getService();

			// 2: playing
			if (BackgroundPlayerLink.this.service.getPlayerState() == 2) {
				AppLogger.debug(LOG_TAG,"Just connected to the background service and it is playing");
				// Leave the service doing its thing, and follow its player
				linkPlayer();
			} else {
				AppLogger.debug(LOG_TAG,"The background service is not playing and needs to be set up");
				try {
					// Only a service that is not already playing is re-initialized, so
					// reconnecting from a new screen never restarts a track in progress.
					BackgroundPlayerLink.this.service.initializePlayer(controller, refreshablePlugin, playback);

					if (BackgroundPlayerLink.this.listener != null) {
						BackgroundPlayerLink.this.service.setQueryResultProvider(BackgroundPlayerLink.this.listener);
					}

					// Linking must follow initialization: it reads the player state and subscribes
					// to the bus, whose handlers use the service's player.
					linkPlayer();

					// Honors a play() request made before the binding completed; the flag is
					// cleared so a later reconnect does not start playback again.
					if(playOnConnect) {
						BackgroundPlayerLink.this.service.playMusic();
						playOnConnect = false;
					}

				} catch (NullPointerException e) {
					AppLogger.error(LOG_TAG,"Background player not properly initialized");
					// Binding was broken
					unbindFromService(activity);
					// Unlinking after unbinding also drops the bus subscriptions, so no message
					// reaches a half-initialized player.
					unlinkPlayer();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			AppLogger.error(LOG_TAG,"Unexpected disconnection");
			unlinkPlayer();
			// Falls back to the same status the constructor sets, since the service is gone.
			applyStatus(-2);
		}
	};


	public BackgroundPlayerLink(Controller ctrl, SourceContext sc) {
		// The fallback status is -2 until a service reports its own state.
		super(sc,-2,ctrl.getConfiguration());
		controller=ctrl;
		AppLogger.trace(LOG_TAG,"Created LinkToBackgroundMediaPlayer");
	}

	/**
	 * Checks some conditions to determine if the skip (next or previous request) should be
	 * ignored: if no other playlist can be played then the request should be ignored
	 * @return true if no new tracks are available and the request should be ignored
	 */
	private boolean shouldSuppressSkip() {
		// Every link in the chain is checked because the service, its embedded player and its
		// playback can each be missing.
		if (service == null || service.getEmbeddedPlayer() == null || service.getEmbeddedPlayer().getPlayback() == null) {
			// There is no playback, no service or no player so it is not possible to determine if the skip should be suppressed.
			// Go on with a skipping request anyway
			AppLogger.info(LOG_TAG,"Next/previous called, but no background player linked. Carrying on anyway");
			return false;
		}

		// While the service's playback is active, skip requests are swallowed here.
		if (isPlaybackActive()) {
			AppLogger.info(LOG_TAG,"Next/previous called, but no other tracks can be played. Doing nothing");
			return true;
		}
		return false;
	}

	@Override
	public void next() {
		AppLogger.trace(LOG_TAG,"next");

		if (!shouldSuppressSkip()) {
			super.next();
		}
	}

	@Override
	public boolean start() {
		AppLogger.trace(LOG_TAG,"pause");
		boolean res = false;
		if (service != null) {
			// Abandon the audio focus but keep the player ready!
			service.abandonAudioFocus();
			res = service.pauseMusic();
		}
		return res;
	}

	@Override
	public void pause() {
		if (linked) {
			// When linked, the pause state lives in the service, so only its player is refreshed
			// with the current playback.
			service.prepareToPlayMusic(controller, refreshablePlugin, playback);
		} else {
			super.pause();
		}
	}

	@Override
	public void previous() {
		AppLogger.trace(LOG_TAG,"previous");
		if (!shouldSuppressSkip()) {
			super.previous();
		}
	}

	/**
	 * Releases the player in the service.
	 */
	@Override
	public void release() {
		if (service != null) {
			// Only the player is released; the link and binding stay, so a later play() reuses the
			// same service.
			service.releasePlayer();
		}
		// Keep linked
	}

	/**
	 * Requires a bound service. Subscribing here makes onBusMessage() the handler for status and
	 * playback changes instead of handleStatusChange().
	 */
	public void linkPlayer() {
		applyStatus(service.getPlayerState());
		linked = true;
		EventBus.getInstance().subscribe(ItemPlayerStatusChangeMessage.class, this);
		EventBus.getInstance().subscribe(ItemPlayerPlaybackChanged.class, this);
	}
	
	/**
	 * Safe to call without a service; the last known service state is copied so getStatus() keeps
	 * a meaningful value after unbinding.
	 */
	public void unlinkPlayer() {
		EventBus.getInstance().unsubscribe(ItemPlayerStatusChangeMessage.class, this);
		EventBus.getInstance().unsubscribe(ItemPlayerPlaybackChanged.class, this);
		if(service != null) {
			applyStatus(service.getPlayerState());
		} 
		linked = false;
	}

	private void unbindFromService(Context context) {

		try {
			AppLogger.trace(LOG_TAG,"Unbinding from background player");
			if (bound) {
				context.unbindService(connection);
				bound = false;
			}
		} catch (IllegalArgumentException e) {
			AppLogger.error(LOG_TAG,"Error while unbinding, stopping the music at least", e);
			if (service != null) {
				service.pauseMusic();
			}
		}
	}

	@Override
	public boolean isMainThreadRequired() {
		return false;
	}

	@Override
	public int getDelay() {
		// Assumes a bound service with an embedded player; throws NullPointerException otherwise.
		return service.getEmbeddedPlayer().getDelay();
	}

	@Override
	protected Playback.PlaybackMode getPlaybackMode() {
		if (service != null && service.getEmbeddedPlayer() != null) {
			return service.getEmbeddedPlayer().getPlayback().getMode();
		} else {
			return Playback.PlaybackMode.UNDEFINED;
		}
	}
	
	@Override
	public int getStatus() {
		int status;
		// Before binding or after a broken connection the locally stored status is used.
		if(service == null) {
			AppLogger.debug(LOG_TAG,"No background player bound, using fallback status");
			// It has not be mounted yet or it has been broken
			status = super.getStatus();
		} else {
			status = service.getPlayerState();
		}
		return status;
	}

	@Override
	public void setDelay(int count) {
		service.getEmbeddedPlayer().setDelay(count);
	}

	private boolean bindToService(Context context) {
		AppLogger.trace(LOG_TAG,"Binding to background player with playOnConnect=" + playOnConnect);
		// Uses startService() so the service is not destroyed when the activity calls unbindService()
		Intent intent = new Intent(context, BackgroundMusicPlayerService.class);
		// Starting the service before binding keeps it alive past unbindService(), so music
		// continues after the screen goes away.
		context.startService(intent);
		bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class),
				connection,
				Context.BIND_IMPORTANT);
		return bound;
	}

	@Override
	public boolean isAllowedOn(ScreenContext screen) {
		AppLogger.trace(LOG_TAG,"attach");
		activity = screen.getActivity2();
		return bindToService(activity);
	}

	@Override
	public boolean handleScreen(ScreenContext screen) {
		AppLogger.trace(LOG_TAG,"play");
		if (screen == null) {
			AppLogger.info(LOG_TAG,"Screen has been closed, cancelling start of playback");
			return false;
		}
		if (service == null) {
			AppLogger.debug(LOG_TAG,"No background player bound, must bind to it");
			// Store the request and handle it when the player is bound
			playOnConnect = true;
			// The request is deferred: onServiceConnected() starts playback once playOnConnect is
			// set.
			return isAllowedOn(screen);
		}
		AppLogger.debug(LOG_TAG,"Launching playback on bound background player");
		try {
			service.setPlayback(playback);
		} catch (NullPointerException e) {
			AppLogger.error(LOG_TAG,"Background player not properly initialized, setting it up and trying again");
			// Recovers a service whose player was released, for example by stop(), by setting it
			// up again with the current playback.
			service.initializePlayer(controller, refreshablePlugin, playback);
		}
		// A screen closed before unlinked the player: this screen follows it again.
		linkPlayer();

		return service.playMusic();
	}

	@Override
	public void onItemScreenClosed(OpenItemScreen screen) {
		AppLogger.trace(LOG_TAG,"quit");
		// A null screen means nothing to detach, so the binding is left as is.
		if (screen == null) {
			AppLogger.info(LOG_TAG,"No screen specified at quitting");
		} else if (service != null){  
			unbindFromService(activity);
			unlinkPlayer();
		}
	}

	@Override
	public void setListener(SourceQuery itemListener) {
		this.listener = itemListener;
		// Set the listener as well in the player
		if (service != null) {
			service.setQueryResultProvider(itemListener);
		}
	}
	
	@Override
	protected void postStatusChange(ItemPlayerStatusChangeMessage msg) {
		// Linked messages are handled once in onBusMessage(); handling them here too would apply
		// each status change twice.
		if(linked) {
			// Do nothing: it will be handled by onBusMessage()
			AppLogger.debug(LOG_TAG,"Silenced message " + msg);
		}else {
			super.postStatusChange(msg);
		}
	}

	@Override
	public int getOffset() {
		return service.getEmbeddedPlayer().getOffset();
	}

	@Override
	public void seek(Playback.Position action, int itemIndex) {
		if (AppLogger.isLoggable(3)) {
			AppLogger.trace(LOG_TAG, "seek " + action);
		}
		if (service != null && service.getEmbeddedPlayer() != null) {
			service.applyPlaybackAction(action);
		} else {
			super.seek(action, itemIndex);
		}
	}
	
	@Override
	public void onBusMessage(BusMessage message) {
		// Messages arriving before linking or after unlinking are dropped because the service may
		// be null.
		if (!linked) {
			// Nothing mounted, ignore the message
			return;
		}
		if (message instanceof ItemPlayerStatusChangeMessage) {
			ItemPlayerStatusChangeMessage statusChange = (ItemPlayerStatusChangeMessage)message;

			if (AppLogger.isLoggable(2)) {
				AppLogger.debug(LOG_TAG,"Received ItemPlayerStatusChangeMessage, status: " + statusChange.getNewStatus());
			}

			// Only status changes for this source's plugin are applied, so other sources' players
			// do not change this link's state.
			if (refreshablePlugin.equals(statusChange.getRefreshablePlugin())) {

				applyStatus(statusChange.getNewStatus());

				// 0: stopped
				if (statusChange.getNewStatus() == 0) {
					service.hideNotification();
				}
			}
		} else if (message instanceof ItemPlayerPlaybackChanged) {
			ItemPlayerPlaybackChanged playbackChanged = (ItemPlayerPlaybackChanged)message;
			// Update the player with the new playback
			service.setPlayback(playbackChanged.getPlayback());
		}
	}

	@Override
	protected boolean isStoppable() {
		return true;
	}				
}
