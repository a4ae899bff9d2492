/*
 * Renders one row of the artists list: the artist name as title, a localized track-count subtitle,
 * and a tint derived from the item's size. For a named artist, the count is read from the list
 * controller's current result cursor. Rows with no artist are shown as various artists and counted
 * with a separate table query over records whose trackArtist is null or empty. View fields are
 * assigned in createImageView and filled on the UI thread in updateRow, which drops the update if
 * the token has gone stale.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidArtistsFullViewController;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.collection.AudioInfo;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;
import com.gallavio.platform.storage.AndroidTable;
import com.gallavio.util.AppLogger;

import java.io.IOException;

public class ArtistRowThumbnailView extends MediaBaseThumbnailView {

    /** controller of the artists list, used for retrieving the result cursor
     * from the list query.
     */
    private AndroidArtistsFullViewController listController;

    // sub view
    private ImageView coverImageView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView coverView;
    private ImageView dividerRightView;

    /**
     * The controller is cast to AndroidArtistsFullViewController, so only that controller type can
     * be passed; marks are disabled for artist rows.
     */
    public ArtistRowThumbnailView(Activity context, FullSourceViewController listController) {
        super(context);
        setMarksEnabled(false);
        this.listController = (AndroidArtistsFullViewController)listController;
    }

    /**
     * Counts table records whose trackArtist is null or empty; an IOException is logged and yields
     * 0.
     */
    private int getCountOfItemsWithNull() {
        int count = 0;
        try {
            count = ((AndroidTable)listController.getTable()).countRecords("(\"trackArtist\" IS NULL) OR (\"trackArtist\" IS \"\")");
        } catch(IOException ex) {
            AppLogger.error(ex.getMessage());
        }
        return count;
    }

    private Cursor getCursor() {
        return listController.getCursor();
    }

    /**
     * Reads the third column (index 2) of the controller's cursor at whatever row it is positioned
     * on, so the value belongs to this artist only while the cursor sits on this row. An
     * IllegalStateException from the cursor yields 0.
     */
    private long getItemsCount() {
        try {
            Cursor currentCursor = getCursor();
            return currentCursor.getLong(2);
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
    }

    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        super.bindItem(item, token);
        if (item instanceof AudioInfo) {
            AudioInfo audioItem = (AudioInfo)item;
            String artist = audioItem.getArtist();
            int itemsCount = (int)getItemsCount();

            Controller controller = Controller.getInstance();

            // A null, empty or "UNDEFINED" artist switches both the title and the count. For
            // example, an item with artist "" shows the various-artists label with the
            // null-or-empty record count instead of the cursor's count.
            boolean isVaryousArtist =
                    artist == null || "".equals(artist) || "UNDEFINED".equals(artist);

            if (isVaryousArtist) {
                artist = controller.getCoreServices().lookup("artists_row_various_artists");
                itemsCount = getCountOfItemsWithNull();
            }
            // The count selects the message variant, so the subtitle wording can differ by amount.
            String subtitle = controller.getCoreServices().getMessageForVariant("artists_row_track_amount", itemsCount);

            final AppInitializer appInitializer = AppInitializer.getInstanceForContext(getContext());

            final int color = appInitializer.getCustomization().getColorForSize(item.getSize());

            updateRow(artist, subtitle, token, color);
        }
    }

    private void updateRow(final String title, final String subtitle, final ThumbnailToken token , final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the view was re-binded to a different item we need to stop
                if (token != null && !token.isActive()) {
                    return;
                }
                titleView.setText(title);
                subtitleView.setText(subtitle);
                // SRC replaces the line backgrounds with the size color, while SRC_IN on the
                // indicator layer keeps that layer's shape and tints only its opaque pixels.
                coverView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                dividerRightView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                LayerDrawable drawable = (LayerDrawable) coverImageView.getBackground();
                drawable.findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected ImageView createImageView(Activity context) {
        final View vwMusicTrack = LayoutInflater.from(context).inflate(R.layout.lay_artist_row, null, false);
        titleView = (TextView) vwMusicTrack.findViewById(R.id.two_lines_row_lbl_title);
        subtitleView = (TextView) vwMusicTrack.findViewById(R.id.two_lines_row_lbl_subtitle);
        coverImageView = (ImageView) vwMusicTrack.findViewById(R.id.musictrack_imgcover);
        coverView = (ImageView) vwMusicTrack.findViewById(R.id.audiothumb_vertical_line1);
        dividerRightView = (ImageView) vwMusicTrack.findViewById(R.id.audiothumb_vertical_line2);
        // Adding the inflated row is posted to the UI thread; the sub view fields are already
        // assigned by the time this method returns.
        runOnUiThread(() -> addView(vwMusicTrack));

        return coverImageView;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.lay_0151_empty_cover;
    }
}
