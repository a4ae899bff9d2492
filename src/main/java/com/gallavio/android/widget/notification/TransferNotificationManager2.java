/*
 * Keeps one system notification in step with the state of upload transfers. subscribe() takes
 * TransferViewState values from an upload coordinator, caches the latest non-idle one, and picks a
 * renderer by subtype on a computation thread. It then posts or cancels the notification on the
 * main thread. Renderers fill a preconfigured builder with text, progress, icon and actions whose
 * PendingIntents broadcast TransferViewIntent values to UploadTransferViewIntentReceiver. A static
 * dismissed flag on UploadNotificationDismissedReceiver hides most waiting or error notifications
 * until a running or validating state resets it.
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
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.android.receivers.UploadNotificationDismissedReceiver;
import com.gallavio.android.receivers.UploadTransferViewIntentReceiver;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.transfer.DisposableSupplier;
import com.gallavio.client.ui.transfer.ItemTransferCoordinator;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.client.ui.transfer.UploadItemHandler;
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

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import app.messages.MessageResolver;
import io.reactivex.subjects.PublishSubject;

/**
 * As a DisposableSupplier it starts work only when subscribe() is called, and the caller owns the
 * returned Disposable that stops the notification updates.
 */
public class TransferNotificationManager2 implements DisposableSupplier {

    private final NotificationManager notificationManager;
    /**
     * Coordinator that emits the transfer view states; it is built from this instance's own intent
     * subject, so user actions flow back into it.
     */
    private final ItemTransferCoordinator viewStateSource;
    private final Configuration configuration;
    /**
     * Latest non-idle state seen by the subscription, or empty after an Idle state;
     * getNotification reads it to render without waiting for the stream.
     */
    private OptionalValue<TransferViewState> viewState = OptionalValue.empty();
    /**
     * Shared instance created by the first getInstance call.
     */
    private static TransferNotificationManager2 instance;
    private final Context context;
    /**
     * Relays TransferViewIntent values from publishTransferViewIntent to the coordinator; it has
     * no replay, so values published while nothing is subscribed are lost.
     */
    private final PublishSubject<TransferViewIntent> intentSubject = PublishSubject.create();


    private TransferNotificationManager2(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Field initializers run before this body, so intentSubject already exists when its
        // Observable is handed to the coordinator.
        viewStateSource = TransferComponentFactory.createUploadCoordinator(context, observeTransferViewIntents());
    }

    /**
     * Only the first call's context and configuration are kept; later calls return the same
     * instance and ignore their arguments.
     */
    public static TransferNotificationManager2 getInstance(Context context, Configuration configuration) {
        if (instance == null) {
            instance = new TransferNotificationManager2(context, configuration);
        }
        return instance;
    }

