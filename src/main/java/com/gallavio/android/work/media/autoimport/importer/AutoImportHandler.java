/*
 * Maps a MediaStore URI to the matching MediaImporter and runs it as a Single, but only when the
 * controller's configuration has no pending credential check. The controller is resolved inside
 * the Single, so that lookup happens on the subscriber's thread. The Single yields the importers'
 * "deferred" flag.
 */
package com.gallavio.android.work.media.autoimport.importer;

import android.content.Context;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import io.reactivex.Single;

public class AutoImportHandler {

    private final Context context;

    public AutoImportHandler(Context context) {
        this.context = context;
    }

    public Single<Boolean> importIfLoggedIn(Uri contentUri) {
        // fromCallable delays the controller lookup until subscription, which is on the worker's
        // executor.
        Single<Controller> controller = Single.fromCallable(() ->
            AppInitializer.getInstanceForContext(context).getController());

        return controller.flatMap(c -> {
            if (isLoggedIn(c.getConfiguration())) {
                return createImportCheck(c, contentUri);
            } else {
                // False here means "not deferred", so the worker reports success and does not
                // retry while logged out.
                return Single.just(false);
            }
        });
    }

    /**
     * Matched by equals against the importers' static URIs; any other URI gives null.
     */
    private MediaImporter createImporter(Controller controller, Uri uri) {
        if (ImagesImporter.contentUri.equals(uri)) {
            return new ImagesImporter(context, controller);
        } else if (VideoMediaQuery.videoUri.equals(uri)) {
            return new VideoMediaQuery(context, controller);
        } else if (FilesImporter.contentUri.equals(uri)) {
            return new FilesImporter(context, controller);
        }
        return null;
    }

    /**
     * Images and videos are always checked together, whichever one triggered the work; the results
     * are combined so that a deferral by either importer asks for a retry.
     */
    private Single<Boolean> createImportCheck(Controller controller, Uri uri) {
        if (ImagesImporter.contentUri.equals(uri) || VideoMediaQuery.videoUri.equals(uri)) {
            return Single.concat(
                    Single.fromCallable(createImporter(controller, ImagesImporter.contentUri)),
                    Single.fromCallable(createImporter(controller, VideoMediaQuery.videoUri)))
                    .toObservable()
                    .reduce(false, (a, b) -> a || b);
        }
        // Any URI other than images or video goes to its single importer alone.
        return Single.fromCallable(createImporter(controller, uri));
    }

    private Boolean isLoggedIn(Configuration configuration) {
        // A pending credential check is the only condition treated as logged out; every other
        // state counts as logged in.
        if (configuration.isCredCheckPending()) {
            AppLogger.info("AutoImportHandler", () -> "Cannot import the item because user is not logged in");
            return false;
        }
        return true;
    }

}
