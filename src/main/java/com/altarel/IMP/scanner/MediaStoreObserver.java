package com.altarel.IMP.scanner;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.util.RtLogger;

/**
 * A simple gateway between Android and {@link MediaScanner} that monitors
 * when the database used by MediaStore changes.
 */
final class MediaStoreObserver extends ContentObserver
{
	private MediaScanner scanner;
	/**
	 * A counter rather than a flag, so nested pause calls each need a matching resume; volatile,
	 * though all access shown is synchronized.
	 */
	private volatile int pauseDepth;

	/**
	 * Creates an initially-resumed instance.
	 * @param scanner scanner to notify when data is changed
	 */
	public MediaStoreObserver(MediaScanner scanner) {
		// A null handler makes notifications arrive on the thread that delivers them instead of a
		// Handler's looper.
		super(null);
		this.scanner = scanner;
	}

	/**
	 * Causes the changes notified to this observer to be taken into account
	 * once again.
	 */
	public synchronized void resume() {
		pauseDepth--;
	}

	/**
	 * Causes the changes notified to this observer to be ignored.
	 */
	public synchronized void pause() {
		pauseDepth++;
	}

	@Override
	public void onChange(boolean selfChange) {
		// The single-argument form forwards a null URI, which the two-argument form treats as all
		// content types.
		onChange(selfChange, null);
	}
	
	/**
	 * Logs the received notification for debugging purposes.
	 * @param message message to log
	 */
	private void logChange(String message) {
		RtLogger.info("RP-MediaScanner", message);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		synchronized (this) {
			// While paused, notifications are dropped, not queued; nothing is rescanned on resume.
			if (pauseDepth > 0) {
				return;
			}
		}

		logChange("onChange(" + selfChange + ", " + uri + ")");

		// Content types: 1 video, 2 images, 4 audio.
		int contentTypes = 0;
		if (uri != null) {
			if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
				contentTypes = 1;
			} else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
				contentTypes = 2;
			} else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
				contentTypes = 4;
			}
		}

		// Unknown or missing URIs (including item URIs with an appended ID) request all three
		// types, 1 | 2 | 4 = 7.
		if (contentTypes == 0) {
			contentTypes = 7;
		}

		scanner.requestIncrementalScan2(contentTypes, null);
	}
}
