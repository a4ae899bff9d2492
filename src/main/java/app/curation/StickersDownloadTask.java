/*
 * Refreshes the local sticker store in the background. It fetches the sticker catalogue, and if
 * the catalogue differs from the cached one, it clears the old database rows and files, downloads
 * one zip archive, extracts it, and registers each sticker file as a media item. doInBackground
 * starts the fetch and blocks on a latch until onResult supplies the categories or the timeout
 * passes. The weakly held listener hears when the download starts and, on the main thread through
 * onPostExecute, gets the outcome. Cancellation is checked between the longer steps.
 */
package app.curation;

import android.os.AsyncTask;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.featuredtracks.AuthUtils;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.network.StickerFetcher;
import com.altarel.IMP.stickers.network.StickerUrls;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickersDownloadTask extends AsyncTask<ArrayList<StickerCategory>, Integer, ArrayList<StickerCategory>> implements StickerFetcher.Callback {

    private static final String TAG = "StickersDownloadTask";

    /**
     * Five minutes: the longest doInBackground waits for the fetcher's callback.
     */
    private final static int TIMEOUT_MS = 300_000;

	/**
	 * Filled by onResult. If the callback has not arrived when the wait ends, this stays null and
	 * the task ends with null.
	 */
	private ArrayList<StickerCategory> stickerCategories;
    /**
     * Count of one: a single onResult call releases the waiting background thread.
     */
    private final CountDownLatch categoriesReady = new CountDownLatch(1);
    /**
     * Held weakly so the task does not keep the listener alive. Each use checks for null.
     */
    private WeakReference<Listener> listener;
    /**
     * Catalogue time from onResult, reported to the listener only when the task yields categories.
     */
    private long timestamp;

    /**
     * Set by the download failure callback and read right after the download's run call returns.
     */
    private Exception downloadError;

    /**
     * Root of the extracted stickers, wiped and recreated before each download.
     */
    private File stickersDir;

	public StickersDownloadTask(Listener listener) {
        this.listener = new WeakReference<>(listener);

        DeviceManager deviceManager = DeviceManager.getInstance();
        // Resolved once at construction. If findDeviceByFlags returns null, the constructor throws
        // a NullPointerException.
        this.stickersDir = deviceManager.findDeviceByFlags(1024).getStorageDirectory(true);
    }

	@Override
	protected ArrayList<StickerCategory> doInBackground(ArrayList<StickerCategory>... args) {
	    log("Preparing stickers ...");
		StickerFetcher fetcher = new StickerFetcher();
		// The result arrives through onResult, so the latch wait below is what makes this method
		// wait for it.
		fetcher.fetch(this);

	    try {
            // The boolean from await is ignored. On timeout the code simply goes on, and a
            // still-null stickerCategories leads to the failure branch.
            categoriesReady.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (this.isCancelled()) {
                return null;
            }
        } catch (InterruptedException exception) {
            // An interruption is only logged, and processing continues with whatever categories
            // have arrived.
            RtLogger.error(TAG, "Timeout");
            exception.printStackTrace();
        }

        if (stickerCategories != null) {
            /*
             * Check if archive contains difference
             * comparing cache hashCode with current StickerCategories hashCode.
             */
            log("Checking for changes");
            final ArrayList<StickerCategory> cacheCategories = args[0];
            if (cacheCategories != null && (!cacheCategories.isEmpty())) {
                // Equal list hash codes count as no change, so nothing is deleted or downloaded. A
                // missing or empty cache always forces a download.
                if (stickerCategories.hashCode() == cacheCategories.hashCode()) {
                    log("No changes - skipping");
                    return this.stickerCategories;
                }
            }

            Listener l = listener.get();
            if (l != null) {
                l.onDownloadStarting();
            }

            // Old rows and files are removed before the download, so a later failure leaves
            // neither the old nor the new stickers in place.
            clearDatabaseEntries();
            prepareDirectory();

            File archive = new File(this.stickersDir, "stickers.zip");
            // downloadError is checked right after this call, so only failures reported before the
            // call returns stop the task here.
            downloadArchive(new URL(StickerUrls.getAllStickersUrl()), new URL(archive));
            if (this.downloadError != null) {
                RtLogger.error(TAG, "Can't download stickers");
                downloadError.printStackTrace();
                return null;
            }
            // Passing true deletes the zip after a successful extraction, so the archive does not
            // remain beside the sticker files.
            if (this.extractArchive(archive, stickersDir, true)) {
                if (this.isCancelled()) {
                    return null;
                }

                /*
                 * import metadata into the database
                 */
                log("Building categories");
                ArrayList<MediaItem> items = new ArrayList<>();
                for (StickerCategory category : stickerCategories) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    addCategoryItems(category, items);
                }
                try {
                    if (this.isCancelled()) {
                        return null;
                    }
                    log("Reconciling data");
                    // Registers the collected items under the same device id whose rows
                    // clearDatabaseEntries deleted, so the library then holds only the new
                    // stickers.
                    MediaLibrary.getInstance().reconcileDevice("sandbox_rts", items, null, null, 4, null);
                } catch (AbortedException e) {
                    RtLogger.error(TAG, "reconcile stickers failed");
                    e.printStackTrace();
                    return null;
                }
                log("Stickers - Done");
                return this.stickerCategories;
            } else {
                RtLogger.error(TAG, "Can't extract stickers");
                return null;
            }
        } else {
            RtLogger.error(TAG, "Stickers processing failed");
            return null;
        }
	}

	/**
	 * Deletes every library entity whose device-id property matches the sandbox id. Failures are
	 * logged and swallowed, so the download still goes ahead.
	 */
	private void clearDatabaseEntries(){
        log("deleteDbEntries");
	    try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaPropertyPredicate predicate = new MediaPropertyPredicate("sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);
            MediaQuery query = new MediaQuery(0);
            query.addPredicate(predicate);
            library.deleteEntities(query);
        }catch (Exception e){
            RtLogger.error(TAG, "deleteDbEntries failed");
            e.printStackTrace();
        }
    }

	/**
	 * Unpacks every zip entry below destDir and returns false at the first entry that cannot be
	 * placed or written. Files already written are kept on disk. The archive is removed only on
	 * success, and only when removeArchive is true.
	 */
	public boolean extractArchive(File srcArchive, File destDir, boolean removeArchive) {
        log("extractStickersArchive");
		ZipInputStream in;
		try {
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcArchive)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			final int BUFFER_SIZE = 8192;
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Example: destDir /s with entry ../x resolves to /x, which lacks the /s/ prefix,
				// so extraction stops.
				File f = new File(destDir, entry.getName());
				// reject entries that would be written outside the destination directory
				if (!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
				    return false;
				}
                // A directory entry needs itself created, and a file entry needs its parent
                // created, because a zip may list a file before or without its folder.
                File dirs = (entry.isDirectory() ? f : f.getParentFile());
				if (dirs.isDirectory() || dirs.mkdirs()) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    OutputStream os = new FileOutputStream(f);
                    try {
                        int count;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((count = in.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        os.close();
                    }
                }else{
				    return false;// TODO: process error
                }
			}
		} catch (FileNotFoundException e) {
            RtLogger.error(TAG, "extractStickersArchive");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
            RtLogger.error(TAG, "extractStickersArchive");
            e.printStackTrace();
            return false;
		} finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		// The archive is deleted only after all entries were written.
		if (removeArchive) {
			srcArchive.delete();
		}
		return true;
	}

	/**
	 * Downloads resourceUrl into the local file with the auth header added first. The listener
	 * only records failures, and progress and completion are ignored.
	 */
	private void downloadArchive(URL resourceUrl, URL fileUrl) {
        log("downloadStickersArchive");
		HttpFileDownload download = new HttpFileDownload(resourceUrl, fileUrl);
		this.addAuthHeader(download);
		download.setListener(new TransferListener() {
            @Override
            public void onFailed(DownloadTask task, Exception e) {
                RtLogger.error(TAG, "downloadStickersArchive ");
                if (e != null){
                    e.printStackTrace();
                }
                downloadError = e;
            }

            @Override
            public void onProgress(DownloadTask task) {
            }

            @Override
            public void onComplete(DownloadTask task) {
            }
        });
		download.run();
	}

	private void addAuthHeader(HttpFileDownload download) {
        String authToken = AuthUtils.createAuthToken();
        // A new token is created from AuthUtils for each download.
        download.putHeader("X-RSL-AUTHORIZATION", authToken);
    }

    @Override
    protected void onPostExecute(ArrayList<StickerCategory> categories) {
        super.onPostExecute(categories);
        if (this.isCancelled()) {
        	return;
        }
        Listener l = listener.get();
        // The timestamp is reported as 0 whenever the background work returned null.
        long millis = categories != null ? this.timestamp : 0;
        if (l != null) {
            l.onDownloadComplete(categories, millis);
        }
    }

	@Override
    public void onResult(List<StickerCategory> categories, long millis) {
        // The timestamp is stored before the latch is released, so doInBackground sees it once it
        // wakes.
        this.timestamp = millis;
		this.stickerCategories = new ArrayList<StickerCategory>(categories);
	    categoriesReady.countDown();
	}

	/**
	 * Builds one media item per sticker id. Each item points at the extracted file, for example
	 * category 3 and sticker 7 give <stickersDir>/3/7.webp.
	 */
	private void addCategoryItems(StickerCategory category, ArrayList<MediaItem> items) {
		int categoryId = category.id;
		for(Integer stickerId : category.stickerIds){
			String globalId = StickerUrls.buildStickerUrl(categoryId, stickerId);
			MediaItem item = new MediaItem();
            URL assetUrl = stickerUrl(categoryId, stickerId);

			item.setGlobalPersistentID(globalId);
			item.setMediaType(131072);
			item.setTitle(category.name + "_" + assetUrl.getFileNameWithoutExtension());
			item.setArtistId(category.name);
			item.setFlags(stickerId.intValue());
			item.setDeviceID("sandbox_rts");
			item.setAssetURL(assetUrl);
			item.setFileName(assetUrl.getExtension());

			items.add(item);
		}
	}

	private URL stickerUrl(int categoryId, Integer stickerId) {
        // Expects the archive to extract into one folder per category id holding <stickerId>.webp
        // files. Items are built without checking that the files exist.
        return URL.fromLocalPath(this.stickersDir.getPath() + "/" + categoryId + "/" + stickerId + ".webp");
	}

    private void prepareDirectory(){
        log("deleteFileEntries");
        // Deletes the whole sticker directory, including any earlier archive, then recreates it
        // empty for the new extraction.
        IMPUtil.deleteRecursively(this.stickersDir);
        this.stickersDir.mkdirs();
    }

    // logging is disabled
    private void log(String message){
    }

    /**
     * onDownloadStarting is called from the background thread, and only when a download is about
     * to happen. onDownloadComplete runs on the main thread with null categories on failure, or
     * with the unchanged list when the catalogue has not changed.
     */
    public interface Listener {
        void onDownloadStarting();
        void onDownloadComplete(ArrayList<StickerCategory> categories, long timestamp);
    }
}
