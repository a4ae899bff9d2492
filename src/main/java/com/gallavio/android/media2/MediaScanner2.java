/*
 * Runs one import pass of the device media provider into a sync source, and posts a ScanMessage on
 * the event bus when the pass changed something. The public constructor takes the lists returned
 * by getExcludedIds and getExcludedNames from the controller's media source manager. scan gives
 * one of these lists to a MediaProviderImporter that it builds for each call.
 */
package com.gallavio.android.media2;

import android.content.Context;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.bus.EventBus;

import java.util.List;

public class MediaScanner2 {
    private final BaseSyncSource source;

    private final Context context;

    /**
     * sourceIds is used before Android Q and sourcePaths from Q on. Both are captured once, at
     * construction.
     */
    private final List<Integer> sourceIds;
    private final List<String> sourcePaths;

    public MediaScanner2(BaseSyncSource source, Controller controller, Context context) {
        this(source,
                context,
                controller.getMediaSourceManager().getExcludedIds(),
                controller.getMediaSourceManager().getExcludedNames());
    }

    /**
     * Android Q and later import by source paths, earlier versions by source ids. A ScanMessage is
     * posted only when something changed. With excludeNewItems the new items are excluded, not
     * imported.
     */
    public boolean scan(TransferQuota transferQuota, boolean excludeNewItems) {
        // A new importer is built for each call, so the excludeNewItems choice applies only to
        // this scan.
        MediaProviderImporter scanner = new MediaProviderImporter(source, context, excludeNewItems);

        boolean changed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            changed = scanner.importFiles(sourcePaths, transferQuota);
        } else {
            changed = scanner.importByIds(sourceIds, transferQuota);
        }

        if (changed) {
            ScanMessage message = new ScanMessage(2, source);
            EventBus.getInstance().post(message);
        }

        // The caller receives the same outcome that decided whether the message was posted.
        return changed;
    }

    /**
     * This constructor is private, so every instance gets its lists through the public constructor
     * that reads a Controller.
     */
    private MediaScanner2(BaseSyncSource source, Context context, List<Integer> sourceIds, List<String> sourcePaths) {
        this.source = source;
        this.context = context;
        this.sourceIds = sourceIds;
        this.sourcePaths = sourcePaths;
    }
}
