/*
 * Shows one row for each of two device sources, with an unsecured counter, a status message, a
 * lock icon and a selective-upload button. A ThisDeviceController updates the rows through the
 * StatusDisplayScreen callbacks. The controller receives this screen, a notifier and the upload
 * count stream twice, and is also set as screenHandler. loadSources is called once in onCreate.
 * Between onResume and onPause the controller is registered on the bus and republishes upload
 * states on each resume. Every callback posts its change with runOnUiThread, so the controller may
 * call from any thread.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThisDeviceController;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.ui.StatusDisplayScreen;

/**
 * "This device": whether the photos and videos of the gallery and the music of the device are
 * backed up. Each source shows how many items are not, and offers to pick some to upload now.
 */
public class AndroidSecureStuffScreen extends ScreenBasicFragmentActivity implements StatusDisplayScreen {

    private ThisDeviceController deviceController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsecurestuffscreen);

        showUpButton();

        Controller controller = Controller.getInstance();
        // The same observeUploadCount stream is passed for both of the controller's count
        // parameters.
        deviceController = new ThisDeviceController(this, controller, new UnprotectedItemsNotifier(controller),
                controller.getUploadManager().observeUploadCount(),
                controller.getUploadManager().observeUploadCount());
        // screenHandler, a field of the base activity, is set to this controller.
        screenHandler = deviceController;
        setTitle(deviceController.securedTitle());

        ((TextView) findViewById(R.id.thisdevice_row_lbltag_gallery)).setText(deviceController.securedSelectionTitle());
        ((TextView) findViewById(R.id.thisdevice_row_lbltag_music)).setText(deviceController.unsecuredSelectionTitle());

        findViewById(R.id.thisdevice_selective_upload_gallery).setOnClickListener(v ->
                deviceController.openSelectiveUpload(controller.getContentStore().getSourceById(2048)));
        findViewById(R.id.thisdevice_selective_upload_music).setOnClickListener(v ->
                deviceController.openSelectiveUpload(controller.getContentStore().getSourceById(512)));

        deviceController.loadSources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Upload states are published again on every resume, so the rows are refreshed each time
        // the screen comes back.
        deviceController.registerBus();
        deviceController.publishUploadStates();
    }

    @Override
    protected void onPause() {
        // The controller is unregistered before super.onPause, mirroring onResume, so no bus event
        // reaches the screen while it is paused.
        deviceController.unregisterBus();
        super.onPause();
    }

    private void updateHeader() {
        // The header reads its state back from the lock icons and reports secured only when both
        // are visible. For example, gallery locked and music unlocked gives the unsecured title
        // and message.
        boolean secured = isRowSecured(R.id.thisdevice_gallery_secured_lock) && isRowSecured(R.id.thisdevice_music_secured_lock);
        ((TextView) findViewById(R.id.thisdevice_header_title)).setText(
                secured ? deviceController.securedHeaderTitle() : deviceController.unsecuredHeaderTitle());
        ((TextView) findViewById(R.id.thisdevice_header_message)).setText(
                secured ? deviceController.securedMessage() : deviceController.unsecuredMessage());
    }

    private boolean isRowSecured(int lockId) {
        return findViewById(lockId).getVisibility() == View.VISIBLE;
    }

    private boolean isGallery(int sourceId) {
        // Source 2048 selects the gallery views. Every other id, such as 512 from the music
        // button, selects the music views.
        return sourceId == 2048;
    }

    @Override
    public void setSelectedSource(String string) {
        // The given string becomes the action bar's subtitle, set on the UI thread.
        runOnUiThread(() -> getSupportActionBar().setSubtitle(string));
    }

    @Override
    public void setStatusText(int itemid, String text) {
        runOnUiThread(() -> ((TextView) findViewById(isGallery(itemid)
                ? R.id.thisdevice_row_lblmessage_gallery : R.id.thisdevice_row_lblmessage_music)).setText(text));
    }

    @Override
    public void setUnsecuredCount(int itemid, int progressValue) {
        // The count is shown as plain decimal text; for example, 37 is shown as "37".
        runOnUiThread(() -> ((TextView) findViewById(isGallery(itemid)
                ? R.id.thisdevice_row_lblcounter_gallery : R.id.thisdevice_row_lblcounter_music))
                .setText(String.valueOf(progressValue)));
    }

    @Override
    public void setUnsecuredVisible(int itemid, boolean enabled) {
        runOnUiThread(() -> findViewById(isGallery(itemid)
                ? R.id.thisdevice_row_lblcounter_gallery : R.id.thisdevice_row_lblcounter_music)
                .setVisibility(enabled ? View.VISIBLE : View.GONE));
    }

    @Override
    public void setSourceSecured(int itemid, boolean enabled) {
        runOnUiThread(() -> {
            // updateHeader runs after the lock changes, in the same UI-thread task, so the header
            // sees the new visibility.
            findViewById(isGallery(itemid) ? R.id.thisdevice_gallery_secured_lock : R.id.thisdevice_music_secured_lock)
                    .setVisibility(enabled ? View.VISIBLE : View.GONE);
            updateHeader();
        });
    }

    @Override
    public void setActions(int itemid, boolean enabled, boolean plan) {
        runOnUiThread(() -> {
            View action = findViewById(isGallery(itemid)
                    ? R.id.thisdevice_selective_upload_gallery : R.id.thisdevice_selective_upload_music);
            // enabled decides whether the upload button is shown, and plan decides whether it can
            // be tapped, so the button can be visible but disabled.
            action.setVisibility(enabled ? View.VISIBLE : View.GONE);
            action.setEnabled(plan);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The watch-folders item is added in code, labelled with the watchfolders_title text.
        // onOptionsItemSelected matches its id.
        menu.add(Menu.NONE, R.id.menuid_secure_your_stuff_watchfolders, Menu.NONE,
                Controller.getInstance().getCoreServices().lookup("watchfolders_title"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_secure_your_stuff_watchfolders) {
            deviceController.openWatchfolderSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SECURE_STUFF_SCREEN_ID;
    }
}
