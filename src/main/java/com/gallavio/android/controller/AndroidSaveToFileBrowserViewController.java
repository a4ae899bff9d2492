/*
 * Limits the file browser to choosing a save folder. Root folders come from the base browser minus
 * a secondary SD card, and no directory is ever selectable. Opening a media source jumps to its
 * last save location or, failing that, its default path.
 */
package com.gallavio.android.controller;

import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.android.media2.MediaSourceConfiguration;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidSaveToFileBrowserViewController extends AndroidFileBrowserViewController {
    
    /**
     * Constructor
     *
     */
    public AndroidSaveToFileBrowserViewController(FileBrowserFragment fragment,
                                          Controller controller) {
        super(fragment, controller);
    }
    
    private void removeSecondaryStorage(List<File> rootFolders) {
        File secondarySdContent = null;
        
        // Roots whose canonical path contains /extSdCard are matched. Only the last match is
        // remembered, so at most one root is removed, and a root whose path cannot be resolved is
        // logged and skipped.
        for(File root : rootFolders) {
            try {
                if (root.getCanonicalPath().contains("/extSdCard")) {
                    secondarySdContent = root;
                }
            } catch (IOException e) {
                AppLogger.error(
                        "AndroidSaveToFileBrowserViewController",
                        () -> "Failed to check for secondary external storage"
                );
            }
        }
        if(secondarySdContent != null){
            AppLogger.debug(
                    "AndroidSaveToFileBrowserViewController",
                    () -> "Found secondary external sd card. Excluding it from save options"
            );
            rootFolders.remove(secondarySdContent);
        }
    }
    
    public void openFolderAt(int position) {
        // The adapter item at the position must be a MediaSourcePlugin, and its last save location
        // takes precedence over the default path.
        MediaSourcePlugin source = (MediaSourcePlugin) fragment.getAdapter().getItem(position);
        String path = ((MediaSourceConfiguration)source.getConfig()).getLastSaveLocation();
        if(path != null){
            openDirectory(path);
        } else {
            openDirectory(source.getDefaultPath());
        }
    }
    
    private void openDirectory(String path) {
        File file = new File(path);
        // A path that does not exist or is not a directory is silently ignored.
        if(file.exists() && file.isDirectory()){
            openFolder(file);
        }
    }
    
    @Override
    protected boolean isSelectable(File directory) {
        return false;
    }
    
    @Override
    protected void addRootFolders(List<File> roots) {
        super.addRootFolders(roots);
        // Removal runs after the base class has filled the list, so it sees every root.
        removeSecondaryStorage(roots);
    }
}
