package com.gallavio.ui.whatsapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.functional.ValueConsumer;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.mvi.MviFactory;

import app.di.ServiceFactory;
import app.messages.MessageResolver;
import app.whatsapp.result.WhatsAppIntent;
import app.whatsapp.result.WhatsAppViewModel;
import app.whatsapp.result.WhatsAppViewState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Base of the fragments that run one WhatsApp action (a backup or a restore): they send intents to
 * the screen's WhatsAppViewModel and are told of each new state in {@link #onStateChanged}.
 */
public abstract class WhatsAppBaseActionView extends BaseFragment implements ScreenContext {

    private final PublishSubject<WhatsAppIntent> intents = PublishSubject.create();

    private DialogManager.ProgressHandle progress;

    /**
     * Called on the main thread with each state of the action.
     */
    public abstract void onStateChanged(WhatsAppViewState state);

    private WhatsAppViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model outlives a rotation, so a running action goes on; this fragment's intents
        // are handed to it once.
        viewModel = MviFactory.create(this, WhatsAppViewModel.class,
                () -> ServiceFactory.createWhatsAppViewModel(getContext()));
        viewModel.submitIntents(intents);
    }

    @Override
    public void onStart() {
        super.onStart();
        getLifecycleDisposables().add(viewModel.getStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStateChanged, DisposableUtils.LOG_ERROR));
    }

    @Override
    public void onStop() {
        dismissProgress();
        super.onStop();
    }

    protected void dispatchAction(WhatsAppIntent intent) {
        intents.onNext(intent);
    }

    /**
     * True when the network can be used; otherwise the user is told that there is no connection.
     */
    protected boolean checkConnection() {
        return ServiceFactory.getDisplayManager().checkConnectedOrToast();
    }

    /**
     * Runs the action at once when the network is not limited by the bandwidth saver; otherwise
     * the user is asked first with the given message, and the action runs only on yes. The action
     * is told whether the bandwidth saver limits the transfer.
     */
    protected void confirmWithBandwidthSaver(String message, ValueConsumer<Boolean> action) {
        BandwidthSaverController bandwidthSaver = ServiceFactory.createBandwidthSaverController();
        if (!bandwidthSaver.isNetworkLimited()) {
            action.accept(false);
            return;
        }
        MessageResolver localization = ServiceFactory.getDispatcher();
        ServiceFactory.getDialogManager().showTwoButtonDialog((ScreenContext) getActivity(), null, message,
                localization.lookup("dialog_ok"), () -> action.accept(true),
                localization.lookup("dialog_cancel"), null);
    }

    protected void showProgress(String message) {
        dismissProgress();
        progress = ServiceFactory.getDialogManager().createProgressDialog(this, null, message);
    }

    protected void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    protected void showToast(int messageId) {
        if (getContext() != null) {
            Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the action screen.
     */
    protected void close() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }
}