    @Override
    public Disposable subscribe() {
        // throttleLast emits only the newest state in each 500-unit window (unit from
        // DisposableSupplier.timeUnit), so a burst of progress updates yields one notification
        // refresh. Building happens on the computation scheduler and posting on the main thread.
        // An exception from rendererFor reaches LOG_ERROR, which ends this subscription.
        return viewStateSource.getObservable()
                .throttleLast(500L, DisposableSupplier.timeUnit)
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .doOnNext(state -> {
                    // Idle clears the cache so that getNotification falls back to its own idle
                    // rendering instead of showing a stale state.
                    if (state instanceof TransferViewState.Idle) {
                        viewState = OptionalValue.empty();
                    } else {
                        viewState = OptionalValue.of(state);
                    }
                })
                .map(this::buildNotificationIfVisible)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateNotification, DisposableUtils.LOG_ERROR);
    }

    /**
     * An empty value means nothing should be shown, so the notification is removed instead of left
     * in its last form.
     */
    private void updateNotification(OptionalValue<Notification> notif) {
        if (notif.isPresent()) {
            // A single fixed id is used, so each post replaces the previous upload notification
            // rather than adding another.
            notificationManager.notify(987450, notif.get());
        } else {
            notificationManager.cancel(987450);
        }
    }

    /**
     * Returns a notification synchronously: from the cached state if it renders one, otherwise
     * from an idle state built here, and never null.
     */
    public android.app.Notification getNotification() {
        if (viewState.isPresent()) {
            OptionalValue<android.app.Notification> notification = renderNotification(viewState.get());
            if (notification.isPresent()) {
                return notification.get();
            }
        }
        // Builds an idle TransferState and converts it through a fresh UploadItemHandler, so the
        // fallback goes through the same rendererFor path as live states.
        TransferState<TransferItemInfo> status = TransferState.Factory.idle();
        UploadItemHandler handler = new UploadItemHandler(Controller.getInstance().getCoreServices());
        OptionalValue<android.app.Notification> notification = renderNotification(handler.toViewState(status));
        if (notification.isPresent()) {
            return notification.get();
        }
        // The idle state renders nothing, and a foreground service needs a notification: the base
        // one with the app icon.
        return createNotificationBuilder().setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify).build();
    }

    /**
     * While configuration reports a pending credential check, every state maps to empty and the
     * notification is cancelled. doOnNext has already updated the cached state, so getNotification
     * is unaffected by this check.
     */
    private OptionalValue<android.app.Notification> buildNotificationIfVisible(TransferViewState viewState) {
        if (configuration.isCredCheckPending()) {
            return OptionalValue.empty();
        } else {
            return renderNotification(viewState);
        }
    }

    /**
     * Each call uses a newly created builder, so settings from one render never leak into the
     * next; whatever the renderer returns is wrapped as the result.
     */
    private OptionalValue<android.app.Notification> renderNotification(TransferViewState viewState) {
        NotificationRenderer renderer = rendererFor(viewState);
        NotificationBuilderWrapper builder = NotificationBuilderWrapper.of(createNotificationBuilder());
        // rendererFor picks the renderer by the same subtype test as its generic parameter, so
        // this raw-typed call always gets the state type the renderer expects.
        android.app.Notification notif = renderer.render(viewState, builder);
        return OptionalValue.of(notif);
    }

    /**
     * Base builder shared by all renderers and by the plain fallback in getNotification: upload
     * transfer channel, brand color, no timestamp and low priority.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ChannelIdProvider.create(context, new AndroidLocalization(context))
                        .getChannelId(ChannelIdProvider.Channel.UPLOAD_TRANSFER_NOTIFICATION_CHANNEL));
        // Resources.getColor without a theme argument resolves the color from the context's
        // resources.
        builder.setColor(context.getResources().getColor(bd.com.robi.mydrive.R.color.notification_background_color));
        builder.setShowWhen(false);
        // -1 is the value of NotificationCompat.PRIORITY_LOW, which affects ordering and alerting
        // on systems that still use per-notification priority.
        builder.setPriority(-1);
        return builder;
    }

    /**
     * Maps each TransferViewState subtype to one renderer; the renderer names do not follow the
     * state names, so check the generic parameter of each class for the state it handles.
     */
    private NotificationRenderer rendererFor(TransferViewState viewState) {
        if (viewState instanceof TransferViewState.Idle) {
            return new ResumeRenderer();
        } else if (viewState instanceof TransferViewState.Pending) {
            return new PlayPausedRenderer();
        } else if (viewState instanceof TransferViewState.Running) {
            return new PausedRenderer();
        } else if (viewState instanceof TransferViewState.Validating) {
            return new ReadyRenderer();
        } else if (viewState instanceof TransferViewState.Failed) {
            return new RetryRenderer();
        } else if (viewState instanceof TransferViewState.NoConnection) {
            return new ProgressRenderer();
        } else if (viewState instanceof TransferViewState.Roaming) {
            return new SettingsRenderer();
        } else if (viewState instanceof TransferViewState.NeedWifi) {
            return new ChangeSettingsRenderer();
        } else if (viewState instanceof TransferViewState.NeedStorage) {
            return new StorageRenderer();
        } else if (viewState instanceof TransferViewState.NeedStorageNoUpgrade) {
            return new ErrorRenderer();
        } else if (viewState instanceof TransferViewState.Paused) {
            return new PlayRenderer();
        } else if (viewState instanceof TransferViewState.AutoPaused) {
            return new HiddenRenderer();
        } else if (viewState instanceof TransferViewState.TermsAndConditionsNotAccepted) {
            return new CancelledRenderer();
        } else if (viewState instanceof TransferViewState.MandatoryEmailNotSet) {
            return new CompletedRenderer();
        } else {
            // A state subtype added without a branch here fails at runtime on the first emission,
            // which terminates the subscription in subscribe().
            throw new IllegalArgumentException("Can't find renderer for viewState: " + viewState);
        }
    }

    /**
     * Every action button and tappable notification that sends a transfer command goes through
     * here: an explicit broadcast to UploadTransferViewIntentReceiver carrying the command under
     * EXTRA_VIEW_INTENT.
     */
    private PendingIntent createTransferViewIntent(TransferViewIntent intention) {
        Intent intent = new Intent(context.getApplicationContext(),
                UploadTransferViewIntentReceiver.class);
        intent.putExtra("EXTRA_VIEW_INTENT", intention);
        // Request code 0 with FLAG_UPDATE_CURRENT makes the system reuse a matching existing
        // PendingIntent and overwrite its extras rather than create a new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used as the delete intent, fired when the user swipes the notification away. It is sent to
     * the receiver whose static flag isDismissed reads.
     */
    private PendingIntent createDismissIntent() {
        Intent intent =
                new Intent(context.getApplicationContext(), UploadNotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tapping the notification in most states opens the app on the highlight widget through
     * StartApplicationIntentReceiver.
     */
    private PendingIntent createStartAppIntent() {
        StartApplicationIntentReceiver.StartApplicationIntentBuilder builder =
                StartApplicationIntentReceiver.createBuilder();
        builder.setWidgetId(MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        Intent intent = builder.build(context.getApplicationContext());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Entry point for transfer commands, for example from the broadcast receivers; each value goes
     * straight to the coordinator's intent stream.
     */
    public void publishTransferViewIntent(TransferViewIntent intent) {
        intentSubject.onNext(intent);
    }

    public Observable<TransferViewIntent> observeTransferViewIntents() {
        return intentSubject;
    }

    /**
     * Each label is looked up afresh from the localization resources on every render, so it
     * follows the current locale.
     */
    private String getRetryLabel() {
        MessageResolver loc = AndroidLocalization.create(context);
        return loc.lookup("native_notification_action_retry");
    }

    private String getResumeLabel() {
        MessageResolver loc = AndroidLocalization.create(context);
        return loc.lookup("native_notification_action_resume");
    }

    private String getPauseLabel() {
        MessageResolver loc = AndroidLocalization.create(context);
        return loc.lookup("native_notification_action_pause");
    }

    /**
     * Reset only by the Running and Validating renderers, so a new active transfer makes waiting
     * and error notifications visible again after a dismissal.
     */
    private void clearDismissed() {
        UploadNotificationDismissedReceiver.resetDismissed();
    }

    /**
     * Checked by every renderer except those for Idle, Pending, Running and Validating; when set,
     * they return null instead of a notification.
     */
    private boolean isDismissed() {
        return UploadNotificationDismissedReceiver.isDismissed();
    }

    /**
     * The storage, settings, force-play, pause, play and retry helpers differ only in the command
     * singleton passed to createTransferViewIntent.
     */
    private PendingIntent createGetStorageIntent() {
        return createTransferViewIntent(GetStorageIntent.INSTANCE);
    }

    private PendingIntent createChangeSettingsIntent() {
        return createTransferViewIntent(ChangeSettingsIntent.INSTANCE);
    }

    private PendingIntent createForcePlayIntent() {
        return createTransferViewIntent(ForcePlayIntent.INSTANCE);
    }

    private PendingIntent createPauseIntent() {
        return createTransferViewIntent(PauseIntent.INSTANCE);
    }

    private PendingIntent createPlayIntent() {
        return createTransferViewIntent(PlayIntent.INSTANCE);
    }

    private PendingIntent createRetryIntent() {
        return createTransferViewIntent(RetryIntent.INSTANCE);
    }

    /**
     * Strategy for one TransferViewState subtype; it writes into the supplied builder and returns
     * the built notification, or null when nothing should be shown.
     */
    private interface NotificationRenderer<T extends TransferViewState> {
        android.app.Notification render(T viewState, NotificationBuilderWrapper builder);
    }

    /**
     * Handles Idle: it fills nothing and returns null.
     */
    private class ResumeRenderer implements NotificationRenderer<TransferViewState.Idle> {

        @Override
        public android.app.Notification render(TransferViewState.Idle viewState, NotificationBuilderWrapper builder) {
            // No notification while idle
            return null;
        }
    }

    /**
     * Handles Pending: it shows an indeterminate progress bar and offers a pause action, and it
     * ignores the dismissed flag.
     */
    private class PlayPausedRenderer implements NotificationRenderer<TransferViewState.Pending> {

        @Override
        public android.app.Notification render(TransferViewState.Pending viewState, NotificationBuilderWrapper builder) {
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            // Not ongoing, so the user can swipe it away. No delete intent is set, so swiping here
            // does not set the dismissed flag.
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_pause, getPauseLabel(), createPauseIntent()));
            return builder.build();
        }
    }

    /**
     * Handles Running, the only renderer that shows determinate progress from the state.
     */
    private class PausedRenderer implements NotificationRenderer<TransferViewState.Running> {

        @Override
        public android.app.Notification render(TransferViewState.Running viewState, NotificationBuilderWrapper builder) {
            // Cleared first so that any later waiting or error state is shown even if an earlier
            // one was swiped away.
            clearDismissed();
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setProgress(viewState.getProgress());
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            // Ongoing, so the user cannot swipe it away while the upload runs.
            builder.setOngoing(true);
            builder.setContentIntent(createStartAppIntent());
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_pause, getPauseLabel(), createPauseIntent()));
            return builder.build();
        }
    }

    /**
     * Handles Validating: the same layout as Running but with indeterminate progress, since no
     * progress value is read from this state.
     */
    private class ReadyRenderer implements NotificationRenderer<TransferViewState.Validating> {

        @Override
        public android.app.Notification render(TransferViewState.Validating viewState, NotificationBuilderWrapper builder) {
            // Also resets the dismissed flag, for the same reason as in the Running renderer.
            clearDismissed();
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(true);
            builder.setContentIntent(createStartAppIntent());
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_pause, getPauseLabel(), createPauseIntent()));
            return builder.build();
        }
    }

    /**
     * Handles Failed: it offers a retry action and respects the dismissed flag.
     */
    private class RetryRenderer implements NotificationRenderer<TransferViewState.Failed> {

        @Override
        public android.app.Notification render(TransferViewState.Failed viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            // The subtitle is forced empty here and in the Terms, MandatoryEmail, AutoPaused and
            // Paused renderers; the other waiting renderers show the state's subtitle.
            builder.setSubText("");
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            // Swiping triggers the dismiss broadcast, after which the waiting and error renderers
            // return null until a Running or Validating state clears the flag.
            builder.setDeleteIntent(createDismissIntent());
            // The retry button sends RetryIntent through UploadTransferViewIntentReceiver.
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_retry, getRetryLabel(), createRetryIntent()));
            return builder.build();
        }
    }

    /**
     * Handles MandatoryEmailNotSet: a dismissible message with no action button, opening the app
     * when tapped.
     */
    private class CompletedRenderer implements NotificationRenderer<TransferViewState.MandatoryEmailNotSet> {

        @Override
        public android.app.Notification render(TransferViewState.MandatoryEmailNotSet viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText("");
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles TermsAndConditionsNotAccepted, with the same layout as the MandatoryEmailNotSet case
     * and no action button.
     */
    private class CancelledRenderer implements NotificationRenderer<TransferViewState.TermsAndConditionsNotAccepted> {

        @Override
        public android.app.Notification render(TransferViewState.TermsAndConditionsNotAccepted viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText("");
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles AutoPaused: it shows a resume button.
     */
    private class HiddenRenderer implements NotificationRenderer<TransferViewState.AutoPaused> {
        @Override
        public android.app.Notification render(TransferViewState.AutoPaused viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText("");
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            // Resume here sends ForcePlayIntent, whereas the Paused renderer sends PlayIntent
            // under the same label and icon.
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_resume, getResumeLabel(), createForcePlayIntent()));
            return builder.build();
        }
    }

    /**
     * Handles Paused, which the user paused; resume sends a plain PlayIntent.
     */
    private class PlayRenderer implements NotificationRenderer<TransferViewState.Paused> {
        @Override
        public android.app.Notification render(TransferViewState.Paused viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText("");
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            builder.addAction(new NotificationCompat.Action(R.drawable.upload_action_resume, getResumeLabel(), createPlayIntent()));
            return builder.build();
        }
    }

    /**
     * Handles NeedStorageNoUpgrade: it keeps the subtitle and opens the app, with no storage
     * action.
     */
    private class ErrorRenderer implements NotificationRenderer<TransferViewState.NeedStorageNoUpgrade> {

        @Override
        public android.app.Notification render(TransferViewState.NeedStorageNoUpgrade viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles NeedStorage, where tapping the notification sends a storage command rather than
     * opening the app.
     */
    private class StorageRenderer implements NotificationRenderer<TransferViewState.NeedStorage> {

        @Override
        public android.app.Notification render(TransferViewState.NeedStorage viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            // The content intent is GetStorageIntent, so the tap goes to
            // UploadTransferViewIntentReceiver instead of StartApplicationIntentReceiver.
            builder.setContentIntent(createGetStorageIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles NeedWifi; tapping sends ChangeSettingsIntent instead of opening the app.
     */
    private class ChangeSettingsRenderer implements NotificationRenderer<TransferViewState.NeedWifi> {

        @Override
        public android.app.Notification render(TransferViewState.NeedWifi viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            // The Roaming renderer uses the same settings command, so both network conditions lead
            // to the same target.
            builder.setContentIntent(createChangeSettingsIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles Roaming, identical to the NeedWifi case apart from the state type.
     */
    private class SettingsRenderer implements NotificationRenderer<TransferViewState.Roaming> {
        @Override
        public android.app.Notification render(TransferViewState.Roaming viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createChangeSettingsIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }

    /**
     * Handles NoConnection: it shows the state's text with indeterminate progress, can be swiped
     * away, and opens the app when tapped.
     */
    private class ProgressRenderer implements NotificationRenderer<TransferViewState.NoConnection> {

        @Override
        public android.app.Notification render(TransferViewState.NoConnection viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            builder.setContentTitle(viewState.getTitle());
            builder.setSubText(viewState.getSubtitle());
            builder.setIndeterminateProgress();
            builder.setSmallIcon(bd.com.robi.mydrive.R.drawable.ic_logo_notify);
            builder.setContentText(viewState.getDetails());
            builder.setOngoing(false);
            builder.setContentIntent(createStartAppIntent());
            builder.setDeleteIntent(createDismissIntent());
            return builder.build();
        }
    }


}
