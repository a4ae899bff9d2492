package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.BaseSnapshotBackupController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;

/**
 * Screen of a snapshot backup (SMS, call log, app list): whether it runs automatically, a button
 * to back up now, and a button to pick a backup and restore it. The user's actions go to the
 * controller as events; its results drive a progress dialog, the messages and the texts, which
 * the subclass fills in.
 */
public abstract class SnapshotBackupScreen extends ScreenBasicFragmentActivity {

    /**
     * Request code of the backup picker the subclasses open.
     */
    private static final int REQUEST_PICK_BACKUP = 6;

    protected final PublishSubject<BaseSnapshotBackupController.SnapshotEvent> actionSubject = PublishSubject.create();

    private BaseSnapshotBackupController controller;
    private SwitchCompat autoBackupSwitch;
    private int progressDialogId = -1;

    /**
     * The controller of this kind of snapshot, fed by actionSubject.
     */
    protected abstract BaseSnapshotBackupController createController();

    /**
     * Fills in the texts for the controller's state.
     */
    protected abstract void applyState(BaseSnapshotBackupController state);

    /**
     * Opens the picker of the backup to restore.
     */
    protected abstract void onRestoreRequested();

    /**
     * Whether the app may read what is backed up.
     */
    protected abstract boolean hasPermission();

    /**
     * Called once a restore has completed.
     */
    protected abstract void onRestoreDone();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_snapshot_backup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        controller = createController();

        autoBackupSwitch = findViewById(R.id.snapshot_page_autobackup_switch);
        autoBackupSwitch.setChecked(controller.isBackupEnabled());
        autoBackupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            controller.setBackupEnabled(isChecked);
            actionSubject.onNext(new BaseSnapshotBackupController.BackupEnabledEvent(isChecked));
            applyState(controller);
        });

        findViewById(R.id.snapshot_backup).setOnClickListener(v -> {
            if (hasPermission()) {
                actionSubject.onNext(new BaseSnapshotBackupController.RetryEvent());
            } else {
                showMessage(Controller.getInstance().getCoreServices().lookup("snapshot_backup_no_permission"));
            }
        });
        findViewById(R.id.snapshot_restore).setOnClickListener(v -> onRestoreRequested());

        applyState(controller);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One stream for every subscriber of the screen (a subclass adds its own): each would
        // otherwise run the backup of a click again.
        subscribeToEvents(controller.results().observeOn(AndroidSchedulers.mainThread()).share());
        // Events are acted upon only while the screen is started.
        actionSubject.onNext(new BaseSnapshotBackupController.SnapshotStateEvent(true));
    }

    @Override
    protected void onStop() {
        actionSubject.onNext(new BaseSnapshotBackupController.SnapshotStateEvent(false));
        getLifecycleSubscriptions().clear();
        hideDialogs();
        super.onStop();
    }

    /**
     * Shows the results of the controller.
     */
    protected void subscribeToEvents(Observable<BaseSnapshotBackupController.ControllerResult> events) {
        getLifecycleSubscriptions().add(events.subscribe(this::onResult, DisposableUtils.LOG_ERROR));
    }

    private void onResult(BaseSnapshotBackupController.ControllerResult result) {
        if (result instanceof BaseSnapshotBackupController.LoadingResult) {
            showProgress(((BaseSnapshotBackupController.LoadingResult) result).getMessage());
        } else if (result instanceof BaseSnapshotBackupController.ProgressResult) {
            BaseSnapshotBackupController.ProgressResult progress = (BaseSnapshotBackupController.ProgressResult) result;
            if (progressDialogId == -1) {
                showProgress(progress.getMessage());
            }
        } else if (result instanceof BaseSnapshotBackupController.SuccessResult) {
            hideDialogs();
            showMessage(((BaseSnapshotBackupController.SuccessResult) result).getMessage());
            applyState(controller);
            if (result instanceof BaseSnapshotBackupController.AlreadyDoneResult) {
                onRestoreDone();
            }
        } else if (result instanceof BaseSnapshotBackupController.ErrorResult) {
            hideDialogs();
            showMessage(((BaseSnapshotBackupController.ErrorResult) result).getMessage());
        } else if (result instanceof BaseSnapshotBackupController.StateResult) {
            autoBackupSwitch.setChecked(((BaseSnapshotBackupController.StateResult) result).isEnabled());
        } else if (result instanceof BaseSnapshotBackupController.ResetResult) {
            hideDialogs();
            applyState(controller);
        }
    }

    private void showProgress(String message) {
        hideDialogs();
        AndroidDisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            progressDialogId = displayManager.showProgressDialog((android.app.Activity) this, message);
        }
    }

    /**
     * Hides the progress dialog, if one is shown.
     */
    protected void hideDialogs() {
        AndroidDisplayManager displayManager = getDisplayManager();
        if (progressDialogId != -1 && displayManager != null) {
            displayManager.dismissProgressDialog((android.app.Activity) this, progressDialogId);
        }
        progressDialogId = -1;
    }

    private void showMessage(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The date and time of a backup, in the user's format.
     */
    protected String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        return DateFormat.getMediumDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker gives back the backup file to restore.
        if (requestCode == REQUEST_PICK_BACKUP && resultCode == RESULT_OK && data != null) {
            long[] itemIds = data.getLongArrayExtra("AndroidPickItemsFromSource_itemIds");
            if (itemIds != null && itemIds.length > 0) {
                actionSubject.onNext(new BaseSnapshotBackupController.RestoreRequestedEvent(itemIds[0]));
            }
        }
    }

}
