/*
 * Statically wires the upload and download transfer pipeline from shared singletons. Triggers
 * (TransferService2) watch network status, configured and roaming constraints, control status, the
 * credential check, battery status and forced flags, together with a pending repository and a
 * startable scheduler. Engines (TransferRunner) turn pending items into transfers through the
 * converters. Each converter asks this class for an interrupt Maybe made by a TransferStartGate
 * from similar streams. The upload side reads control status and forced uploads through
 * controlRepository and forcedUploadStore. The download side uses TransferControlStore and
 * ForcedDownloadSettings.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.account.QuotaNotifier;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.transfer.adapter.TransferStatusObserver;
import com.gallavio.client.ui.transfer.DownloadItemHandler;
import com.gallavio.client.ui.transfer.ItemTransferController;
import com.gallavio.client.ui.transfer.ItemTransferCoordinator;
import com.gallavio.client.ui.transfer.StorageIntentHandler;
import com.gallavio.client.ui.transfer.ThumbnailInfoSource;
import com.gallavio.client.ui.transfer.TransferIntentHandler;
import com.gallavio.client.ui.transfer.UploadItemHandler;
import com.gallavio.dal.ForcedDownloadSettings;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.transfer.ForcedUploadStore;
import com.gallavio.transfer.NetworkWakeupListener;
import com.gallavio.transfer.PendingTransfer;
import com.gallavio.transfer.Scheduler;
import com.gallavio.transfer.Startable;
import com.gallavio.transfer.TransferControlRepository;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferEventBus;
import com.gallavio.transfer.TransferRunner;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.transfer.TransferService2;
import com.gallavio.transfer.TransferStartGate;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.pending.TransferControlStore;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.rx.RxSchedulers;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.messages.MessageResolver;
import app.network.constraint.ConfigNetworkConstraintProvider;
import app.network.constraint.RoamingConstraintProvider;
import app.di.ServiceFactory;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import kotlin.jvm.functions.Function0;

public class TransferComponentFactory {
    /**
     * Matches the upload trigger slot for slot, except control comes from TransferControlStore,
     * the forced flag from ForcedDownloadSettings, and the remaining-space slot is null.
     */
    public static TransferService2 createDownloadTrigger(Context context,
                                                         Startable downloadScheduler,
                                                         NetworkWakeupListener networkWakeupListener) {

        return new TransferService2(
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                PendingDownloadRepository.getInstance(context),
                downloadScheduler,
                networkWakeupListener,
                TransferControlStore.getInstance().observe(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                ForcedDownloadSettings.getInstance().observeForcedDownload(),
                null,
                "DownloadTrigger"
        );
    }

    /**
     * Upload trigger: like the download one, but it also passes the quota's remaining-space stream
     * and reads control and forced state from the upload stores.
     */
    public static TransferService2 createUploadTrigger(Context context,
                                                    Startable uploadScheduler,
                                                    NetworkWakeupListener networkWakeupListener) {

        return new TransferService2(
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                PendingUploadRepository.getInstance(context),
                uploadScheduler,
                networkWakeupListener,
                controlRepository().observeControlStatus(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                forcedUploadStore().observeForcedUpload(),
                QuotaNotifier.getInstance().observeRemainingSpace(),
                "UploadTrigger"
        );
    }

    /**
     * The engine pairs the download converter with the pending download repository, the network
     * observer, the configured constraints and the given scheduler.
     */
    public static TransferRunner createDownloadEngine(
            Controller controller,
            Context context,
            Scheduler downloadScheduler) {

        return new TransferRunner<>(new DownloadItemConverter(controller),
                PendingDownloadRepository.getInstance(context),
                NetworkStatusObserver.getInstance(),
                ConfigNetworkConstraintProvider.getInstance(),
                downloadScheduler,
                "DownloadEngine"
        );
    }

    /**
     * Picks one of three gates from the item's flags. isForced is checked first, so an upload that
     * is both forced and pause-forced gets the forced gate.
     */
    public static Maybe<Boolean> createUploadInterrupt(PendingTransfer p) {
        if (p.isForced()) {
            return new TransferStartGate(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    Observable.just(NetworkConstraint.ANY),
                    RoamingConstraintProvider.getInstance().observeConstraints(),
                    controlRepository().observeControlStatus(),
                    credentialsCheckPending(),
                    ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                    forcedUploadStore().observeForcedUpload(),
                    "UploadInterrupt"
            ).awaitInterrupt();
        }

        if (p.isPauseForced()) {
            return new TransferStartGate(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                    RoamingConstraintProvider.getInstance().observeConstraints(),
                    Observable.just(TransferControlStatus.Playing),
                    credentialsCheckPending(),
                    Observable.just(BatteryLevelControllerI.BatteryStatus.OK),
                    ForcedUploadStore.getInstance(ServiceFactory.getStore(),
                            ServiceFactory.createBatteryLevelController())
                            .observeForcedUpload(),
                    "UploadInterrupt"
            ).awaitInterrupt();
        }

        // Default gate: every input is live, as in the upload trigger.
        return new TransferStartGate(
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                controlRepository().observeControlStatus(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                forcedUploadStore().observeForcedUpload(),
                "UploadInterrupt"
        ).awaitInterrupt();
    }

    /**
     * Like the download engine, except the converter also receives the curation source.
     */
    public static TransferRunner createUploadEngine(Controller controller,
                                                    Context context,
                                                    Scheduler uploadScheduler,
                                                    CurationInfoSource curationInfoSource) {
        return new TransferRunner<>(new UploadItemConverter(controller, curationInfoSource),
                PendingUploadRepository.getInstance(context),
                NetworkStatusObserver.getInstance(),
                ConfigNetworkConstraintProvider.getInstance(),
                uploadScheduler,
                "UploadEngine"
        );
    }

    /**
     * Unlike the upload gate, isPauseForced is checked first, so a download with both flags gets
     * the pause-forced gate.
     */
    public static Maybe<Boolean> createDownloadInterrupt(PendingTransfer p) {
        if (p.isPauseForced()) {
            return new TransferStartGate(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                    RoamingConstraintProvider.getInstance().observeConstraints(),
                    Observable.just(TransferControlStatus.Playing),
                    credentialsCheckPending(),
                    Observable.just(BatteryLevelControllerI.BatteryStatus.OK),
                    Observable.empty(),
                    "DownloadInterrupt"
            ).awaitInterrupt();
        }

        if (p.isForced()) {
            return new TransferStartGate(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    Observable.just(NetworkConstraint.ANY),
                    RoamingConstraintProvider.getInstance().observeConstraints(),
                    TransferControlStore.getInstance().observe(),
                    credentialsCheckPending(),
                    ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                    ForcedDownloadSettings.getInstance().observeForcedDownload(),
                    "DownloadInterrupt"
            ).awaitInterrupt();
        }

        return new TransferStartGate(
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                TransferControlStore.getInstance().observe(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                ForcedDownloadSettings.getInstance().observeForcedDownload(),
                "DownloadInterrupt"
        ).awaitInterrupt();
    }

    /**
     * The upload coordinator gets its events from the shared TransferEventBus and its items from
     * the upload repository. Its StorageIntentHandler also receives the control repository and
     * forced-upload store.
     */
    public static ItemTransferCoordinator createUploadCoordinator(Context context, Observable<TransferViewIntent> intents) {
        TransferEventBus uploadEventBus = TransferEventBus.Companion.getBus();
        UploadItemHandler itemHandler = new UploadItemHandler(Controller.getInstance().getCoreServices());
        ScreenNavigator uiState = Controller.getInstance().getUiState();
        TransferScheduler scheduler = TransferScheduler.forRepository(PendingUploadRepository.getInstance(context));

        // A new SubscriptionHelper is made each time the check runs, so it reads the state at that
        // moment; it is true if a subscription is available or the subscription flow is enabled.
        Function0<Boolean> subscriptionAvailabilityCheck = () -> {
            SubscriptionHelper subHelper = SubscriptionHelper.create();
            return subHelper.isSubscriptionAvailable() || subHelper.isSubscriptionFlowEnabled();
        };

        return new ItemTransferCoordinator(
                () -> ItemInfo.EMPTY,
                new ThumbnailInfoSource(),
                uploadEventBus.getEvents(),
                PendingUploadRepository.getInstance(context).observeTransferInfo(),
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                controlRepository().observeControlStatus(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                forcedUploadStore().observeForcedUpload(),
                subscriptionAvailabilityCheck,
                itemHandler::toViewState,
                intents,
                new StorageIntentHandler(uiState, scheduler, controlRepository(), forcedUploadStore())
        );
    }

    /**
     * Download counterpart of the upload coordinator. Events come from DownloadMonitor, the
     * subscription check is the configuration's isSubscriptionsEnabled, and intents go to a
     * TransferIntentHandler with only navigation and the scheduler.
     */
    public static ItemTransferController createDownloadHandler(Context context, Observable<TransferViewIntent> intents) {
        Configuration conf = Controller.getInstance().getConfiguration();
        MessageResolver messageResolver = Controller.getInstance().getCoreServices();
        DownloadItemHandler itemHandler = new DownloadItemHandler(messageResolver);
        ScreenNavigator uiState = Controller.getInstance().getUiState();
        TransferScheduler scheduler = TransferScheduler.forRepository(PendingDownloadRepository.getInstance(context));
        return new ItemTransferController(
                () -> ItemInfo.EMPTY,
                new ThumbnailInfoSource(),
                DownloadMonitor.getInstance().getTransferEvents(),
                PendingDownloadRepository.getInstance(context).observeAll(),
                NetworkStatusObserver.getInstance().getStatusStream(),
                ConfigNetworkConstraintProvider.getInstance().observeConstraints(),
                RoamingConstraintProvider.getInstance().observeConstraints(),
                TransferControlStore.getInstance().observe(),
                credentialsCheckPending(),
                ServiceFactory.createBatteryLevelController().observeBatteryStatus(),
                ForcedDownloadSettings.getInstance().observeForcedDownload(),
                conf::isSubscriptionsEnabled,
                itemHandler::toViewState,
                intents,
                new TransferIntentHandler(uiState, scheduler)
        );
    }

    private static TransferControlRepository controlRepository() {
        // Obtained anew through the companion on each call, with the controller's notifier.
        return TransferControlRepository.Companion.obtain(Controller.getInstance().getNotifier());
    }

    /**
     * Both parts are built with a null intents stream, so this adapter supplies no view intents of
     * its own.
     */
    public static TransferStatusObserver createTransferViewAdapter(Context context) {
        return new TransferStatusObserver(
                createUploadCoordinator(context, null),
                createDownloadHandler(context, null),
                ServiceFactory.createBackupModeSelectionCustomization(ServiceFactory.getCustomization()),
                QuotaNotifier.getInstance()
        );
    }

    /**
     * Whether the user's credentials still wait to be checked: the configuration's value at
     * subscription, then again after each change of the login settings (configuration change
     * message of type 1). Transfers wait while it is true.
     */
    private static Observable<Boolean> credentialsCheckPending() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        // create runs once per subscriber, so each subscriber registers its own bus listener, and
        // disposing removes it through the cancellable.
        return Observable.<Boolean>create(emitter -> {
            BusSubscriber loginListener = new BusSubscriber() {
                @Override
                public void onBusMessage(BusMessage message) {
                    // The cast holds because the listener is registered only for
                    // ConfigurationChangeMessage.
                    if (((Configuration.ConfigurationChangeMessage) message).getType() == 1) {
                        emitter.onNext(configuration.isCredCheckPending());
                    }
                }

                @Override
                public boolean isMainThreadRequired() {
                    // False lets the bus deliver messages without moving to the main thread.
                    return false;
                }
            };
            BusRegistry.register(Configuration.ConfigurationChangeMessage.class, loginListener);
            emitter.setCancellable(() -> BusRegistry.unregister(Configuration.ConfigurationChangeMessage.class, loginListener));
            // The current value is emitted after the cancellable is set, so a subscriber that
            // disposes early still unregisters.
            emitter.onNext(configuration.isCredCheckPending());
        }).distinctUntilChanged();
    }

    /**
     * Builds the forced-upload store from the shared store and a battery controller from
     * ServiceFactory; createUploadInterrupt's pause-forced gate builds it the same way inline.
     */
    private static ForcedUploadStore forcedUploadStore() {
        return ForcedUploadStore.getInstance(ServiceFactory.getStore(),
                ServiceFactory.createBatteryLevelController());
    }
}
