/*
 * Keeps one system notification in step with the download transfer: subscribe() takes view states
 * from the transfer controller, remembers the latest non-idle one in pendingState, renders it on
 * the computation scheduler and posts or cancels the notification on the main thread. Rendering
 * picks a NotificationRenderer by the state's subtype, and that renderer fills a fresh base
 * builder with texts, icons, progress and pending intents. Taps and action buttons are broadcast
 * pending intents carrying a TransferViewIntent, while post() feeds intents into the subject the
 * controller was built with. getNotification() builds a notification synchronously from the same
 * remembered state. A dismissal flag, read through DownloadNotificationDismissedReceiver, hides
 * stopped states until a running or validating state clears it.
 */
package com.gallavio.android.widget.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.DownloadNotificationDismissedReceiver;
import com.gallavio.android.receivers.DownloadTransferViewIntentReceiver;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.transfer.DisposableSupplier;
import com.gallavio.client.ui.transfer.DownloadItemHandler;
import com.gallavio.client.ui.transfer.ItemTransferController;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.functional.OptionalValue;
import com.gallavio.transfer.ChangeSettingsIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.GetStorageIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferItemInfo;
import com.gallavio.transfer.TransferState;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Displays and manages the notification managing the
 * progress of a media transfer.
 *
 */
public class TransferNotificationManager implements DisposableSupplier {

	private final Context context;
	private final Configuration configuration;
	private final NotificationManager notificationManager;
	private final ItemTransferController eventSource;
	/**
	 * Being a PublishSubject, it does not replay, so an intent posted while nothing is subscribed
	 * is dropped.
	 */
	private final PublishSubject<TransferViewIntent> intentSubject = PublishSubject.create();


	private static TransferNotificationManager instance;

	/**
	 * Created lazily on the first call; later calls return the same instance and ignore their
	 * arguments, so the first context and configuration are kept.
	 */
	public static TransferNotificationManager getInstance(Context context, Configuration configuration) {
		if (instance == null) {
			instance = new TransferNotificationManager(context, configuration);
		}
		return instance;
	}

	/**
	 * Empty before the first state, after an idle state and after a cancel; written on the
	 * computation scheduler and the main thread, read by getNotification() on the caller's thread.
	 */
	private OptionalValue<TransferViewState> pendingState = OptionalValue.empty();

	private TransferNotificationManager(Context context, Configuration configuration) {
		this.context = context;
		this.configuration = configuration;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The controller receives this manager's intent stream, so posted intents reach it, and
		// its view states come back through getObservable() in subscribe().
		this.eventSource = TransferComponentFactory.createDownloadHandler(context, eventStream());
	}

	/**
	 * Builds the notification from the pending state when one exists and rendering succeeds.
	 * Otherwise it falls back to rendering an idle status, and to the base notification when that
	 * renders nothing (idle, or a credential check pending).
	 */
	public Notification getNotification() {
		if (pendingState.isPresent()) {
			OptionalValue<Notification> result = buildNotification(pendingState.get());
			if (result.isPresent()) {
				return result.get();
			}
		}
		TransferState<TransferItemInfo> idle = TransferState.Factory.idle();
		DownloadItemHandler handler = new DownloadItemHandler(Controller.getInstance().getCoreServices());
		TransferViewState downloadItem = handler.toViewState(idle);
		OptionalValue<Notification> result = buildNotification(downloadItem);
		if (result.isPresent()) {
			return result.get();
		}
		// The service asks before the first transfer state arrives, and a foreground service needs
		// a notification: the base one with the app icon.
		return buildBaseBuilder().setSmallIcon(R.drawable.ic_logo_notify).build();
	}

	public Observable<TransferViewIntent> eventStream() {
		// Returned as Observable so callers can only subscribe; emitting goes through post().
		return intentSubject;
	}

	private OptionalValue<Notification> buildNotification(TransferViewState state) {
		// While a credential check is pending nothing is rendered, and the empty result makes
		// showOrCancel cancel the notification.
		if (configuration.isCredCheckPending()) {
			return OptionalValue.empty();
		}
		NotificationRenderer renderer = rendererFor(state);
		// A new base builder per call keeps texts, progress and actions of an earlier render out
		// of this one; addAction appends, so reusing a builder would stack buttons.
		NotificationBuilderWrapper builder = NotificationBuilderWrapper.of(buildBaseBuilder());
		Notification rendered = renderer.render(state, builder);
		return OptionalValue.of(rendered);
	}

