/*
 * Shows the apps saved in an app-list snapshot next to the apps installed on the device, and opens
 * an app's store page when it is tapped. onStart reads the snapshot from the intent extras, turns
 * its entries and the device's installed apps into two Single sources, and passes both to
 * AppListMerger. The merged AppItem array is shown on the main thread through AppEntryAdapter. The
 * subscription is made in every onStart and cleared in onStop, so the list is rebuilt each time
 * the screen returns to the foreground, while headerView survives those rebuilds.
 */
package com.gallavio.android.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInfoLoader;
import com.gallavio.android.controller.AppListMerger;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

public class AndroidAppListRestoreScreen extends ScreenBaseActivity {

    /**
     * Inflated at most once per activity instance and kept, so later onStart calls don't add a
     * second header to the list.
     */
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the data loading sits in onStart so it runs again each time
        // the screen becomes visible.
        setContentView(R.layout.act_app_list_restore);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get ui elements
        ListView listView = findViewById(R.id.applist_listview);

        // Create the merger
        AppListSnapshot appListSnapshot = (AppListSnapshot) getIntent()
                .getExtras().getSerializable("PARAM_RESTORE_APPLICATIONS");
        // The snapshot is read under the same key that
        // AndroidAppListBackupScreen.openRestoreScreen writes; its saved entries become the remote
        // source, which is handed to the merger ahead of the installed-app source.
        Single<ArrayList<AppEntry>> remoteEntriesSource = Single.just(appListSnapshot.getEntries());
        Single<ArrayList<AppEntry>> localEntriesSource = AppInfoLoader.getAllInstalledApps(this);
        AppListMerger merger = new AppListMerger(remoteEntriesSource, localEntriesSource);

        // Subscribe to the merger
        getLifecycleSubscriptions().add(
            merger.observeAppItems()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> showLoading())
                .subscribe(appItems -> {
                    // doOnSubscribe shows the spinner as soon as the subscription starts, and each
                    // emission switches back to the list.
                    showContent();
                    if (headerView == null) {
                        headerView = getLayoutInflater().inflate(R.layout.applist_listview_header, null);
                        // The header is added as not selectable and before the adapter is set.
                        listView.addHeaderView(headerView, null, false);
                    }
                    // Each emission installs a new adapter, which replaces the previous list
                    // content.
                    listView.setAdapter(new AppEntryAdapter(this, appItems));
                })
        );

        // Handle list item clicks
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Once a header exists, parent.getAdapter() is the ListView's header-wrapping adapter,
            // so a position that counts the header still maps to the right AppItem.
            AppListMerger.AppItem appItem = (AppListMerger.AppItem) parent.getAdapter().getItem(position);
            openAppPage(appItem);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the subscriptions stops the merger until the next onStart subscribes again.
        getLifecycleSubscriptions().clear();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_RESTORE_SCREEN;
    }

    private void showContent() {
        findViewById(R.id.applist_loading).setVisibility(View.GONE);
        findViewById(R.id.applist_listview).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        findViewById(R.id.applist_loading).setVisibility(View.VISIBLE);
        // INVISIBLE instead of GONE keeps the list's layout space while the spinner shows.
        findViewById(R.id.applist_listview).setVisibility(View.INVISIBLE);
    }

    private void openAppPage(AppListMerger.AppItem appItem) {
        // Launch the google play store with the page of the selected application. If the device
        // doesn't have the google play store installed then launch the page via a web link.
        try {
            // The store app's market scheme is tried first; if no activity handles it, the
            // ActivityNotFoundException leads to the web store page for the same package name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + appItem.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + appItem.getPackageName())));
        }
    }

    /**
     * Binds each merged AppItem to a row with its icon, its name and a localized installed or
     * uninstalled label.
     */
    private static class AppEntryAdapter extends ArrayAdapter<AppListMerger.AppItem> {

        public AppEntryAdapter(Context context, AppListMerger.AppItem[] items) {
            super(context, R.layout.lay_applist_entry, items);
        }

        @SuppressLint("CheckResult")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get item data
            final AppListMerger.AppItem appItem = getItem(position);

            // Get views
            if (convertView == null) {
                // Inflated only when the list offers no recycled row.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lay_applist_entry,
                        parent, false);
            }
            // Final because the icon callbacks capture it: each bind starts an async icon load
            // that sets the drawable on the main thread, or the platform default app icon on
            // error.
            final ImageView imageView = convertView.findViewById(R.id.applist_entry_icon);
            TextView titleView = convertView.findViewById(R.id.applist_entry_title);
            TextView stateView = convertView.findViewById(R.id.applist_entry_state);

            // Update the icon
            AppInfoLoader.getAppIcon(getContext(), appItem.getPackageName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imageView::setImageDrawable,
                        error -> imageView.setImageResource(android.R.drawable.sym_def_app_icon));

            // Update the title
            titleView.setText(appItem.getApplicationName());

            // Update the state
            String appStateKey = "applist_restore_uninstalled";
            // isSelected picks the label: true gives the "applist_restore_installed" key and false
            // keeps "applist_restore_uninstalled".
            if (appItem.isSelected()) {
                appStateKey = "applist_restore_installed";
            }
            stateView.setText(Controller.getInstance().getCoreServices().lookup(appStateKey));

            return convertView;
        }
    };
}
