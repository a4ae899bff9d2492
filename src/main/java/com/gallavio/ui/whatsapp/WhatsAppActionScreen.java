package com.gallavio.ui.whatsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.gallavio.ui.common.IntentBuilder;

import app.di.ServiceFactory;
import app.messages.MessageResolver;
import app.whatsapp.result.WhatsAppIntent;
import app.whatsapp.result.WhatsAppViewState;

/**
 * Runs one WhatsApp action, a backup or a restore, chosen by the intent that
 * {@link ActionScreenBuilder} builds; the screen closes when the action is over. The frame, title
 * and screen id are those of {@link WhatsAppScreen}.
 */
public class WhatsAppActionScreen extends WhatsAppScreen {

    private static final String EXTRA_ACTION = "WHATSAPP_ACTION";
    private static final String ACTION_BACKUP = "backup";
    private static final String ACTION_RESTORE = "restore";

    /**
     * The intent of the action screen for one action.
     */
    public static class ActionScreenBuilder extends IntentBuilder {

        private ActionScreenBuilder(String action) {
            super(WhatsAppActionScreen.class);
            extras.putString(EXTRA_ACTION, action);
        }

        public static ActionScreenBuilder forBackup() {
            return new ActionScreenBuilder(ACTION_BACKUP);
        }

        public static ActionScreenBuilder forRestore() {
            return new ActionScreenBuilder(ACTION_RESTORE);
        }
    }

    @Override
    protected Fragment createPage() {
        return ACTION_BACKUP.equals(getIntent().getStringExtra(EXTRA_ACTION))
                ? new BackupActionView()
                : WhatsAppRestoreActionView.newInstance();
    }

    /**
     * The backup: it starts as soon as the page is shown, once the network may be used.
     */
    public static class BackupActionView extends WhatsAppBaseActionView {

        private boolean started;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onResume() {
            super.onResume();
            if (started) {
                return;
            }
            started = true;
            if (!checkConnection()) {
                close();
                return;
            }
            confirmWithBandwidthSaver(ServiceFactory.getDispatcher().lookup("whatsapp_backup_description"),
                    useBws -> dispatchAction(new WhatsAppIntent.BackupIntent(useBws)));
        }

        @Override
        public void onStateChanged(WhatsAppViewState state) {
            MessageResolver mr = ServiceFactory.getDispatcher();
            if (state.isBackupRunning()) {
                showProgress(mr.lookup("whatsapp_backup_inprogress"));
            } else if (state.isBackupCompletedWithSuccess()) {
                dismissProgress();
                ServiceFactory.getDisplayManager().showLongToast(mr.lookup("whatsapp_backup_completed"));
                close();
            } else if (state.isBackupCompletedWithError()) {
                dismissProgress();
                ServiceFactory.getDisplayManager().showLongToast(mr.lookup("whatsapp_backup_error"));
                close();
            }
        }
    }
}
