package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Superclass for media store classes – each of them handles the MediaStore
 * database differently.
 */
abstract class CursorScanner // package protected
{
	public interface ProgressListener
	{
		void onItemsScanned(CursorScanner cs, int count) throws AbortedException;
	}

	private long maxDateAdded;

	/**
	 * The column indices of the current cursor.
	 */
	private int dateAddedColumn, dataColumn;
	private MediaScanner scanner;

	/**
	 * Creates an instance for the given {@link MediaScanner}.
	 * @param scanner outer scanner that performs scanning
	 */
	public CursorScanner(MediaScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * Returns the media type covered by this instance: 1 for video,
	 * 2 for images, 4 for audio.
	 *
     * @return the media type of this scanner
	 */
	public abstract int getMediaType();

	/**
	 * Scans the content of the Media Store incrementally. Will stop once it reaches materials
     * that have been added before the given date.
	 * <p>
	 * A date of 0 scans all rows.
	 * </p>
	 *
	 * @param dstFlags the maximum number of items to scan
	 * @param minDateAdded the date to avoid reading before
	 * @param change passed on to {@link #processRow}
     * @return the number or items added
	 * @throws AbortedException if the operation has been aborted
	 */
	public int scanSince(int dstFlags, long minDateAdded, boolean change) throws AbortedException {
		// dstFlags is used both as batch size and as item limit, and no listener is given, so no
		// progress is reported.
		return scanRows(dstFlags, dstFlags, minDateAdded, change, null);
	}

	/**
	 * Scans the content of the media store, reporting the progress to the
	 * listener every <code>batchSize</code> items.
	 *
	 * @param batchSize number of items between progress reports
	 * @param maxItems maximum number of items to scan
	 * @param minDateAdded the date to avoid reading before, or 0
	 * @param pl the listener to notify, may be null
	 * @return the number or items added
	 * @throws AbortedException if the operation has been aborted
	 */
	public int scanInBatches(int batchSize, int maxItems, long minDateAdded, ProgressListener pl) throws AbortedException {
		return scanRows(batchSize, maxItems, minDateAdded, false, pl);
	}
	
	/**
	 * To be called when the scanning is complete to free any resources allocated
	 * and acquired during the operation.
	 * @param cursor cursor to free
	 */
	protected void onScanFinished(Cursor cursor) {
	}

	/**
	 * @return the content resolver associated with this callback instance
	 */
	protected final ContentResolver getContentResolver() {
		return scanner.getContentResolver();
	}

	/**
	 * Returns a content URI.
	 * @return the content URI where media records of this instance
	 *   are fetched from
	 */
	protected Uri getContentUri() {
		// Returns null for any type other than 1, 2 or 4, which makes the later queries fail.
		switch (getMediaType()) {
			case 1:
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			case 2:
				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			case 4:
				return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		return null;
	}

	/**
	 * @return the highest media store timestamp that was read
	 * during the previous scanning operation, or 0 if no such operation was
	 * performed on this instance
	 */
	public long getMaxDateAdded() {
		return maxDateAdded;
	}

	/**
	 * Scans the specified file.
	 *
	 * @param filePath the filepath to scan
	 * @return true if the file was found in the media store
	 * @throws IOException if the file does not exist or could not be read
     * @throws AbortedException if the operation has been aborted
	 */
	public boolean scanFile(String filePath) throws IOException, AbortedException {
		Uri contentUri = getContentUri();
		ContentResolver cr = getContentResolver();

		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException(filePath);
		}

		// Checked after the existence test, so a missing relative path throws
		// FileNotFoundException rather than IllegalArgumentException.
		if (!file.isAbsolute()) {
			throw new IllegalArgumentException(filePath);
		}

		resetFolders();
		Cursor cursor = null;
		try {
			// Fall back to the canonical path if the given one is not found.
			cursor = cr.query(contentUri, null, "_data LIKE ?",
			    new String[] { filePath }, null);
			// Closes the first cursor before reassigning; the finally block closes only the cursor
			// still held.
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = cr.query(contentUri, null, "_data LIKE ?",
				    new String[] { file.getCanonicalPath() }, null);
				// When neither path matches, the cursor is closed here and again in finally, and
				// onScanFinished also sees it closed.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return false;
				}
			}

			resetFolders();
			readColumns(cursor);
			processRow(cursor, false);
			return true;
		} finally {
			if (cursor != null){
				onScanFinished(cursor);
				cursor.close();
			}
		}
	}

	/**
	 * Scans the content of the media store, newest first, until either the date added
	 * is lower than the supplied value or we've reached a limit in the number of
	 * items read.
	 *
	 * @param batchSize number of items between progress reports
	 * @param maxItems maximum number of items to scan
	 * @param minDateAdded minimum value for the media store's date-added
	 *   for which reading should occur, or 0 for no limit
	 * @param change passed on to {@link #processRow}
	 * @param pl the listener to notify, may be null
	 * @return the number or items added
	 * @throws AbortedException if the operation has been aborted
	 */
	private int scanRows(int batchSize, int maxItems, long minDateAdded, boolean change, ProgressListener pl) throws AbortedException {
		Uri contentUri = getContentUri();
		logDebug("scan(" + contentUri + ", " + batchSize + ", " + maxItems +
			", " + minDateAdded + ", " + change + ") [BEGIN]");

		resetFolders();

		// Newest rows first, so the date check below can stop the scan at the first older row.
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

		try {
			int scannedRows = 0;
			
			if (!cursor.moveToFirst()) {
				return scannedRows;
			}

			readColumns(cursor);

			// Reset only when at least one row exists; an empty result keeps the value from the
			// previous scan.
			maxDateAdded = 0;
			int scannedBatch = 0;
			do {
				// Checks for abort on every even count, which includes every row after a failed
				// import since the count does not advance.
				if (scannedRows % 2 == 0) {
					resetFolders();
				}

				long dateAdded = getLongValue(cursor, dateAddedColumn, 0);
				// The minimum is inclusive: rows with a date equal to minDateAdded are still
				// scanned.
				if (minDateAdded != 0 && dateAdded < minDateAdded) {
					break;
				}

				try {
					processRow(cursor, change);
					maxDateAdded = Math.max(maxDateAdded, dateAdded);
					scannedRows++;
					scannedBatch++;
				} catch (Exception ex) {
					logError("scan failed to import, ignoring the item", ex);
				}

				// Without a listener scannedBatch is never reset, so it only equals batchSize
				// once.
				if (scannedBatch == batchSize) {
					if (pl != null) {
						pl.onItemsScanned(this, scannedBatch);
						scannedBatch = 0;
					}
				}

				// Also true while scannedRows is 0, so repeated failures at the start yield on
				// every row.
				if (scannedRows % 256 == 0) {
					// Allow other threads to run immediately
					Thread.yield();
				}
			} while (scannedRows < maxItems && cursor.moveToNext());

			if (scannedBatch > 0 && pl != null) {
				pl.onItemsScanned(this, scannedBatch);
			}
			
			return scannedRows;
		} finally {
			onScanFinished(cursor);
			cursor.close();
			logDebug("scan(" + contentUri + ") [END]");
		}
	}

	/**
	 * Returns the persistent ID for the file at the specified path.
	 * @param path the file system path
	 * @return the persistent ID
	 */
	protected final String normalizePath(String path) {
		return scanner.toScannerUri(path);
	}

	/**
	 * Gets the {@link MediaFolder} object where the media item found at
	 * the specified file-system path is to be inserted into.
	 * @param path the file system path of the media item
	 * @return the {@link MediaFolder} where the scanned file must be loaded
	 *   and reconciled or null if an accepted media folder cannot be found
	 */
	protected final MediaFolder getMediaFolder(String path) {
		return scanner.findRootForPath(path);
	}

	/**
	 * Reads in and caches the following columns:
	 *   {@link MediaStore.Files.FileColumns#DATE_ADDED} and
	 *   {@link MediaStore.Files.FileColumns#DATA}
	 *
     * @param cursor the cursor with the columns
	 */
	protected void readColumns(Cursor cursor) {
		dateAddedColumn = cursor.getColumnIndex(
				MediaStore.Files.FileColumns.DATE_ADDED);
		dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
	}

	/**
	 * Adds an item corresponding to the row in the cursor to the imported items
	 * of its folder, if the file exists, is not empty and has not been
	 * loaded yet.
	 *
	 * @param cursor the cursor containing the media
	 * @param change passed on to {@link #importRow}
	 * @throws IOException if there's a problem with the underlying file system
	 */
	protected final void processRow(Cursor cursor, boolean change) throws IOException {
		String dataPath = getStringValue(cursor, dataColumn, "");

		File dataFile = new File(dataPath);
		// The canonical path is the key for folder lookup and for the folder's item map.
		String filePath = dataFile.getCanonicalPath();

		MediaFolder folder = getMediaFolder(filePath);

		if (null == folder) {
			return;
		}

		if (folder.removed) {
			return;
		}

		// A missing file whose root folder is also gone marks the whole folder removed, so later
		// rows and reconciles for it are skipped.
		if (!dataFile.exists()) {
			File rootFile = new File(folder.canonicalPath);
			if (!rootFile.exists()) {
				folder.removed = true;
			}

			return;
		}

		long fileSize = dataFile.length();
		// Empty files are skipped without being recorded.
		if (fileSize == 0) {
			return;
		}

		// Skip files that have already been loaded.
        if (!folder.items.containsKey(filePath)) {
            importRow(cursor, folder, dataPath, filePath, fileSize, change);
		}
	}

	/**
	 * Loads the media item and puts it into the given folder
	 *
     * @param cursor         the cursor containing the media
	 * @param folder         the {@link MediaFolder} to load into
	 * @param rawPath        the path as read from the cursor
	 * @param canonizedPath  the canonical path to the file
	 * @param fileSize       size of the file
	 * @param change         the flag passed to {@link #processRow}
	 */
	protected abstract void importRow(Cursor cursor, MediaFolder folder,
            String rawPath, String canonizedPath, long fileSize, boolean change) throws IOException;

	/**
	 * Throws if the scanner has been aborted.
	 * @throws AbortedException if the operation has been aborted
	 */
	protected final void resetFolders() throws AbortedException {
		scanner.checkAborted();
	}

	/**
	 * Gets the item flags from the scanner.
	 * @param item the media item to process
	 * @return the media item flags
	 */
	protected final int getItemFlags(MediaItem item) {
		return scanner.checkPausedState(item);
	}

	/**
	 * Returns the group of the specified name. If it does not exist, it is created.
	 *
	 * @param groupPath the name of the group to return
	 * @param reset flag passed to the scanner
	 * @param folder the folder whose groups should be searched
	 * @return the group
	 */
	protected final MediaItemGroup getOrCreateGroup(String groupPath,
			boolean reset, MediaFolder folder) {
		return scanner.getOrCreateGroup(groupPath, reset, folder);
	}

	/**
	 * Gets the best time guess for the specified file.
	 * @param filePath the path
	 * @return the date of the file
	 */
	protected final Date parseDate(String filePath) {
		return scanner.getFileDate(filePath);
	}

	/**
	 * Logs a debugging message.
	 * @param message message to log
	 */
	protected final void logDebug(String message) {
		RtLogger.debug("RP-MediaScanner", message);
	}

	/**
	 * Returns an <code>int</code> value from a cursor.
	 * @param cursor the cursor to read from
	 * @param column the column where to read content from
	 * @param defValue default value
	 * @return the value, or <code>defValue</code> if the specified column is
	 *   NULL for <code>cursor</code>'s current result row
	 */
	protected final int getIntValue(Cursor cursor, int column, int defValue) {
		return !cursor.isNull(column) ? cursor.getInt(column) : defValue;
	}

	/**
	 * Returns an <code>long</code> value from a cursor.
	 * @param cursor the cursor to read from
	 * @param column the column where to read content from
	 * @param defValue default value
	 * @return the value, or <code>defValue</code> if the specified column is
	 *   NULL for <code>cursor</code>'s current result row
	 */
	protected final long getLongValue(Cursor cursor, int column, long defValue) {
		return !cursor.isNull(column) ? cursor.getLong(column) : defValue;
	}

	/**
	 * Returns an <code>double</code> value from a cursor.
	 * @param cursor the cursor to read from
	 * @param column the column where to read content from
	 * @param defValue default value
	 * @return the value, or <code>defValue</code> if the specified column is
	 *   NULL for <code>cursor</code>'s current result row
	 */
	protected final double getDoubleValue(Cursor cursor, int column, double defValue) {
		return !cursor.isNull(column) ? cursor.getDouble(column) : defValue;
	}

	/**
	 * Returns a <code>String</code> value from a cursor.
	 * @param cursor the cursor to read from
	 * @param column the column where to read content from
	 * @param defValue default value
	 * @return a <code>String</code>, or <code>defValue</code> if the specified column is
	 *   NULL, empty or "&lt;unknown&gt;" for <code>cursor</code>'s current result row
	 */
	protected final String getStringValue(Cursor cursor, int column, String defValue) {
		if (!cursor.isNull(column)) {
			String value = cursor.getString(column);
			// A non-null "<unknown>" value is treated like NULL and yields the default.
			if (value.length() > 0 && !value.equals("<unknown>")) {
				return value;
			}
		}

		return defValue;
	}

	/**
	 * Returns a <code>Date</code> value from a cursor.
	 * @param cursor the cursor to read from
	 * @param column the column where to read content from
	 * @param defValue default value
	 * @return a <code>Date</code>, or <code>defValue</code> if the specified column is
	 *   NULL for <code>cursor</code>'s current result row
	 */
	protected final Date getDateValue(Cursor cursor, int column, Date defValue) {
		if (!cursor.isNull(column)) {
			// The column value is taken as milliseconds since the epoch.
			long timeInMillis = cursor.getLong(column);
			return new Date(timeInMillis);
		}

		return defValue;
	}

	/**
	 * Logs an error message with the provided content.
	 * @param message message to log
	 * @param t exception to log
	 */
	protected final void logError(String message, Throwable t) {
		RtLogger.errorWithThrowable("RP-MediaScanner", message, t);
	}
}
