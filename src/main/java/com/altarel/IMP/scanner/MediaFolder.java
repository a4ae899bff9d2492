package com.altarel.IMP.scanner;

import android.util.SparseArray;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Provides storage for the scanned media, and knows how the scanned folder
 * is organized.
 * <p>
 * In particular, it remembers the special folders found below the root
 * scanned folder and uses them to compute the flags of the media found
 * there.
 * </p>
 */
public final class MediaFolder
{
	/**
	 * The device identifier.
	 */
	public String deviceID;

	/**
	 * The root folder on the file system.
	 */
	public File folder;

	/**
	 * The canonical path for the folder on the file system.
	 */
	public String canonicalPath;

	/**
	 * Canonical directories of special folder type 5.
	 */
	public ArrayList<File> excludedDirs;

	/**
	 * Canonical directories of special folder type 7.
	 */
	public ArrayList<File> hiddenDirs;

	/**
	 * Directories of the special folder types 1 to 4.
	 */
	public ArrayList<File> scanDirs;

	/**
	 * Mapping from special folder types to the list of folders of that type.
	 * <p>
	 * All types but 0 also appear in {@link #scanDirs}.
	 * </p>
	 */
	public SparseArray<ArrayList<File>> dirsByType;

	/**
	 * Mapping from file paths to MediaItems, used during scanning.
	 */
	public Map<String, MediaItem> items;

	/**
	 * Mapping from keys to groups, used during scanning.
	 */
	public Map<String, MediaItemGroup> groups;

	/**
	 * Whether the root folder was found to no longer exist.
	 */
	public boolean removed;

	/**
	 * Set of properties that should be taken into account during reconcile.
	 */
	private HashSet<MediaProperty> reconcileProperties;

	/**
	 * Holds the operation currently running in a reconcile method so cancelReconcile can abort it
	 * from another thread; always read and written under the lock on this object, and reset to
	 * null when the reconcile call returns or throws.
	 */
	private MediaLibrary.Operation abortHandle;

	/**
	 * Creates a folder description object for a root folder and
	 * immediately loads the list of its special subfolders.
	 * @param deviceId   device identifier
	 * @param rootFolder the root folder on the file system
	 * @throws IOException if the canonical path cannot be obtained from
	 *         <code>rootFolder</code>.
	 */
	public MediaFolder(String deviceId, File rootFolder) throws IOException {
		this.deviceID = deviceId;
		this.folder = rootFolder;
		// Can throw IOException, which aborts construction before the special folders are loaded.
		this.canonicalPath = rootFolder.getCanonicalPath();
		// Must run after canonicalPath and folder are set, since the special folder lookup starts
		// from folder.
		loadDirectories();
		// Only these properties are passed to the library when reconciling this folder's items and
		// groups.
		reconcileProperties = new HashSet<MediaProperty>();
		reconcileProperties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
		reconcileProperties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
	    reconcileProperties.add(MediaItem.playCount);
		reconcileProperties.add(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID);
		reconcileProperties.add(MediaEntity.PROPERTY_TITLE);
		reconcileProperties.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
		reconcileProperties.add(MediaItem.assetSource);
		reconcileProperties.add(MediaItem.localFileOrigin);
		reconcileProperties.add(MediaEntity.PROPERTY_LOCATION_NAME);
		reconcileProperties.add(MediaEntity.PROPERTY_RELEASE_DATE);
	}