	public void post(TransferViewIntent intent) {
		// Delivered synchronously on the calling thread to the subscribers of eventStream().
		intentSubject.onNext(intent);
	}

	private void showOrCancel(OptionalValue<Notification> notification) {
		if (notification.isPresent()) {
			// The same fixed id is used for notify and cancel, so each render replaces the single
			// transfer notification in place and cancel removes it.
			notificationManager.notify(4587775, notification.get());
		} else {
			// Clearing the state here makes getNotification() fall back to the idle path instead
			// of rebuilding what was just cancelled.
			pendingState = OptionalValue.empty();
			notificationManager.cancel(4587775);
		}
	}

	private NotificationCompat.Builder buildBaseBuilder() {
		AndroidLocalization localization = new AndroidLocalization(context);
		NotificationCompat.Builder builder =
			new NotificationCompat.Builder(context,
				ChannelIdProvider.create(context, localization)
					.getChannelId(ChannelIdProvider.Channel.DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL));
		builder.setColor(context.getResources().getColor(R.color.notification_background_color));
		builder.setShowWhen(false);
		// -1 is NotificationCompat.PRIORITY_LOW; on channel-based platforms the channel's
		// importance applies instead.
		builder.setPriority(-1);
		return builder;
	}

	private PendingIntent transferViewPendingIntent(TransferViewIntent intent) {
		Intent broadcastIntent = new Intent(context.getApplicationContext(), DownloadTransferViewIntentReceiver.class);
		broadcastIntent.putExtra("EXTRA_VIEW_INTENT", intent);
		// Every pending intent here uses request code 0 and the system matches pending intents
		// without comparing extras, so FLAG_UPDATE_CURRENT rewrites the EXTRA_VIEW_INTENT of any
		// earlier one for this receiver; each renderer attaches at most one such intent.
		return PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent dismissPendingIntent() {
		Intent broadcastIntent = new Intent(context.getApplicationContext(), DownloadNotificationDismissedReceiver.class);
		// Set as the delete intent of the stopped states, so swiping the notification away reaches
		// the receiver whose flag isDismissed() reads.
		return PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent openAppPendingIntent() {
		StartApplicationIntentReceiver.StartApplicationIntentBuilder builder = StartApplicationIntentReceiver.createBuilder();
		// Most renderers use this broadcast to StartApplicationIntentReceiver, aimed at the
		// highlight widget, as the content tap.
		builder.setWidgetId(MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
		Intent intent = builder.build(context.getApplicationContext());
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent retryPendingIntent() {
		return transferViewPendingIntent(RetryIntent.INSTANCE);
	}

	private String retryLabel() {
		return AndroidLocalization.create(context).lookup("native_notification_action_retry");
	}

	private PendingIntent forcePlayPendingIntent() {
		return transferViewPendingIntent(ForcePlayIntent.INSTANCE);
	}

	private String resumeLabel() {
		return AndroidLocalization.create(context).lookup("native_notification_action_resume");
	}

	private PendingIntent playPendingIntent() {
		return transferViewPendingIntent(PlayIntent.INSTANCE);
	}

	private PendingIntent getStoragePendingIntent() {
		return transferViewPendingIntent(GetStorageIntent.INSTANCE);
	}

	private PendingIntent changeSettingsPendingIntent() {
		return transferViewPendingIntent(ChangeSettingsIntent.INSTANCE);
	}

	private PendingIntent pausePendingIntent() {
		return transferViewPendingIntent(PauseIntent.INSTANCE);
	}

	private String pauseLabel() {
		return AndroidLocalization.create(context).lookup("native_notification_action_pause");
	}

	private boolean isDismissed() {
		return DownloadNotificationDismissedReceiver.isDismissed();
	}

	private void clearDismissed() {
		DownloadNotificationDismissedReceiver.resetDismissed();
	}

	/**
	 * Maps each view state subtype to its renderer by instanceof, and a subtype not listed yields
	 * null. The renderer names do not follow the state names (Running uses StartingRenderer,
	 * Validating uses PausedRenderer), so go by this table.
	 */
	private NotificationRenderer rendererFor(TransferViewState state) {
		if (state instanceof TransferViewState.Idle) {
			return new EmptyRenderer();
		} else if (state instanceof TransferViewState.Pending) {
			return new ProgressRenderer();
		} else if (state instanceof TransferViewState.Running) {
			return new StartingRenderer();
		} else if (state instanceof TransferViewState.Validating) {
			return new PausedRenderer();
		} else if (state instanceof TransferViewState.Failed) {
			return new RetryRenderer();
		} else if (state instanceof TransferViewState.NoConnection) {
			return new ReadyRenderer();
		} else if (state instanceof TransferViewState.Roaming) {
			return new ChangeSettingsErrorRenderer();
		} else if (state instanceof TransferViewState.NeedWifi) {
			return new ChangeSettingsRenderer();
		} else if (state instanceof TransferViewState.NeedStorage) {
			return new StorageRenderer();
		} else if (state instanceof TransferViewState.Paused) {
			return new PlayRenderer();
		} else if (state instanceof TransferViewState.AutoPaused) {
			return new ForcePlayRenderer();
		}
		return null;
	}

	@Override
	public Disposable subscribe() {
		// Only the last state in each window of 500 DisposableSupplier.timeUnit units passes, so
		// rapid progress updates cause at most one render per window.
		return eventSource.getObservable()
				.throttleLast(500L, DisposableSupplier.timeUnit)
				.observeOn(Schedulers.computation())
				.doOnNext(transferState -> {
					// Idle forgets the remembered state, so getNotification() then renders idle
					// rather than the last active state.
					if (transferState instanceof TransferViewState.Idle) {
						pendingState = OptionalValue.empty();
					} else {
						pendingState = OptionalValue.of(transferState);
					}
				})
				.map(this::buildNotification)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showOrCancel, DisposableUtils.LOG_ERROR);
	}


	/**
	 * Renders one TransferViewState subtype into a Notification. It may return null to mean "show
	 * nothing".
	 */
	private interface NotificationRenderer<T extends TransferViewState> {

		/**
		 * buildNotification calls this on a raw-typed renderer, so the cast to the declared state
		 * type depends on rendererFor pairing each subtype with the matching renderer.
		 */
		Notification render(T state, NotificationBuilderWrapper builder);

	}

	private class EmptyRenderer implements NotificationRenderer<TransferViewState.Idle> {

		EmptyRenderer() {}

		@Override
		public Notification render(TransferViewState.Idle state, NotificationBuilderWrapper builder) {
			return null;
		}
	}

	private class ProgressRenderer implements NotificationRenderer<TransferViewState.Pending> {

		ProgressRenderer() {}

		@Override
		public Notification render(TransferViewState.Pending state, NotificationBuilderWrapper builder) {
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getDetails());
			builder.setIndeterminateProgress();
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			// Not ongoing, so it can be swiped away, but with no delete intent that swipe does not
			// set the dismissed flag.
			builder.setOngoing(false);
			builder.setContentIntent(openAppPendingIntent());
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_pause,
					pauseLabel(),
					pausePendingIntent()
				)
			);
			return builder.build();
		}
	}

