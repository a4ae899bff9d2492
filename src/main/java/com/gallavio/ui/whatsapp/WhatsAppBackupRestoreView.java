/*
 * Shows a page with separate backup and restore sections for WhatsApp data, each with a title,
 * description and button whose texts come from the core message resolver. Pressing either button
 * starts WhatsAppActionScreen for a result, set up for backup or for restore, and the parts of the
 * shared layout this page does not use are hidden.
 */
package com.gallavio.ui.whatsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Controller;

import app.messages.MessageResolver;

public class WhatsAppBackupRestoreView extends BaseFragment {

    /**
     * Request code 1002 lets a result handler tell a finished backup screen apart from a finished
     * restore screen, which uses 1003.
     */
    private void startBackup() {
        startActivityForResult(WhatsAppActionScreen.ActionScreenBuilder
            .forBackup()
            .build(getActivity()), 1002);
    }

    public static WhatsAppBackupRestoreView newInstance() {
        return new WhatsAppBackupRestoreView();
    }

    public void startRestore() {
        startActivityForResult(WhatsAppActionScreen.ActionScreenBuilder
                .forRestore()
                .build(getActivity()), 1003);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragmentView = layoutInflater.inflate(R.layout.act_snapshot_backup, viewGroup, false);

        // The same resolver supplies every label set below, so each text is looked up by key when
        // the view is created rather than taken from the layout.
        MessageResolver mr = Controller.getInstance().getCoreServices();
        fragmentView.findViewById(R.id.snapshot_backup).setOnClickListener(view -> {
            startBackup();
        });

        fragmentView.findViewById(R.id.snapshot_restore).setOnClickListener(view -> {
            startRestore();
        });

        ((TextView) fragmentView.findViewById(R.id.snapshot_page_backup_title)).setText(mr.lookup("whatsapp_backup_title"));
        ((TextView) fragmentView.findViewById(R.id.snapshot_page_backup_description)).setText(mr.lookup("whatsapp_backup_description"));

        ((TextView) fragmentView.findViewById(R.id.snapshot_page_restore_title)).setText(mr.lookup("whatsapp_restore_title"));
        ((TextView) fragmentView.findViewById(R.id.snapshot_page_restore_description)).setText(mr.lookup("whatsapp_restore_description"));

        ((Button) fragmentView.findViewById(R.id.snapshot_backup)).setText(mr.lookup("whatsapp_backup_button"));
        ((Button) fragmentView.findViewById(R.id.snapshot_restore)).setText(mr.lookup("whatsapp_restore_button"));

        // The layout also carries an auto-backup switch and two sub-descriptions that this page
        // does not use, so they are removed from layout with GONE rather than left blank.
        fragmentView.findViewById(R.id.snapshot_page_autobackup_switch).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.snapshot_page_backup_subdescription).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.snapshot_page_restore_subdescription).setVisibility(View.GONE);

        return fragmentView;
    }
}