	/**
	 * Converts a collection of files to a list of canonical files.
	 * Files whose canonical form cannot be obtained are skipped.
	 * @param files input files
	 * @return the list of canonical files
	 */
	private ArrayList<File> toCanonicalFiles(Collection<File> files) {
		// Presized to the input size; the result may be shorter when some entries fail
		// canonicalization.
		ArrayList<File> result = new ArrayList<File>(files.size());
		for (File f : files) {
			try {
				result.add(f.getCanonicalFile());
			}
			catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Computes a generation hash from a list of media items and a list
	 * of groups.
	 * <p>
	 * The returned value is the sum of the last modification dates of
	 * all items and groups.
	 * </p>
	 * @return the generation hash
	 */
	private long computeGenHash() {
		// The sum can wrap around on overflow; a wrapped sum is still compared as a plain value in
		// reconcileFull.
		long result = 0;

		for (MediaItem item : items.values()) {
			Date d = item.getLastModificationDate();
			// Items without a date contribute 0, so adding or removing such an item leaves the
			// hash unchanged.
			long dt = d != null ? d.getTime() : 0;
			result += dt;
		}

		// Throws NullPointerException if called after clearItems and before reset, since groups is
		// then null.
		for (MediaItemGroup group : groups.values()) {
			Date d = group.getLastModificationDate();
			long dt = d != null ? d.getTime() : 0;
			result += dt;
		}

		return result;
	}

	/**
	 * Loads the genhash stored in the preferences.
	 * @return the hash stored or 0 if no hash is stored.
	 */
	private long loadGenHash() {
		// The key is per device, so folders sharing a device identifier share one stored hash.
		return PreferenceStore.getLong(deviceID + "_gen_hash", 0);
	}

	/**
	 * Looks up the special folders below the root folder, sorted by type.
	 */
	private void loadDirectories() {
		final StorageHelper storage = StorageHelper.getInstance();

		// Types 7 and 5 are kept in their own lists and never appear in dirsByType or scanDirs.
		dirsByType = new SparseArray<ArrayList<File>>();
		scanDirs = new ArrayList<File>();

		// Find hidden and excluded dirs.
		hiddenDirs = toCanonicalFiles(
				storage.findFirstDir(folder, 7));
		excludedDirs = toCanonicalFiles(
				storage.findFirstDir(folder, 5));

		// Sort the folders by type.
		Collection<File> dirs = storage.findFirstDir(folder, 0);
		// Types with no folders get no entry, so dirsByType.get returns null for them rather than
		// an empty list.
		if (!dirs.isEmpty()) {
			ArrayList<File> l = toCanonicalFiles(dirs);
			dirsByType.put(0, l);
		}

		// Types are appended to scanDirs in the order 2, 1, 4, 3; type 0 is never added to
		// scanDirs.
		dirs = storage.findFirstDir(folder, 2);
		if (!dirs.isEmpty()) {
                ArrayList<File> l = toCanonicalFiles(dirs);
                dirsByType.put(2, l);
                scanDirs.addAll(l);
		}

		dirs = storage.findFirstDir(folder, 1);
		if (!dirs.isEmpty()) {
			ArrayList<File> l = toCanonicalFiles(dirs);
			dirsByType.put(1, l);
			scanDirs.addAll(l);
		}

		dirs = storage.findFirstDir(folder, 4);
		if (!dirs.isEmpty()) {
			ArrayList<File> l = toCanonicalFiles(dirs);
			dirsByType.put(4, l);
			scanDirs.addAll(l);
		}

		dirs = storage.findFirstDir(folder, 3);
		if (!dirs.isEmpty()) {
                ArrayList<File> l = toCanonicalFiles(dirs);
                dirsByType.put(3, l);
                scanDirs.addAll(l);
		}
	}

	/**
	 * Aborts the reconcile operation in progress, if any.
	 */
	public void cancelReconcile() {
		// Locks the same monitor as the reconcile methods, so abortHandle cannot change between
		// the null check and the abort call.
		synchronized (this) {
			if (abortHandle != null) {
				abortHandle.abort();
			}
		}
	}

	/**
	 * Clears the current media items and album objects without reloading
	 * anything in their place.
	 */
	public void clearItems() {
		// Any later reconcile or scan that touches items or groups fails with NullPointerException
		// until reset is called.
		items = null;
		groups = null;
	}

	/**
	 * Returns the first folder of special type 0.
	 * @return the folder or null if not found.
	 */
	public File getPrimaryDirectory() {
		ArrayList<File> folders = dirsByType.get(0);
		if (folders != null && !folders.isEmpty()) {
			return folders.get(0);
		}

		return null;
	}

	/**
	 * Reconciles the changes of this folder with the media library.
	 * @see #reconcileIncremental
	 * @throws AbortedException if the operation has been aborted.
	 */
	public void reconcileFlash() throws AbortedException
	{
		// A removed root is skipped entirely, leaving the library entries of this device as they
		// were.
		if (removed) {
			return;
		}

		MediaLibrary library = MediaLibrary.getInstance();
		MediaLibrary.Operation op = library.createOperation();

		synchronized (this) {
			// Published before the long-running call so a concurrent cancelReconcile can abort it.
			abortHandle = op;
		}
		
		int flags;
		try {
			logProgress("reconciling-flash");
			// Copies the values into new lists rather than passing the live map views.
			flags = library.reconcileChangesForDevice(deviceID, null, new ArrayList<MediaItem>(items.values()),
					null, new ArrayList<MediaItemGroup>(groups.values()), reconcileProperties,
					4, op);
		} finally {
			// Cleared in finally so a later cancelReconcile does not abort an operation that
			// already ended, including after an AbortedException.
			synchronized (this) {
				abortHandle = null;
			}
		}
		
		// Bit 4 of the returned flags decides whether the library timestamp is touched.
		if ((flags & 4) != 0) {
			library.touchTimestamp();
		}
	}

	/**
	 * Attempts to reconcile this folder with the previous contents of the
	 * media library for this device. If the hash computed by method
	 * {@link #computeGenHash()} matches the stored one, does nothing.
	 * @see #reconcileIncremental
	 * @throws AbortedException if the operation has been aborted.
	 */
	public void reconcileFull() throws AbortedException {
		if (removed) {
			return;
		}

		// The hash covers only modification dates, so changes that leave every date and the sum
		// unchanged are not reconciled.
		long newHash = computeGenHash();
		long oldHash = loadGenHash();

		logProgress("new gen-hash: " + newHash + ", old gen-hash: " + oldHash);

		// Nothing changed since the last full reconcile.
		if (newHash == oldHash) {
			return;
		}

		MediaLibrary library = MediaLibrary.getInstance();
		MediaLibrary.Operation op = library.createOperation();

		synchronized (this) {
			abortHandle = op;
		}
		
		int flags;
		try {
			logProgress("reconciling-full");
			// Unlike the other reconcile methods, passes the live map views instead of copies.
			flags = library.reconcileDevice(deviceID, items.values(),
					groups.values(), reconcileProperties,
					4, op);
		} finally {
			synchronized (this) {
				abortHandle = null;
			}
		}

		// The new hash is stored only once the reconcile has completed, so an aborted or failed
		// reconcile is run again by the next call with the same contents.
		PreferenceStore.putLong(deviceID + "_gen_hash", newHash);
		
		if ((flags & 4) != 0) {
			library.touchTimestamp();
		}
	}

	/**
	 * Reconciles the changes of this folder with the media library.
	 * @see #reconcileFull
	 * @throws AbortedException if the operation has been aborted.
	 */
	public void reconcileIncremental() throws AbortedException {
		if (removed) {
			return;
		}

		MediaLibrary library = MediaLibrary.getInstance();
		MediaLibrary.Operation op = library.createOperation();

		synchronized (this) {
			abortHandle = op;
		}
		
		int flags;
		try {
			logProgress("reconciling-incremental");
			flags = library.reconcileChangesForDevice(deviceID, null, new ArrayList<MediaItem>(items.values()),
					null, new ArrayList<MediaItemGroup>(groups.values()), reconcileProperties,
					4, op);
		} finally {
			synchronized (this) {
				abortHandle = null;
			}
		}
		
		if ((flags & 4) != 0) {
			library.touchTimestamp();
		}
	}

	/**
	 * Returns this object as a string, for debugging purposes.
	 * @return the canonical path
	 */
	@Override
	public String toString() {
		return canonicalPath;
	}

	/**
	 * Returns the location flags that should be set on a particular media item
	 * before adding it to the library, considering where the item was found.
	 * @param path the full path to the file as returned by MediaStore
	 * @param isScanned whether the file was scanned
	 * @return the flags that should be set on the media item
	 */
	public int getFlagsForPath(final String path, boolean isScanned) {
		int result = 0;

		// A "_camera" file name wins over any folder match and never gets bit 1 or bit 4.
		if (PathUtils.getFileName(path).contains("_camera")) {
			return 8;
		}

		// Check excluded dirs.
		for (File f : excludedDirs) {
			// Later matches only overwrite with the same value; the loop does not stop at the
			// first match.
			if (PathUtils.isPathInside(path, f)) {
				result = 8;
			}
		}

		// Checks run in priority order: excluded (8), type 0 (2), type 3 (16), hidden (129); the
		// first matching category wins.
		if (result == 0) {
			ArrayList<File> dirs = dirsByType.get(0);
			if (dirs != null) {
                                for (File dir : dirs) {
                                    if (PathUtils.isPathInside(path, dir)) {
                                        result = 2;
                                    }
                                }
			}
		}

		if (result == 0) {
			ArrayList<File> dirs = dirsByType.get(3);
			if (dirs != null) {
				for (File dir : dirs) {
					if (PathUtils.isPathInside(path, dir)) {
						result = 16;
					}
				}
			}
		}

		// Check hidden dirs.
		boolean hidden = false;
		if (result == 0) {
			for (File f : hiddenDirs) {
				if (PathUtils.isPathInside(path, f)) {
					// 129 already includes bit 1, so the following OR leaves it unchanged for
					// hidden paths.
					result = 129;
					hidden = true;
				}
			}
		}

		// Example: a scanned path in a type 0 folder gives 2 | 4 = 6; an unscanned one gives 2 | 1
		// = 3.
		if (isScanned && !hidden) {
			result |= 4;
		} else {
			result |= 1;
		}

		return result;
	}

	/**
	 * Logs a reconcile event for debugging purposes.
	 * @param message message to log.
	 */
	private void logProgress(String message) {
		RtLogger.debug("RP-MediaScanner", message + "    [" + deviceID + "]");
	}

	/**
	 * Returns the origin flags of the file at the given path.
	 * @param path the path
	 * @param locationFlags the flags returned by {@link #getFlagsForPath}
	 * @return the origin flags
	 */
	public int getFlagsForType(final String path, int locationFlags) {
		String name = PathUtils.getFileName(path);

		// Checked before the hidden folders and the location flags, so a "_camera" name always
		// yields 16.
		if (name.contains("_camera")) {
			return 16;
		}

		if (isRealtimePath(name)) {
			return 256;
		}

		for (File f : hiddenDirs) {
			if (PathUtils.isPathInside(path, f)) {
				return 256;
			}
		}

		// Relies on bit 8 from getFlagsForPath, which is set for "_camera" names and excluded
		// folders.
		if ((locationFlags & 8) == 8) {
			return 16;
		}

		return 1;
	}

	/**
	 * Must be called before scanning fills items and groups; it replaces any earlier maps and
	 * clears the removed flag.
	 */
	public void reset() {
		items = new HashMap<String, MediaItem>();
		groups = new HashMap<String, MediaItemGroup>();
		removed = false;
	}
	
	
	/**
	 * Returns whether the file name is likely a real-time media file.
	 * @param name file name as returned by {@link PathUtils#getFileName}
	 * @return true if likely, false otherwise
	 */
	private boolean isRealtimePath(String name) {
		if (name.startsWith("realtime_")) {
			return true;
		}

		if (name.startsWith("realtimes_")) {
			return true;
		}

		// Needs at least four characters after "rt_"; for example "rt_1234.mp3" matches while
		// "rt_12a4.mp3" and "rt_12" do not.
		if (name.startsWith("rt_") && name.length() >= 7) {
			// Check whether the characters after rt_ are digits.
			for (int i = 3; i < 7; i++) {
				char ch = name.charAt(i);
				if (!Character.isDigit(ch)) {
					return false;
				}
			}

			return true;
		}

		return false;
	}
}
