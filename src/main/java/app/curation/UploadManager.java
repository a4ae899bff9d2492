/*
 * Holds one shared manager with the list of uploads in progress. removeUpload and close lock that
 * list. close marks each upload finished, empties the list and drops the instance.
 */
package app.curation;

import com.altarel.util.RtLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide queue of the uploads in progress; a finished upload takes itself off.
 */
public class UploadManager implements Closeable {

	private static UploadManager instance;

	private final List<UploadTransfer> uploads = new ArrayList<UploadTransfer>();

	private UploadManager() {
	}

	public static synchronized UploadManager getInstance() {
		if (instance == null)
			instance = new UploadManager();
		return instance;
	}

	public void removeUpload(UploadTransfer upload) {
		synchronized (uploads) {
			uploads.remove(upload);
		}
	}

	@Override
	public void close() throws IOException {
		RtLogger.debug("RP-Transfer", "closing Upload Manager");
		synchronized (uploads) {
			// Walking a copy keeps the loop valid even if marking an upload finished changes the
			// list.
			for (UploadTransfer upload : new ArrayList<UploadTransfer>(uploads)) {
				upload.markFinished();
			}
			uploads.clear();
		}
		// This is the lock that the static synchronized getInstance takes, so the next getInstance
		// call builds a fresh manager.
		synchronized (UploadManager.class) {
			instance = null;
		}
	}
}
