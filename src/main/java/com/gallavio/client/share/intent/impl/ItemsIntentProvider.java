/*
 * Turns a deferred list of ShareItems into a send intent. getIntent moves each emitted list to the
 * computation scheduler. It then builds one ACTION_SEND or ACTION_SEND_MULTIPLE intent whose
 * stream extras hold the item URIs and whose type comes from the item names. An empty list yields
 * an empty OptionalValue, which ChooserShareHandler shows as a failure.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;

import app.share.ShareIntentOptions;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ItemsIntentProvider implements ShareIntentProvider {

    private static final String TAG = "ItemsIntentProvider";

    private final Single<List<ShareItem>> itemsSource;

    protected ItemsIntentProvider(Single<List<ShareItem>> itemsSource) {
        this.itemsSource = itemsSource;
    }

    public static ItemsIntentProvider create(Single<List<ShareItem>> itemsSource) {
        return new ItemsIntentProvider(itemsSource);
    }

    @Override
    public Single<OptionalValue<ShareIntentOptions>> getIntent() {
        // Items are mapped on the computation scheduler, so intent building happens off the loader's
        // thread.
        return itemsSource
                .observeOn(Schedulers.computation())
                .map(this::buildIntent);
    }

    private OptionalValue<ShareIntentOptions> buildIntent(List<ShareItem> shareItems) {
        AppLogger.debug(TAG, ()-> "Compute intent for share");
        if (shareItems.isEmpty()) {
            return OptionalValue.empty();
        }
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        ArrayList<String> mediaTypes = new ArrayList<String>();

        for (ShareItem item : shareItems) {
            AppLogger.debug(TAG, () -> "Adding item uri " + item.getUri());
            uriList.add(item.getUri());
            // Names are collected without duplicates, so three pictures give one entry and a
            // picture plus a video give two.
            if (!mediaTypes.contains(item.getName())) {
                mediaTypes.add(item.getName());
            }
        }
        if (uriList.isEmpty() || mediaTypes.isEmpty()) {
            AppLogger.debug(TAG, ()-> "Returning empty intent ");
            return OptionalValue.empty();
        }
        final Intent intent = new Intent();
        AppLogger.debug(TAG, ()-> "Intent itemuris size is  " + uriList.size());
        // A single URI goes as one EXTRA_STREAM value with ACTION_SEND. Two or more go as a
        // parcelable list with ACTION_SEND_MULTIPLE, the form each of these actions expects.
        if (uriList.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }
        if (mediaTypes.size() > 1) {
            intent.setType(getDefaultMimeType());
        } else {
            intent.setType(getMimeType(mediaTypes.get(0)));
        }
        AppLogger.debug(TAG, ()-> "Intent type :" + intent.getType());

        return OptionalValue.of(new ShareIntentOptions(intent));
    }

    private String getMimeType(String mediaType) {

        // Any name other than the three media cases, including "file", maps to text/plain.
        switch (mediaType) {
            case "video":
                return "video/*";
            case "picture":
                return "image/*";
            case "audio":
                return "audio/*";
            case "file":
                return "text/plain";
        }
        return "text/plain";
    }

    private String getDefaultMimeType() {
        return "*/*";
    }
}
