/*
 * Upload-selection screen for the gallery source, shown as a two-column grid with a native folder
 * section. That section is a cursor-backed adapter appended to the inherited concatAdapter.
 * updateMetadata applies new cursors in a posted runnable. setNativeBlockSelected enables or
 * disables the section, and while it is selected onPrepareOptionsMenu hides select-all. The
 * options menu adds an entry that opens the watch-folder selection screen.
 */
package com.gallavio.android.source.media.gallery;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.SelectiveUploadSourceView;
import com.gallavio.android.activities.browse.CursorRecyclerAdapter;
import com.gallavio.android.activities.browse.MediaMetadataAdapter;
import com.gallavio.android.activities.browse.NativeFolderAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.SettingsView;

import app.media.MediaTypePluginRegistry;
import app.viewstate.FullSourceViewState;

public class SelectiveUploadGalleryFragment extends SelectiveUploadSourceView implements SettingsView {

    /**
     * Null until createAdapter runs; updateMetadata does nothing while it is null.
     */
    private CursorRecyclerAdapter cursorAdapter;

    /**
     * When true, onPrepareOptionsMenu hides the select-all item.
     */
    private boolean nativeBlockSelected;

    public SelectiveUploadGalleryFragment() {
        // Needed for the menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getMediaSourceId() {
        // Same id as GallerySource.
        return 2048;
    }

    private NativeFolderAdapter createNativeFolderAdapter() {
        // The parent screen must be a ScreenContext, or the cast throws.
        return new NativeFolderAdapter(getAppCompatActivity() , getSettings(),
                MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getParentScreen()),
                    getSettings(), getSectionProvider(), true);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The value returned by super.createAdapter() is ignored. The native folder adapter is
        // then added as a section of concatAdapter, which is what gets returned. That adapter must
        // be a MediaMetadataAdapter for the cast below.
        super.createAdapter();

        cursorAdapter = createNativeFolderAdapter();
        ((MediaMetadataAdapter)cursorAdapter).setTable(getSettings().getTable());
        concatAdapter.addSection(cursorAdapter);

        return concatAdapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    public void updateMetadata(final Cursor cursor) {
        // Runs later in a posted runnable. A different cursor is swapped in with changeCursor,
        // while the same cursor only triggers notifyDataSetChanged.
        post(() -> {
            if (cursorAdapter != null) {
                boolean cursorChanged = cursorAdapter.getCursor() != cursor;
                if(cursorChanged) {
                    cursorAdapter.changeCursor(cursor);
                } else {
                    cursorAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean isSectionIndicatorShown() {
        return getSettings().isSectionIndicatorEnabled();
    }

    public void setNativeBlockSelected(boolean enabled) {
        // The flag reaches the select-all item the next time the options menu is prepared.
        concatAdapter.setSectionEnabled(cursorAdapter, enabled);
        nativeBlockSelected = enabled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_selectiveupload_gallery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuid_show_watchfolders) {
            // open the watch folder selection screen
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menuid_multiselect_selectall)
                .setVisible(!nativeBlockSelected);
    }

    public boolean hasNativeFolderSection() {
        return concatAdapter.hasSection(cursorAdapter);
    }

    @Override
    protected void applyViewState(FullSourceViewState viewState) {
        super.applyViewState(viewState);
        // Settings are told the items loaded only when the view state carries a cursor.
        if (viewState.getItemsCursor() != null) {
            getSettings().onItemsLoaded();
        }
    }

    @Override
    protected int getDefaultSpanCount() {
        // Two columns by default.
        return 2;
    }
}
