/*
 * Supplies the excluded-folders manager with a deferred import for one bucket. createCompletable
 * returns a Completable that, on each subscription, looks up content store source 2048 and imports
 * that bucket's media through the media provider importer with an unlimited transfer quota.
 */
package watch.folder;

import android.content.Context;

import com.gallavio.android.media2.MediaProviderImporter;
import com.gallavio.android.media2.TransferQuota;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.ExcludedFoldersManager;

import io.reactivex.Completable;

import java.util.Collections;

public class WatchFolderItemSync extends ExcludedFoldersManager {


    private final Context context;

    public WatchFolderItemSync(Context context) {
        this.context = context;
    }

    @Override
    public Completable createCompletable(int bucketId) {
        // Nothing runs until subscription, and the source is looked up again each time; an
        // exception from the import reaches the subscriber as the Completable's error.
        return Completable.fromRunnable(
                (Runnable) () -> {
                    BaseSyncSource source = Controller.getInstance().getContentStore().getSource(2048);
                    MediaProviderImporter mediaProviderImporter = new MediaProviderImporter(source, context);
                    mediaProviderImporter.importByIds(Collections.singletonList(bucketId), new TransferQuota.UnlimitedQuota());
                }
        );
    }
}
