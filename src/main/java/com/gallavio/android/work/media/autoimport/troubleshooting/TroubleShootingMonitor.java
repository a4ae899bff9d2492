package com.gallavio.android.work.media.autoimport.troubleshooting;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import app.di.ServiceFactory;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Monitors various conditions that may affect the application's background operations,
 * such as auto-import functionality, and provides a unified stream of troubleshooting status updates.
 *
 * This class combines multiple data sources (battery saver status, auto-import closure events,
 * and status changes) to determine the current state of the application and emit appropriate
 * troubleshooting status updates.
 */
public class TroubleShootingMonitor {
    /** Singleton instance of the TroubleShootingMonitor */
    private static TroubleShootingMonitor instance;

    /**
     * Private constructor to enforce singleton pattern.
     * Use {@link #getInstance()} to obtain the instance.
     */
    private TroubleShootingMonitor() {}

    /** Subject that emits when auto-import has been closed */
    private final Subject<Boolean> autoImportClosed = BehaviorSubject.createDefault(false);

    /** Subject that emits explicit troubleshooting status changes */
    private final Subject<TroubleShootingStatus> statusSubject = PublishSubject.create();

    /**
     * Provides an observable stream of auto-import closure events.
     *
     * This observable starts with `false` and emits `true` once auto-import has been closed.
     *
     * @return an Observable that emits boolean values indicating auto-import closure status
     */
    private Observable<Boolean> observeAutoImportClosed() {
        // BehaviorSubject replays the latest value, so combineLatest gets one at once and is not
        // blocked.
        return autoImportClosed;
    }

    /**
     * Provides an observable stream of battery saver status changes.
     *
     * @return an Observable that emits BatterySaverStatus values
     */
    private Observable<BatteryLevelControllerI.BatterySaverStatus> observeBatterySaver() {
        // A new controller is created on every subscription.
        return ServiceFactory.createBatteryLevelController().observeBatterySaverStatus();
    }

    /**
     * Returns the singleton instance of TroubleShootingMonitor.
     *
     * This method is synchronized to ensure thread safety during instance creation.
     *
     * @return the singleton instance of TroubleShootingMonitor
     */
    public synchronized static TroubleShootingMonitor getInstance() {
        // Synchronized, so concurrent first calls create one instance.
        if (instance == null)
            instance = new TroubleShootingMonitor();
        return instance;
    }

    /**
     * Provides an observable stream of application troubleshooting status changes.
     *
     * This observable starts with ALL_RIGHT and emits additional status updates
     * as troubleshooting conditions change.
     *
     * @return an Observable that emits TroubleShootingStatus values
     */
    private Observable<TroubleShootingStatus> observeStatusChanges() {
        // statusSubject is a PublishSubject with no initial value; without startWith,
        // combineLatest would never emit.
        return statusSubject.startWith(TroubleShootingStatus.ALL_RIGHT);
    }

    /**
     * Provides an observable stream of troubleshooting status changes by combining
     * multiple data sources and applying various filters.
     *
     * This method combines battery saver status, auto-import closure events, and
     * explicit status changes to determine the current troubleshooting state.
     * The stream only emits while no credential check is pending, auto-import is enabled
     * and the status has not been closed.
     *
     * @return an Observable that emits TroubleShootingStatus values representing the current troubleshooting state
     */
    public Observable<TroubleShootingStatus> observeTroubleshooting() {
        // combineLatest emits only after every source has emitted once, then on any change; the
        // filters read configuration per emission.
        return Observable.combineLatest(observeBatterySaver(), observeAutoImportClosed(), observeStatusChanges(), this::resolveStatus)
                .filter(this::isNotPaused)
                .filter(this::isAutoImportEnabled)
                .filter(this::isNotClosed);
    }

    /**
     * Marks auto-import as closed.
     *
     * It emits a closure event that will be reflected in the troubleshooting status.
     */
    public void closeAutoImport() {
        // Once true it is never reset here, so the OFF branch of resolveStatus reports
        // AUTO_IMPORT_TROUBLE from then on.
        autoImportClosed.onNext(true);
    }

