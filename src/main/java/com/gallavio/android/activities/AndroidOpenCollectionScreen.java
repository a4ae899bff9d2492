/*
 * Builds a cursor of items and hands it to RefreshableMediaPagerAdapter inside a ViewPager. The
 * cursor comes from a parcelled query provider, or is a one-row cursor for a single id. The first
 * page is the saved page after recreation, otherwise the cursor's current row, capped at the last
 * item. The fragment of the current page, found through the adapter, gets menu preparation and
 * relayout when the configuration changes. Most OpenItemScreen callbacks do nothing, while close
 * and destroy finish the activity, and the query cursor is closed in onDestroy.
 */
package com.gallavio.android.activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.ui.itempreviewer.BasePreviewActivity;
import com.gallavio.util.Progress;

import java.util.Vector;

/**
 * Previews the items of a source one page each, swiping from one to the next. The source comes
 * in REFRESHABLE_PLUGIN_ID_PARAM; the items in OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM, whose cursor
 * stands on the one to open first (the query's parent id), or a single item in "id". It is the
 * screen of the item controllers that its pages start (a video's play).
 */
public class AndroidOpenCollectionScreen extends BasePreviewActivity implements OpenItemScreen {

    /**
     * Subclasses read it, for example to move to the page of the playing track.
     */
    protected ViewPager pager;
    private RefreshableMediaPagerAdapter adapter;
    /**
     * Set only on the query path and kept so onDestroy can close it; the single-item cursor is not
     * stored here.
     */
    private RecordCursor items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        SourceContext source = Controller.getInstance().getContentStore()
                .getSourceById(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048));
        // A missing option falls back to a default PreviewerOption.
        PreviewerOption previewerOption = (PreviewerOption) extras.getSerializable("PreviewerOption");
        if (previewerOption == null) {
            previewerOption = new PreviewerOption();
        }

        Cursor cursor = createItemsCursor(extras, source);
        // With nothing to show the screen finishes and skips the pager setup, so pager and adapter
        // stay null, which onSaveInstanceState and getPreviewFragment check for.
        if (cursor == null || cursor.getCount() == 0) {
            finish();
            return;
        }

        // For example, a query cursor moved to row 3 opens page 3, a cursor still before its first
        // row opens page 0, and after recreation the saved page wins.
        int position = savedInstanceState != null
                ? savedInstanceState.getInt("PARENT_VIEW_PARAM", 0)
                : cursor.isBeforeFirst() || cursor.isAfterLast() ? 0 : cursor.getPosition();
        pager = findViewById(R.id.pager);
        adapter = new RefreshableMediaPagerAdapter(this, getSupportFragmentManager(), cursor, source, previewerOption);
        pager.setAdapter(adapter);

        // A saved page 7 with 5 items opens page 4; false sets the page without a scroll
        // animation.
        pager.setCurrentItem(Math.min(position, cursor.getCount() - 1), false);
    }

    /**
     * The items to page through: those of the query, or the single item asked for.
     */
    private Cursor createItemsCursor(Bundle extras, SourceContext source) {
        AndroidQueryResultProvider query = extras.getParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM");
        if (query != null) {
            items = query.createCursor(this);
            // Only a RecordCursor that is a CursorUtils exposes an Android Cursor; any other kind
            // yields null, so the screen finishes as empty, while items stays set and is still
            // closed.
            return items instanceof CursorUtils ? ((CursorUtils) items).getCursor() : null;
        }
        long itemId = extras.getLong("id", 0);
        // An id of 0 counts as no item, and an id not found in the source's table also yields
        // null.
        StorageRecord item = itemId != 0 ? MediaMetadataUtils.findItem(itemId, source.getTable()) : null;
        if (item == null) {
            return null;
        }
        // The one-row cursor holds only the _id and media_type columns.
        MatrixCursor single = new MatrixCursor(new String[]{"_id", "media_type"});
        single.addRow(new Object[]{itemId, MediaMetadataUtils.getMediaType(item)});
        return single;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pager is null when onCreate finished early.
        if (pager != null) {
            outState.putInt("PARENT_VIEW_PARAM", pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        // Only the query's RecordCursor is closed here.
        if (items != null) {
            items.close();
        }
        super.onDestroy();
    }

    /**
     * An item page whose share menu was open gets it back after the layout changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment fragment = getPreviewFragment();
        if (fragment instanceof SourceHolderFragment && ((SourceHolderFragment) fragment).needsRelayout()) {
            ((SourceHolderFragment) fragment).relayout();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Fragment fragment = getPreviewFragment();
        if (fragment instanceof SourceHolderFragment) {
            ((SourceHolderFragment) fragment).prepareMenu(menu);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actocollectionitempreview;
    }

    @Override
    public Fragment getPreviewFragment() {
        // Null before the pager is set up or when onCreate finished early.
        return adapter != null && pager != null ? adapter.getFragmentAt(pager.getCurrentItem()) : null;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_COLLECTION_SCREEN_ID;
    }

    @Override
    public void close() {
        finish();
    }

    // What the screen does not show: the item's details, progress, status and sync state.

    @Override
    public void showItemInfo(String mediaName, Long mediaType, Vector<String> options, Vector<String> values,
                             String guid, String[] suggestedApps, boolean empty) {
    }

    @Override
    public void setActionListener(OpenItemListener listener, int buttonIndex) {
    }

    @Override
    public void showSourceItem(SourceContext src, StorageRecord sourceRecord) {
    }

    @Override
    public void showDetails() {
    }

    @Override
    public void hideDetails() {
    }

    @Override
    public void updateProgress(int num, int progress) {
    }

    @Override
    public void setStatusMessage(String text) {
    }

    @Override
    public void setTotal(int total) {
    }

    @Override
    public void setSyncableState(boolean visible) {
    }

    @Override
    public void setPagingEnabled(boolean value) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void reloadItem() {
    }

    @Override
    public void showPreviewReady() {
    }

    @Override
    public void onStateChanged(OpenItemState itemState) {
    }

    @Override
    public void onProgress(Progress progress) {
    }

    @Override
    public void onSyncEnabledChanged(boolean syncEnabled) {
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public Object getPayload() {
        return this;
    }

    /**
     * Like close, destroy only finishes the activity.
     */
    @Override
    public void destroy() {
        finish();
    }

    @Override
    public void onResume4() {
    }

    @Override
    public void onPause2() {
    }
}
