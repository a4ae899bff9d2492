/*
 * Contact-source settings screen: it extends the generic detailed source settings view with a
 * contacts item list, a live sync-status line and the contacts permission flow. A subscription
 * opened in the constructor delivers each sync status on the main thread, where updateSyncStatus
 * toggles the progress bar and rewrites the summary text; onShown disposes that subscription. When
 * contacts import is enabled, an import button is set up before the base reset-button setup runs.
 * Permission results either enable the source or show a snackbar or a toast, depending on whether
 * Android says a rationale should be shown.
 */
package com.gallavio.android.source.contact;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactImporter;
import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.contacts.sync.ContactItem;
import com.gallavio.contacts.sync.ContactsSourceFactory;
import com.gallavio.contacts.sync.ItemList;
import com.gallavio.contacts.work.ContactsSyncStatus;
import com.gallavio.contacts.work.ContactsSyncStatusHolder;
import com.gallavio.util.DisposableUtils;

import app.core.services.AppServices;
import app.contacts.ContactsSyncUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ContactSourceSettingsView extends DetailedSourceSettingsView {

    /**
     * Assigned once in the constructor after super(activity) has run, and disposed in onShown.
     */
    private final Disposable statusSubscription;

    public ContactSourceSettingsView(Activity activity) {
        super(activity);
        this.statusSubscription = subscribeToSyncStatus();
    }

    /**
     * Observes on the Android main thread so updateSyncStatus can touch views; stream errors go to
     * DisposableUtils.LOG_ERROR rather than being thrown.
     */
    private Disposable subscribeToSyncStatus() {
        return ContactsSyncStatusHolder
                .getInstance()
                .observeStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSyncStatus, DisposableUtils.LOG_ERROR);
    }

    @Override
    protected ItemList<ContactItem> createSyncSource(Activity act) {
        // Passes the application context, not the activity, to the source factory.
        return ContactsSourceFactory.createSavedContactsSource(act.getApplicationContext());
    }

    @Override
    public void onShown() {
        super.onShown();
        // After this call, sync-status changes no longer update the summary or the progress bar.
        DisposableUtils.disposeQuietly(statusSubscription);
    }

    @Override
    protected void onEnableRequested() {
        // Enabling goes through the shared sync source context from AppServices, not through state
        // held by this view.
        AppServices.getInstance().getSyncSourceContext().setEnabled(true);
    }

    @Override
    protected void setupResetButton() {
        // Casts appSettings to AndroidCustomization, so it must be that type; when import is
        // disabled the button keeps the visibility the layout gives it.
        if (((AndroidCustomization) appSettings).isContactsImportEnabled()) {
            Button importBtn = (Button)findViewById(R.id.sourcebasicsettings_importbtn);
            importBtn.setText(AppInitializer.getInstanceForContext(getContext()).getLocalization().lookup("import_button_title"));
            // Passes the outer activity, which the listener later casts to ScreenContext.
            importBtn.setOnClickListener(new ImportClickListener(activity));
            importBtn.setVisibility(View.VISIBLE);
        }
        // Base setup runs in both branches, after the import button has been configured.
        super.setupResetButton();
    }

    @Override
    public void enableSource() {
        super.enableSource();
        // After the base enable, ContactsSyncUtils adjusts contact visibility for the default
        // account.
        ContactsSyncUtils.setVisibilityForDefaultAccount(getContext());
    }

    @Override
    protected String getSnackBarText() {
        return Controller.getInstance().
                getLocalization().lookup("permissions_snackbar_message_contacts");
    }

    @Override
    protected String getSourceTag() {
        // Also passed as the detail argument to the localized sync-status messages in
        // updateSyncStatus.
        return "contacts";
    }

    @Override
    protected ValueHolder getSourceIcon() {
        return new ValueHolder(R.drawable.contacts_source_icon);
    }

    @Override
    protected String getToastText() {
        return Controller.getInstance().
                getLocalization().lookup("permissions_toast_message_contacts");
    }

    private void updateSyncStatus(ContactsSyncStatus contactsSyncStatus) {
        // Only Running shows progress; every other status, and null since equals returns false for
        // it, takes the idle branch.
        boolean isRunning = ContactsSyncStatus.Running.equals(contactsSyncStatus);
        TextView summary = (TextView) findViewById(R.id.sourcebasicsettings_lblDescExtended);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.sourcebasicsettings_progress);
        if (isRunning) {
            progressBar.setVisibility(View.VISIBLE);
            summary.setText(localization.getMessageWithDetail("source_sync_in_progress", getSourceTag()));
        } else {
            progressBar.setVisibility(View.GONE);
            // When idle, the count message is used only if permission is held; without it the
            // not-in-sync message is shown instead.
            if (hasPermission()) {
                summary.setText(localization.getMessageForCount("source_is_in_sync", getSourceTag(), getItemsCount()));
            } else {
                summary.setText(localization.getMessageWithDetail("source_not_in_sync", getSourceTag()));
            }
        }
    }

    @Override
    protected void onToggleApplied() {
        // Every applied toggle schedules a sync, passing true to the scheduler.
        AppServices.getInstance().getScheduler().scheduleSync(true);
    }

    @Override
    public void onPermissionsResult(int requestCode, int[] grantResults) {
        // requestCode and grantResults are ignored; the current permission state alone decides.
        if (hasPermission()) {
            enableSource();
        } else {
            // When Android reports that no rationale should be shown, a snackbar is used;
            // otherwise a long toast carries the message.
            if (!activity.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                showPermissionSnackbar(getSnackBarText());
            } else {
                Toast.makeText(activity, getToastText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected String getPermissionGroup() {
        return Manifest.permission_group.CONTACTS;
    }

    /**
     * Keeps its own activity reference, which must implement ScreenContext or the cast in onClick
     * throws ClassCastException.
     */
    private class ImportClickListener implements View.OnClickListener {

        Activity activity;

        ImportClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A new importer is created on each click.
            ContactImporter importer = new ContactImporter(activity);
            importer.importContacts((ScreenContext)activity);
        }
    }
}
