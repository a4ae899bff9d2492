/*
 * Imports files that another app shares through ACTION_SEND or ACTION_SEND_MULTIPLE. getSharedUris
 * collects the stream URIs, the intent's MIME type picks the target source, and a LocalItemHandler
 * imports them on the IO scheduler. The outcome comes back on the main thread, where onShared
 * shows a looked-up toast and closes the screen whether the import worked or not. With no URI the
 * screen closes at once.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.db.SourceContext;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Receives what another app shares with this one (one or several files) and backs it up: photos
 * and videos go to the gallery, the other files to the documents. The screen closes once the
 * files are queued.
 */
public class AndroidReceiveShare extends ScreenBasicFragmentActivity {

    private static final String TAG = "AndroidReceiveShare";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Uri> uris = getSharedUris(getIntent());
        if (uris.isEmpty()) {
            finish();
            return;
        }

        String type = getIntent().getType();
        // Only a type starting with image/ or video/ counts as media. A null type or any other
        // prefix selects source 256 instead of 2048.
        boolean isMedia = type != null && (type.startsWith("image/") || type.startsWith("video/"));
        SourceContext source = Controller.getInstance().getContentStore().getSourceById(isMedia ? 2048 : 256);

        LocalItemHandler importer = new LocalItemHandler(source, getApplicationContext());
        // Adding the import to the lifecycle subscriptions ties it to this screen. The per-record
        // callback does nothing, so only the final result or the error is acted on.
        getLifecycleSubscriptions().add(importer
                .importUris(uris, LocalItemHandler.OperationType.Manual, record -> Unit.INSTANCE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> onShared(true), error -> {
                    AppLogger.error(TAG, () -> "Cannot import the shared items", error);
                    onShared(false);
                }));
    }

    private List<Uri> getSharedUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // Any action other than these two send actions gives an empty list, which onCreate
            // treats as nothing to import.
            ArrayList<Uri> shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (shared != null) {
                uris.addAll(shared);
            }
        }
        return uris;
    }

    private void onShared(boolean success) {
        // The key is looked up in the core services to get the toast text; for example, a failed
        // import shows the text for receive_share_error.
        String key = success ? "receive_share_items_queued" : "receive_share_error";
        Toast.makeText(this, Controller.getInstance().getCoreServices().lookup(key), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID;
    }
}
