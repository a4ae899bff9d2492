/*
 * Lets the user pick local files to upload into the documents source. A path filter hides files
 * whose extension belongs to another available source, and files already recorded in the documents
 * table. The selection drives the screen's action mode, its title and its select-all and
 * select-none items. Clicking a file over the source's size limit shows an error, and setDeferred
 * starts importing the selected files through a LocalItemHandler. getCount here means the number
 * of selected files rather than listed ones, and several overridden methods return fixed values.
 */
package com.gallavio.android.controller;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.android.files.DocumentsSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileTransformer;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.PlanScreen;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class SelectiveUploadViewController extends AndroidFileBrowserViewController implements ViewHandler {

    /**
     * Looked up once in the constructor; its config gives the size limit and its table the files
     * already recorded.
     */
    private final DocumentsSource documentsSource;
    private final LocalItemHandler itemHandler;

    public SelectiveUploadViewController(FileBrowserFragment fragment, Controller controller) {
        super(fragment, controller);
        // Installs the filter whose transform returns null for files to exclude from the listing.
        setPathMapper(new SelectiveUploadFileFilter());

        // The source is looked up by its numeric key and cast, so the content store must hold a
        // DocumentsSource under that key.
        documentsSource = (DocumentsSource)controller.getContentStore().getSource(256);
        itemHandler = new LocalItemHandler(documentsSource, fragment.getContext());

        // Turns the plan feature off when the payload is a PlanScreen.
        updateSelectionMode();
    }

    /**
     * With 2 selected files, ${N} in the actionbar_items_selected text becomes 2; with none
     * selected, the select-items prompt is used.
     */
    private String getSelectedItemsTitle() {
        // getCount returns the number of selected files here.
        int selectedCount = getCount();
        if (selectedCount > 0) {
            return StringUtils.replaceAllOccurrences(
                strings.lookup("actionbar_items_selected"),
                "${N}", String.valueOf(selectedCount)
            );
        } else {
            return strings.lookup("actionbar_select_items");
        }
    }

    private void updateSelectionMode() {

        if (fragment.getPayload() instanceof PlanScreen) {
            ((PlanScreen)fragment.getPayload()).setPlanEnabled(false);
        }
    }

    /**
     * Counts only the selected files that appear in the current listing; unlike getCount, this
     * leaves out selected files outside the listing.
     */
    private int countSelectedFiles() {
        List<File> files = adapter.getFiles();
        int count = 0;

        for (File file : files) {
            if (getSelectedFiles().contains(file)) {
                count++;
            }
        }
        return count;
    }

    private boolean isOverMaxSize(File file) {
        // The comparison is strictly greater than, so a file exactly at the limit passes.
        return file.length() > documentsSource.getConfig().getMaxItemSize();
    }

    /**
     * Finds the documents table record for this file; hasLocalItem treats null as having no
     * record.
     */
    private StorageRecord mapFile(File file) {
        return MediaMetadataUtils.findItemByFile(file, documentsSource.getTable());
    }

    private void showSizeLimitError() {
        // The message names the documents source, and ${MAX_SIZE} is replaced by a size formatted
        // from the customization units and the KB, MB and GB labels.
        String pattern = strings.getMessageWithDetail(
            "multiselect_cannot_select_for_size",
            documentsSource.getName());

        String unit = StringUtils.formatSize(
            customization.getUnits(),
            strings.lookup("accountsettings_unitsKB"),
            strings.lookup("accountsettings_unitsMB"),
            strings.lookup("accountsettings_unitsGB")
        );
        pattern = StringUtils.replaceAllOccurrences(pattern, "${MAX_SIZE}", unit);
        navigator.showMessage(getScreenContext(), pattern);
    }

    private void updateActionModeTitle() {
        // With an action mode, its title shows the selection count; without one, the activity's
        // action bar shows the select-items prompt.
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getScreenContext()).getActionMode();
        if (actionMode != null) {
            actionMode.setTitle(getSelectedItemsTitle());
        } else {
            ((AndroidSelectiveUploadScreen)getScreenContext()).getSupportActionBar().setTitle(
                strings.lookup("actionbar_select_items"));
        }
    }

    private void updateMenuItems() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getScreenContext()).getActionMode();
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {

                // Compares listed selections with selectable files. With 2 of 5 selected,
                // select-all is shown; with 5 of 5, select-none is shown instead. A count above
                // the selectable count falls back to showing select-all.
                int selectedCount = countSelectedFiles();
                if (selectedCount < countSelectableFiles()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                } else if (selectedCount == countSelectableFiles()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
                } else {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                }
            }
        }
    }

    /**
     * Shows or hides the screen's action mode.
     */
    private void setSelectionMode(boolean visible) {
        ((AndroidSelectiveUploadScreen)getScreenContext()).setActionModeVisible(visible);
    }

    @Override
    protected void onFilesLoaded() {
        super.onFilesLoaded();
        // After each load, the menu items, the title and the options menu are brought in line with
        // the new listing.
        updateMenuItems();
        updateActionModeTitle();
        fragment.getAppCompatActivity().invalidateOptionsMenu();
    }

    public boolean hasSelectableFiles() {
        return countSelectableFiles() > 0;
    }

    /**
     * Compares selectable files with selected ones, both counted within the current listing.
     */
    public boolean hasUnselected() {
        return countSelectableFiles() != countSelectedFiles();
    }

    @Override
    protected void onFileClicked(File file) {
        // This override only shows the size error, for files over the limit.
        if (isOverMaxSize(file)) {
            showSizeLimitError();
        }
    }

    @Override
    protected boolean isSelectable(File file) {
        return super.isSelectable(file);
    }

    /**
     * Files that already have a documents record are hidden by the filter.
     */
    private boolean hasLocalItem(File file) {
        return mapFile(file) != null;
    }

    /**
     * The sizes are summed while blocking: selected files of 100 and 250 bytes give 350.
     */
    @Override
    public long getTotalSize() {
        // Gives the summed size of the selected files, or 0 when nothing is selected.
        return Observable
                .fromIterable(getSelectedFiles())
                .map(single -> single.length())
                .reduce(0L, Long::sum)
                .blockingGet();
    }

    @Override
    public void selectAll() {
        super.selectAll();
    }

    @Override
    public void clear() {
        // Clears the selection and hides the action mode.
        unselectAll();
        setSelectionMode(false);
    }

    @Override
    public int getSelectionSize() {
        return 0;
    }

    @Override
    public boolean isAllSelected() {
        // Compares all selected files, including any outside the listing, with the selectable
        // count in the listing.
        return getCount() == countSelectableFiles();
    }

    @Override
    public void onFileSelected(File file) {
        // Whether the mode is showing is read before the base toggles the selection. The first
        // selection then opens the mode, and a second selection changes nothing here.
        boolean actionModeShown = ((AndroidSelectiveUploadScreen)getScreenContext()).getActionMode() != null;

        super.onFileSelected(file);

        boolean hasSelection = getCount() > 0;
        // Only reset the action mode if the mode needs to be changed
        // (emptiness has changed)
        if (actionModeShown != hasSelection) {
            setSelectionMode(hasSelection);
            updateActionModeTitle();
        }
    }

    @Override
    public boolean isSelectionReady() {
        return false;
    }

    @Override
    public void setDeferred(boolean forced) {

        // forced=true imports as Forced; otherwise the import is Manual.
        LocalItemHandler.OperationType operationType = forced ?
                LocalItemHandler.OperationType.Forced :
                LocalItemHandler.OperationType.Manual;

        // The import runs once subscribed; each result is ignored, and errors are logged through
        // DisposableUtils.LOG_ERROR.
        itemHandler.importFiles(getSelectedFiles(), operationType, LocalItemHandler.getDefaultTransformer()).subscribe(
                importResults -> {},
                DisposableUtils.LOG_ERROR
        );
    }

    @Override
    public boolean hasPendingShare() {
        return false;
    }

    @Override
    public int getCount() {
        // Counts every selected file, whether or not it is in the current listing.
        return getSelectedFiles().size();
    }

    @Override
    public void refresh() {
        //not supported
    }

    @Override
    public boolean isProcessing() {
        return false;
    }

    @Override
    protected String getEmptyText() {
        return strings.lookup("source_placeholder_selective_upload_files_text");
    }

    @Override
    protected void refreshView() {
       super.refreshView();
       // The same updates as after a load, run after the base refresh.
       updateMenuItems();
       updateActionModeTitle();
       fragment.getAppCompatActivity().invalidateOptionsMenu();
    }

    @Override
    public void setEnabled(boolean visible) {
        ((AndroidSelectiveUploadScreen)fragment.getPayload()).setActionModeVisible(visible);
    }

    @Override
    public Vector<Long> getSelectedIds() {
        // Returns a new empty vector on each call.
        return new Vector<Long>(0);
    }

    private class SelectiveUploadFileFilter implements FileTransformer {

        /**
         * Null until first use; then filled once with the suffixes of the other available sources
         * and not refreshed later.
         */
        private Vector<String> extensions = null;

        @Override
        public File transform(File original) {
            File transformed = original;

            // Keeps a file only when its extension is allowed and it has no documents record;
            // otherwise the result is null.
            if (!hasAllowedExtension(transformed) || hasLocalItem(transformed)) {
                transformed = null;
            }

            return transformed;
        }

        private boolean hasAllowedExtension(File file) {
            // A dot at position 0, as in .profile, is never allowed; a name with no dot gives -1,
            // so the whole name is taken as the suffix.
            int suffixDotPos = file.getName().lastIndexOf(".");

            boolean allowed = false;
            if(suffixDotPos != 0){
                // Extract file extension
                String fileSuffix = file.getName().substring(suffixDotPos+1);
                allowed = isAllowedExtension(fileSuffix);
            }
            return allowed;
        }

        private boolean isAllowedExtension(String ext) {
            // The suffix list is loaded on the first call only.
            if(extensions == null){
                extensions = new Vector<String>();
                loadSupportedExtensions();
            }
            // True when the extension is not in the list of other sources.
            return !extensions.contains(ext.toLowerCase());
        }

        private void loadSupportedExtensions() {
            // Skips the documents source itself and any unavailable source. Each other source's
            // config is cast to GallavioMediaSyncSource to read its suffixes, and a suffix already
            // in the list is not added again.
            Enumeration<BaseSyncSource> sources = SelectiveUploadViewController.this.controller.getContentStore().getAllSources();
            while(sources.hasMoreElements()) {
                BaseSyncSource source = sources.nextElement();
                if (source != documentsSource && source.isAvailable()) {
                    for (String fileSuffix : ((GallavioMediaSyncSource) source.getSyncConfig()).getFileSuffixes()) {
                        if(!extensions.contains(fileSuffix)) {
                            extensions.add(fileSuffix);
                        }
                    }
                }
            }
        }
    }
}
