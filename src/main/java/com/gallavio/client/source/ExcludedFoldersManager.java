package com.gallavio.client.source;

import android.os.Build;
import android.os.Environment;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class hosts the logic to handle folders with user autoupload preferences.
 */

public abstract class ExcludedFoldersManager {

    protected abstract Completable createCompletable(int bucketId) ;
    /**
     * Checks if the folder is excluded
     * @param id which represents the ID of the Folder to be checked.
     * @param name which represents the name of the Folder to  be checked
     * @param path which represents the path of the Folder to be checked. NULL if we do not have access to the path. This can happen [Android 10/29+]
     * @return if  the folder is excluded or not
     */
    public boolean isExcludedFolder(Integer id, String name, String path){
        // API 29 and up match excluded folders by name, older versions by name hash.
        if (isAndroidQOrLater()) {
            // Android 10+ matches excluded folders by name
            final List<String> excludedNamesSet = getExcludedNames();
            if (excludedNamesSet.contains(name))
                return true;
        }else{
            // Older versions match excluded folders by the hash of their name
            final List<Integer> excludedFolderHashset = getExcludedHashes();
            // The id is compared with lower-cased name hashes, so on older versions id must be the
            // hash of the lower-cased folder name.
            if (excludedFolderHashset.contains(id))
                return true;
        }
        // Check if this folder is excluded from automatic upload.
        final List<Integer> ids = Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
        if (ids.contains(id))
            return true;
        // A path containing the DCIM folder name is excluded (a null path is not)
        if (path != null) {
            // Any path containing the DCIM directory name, compared case-insensitively, counts as
            // excluded.
            return path.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase());
        }
        return false;
    }

    /**
     * Checks whether automatic import is enabled
     * @return if the scan/backup of folders is enabled or not
     */
    public boolean isScanEnabled() {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }

    /**
     * It will load the hash codes of the lower-case excluded folder names
     */
    public List<Integer> getExcludedHashes() {
        List<Integer> excluded = new ArrayList<>();
        String[] excludedFolders = Controller.getInstance().getPlatformHelper().getPaths().toArray(new String[0]);
        for (String folder : excludedFolders){
            // Lower-casing before hashing must match how folder ids are computed, or no folder
            // matches.
            excluded.add(folder.toLowerCase().hashCode());
        }
        return excluded;
    }

    /**
     * It will load the list of excluded folder names
     */
    public List<String> getExcludedNames(){
        return Controller.getInstance().getPlatformHelper().getPaths();
    }

    /**
     * It will load the list of excluded IDs from the configuration, empty if the scan is disabled
     */
    public List<Integer> getExcludedIds(){
        // With automatic import off, nothing is reported as excluded here.
        if (!isScanEnabled()) {
            return new ArrayList<>();
        }
        return Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
    }

    /**
     * It will check if we need to change to "Android 10+" scan  or old scan mode
     * @return if this is Android 10+ to define List of Ids or folderName
     */
    protected boolean isAndroidQOrLater(){
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * It will set the last scan time for an specific Uri id as current time
     */
    public void setScanTimeNow(String uri) {
        saveTimestamp(uri, System.currentTimeMillis());
    }

    /**
     * It will set the last scan time for an specific Uri id as the same value than stored
     */
    public void refreshScanTime(String uri) {
        // Rewrites the stored value; with none stored, the current time is saved.
        saveTimestamp(uri, getTimestamp(uri));
    }

    /**
     * It will return all the Ids excluded by name hash or by the configuration
     * @return List<Integer>
     */
    public List<Integer> getAllExcludedIds(){
        List<Integer> excluded = new ArrayList<>();
        // The result may hold duplicates when a hash is also among the configured ids.
        excluded.addAll(getExcludedHashes());
        excluded.addAll(Controller.getInstance().getConfiguration().getAutoUploadBucketIds());
        return excluded;
    }

    /**
     * It will change the exclusion mode for a folder mapped by a specific Id
     * @param id which represents the ID of the Folder to be changed.
     * @param isExcluded which represents if the folder is excluded or not
     * @return the completable for an excluded folder, an already completed one otherwise
     */
    public Completable setFolderExcluded(Integer id, boolean isExcluded) {
        List<Integer> ids = Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
        if (isExcluded) {
            // Adding an id already present adds it again, and remove(Object) deletes only one
            // copy.
            ids.add(id);
        } else {
            ids.remove(id);
        }
        // The edited list is stored again, since the list may not be the configuration's own copy.
        Controller.getInstance().getConfiguration().setAutoUploadBucketIds(ids);
        if (isExcluded) {
            return createCompletable(id);
        } else {
            // Re-including a folder does no extra work and completes at once.
            return Completable.complete();
        }
    }

    /**
     * It will save the given timestamp as the scan time for an specific Uri id
     * @param key which represents the ID to associate the timestamp with
     * @param timestamp which represents the last scan time
     */
    public void saveTimestamp(String key, long timestamp) {
        Configuration config = Controller.getInstance().getConfiguration();
        config.setWatchfolderTimestamp(key, timestamp);
        config.scheduleSave();
    }

    /**
     * It will load the scan time for an specific Uri id
     * @param key which represents the ID to associate the timestamp with
     * @return the stored timestamp, or the current time if none is stored
     */
    public long getTimestamp(String key) {
        long time = System.currentTimeMillis();
        // A missing key yields the current time, so an unscanned folder looks freshly scanned.
        time = Controller.getInstance().getConfiguration().getWatchFolderUpdateTimestamp(key, time);
        return time;
    }
}