    /**
     * Checks if auto-import is currently enabled in the application configuration.
     *
     * @param status the troubleshooting status being evaluated
     * @return true if auto-import is enabled, false otherwise
     */
    private boolean isAutoImportEnabled(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }

    /**
     * Checks that no credential check is pending in the application configuration.
     *
     * While a credential check is pending, the troubleshooting stays hidden.
     *
     * @param status the troubleshooting status being evaluated
     * @return true if no credential check is pending, false otherwise
     */
    private boolean isNotPaused(TroubleShootingStatus status) {
        return !Controller.getInstance().getConfiguration().isCredCheckPending();
    }

    /**
     * Checks if the troubleshooting is marked as closed for the specified status.
     *
     * @param status the troubleshooting status to check for closure
     * @return true if the troubleshooting is closed, false otherwise
     */
    private boolean isTroubleClosed(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration()
                .getBoolean(String.format("CONF_KEY_TROUBLE_CLOSED_%s", status.toString()), false);
    }

    /**
     * Checks if the troubleshooting is not closed for the specified status.
     * This is a helper method for filtering observables.
     *
     * @param status the troubleshooting status to check
     * @return true if the troubleshooting is not closed, false if it is closed
     */
    private boolean isNotClosed(TroubleShootingStatus status) {
        return !isTroubleClosed(status);
    }

    /**
     * Closes the troubleshooting for the specified status.
     *
     * This method persistently marks the troubleshooting status as closed,
     * preventing future notifications and dialogs for the same issue type.
     *
     * @param status the troubleshooting status to close
     */
    public void closeTrouble(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        // The flag is never cleared in this class, so closing is permanent.
        configuration.setBooleanValue(String.format("CONF_KEY_TROUBLE_CLOSED_%s",status.toString()) , true);
        configuration.scheduleSave();
        // Emitting the closed status makes resolveStatus map a matching trouble to ALL_RIGHT.
        emitStatus(status);
    }

    /**
     * Emits a troubleshooting status change to the status stream.
     *
     * This method pushes the specified status into the reactive stream,
     * causing observers of {@link #observeTroubleshooting()} to receive an update.
     *
     * @param status the new troubleshooting status to emit
     */
    private void emitStatus(TroubleShootingStatus status){
        statusSubject.onNext(status);
    }

    /**
     * Resolves the final troubleshooting status by combining battery saver state,
     * auto-import closure status, and explicit status changes.
     *
     * This method contains the core logic for determining what troubleshooting
     * status should be reported based on the current system conditions.
     *
     * @param batterySaver          the current battery saver status
     * @param autoImportClosed      whether auto-import has been closed
     * @param currentTroubleStatus  the most recent explicit status change
     * @return the resolved troubleshooting status
     */
    private TroubleShootingStatus resolveStatus(BatteryLevelControllerI.BatterySaverStatus batterySaver, Boolean autoImportClosed, TroubleShootingStatus currentTroubleStatus) {
            TroubleShootingStatus status;
        // Handle different battery saver states
            switch (batterySaver) {
                case ON:
                    // Battery saver is active
                    status = TroubleShootingStatus.BATTERY_SAVER_TROUBLE;
                    break;

                case OFF:
                    if (autoImportClosed) {
                        // Battery saver is off, but auto-import has already been closed
                        status = TroubleShootingStatus.AUTO_IMPORT_TROUBLE;
                    } else {
                        // Battery saver is off and there is no trouble to be fixed
                        status = TroubleShootingStatus.ALL_RIGHT;
                    }
                    break;

                default:
                    status = TroubleShootingStatus.ALL_RIGHT;
            }
        if(status.equals(TroubleShootingStatus.ALL_RIGHT))
            return status;

        // If the last explicit status equals the resolved trouble, it counts as handled and
        // ALL_RIGHT is reported. Example: battery ON with last status BATTERY_SAVER_TROUBLE gives
        // ALL_RIGHT.
        return currentTroubleStatus.equals(status) ? TroubleShootingStatus.ALL_RIGHT : status;
    }
}
