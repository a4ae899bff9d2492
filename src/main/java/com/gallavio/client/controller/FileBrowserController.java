/*
 * Drives a folder browser with multi-file selection on top of a MessageView, and leaves file
 * listing and redraw to subclasses. The constructor gathers the storage roots from the platform
 * media paths. init opens either a preset initial folder or the root. Every openFolder stores the
 * folder and calls reloadView, which shows its path and then calls onReload. getChildren lists the
 * current folder, filters and maps its entries, and keeps them sorted. Selection lives in one
 * list, and each change to it ends in refreshView, which calls onViewChanged.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.MessageView;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class FileBrowserController {
	
    private final MessageView view;
    protected final Controller controller;
    protected final MessageResolver strings;
    protected final Customization customization;
    protected final ScreenNavigator navigator;

    /**
     * The folder shown now. It is null until init or openFolder runs, and getCurrentPath assumes
     * it is set.
     */
    private File currentFolder;
    /**
     * A virtual top level above all storage roots. isRootFolder matches it by identity, so only
     * this instance counts, not another File for the same path. For it, getChildren shows
     * rootFolders rather than listing the directory.
     */
    private final File rootFolder;

    /**
     * Storage roots from addRootFolders. When it holds one entry, that entry acts as the top level
     * and openRootFolder never opens the virtual root.
     */
    private final List<File> rootFolders;

    /**
     * The default folder from the platform file system. isPrimaryStorage compares it with
     * File.equals so getDisplayName can label the primary root.
     */
    private final File primaryStorageFolder;
    
    /**
     * Selected files in the order they were added. File.equals, a path comparison, drives contains
     * and remove.
     */
    private final List<File> selectedFiles;

    /**
     * Set through setInitialFolder. It only has an effect if it is set before init and the folder
     * exists at that time.
     */
    private File initialFolder;

    /**
     * Optional transformer applied by mapFile. Null means files are shown as listed.
     */
    private FileTransformer pathMapper;

    public FileBrowserController(MessageView view, Controller controller) {
        rootFolder = new File("/");
        selectedFiles = new ArrayList<>();
        initialFolder = null;
        this.view = view;
        this.controller = controller;
        this.strings = controller.getCoreServices();
        this.customization = controller.getCustomization();
        this.navigator = controller.getUiState();
        rootFolders = new ArrayList<>();
        // addRootFolders and getDefaultFolder are overridable and run here, before any subclass
        // constructor body, so overrides cannot rely on subclass fields.
        addRootFolders(rootFolders);
        primaryStorageFolder = getDefaultFolder();

    }

    private String getCurrentPath() {
        return currentFolder.getPath();
    }

    public void init() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Init view");
        }
        // The empty-state text is shown before the first folder loads.
        view.showMessage(getEmptyText()); 
        if ((initialFolder != null) && (initialFolder.exists())) {
            openFolder(initialFolder);
        } else {
            openRootFolder();
        }
    }
    
    public boolean onBackPressed() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Back button pressed");
        }
        
        // Returning false tells the caller the press was not consumed: at the virtual root, or at
        // the only root when there is just one. Example with roots A and B: from A/x, back opens
        // A; from A, it opens the virtual root; from there it returns false.
        if (isRootFolder(currentFolder) || isSingleRoot(currentFolder)) {
            return false;
        } else if (isRootChild(currentFolder)) {
            openRootFolder();
        } else {
            openParentFolder(); 
        }
        return true;
    }

    private void openRootFolder() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Opening root folder");
        }
        // With a single root the virtual level is skipped and that root is opened directly, which
        // matches the isSingleRoot stop in onBackPressed.
        if (rootFolders.size() == 1) {
            openFolder(rootFolders.get(0));
        } else {
            openFolder(rootFolder);
        }
    }

    private void openParentFolder() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Opening up folder");
        }
        File parent = currentFolder.getParentFile();
        openFolder(parent);
    }

    /**
     * Translates the current file into its visible representation. Normally
     * this call does not have effects on the file.
     */
    private File mapFile(File file) {
        if (pathMapper != null) {
            return pathMapper.transform(file);
        }
        return file;
    }
    
    private boolean isPrimaryStorage(File file) {
        return (file != null) && (file.equals(primaryStorageFolder));
    }

	private boolean isSingleRoot(File folder) {
	    if (folder == null) {
	    	return false;
	    }
	    
	    return rootFolders.contains(folder) && rootFolders.size() == 1;
	}

	private boolean isRootChild(File file) {
		if (file == null) {
		    return false;
		}
		
		return rootFolders.contains(file);
    }

	private boolean isRootFolder(File file) {
	    return (file != null) && (file == rootFolder);
	}

	protected void openFolder(File file) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Opening folder: " + file.getPath());
        }
        // The folder is stored before reloadView, so getCurrentPath and onReload see the new one.
        // No existence check is made here.
        this.currentFolder = file;
    	reloadView();
    }
	
	/**
	 * Unselect all selected items
	 */
	protected void unselectAll() {
		if (AppLogger.isLoggable(3)) {
		    AppLogger.trace("FileBrowserViewController", "Unselecting all files");
	    }
        clearSelection();
	}

	protected abstract List<File> getFiles();

	/**
	 * Adds root folders to list.
	 */
	protected void addRootFolders(List<File> roots) {
	    // Each platform media path becomes one root, in the order the platform returns them.
	    for(String rootPath : PlatformLocator.getMediaUtils().getFilePaths()) {
        	roots.add(new File(rootPath));
        }
	}

    protected abstract void onViewChanged();

    /**
     * Returns the child of the current folder.
     */
    protected List<File> getChildren() {
        if (AppLogger.isLoggable(3)) {
            if(currentFolder != null && currentFolder.getPath() != null) {
                AppLogger.trace("FileBrowserViewController", "Computing children for current parent folder: " + currentFolder.getPath());
            }
        }

        // Identity test: only the virtual root instance gets the root list, and it gets the live
        // field rather than a copy.
        if (currentFolder == rootFolder) {
            return rootFolders;
        }

        List<File> fileArray = new ArrayList<>();

        for (File file : listCurrentFiles()) {
            // skip hidden and unreadable files
            // also skip empty files
            if (file.isHidden() || !file.canRead() || file.length() == 0) {
                continue;
            }

            // Mapping happens after filtering, so the hidden, unreadable and zero-length checks
            // apply to the original file. A null mapping drops the entry.
            File visibleFile = mapFile(file);
            if (visibleFile == null) {
                // ignore any issue with the current file
                continue;
            }
            
            // Insertion keeps directories first, with each group ordered by name ignoring case.
            // Example: with [dir b, file A.txt], dir a goes to index 0, and file c.txt goes to the
            // end because c.txt is not before a.txt.
            int index = indexFor(visibleFile, fileArray);
            fileArray.add(index, visibleFile);
        }
        return fileArray;
    }
    
    /**
     * The placeholder text to display when no files are present
     */
    protected String getEmptyText() {
        return strings.lookup("file_browser_empty_text_default");
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    protected void reloadView() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "Reloading view");
        }
    	// The view receives the current folder path, then the subclass reloads its content through
    	// onReload.
    	view.showError(getCurrentPath());
    	onReload();
    }

    protected boolean isSelectable(File file) {
    	// By default, all files can be selected
		return true;
    }
    
    protected boolean isSelected(File file) {
        return selectedFiles.contains(file);
    }

    protected void addSelectedFile(File file) {
        // There is no duplicate check; toggleFile only calls this for unselected files.
        selectedFiles.add(file);
        refreshView();
    }

    protected void addAllSelected(Vector<File> selectedFiles) {
        // selectAll passes only files not yet selected, and one refresh covers the whole batch.
        this.selectedFiles.addAll(selectedFiles);
        refreshView();
    }

    protected void deselectFile(File file) {
        selectedFiles.remove(file);
        refreshView();
    }

    protected void onFileClicked(File file) {
    }
    
    protected void toggleFile(File file) {
    	// Three cases: a selected file is deselected, a selectable one is selected, and any other
    	// goes to onFileClicked, which does nothing unless overridden.
    	if (isSelected(file)) {
            // Remove the file from the selected files
        	deselectFile(file);
        } else if (isSelectable(file)) {
            // Add the file to the selected files
        	addSelectedFile(file);
        } else {
            onFileClicked(file);
	    }
    }

    public void onFileSelected(File file) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FileBrowserViewController", "File selected: " + file.getPath());
        }
        // Opening a directory drops the selection first, so on this path the selection does not
        // carry into the opened folder.
        if (file.isDirectory()) {
            unselectAll();
            openFolder(file);
        } else {
        	toggleFile(file);
        }
    }
    
	protected void selectAll() {
		if (AppLogger.isLoggable(3)) {
		    AppLogger.trace("FileBrowserViewController", "Selecting all files");
        }
		Vector<File> selectMap = new Vector<File>();
        // Works on the subclass list from getFiles, not getChildren. Directories are never added,
        // and each unselectable entry triggers onFileClicked.
        for (File file : getFiles()) {
            if (isSelectable(file)) {
                if (!file.isDirectory() && !isSelected(file)) {
                	selectMap.add(file);
                }
            } else {
                // Not selectable: let subclasses handle it
            	onFileClicked(file);
            }
        }
        addAllSelected(selectMap);
    }

	protected void clearSelection() {
		this.selectedFiles.clear();
		refreshView();
    }

	protected void refreshView() {
        onViewChanged();
    }

    protected abstract void onReload();

	/**
     * Set the component that will manage the path conversion.
     */
    public void setPathMapper(FileTransformer p) {
        pathMapper = p;
    }

    /**
     * List the files in the current folder.
     */
    public File[] listCurrentFiles() {
        if (currentFolder == null) {
            // Path not set,
            return new File [] { };
        }
        // File.listFiles returns null when the path is not a readable directory or an I/O error
        // occurs; an empty array is returned instead so callers can loop without a null check.
        File[] files = currentFolder.listFiles();
        return (files != null) ? files : new File [] { };
    }

    protected File getDefaultFolder() {
        return new File(PlatformLocator.getFileSystem().getDefaultPath());
    }

    protected String getDisplayName(File file) {
        // Storage roots get localized labels: primary when equal to the default folder, secondary
        // otherwise. Every other file shows its plain name.
        if (isRootChild(file)) {
            if (isPrimaryStorage(file)) {
                return strings.lookup("files_selective_upload_primary_storage_name");
            } else {
                return strings.lookup("files_selective_upload_secondary_storage_name");           
            }
        } else {
            return file.getName();
        }
    }

    protected void setInitialFolder(File initialFolder) {
        this.initialFolder = initialFolder;
    }

    protected int countSelectableFiles() {
        int numFiles = 0;
        for (File file : getFiles()) {
            // Counts the same files selectAll could select, whether or not they are already
            // selected.
            if (!file.isDirectory() && isSelectable(file)) {
                ++numFiles;
            }
        }
        return numFiles;
    }
    
    protected List<File> getSelectedFiles() {
    	// Returns the live list, so changes made by callers bypass refreshView.
    	return this.selectedFiles;
    }

    /**
     * The choice uses the mapped file's own isDirectory, so the sort depends on what the
     * transformer returns.
     */
    private int indexFor(File file, List<File> children) {
        if (file.isDirectory()) {
            return indexForDirectory(file, children);
        } else {
            return indexForFile(file, children);
        }
    }

    /**
     * Skips the directories, which sit at the front, and returns the index of the first file named
     * after this one, or the end.
     */
    private int indexForFile(File file, List<File> children) {
        for (int i = 0; i < children.size(); i++) {
            File nextFile = children.get(i);
            if (nextFile.isDirectory()) {
                continue;
            }
            if (isBefore(file, nextFile)) {
                return i;
            }
        }
        return children.size();
    }

    /**
     * A directory goes before the first plain file, or before the first directory named after it.
     * It goes at children.size() when every entry is a directory named before it.
     */
    private int indexForDirectory(File directory, List<File> children) {
        for (int i = 0; i < children.size(); i++) {
            File nextFile = children.get(i);
            if (!nextFile.isDirectory()) {
                return i;
            }
            if (isBefore(directory, nextFile)) {
                return i;
            }
        }
        return children.size();
    }

    private boolean isBefore(File file, File nextFile) {
        // Case-insensitive. Names equal ignoring case give false, so a new entry goes after an
        // existing one with the same name and arrival order is kept.
        return file.getName().compareToIgnoreCase(nextFile.getName()) < 0;
    }

}
