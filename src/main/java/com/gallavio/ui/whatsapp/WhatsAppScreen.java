package com.gallavio.ui.whatsapp;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.BaseAndroidActivity;
import com.gallavio.client.controller.Controller;

import app.di.ServiceFactory;

/**
 * The WhatsApp page of the configuration: backup and restore of the WhatsApp chats
 * ({@link WhatsAppBackupRestoreView}).
 */
public class WhatsAppScreen extends BaseAndroidActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.content_frame);
        setContentView(container);
        setTitle(ServiceFactory.getDispatcher().lookup("menu_whatsapp"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager brings the page back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, createPage())
                    .commit();
        }
    }

    /**
     * The page shown in the screen; {@link WhatsAppActionScreen} shows one action instead.
     */
    protected Fragment createPage() {
        return WhatsAppBackupRestoreView.newInstance();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }
}
