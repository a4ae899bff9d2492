package com.gallavio.android.media2;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanExecutor;

import io.reactivex.Completable;

/**
 * Scan executor of a media source: each scan imports the new items of the device media provider
 * into the source (see MediaScanner2), with no limit on the number of items.
 */
public class MediaScanner implements ScanExecutor {

    private final BaseSyncSource source;
    private final Controller controller;
    private final Context context;

    public MediaScanner(BaseSyncSource source, Controller controller, Context context) {
        this.source = source;
        this.controller = controller;
        this.context = context;
    }

    /**
     * A scan whose options are not enabled does nothing; with excludeAllNewItems the new items
     * join the source's excluded items (not backed up) instead of being imported.
     */
    @Override
    public Completable scan(MediaScannerOptions mediaScannerOptions) {
        return Completable.fromAction(() -> {
            if (mediaScannerOptions.isEnabled) {
                new MediaScanner2(source, controller, context).scan(new TransferQuota.UnlimitedQuota(),
                        mediaScannerOptions.excludeAllNewItems);
            }
        });
    }
}