	private class StartingRenderer implements NotificationRenderer<TransferViewState.Running> {

		StartingRenderer() {}

		@Override
		public Notification render(TransferViewState.Running state, NotificationBuilderWrapper builder) {
			// Clearing the flag once a transfer runs lets the stopped-state notifications show
			// again after an earlier swipe.
			clearDismissed();
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getDetails());
			// The only determinate bar of all renderers, taken from the running state's Progress.
			builder.setProgress(state.getProgress());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			// Ongoing keeps the notification from being swiped away while the transfer runs.
			builder.setOngoing(true);
			builder.setContentIntent(openAppPendingIntent());
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_pause,
					pauseLabel(),
					pausePendingIntent()
				)
			);
			return builder.build();
		}
	}

	private class PausedRenderer implements NotificationRenderer<TransferViewState.Validating> {

		PausedRenderer() {}

		@Override
		public Notification render(TransferViewState.Validating state, NotificationBuilderWrapper builder) {
			// Like Running, it clears the flag and stays ongoing, but with an indeterminate bar.
			clearDismissed();
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getDetails());
			builder.setIndeterminateProgress();
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(true);
			builder.setContentIntent(openAppPendingIntent());
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_pause,
					pauseLabel(),
					pausePendingIntent()
				)
			);
			return builder.build();
		}
	}

	private class ReadyRenderer implements NotificationRenderer<TransferViewState.NoConnection> {

		ReadyRenderer() {}

		@Override
		public Notification render(TransferViewState.NoConnection state, NotificationBuilderWrapper builder) {
			// A swiped-away notification stays hidden, returning null until a running or
			// validating state clears the flag.
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			// Stopped states put the subtitle in the content text and the details in the sub text.
			builder.setContentText(state.getSubtitle());
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			builder.setContentIntent(openAppPendingIntent());
			// The delete intent records a swipe, which then suppresses this and the other stopped
			// states.
			builder.setDeleteIntent(dismissPendingIntent());
			return builder.build();
		}
	}

	private class ChangeSettingsErrorRenderer implements NotificationRenderer<TransferViewState.Roaming> {

		ChangeSettingsErrorRenderer() {}

		@Override
		public Notification render(TransferViewState.Roaming state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getSubtitle());
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			// Tapping sends ChangeSettingsIntent instead of opening the app.
			builder.setContentIntent(changeSettingsPendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			return builder.build();
		}
	}

	private class ChangeSettingsRenderer implements NotificationRenderer<TransferViewState.NeedWifi> {

		ChangeSettingsRenderer() {}

		@Override
		public Notification render(TransferViewState.NeedWifi state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getSubtitle());
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			// Same layout and change-settings tap as the roaming renderer, for the need-wifi
			// state.
			builder.setContentIntent(changeSettingsPendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			return builder.build();
		}
	}

	private class StorageRenderer implements NotificationRenderer<TransferViewState.NeedStorage> {

		StorageRenderer() {}

		@Override
		public Notification render(TransferViewState.NeedStorage state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText(state.getSubtitle());
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			// Tapping sends GetStorageIntent to the transfer view receiver.
			builder.setContentIntent(getStoragePendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			return builder.build();
		}
	}

	private class PlayRenderer implements NotificationRenderer<TransferViewState.Paused> {

		PlayRenderer() {}

		@Override
		public Notification render(TransferViewState.Paused state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText("");
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			builder.setContentIntent(openAppPendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			// The resume button sends PlayIntent.
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_resume,
					resumeLabel(),
					playPendingIntent()
				)
			);
			return builder.build();
		}
	}

	private class ForcePlayRenderer implements NotificationRenderer<TransferViewState.AutoPaused> {

		ForcePlayRenderer() {}

		@Override
		public Notification render(TransferViewState.AutoPaused state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText("");
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			builder.setContentIntent(openAppPendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			// Same resume label and icon as Paused, but the button sends ForcePlayIntent instead
			// of PlayIntent.
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_resume,
					resumeLabel(),
					forcePlayPendingIntent()
				)
			);
			return builder.build();
		}
	}

	private class RetryRenderer implements NotificationRenderer<TransferViewState.Failed> {

		RetryRenderer() {}

		@Override
		public Notification render(TransferViewState.Failed state, NotificationBuilderWrapper builder) {
			if (isDismissed()) {
				return null;
			}
			builder.setContentTitle(state.getTitle());
			builder.setContentText("");
			builder.setSubText(state.getDetails());
			builder.setSmallIcon(R.drawable.ic_logo_notify);
			builder.setLargeIconFromPath(state.getThumbnailPath());
			builder.setOngoing(false);
			builder.setContentIntent(openAppPendingIntent());
			builder.setDeleteIntent(dismissPendingIntent());
			// A failed transfer offers a retry button that sends RetryIntent.
			builder.addAction(
				new NotificationCompat.Action(
					R.drawable.transfer_notification_retry,
					retryLabel(),
					retryPendingIntent()
				)
			);
			return builder.build();
		}
	}
}
