/*
 * Shows family content in a thumbnail grid and chooses what to show when the grid is empty.
 * updateMetadata accepts a new cursor from any thread and swaps it into the adapter on the UI
 * thread. The swap is skipped once onDestroy has cleared the adapter. getSettings creates the grid
 * controller lazily, and showEmptyView uses it to pick the plain empty view, a loading placeholder
 * with a progress bar, or a titled placeholder. Concrete subclasses supply the source name used in
 * that placeholder's texts.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.browse.CursorRecyclerAdapter;
import com.gallavio.android.activities.browse.MediaMetadataAdapter;
import com.gallavio.android.activities.browse.SectionSource;
import com.gallavio.android.activities.browse.TimeframeBucket;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.util.StringUtils;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;

public abstract class AndroidFamilyView extends ThumbnailsGridFragment implements FamilyView {

    /**
     * Target of every cursor swap in updateMetadata. It is set to null in onDestroy, so updates
     * that arrive after destruction are dropped.
     */
    protected CursorRecyclerAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.frafamilyfullsource;
    }

    @Override
    public void flush() {
        // no-op
    }

    /**
     * Returns true if search filter for tag is empty.
     */
    private boolean hasSearchFilterEmpty() {
        // A null-or-whitespace filter counts as empty here, as judged by StringUtils.isBlank.
        // showEmptyView uses this with the family item count to decide whether to show the loading
        // placeholder.
        return StringUtils.isBlank(getSettings().getSearchFilter());
    }

    public void updateMetadata(final Cursor cursor) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidFamilyView", "updateMetadata");
        }

        // Only a closed cursor is rejected. A null cursor is not filtered here and is passed on to
        // the adapter.
        if (cursor != null && cursor.isClosed()) {
            AppLogger.error("AndroidFamilyView", "Metadata cursor is closed, view will not be updated");
            return;
        }

        // The adapter is checked inside the runnable, not before posting. onDestroy may clear it
        // between the post and the run.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    return;
                }

                try {
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                } catch (Throwable t) {
                    AppLogger.error("AndroidFamilyView", "Error while updating metadata", t);
                }
            }
        });
    }

    /**
     * For each record, the builder reads the value stored under the given key, resolves it to an
     * id with findId, and wraps that id with the shared strings in a TimeframeBucket section.
     */
    protected MediaMetadataAdapter.SectionProvider createKeyedProvider(final String key) {
        return new MediaMetadataAdapter.SectionProvider() {
            @Override
            public SectionSource.ItemInfo createSection(StorageRecord fnblData) {
                Long id = fnblData.findId(fnblData.getKey(key));
                return new TimeframeBucket(strings, id);
            }
        };
    }

    @Override
    public boolean isSectionIndicatorShown() {
        return true;
    }

    @Override
    public ThumbnailsGridViewController getSettings() {
        // Created on first use. onBackPressed reads the field directly and returns false while it
        // is still null.
        if (gridController == null) {
            gridController = createController();
        }
        return gridController;
    }

    @Override
    public SourceContext getContentMetadata() {
        return getFamilyPlugin();
    }

    @Override
    protected void showLayoutItem() {
        // The layout item is always hidden in this view. onPrepareOptionsMenu calls this after
        // super, so this setting wins over whatever the superclass chose.
        layoutItem.setVisible(false);
    }

    public FamilyPlugin getFamilyPlugin() {
        AppInitializer app = AppInitializer.getInstanceForContext(getAppCompatActivity());
        return app.getPluginManager().getFamilyPlugin();
    }

    @Override
    public boolean onBackPressed() {
        if (gridController == null) {
            return false;
        }

        // Back handling is left entirely to the controller, for example to leave a nested state
        // before the fragment itself is popped.
        return gridController.onBackPressed2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so that any updateMetadata runnable still queued finds
        // null and returns.
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidFamilyView", " Selected menu item " + item.getTitle());
        }

        switch (item.getItemId()) {
            // Only the multiselect item is handled here. Every other item goes to the superclass.
            case R.id.menuid_enter_multiselect:
                gridController.setMultiSelectMode(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after super so that the hidden layout item is the final state of the menu.
        showLayoutItem();
    }

    /**
     * Inserted into both the placeholder title and the placeholder text strings in showEmptyView.
     */
    protected abstract String getSourceName();

    /**
     * Invoked when the grid is empty.
     */
    @Override
    protected void showEmptyView(ViewGroup listContainer) {
        // With a search filter set the plain empty view is shown instead of a family placeholder.
        if (getSettings().isSearchFilterSet()) {
            inflateEmptyView(listContainer);
            return;
        }

        // The icon is looked up by this view's media source id and unboxed. The same icon is used
        // by both placeholder variants.
        int res_id = (Integer) this.customization.getIconResource(getMediaSourceId()).getValue();

        // Both conditions must hold to show loading. With a cloud count of 0 and a blank filter,
        // the progress bar and loading_string are shown. With a count of 5, the titled family
        // placeholder is shown instead.
        if (FamilyHelper.getInstance().getFamilyCloudItemCount() <= 0
                && this.hasSearchFilterEmpty()) {
            // No family items yet: show a progress bar and the loading string.
            String path_text = this.strings.lookup("loading_string");
            showLoadingPlaceholder(path_text, res_id, listContainer);
        } else {
            String path_text =
                    this.strings.getMessageWithDetail(
                            "source_placeholder_fullview_family_title", getSourceName());
            String placeholder =
                    this.strings.getMessageWithDetail(
                            "source_placeholder_fullview_family_text", getSourceName());
            showPlaceholder(path_text, placeholder, res_id, listContainer);
        }
        // Marks the container as holding an empty view. It is set on both placeholder paths but
        // not on the search-filter early return.
        listContainer.setTag(emptyListTag);
    }

    /**
     * Show placeholder inside the view in case it is empty.
     *
     * @param picture_resource any valid drawable resource
     * @param listContainer place holder is added to this view
     */
    private void showPlaceholder(
            String text_string, String placeholder_string, int picture_resource, ViewGroup listContainer) {

        // View.inflate attaches the placeholder layout to listContainer, so the findViewById calls
        // below search inside the container.
        View.inflate(
                this.getAppCompatActivity(),
                R.layout.vwsourceviewplaceholderbig,
                listContainer);
        TextView text_view = listContainer.findViewById(R.id.sourceviewplaceholder_lblTitle);
        text_view.setText(text_string);
        TextView placeholder_text_view =
                listContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        // Differs from the loading variant: the description text is shown and the progress bar is
        // hidden.
        placeholder_text_view.setVisibility(View.VISIBLE);
        placeholder_text_view.setText(placeholder_string);
        ImageView placeholder_image =
                listContainer.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        placeholder_image.setImageResource(picture_resource);
        ProgressBar progress =
                listContainer.findViewById(R.id.sourceview_loading_progressbar);
        progress.setVisibility(View.GONE);
    }

    /**
     * Show loading placeholder inside the view.
     *
     * @param picture_resource any valid drawable resource
     * @param listContainer place holder is added to this view
     */
    private void showLoadingPlaceholder(String text_string, int picture_resource, ViewGroup listContainer) {
        View.inflate(
                this.getAppCompatActivity(),
                R.layout.vwsourceviewplaceholderbig,
                listContainer);
        TextView text_view = listContainer.findViewById(R.id.sourceviewplaceholder_lblTitle);
        text_view.setText(text_string);
        TextView placeholder_text_view =
                listContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        // Mirror of showPlaceholder: there is no description text, and the progress bar is made
        // visible.
        placeholder_text_view.setVisibility(View.GONE);
        ImageView placeholder_image =
                listContainer.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        placeholder_image.setImageResource(picture_resource);
        ProgressBar progress =
                listContainer.findViewById(R.id.sourceview_loading_progressbar);
        progress.setVisibility(View.VISIBLE);
    }
}
