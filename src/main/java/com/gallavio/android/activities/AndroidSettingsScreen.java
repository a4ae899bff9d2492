package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SyncSettingsController;
import com.gallavio.client.ui.ConfigurationListener;
import com.gallavio.client.ui.PreferencesView;

/**
 * The app's settings: backing up only on Wi-Fi (bandwidth saver), backing up while roaming,
 * sharing analytics, the latest photos as lock screen background, the detailed log and sending
 * it, and the folders backed up automatically. Changes are stored when the screen leaves.
 */
public class AndroidSettingsScreen extends ScreenBasicFragmentActivity implements PreferencesView {

    private SyncSettingsController settingsController;

    private SwitchCompat bandwidthSaverSwitch;
    private SwitchCompat roamingSwitch;
    private SwitchCompat analyticsSwitch;
    private SwitchCompat lockScreenSwitch;
    private SwitchCompat logLevelSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsettingsscreen);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        setTitle(strings.lookup("menu_settings"));
        showUpButton();

        bandwidthSaverSwitch = findViewById(R.id.settings_spibandwidthsaver);
        roamingSwitch = findViewById(R.id.settingsadvanced_btnroaming);
        analyticsSwitch = findViewById(R.id.settingsadvanced_btnanalytics);
        lockScreenSwitch = findViewById(R.id.settingsadvanced_lockScreenBackgroundbt);
        logLevelSwitch = findViewById(R.id.settingsadvanced_tglloglevel);

        Button sendLogButton = findViewById(R.id.settingsadvanced_btnsendlog);
        sendLogButton.setOnClickListener(v -> settingsController.sendLog());
        findViewById(R.id.settings_autoupload_additional_folders_title)
                .setOnClickListener(v -> settingsController.openWatchfolderSelection());

        settingsController = new SyncSettingsController(Controller.getInstance(), this, false, this);

        // openSettingsLayout opens the screen scrolled to one of its sections.
        int section = getIntent().getIntExtra("layout", 0);
        if (section != 0) {
            View sectionView = findViewById(section);
            if (sectionView != null) {
                sectionView.post(() -> sectionView.requestFocus());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void onPause() {
        pause();
        super.onPause();
    }

    @Override
    public void start() {
        settingsController.loadSettings();
    }

    @Override
    public void stop() {
        settingsController.saveSettings();
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void enableLockScreenBackground() {
        LockScreenWorker.scheduleWork(getApplicationContext());
    }

    @Override
    public void disableLockScreenBackground() {
        LockScreenWorker.cancelWork(getApplicationContext());
    }

    /**
     * 1 keeps the backup to Wi-Fi, 0 lets it use the mobile network.
     */
    @Override
    public int getBandwidthSaverStatus() {
        return bandwidthSaverSwitch.isChecked() ? 1 : 0;
    }

    @Override
    public int getRoamingStatus() {
        return roamingSwitch.isChecked() ? 1 : 0;
    }

    @Override
    public int getViewLogLevel() {
        return logLevelSwitch.isChecked() ? 3 : 1;
    }

    /**
     * The bandwidth saver switch, stored with the other settings.
     */
    @Override
    public ConfigurationListener getSettingsListener(boolean justRefreshed) {
        return new BandwidthSaverListener();
    }

    @Override
    public boolean getIsMonitorEnabled() {
        return analyticsSwitch.isChecked();
    }

    @Override
    public boolean getLockScreenBackgroundStatus() {
        return lockScreenSwitch.isChecked();
    }

    @Override
    public void setLockScreenBackground(boolean start) {
        lockScreenSwitch.setChecked(start);
    }

    @Override
    public void setMonitorEnabled(boolean start) {
        analyticsSwitch.setChecked(start);
    }

    @Override
    public void setRoamingMode(int roamingMode) {
        roamingSwitch.setChecked(roamingMode != 0);
    }

    @Override
    public void setViewLogLevel(int viewLogLevel) {
        logLevelSwitch.setChecked(viewLogLevel >= 3);
    }

    @Override
    public void hideViewLogLevel() {
        findViewById(R.id.settingsadvanced_laylog).setVisibility(View.GONE);
    }

    @Override
    public void hideBandwidthSaver() {
        findViewById(R.id.settingsadvanced_bandwidth_placeholder).setVisibility(View.GONE);
    }

    @Override
    public void hideRoaming() {
        findViewById(R.id.settingsadvanced_layroaming).setVisibility(View.GONE);
    }

    @Override
    public void hideMonitor() {
        findViewById(R.id.settingsadvanced_layanalytics).setVisibility(View.GONE);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }

    /**
     * Shows the stored bandwidth saver and stores its change.
     */
    private class BandwidthSaverListener implements ConfigurationListener, CompoundButton.OnCheckedChangeListener {

        private boolean changed;

        BandwidthSaverListener() {
            bandwidthSaverSwitch.setChecked(Controller.getInstance().getConfiguration().getBandwidthSaver() != 0);
            bandwidthSaverSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changed = true;
        }

        @Override
        public void save(Configuration currentConfiguration) {
            currentConfiguration.setBandwidthSaverStatus(getBandwidthSaverStatus());
            changed = false;
        }

        @Override
        public boolean isChanged() {
            return changed;
        }
    }
}
