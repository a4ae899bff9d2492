/*
 * Shows or hides the favorite and unfavorite menu entries and changes an item's favorite flag.
 * setFavorite reads the current flag on the calling thread. Only if that flag differs from the
 * request does it log an analytics event and start a background thread. That thread writes the
 * flag, marks the row dirty and asks the media provider to sync the favorite field for local items
 * that can be uploaded.
 */
package com.gallavio.android;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;

import app.db.SourceContext;

public class FavoriteActions {

    /**
     * Multi-selection mode uses the fragment-level mark-favorite item, and otherwise the
     * single-item favorites entry. Either lookup returns null if the menu lacks that id.
     */
    public static MenuItem getFavoriteMenuItem(Menu menu, boolean multiSelEnabled) {
        return(
                multiSelEnabled
                        ? menu.findItem(R.id.menuid_fragment_mark_favorite)
                        : menu.findItem(R.id.menuid_favorites)
        );
    }

    public static MenuItem getNonFavoriteMenuItem(Menu menu, boolean multiSelEnabled) {
        return(
                multiSelEnabled
                        ? menu.findItem(R.id.menuid_fragment_mark_non_favorite)
                        : menu.findItem(R.id.menuid_non_favorites)
        );
    }

    /**
     * Exactly one of the pair is shown: when enabled, favorite is shown and non-favorite is
     * hidden. Any null argument makes this a no-op. The change is posted to the UI thread, so the
     * method may be called from any thread.
     */
    public static void setFavoriteMenuVisibility(
            Activity activity,
            boolean favoriteActionEnabled,
            MenuItem favoriteItem,
            MenuItem nonFavoriteItem) {
        if(activity == null || favoriteItem == null || nonFavoriteItem == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            favoriteItem.setVisible(favoriteActionEnabled);
            nonFavoriteItem.setVisible(!favoriteActionEnabled);
        });
    }

    private static void saveFavoriteAsync(long id, SourceContext ctx, boolean addTofavorite) {
        // The write runs off the calling thread. The item is read again after the write, and only
        // uploadable local items get a sync request.
        new Thread(() -> {
            Table table = ctx.getTable();
            writeFavoriteFlag(id, table, addTofavorite);
            StorageRecord item = MediaMetadataUtils.findItem(id, table);
            if(item != null && MediaMetadataUtils.isUploadableLocal(item)) {
                requestFavoriteSync(item, ctx);
            }
        }).start();
    }

    public static void setFavorite(long id, SourceContext ctx, boolean addTofavorite) {
        Table table = ctx.getTable();
        StorageRecord item = MediaMetadataUtils.findItem(id, table);
        boolean isFavorite = MediaMetadataUtils.isFavorite(item);
        // Setting a flag to its current value does nothing: no analytics event and no write.
        if(addTofavorite != isFavorite) {
            trackFavoriteAction(addTofavorite);
            saveFavoriteAsync(id, ctx, addTofavorite);
        }
    }

    private static void trackFavoriteAction(boolean addTofavorite) {
        AnalyticsExtras ea = new AnalyticsExtras();
        ea.setValue(
                ExtraKey.ACTION,
                addTofavorite ? ExtraValue.FAVORITE_SET : ExtraValue.FAVORITE_UNSET
        );
        AnalyticsRegistry.monitor.logEventWithExtras(Event.FAVORITE, ea);
    }

    private static void writeFavoriteFlag(long id, Table table, boolean addTofavorite) {
        long flag = addTofavorite ? 1 : 0;
        StorageRecord item = MediaMetadataUtils.findItem(id, table);
        // Both fields are written only if the row still exists; a missing id is ignored.
        if(item != null) {
            MediaMetadataUtils.updateField(item, "favorite", flag, table);
            MediaMetadataUtils.updateField(item, "dirty", 1L, table);
        }
    }

    private static void requestFavoriteSync(StorageRecord item, SourceContext ctx) {
        PlatformLocator.getMediaProvider()
                .updateFields((Long)item.getKey(), new String[]{"favorite"}, ctx.getId());
    }

}
