/*
 * Draws a placeholder audio cover whose dividers and color indicator are tinted with a color
 * derived from the item's size. It loads no image: loadThumbnail does nothing and
 * loadProviderThumbnail returns null. The cover view is inflated in createImageView. bindItem
 * posts the tinting to the UI thread, where it is skipped if the token has gone stale.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;

public class AudioLabelThumbnailView extends MediaBaseThumbnailView {

    // sub view
    private ImageView coverImageView;
    private ImageView dividerLeftView;
    private ImageView dividerRightView;

    public AudioLabelThumbnailView(Activity context) {
        super(context);
        setMarksEnabled(false);
    }


    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    public void loadThumbnail(ThumbnailToken token) {
    }

    @Override
    public void setHighlighted(boolean highlighted) {
    }

    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        super.bindItem(item, token);
        long size = item.getSize();
        // The color is computed on the calling thread from the item's size; only the drawable
        // changes run on the UI thread.
        final int color = Controller.getInstance().getCustomization().getColorForSize(size);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the view was re-binded to a different item we need to stop
                if (token != null && !token.isActive()) {
                    return;
                }
                dividerLeftView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                dividerRightView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                LayerDrawable drawable = (LayerDrawable) coverImageView.getBackground();
                // SRC_IN tints only the opaque pixels of the indicator layer, while SRC on the
                // dividers replaces their backgrounds with the color.
                drawable.findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected ImageView createImageView(Activity context) {
        final View vwMusicTrackCover = LayoutInflater.from(getContext()).inflate(R.layout.vwaudiolabelcover, null);
        coverImageView = (ImageView) vwMusicTrackCover.findViewById(R.id.audiothumb_imgcover);
        dividerLeftView = (ImageView) vwMusicTrackCover.findViewById(R.id.audiothumb_vertical_line1);
        dividerRightView = (ImageView) vwMusicTrackCover.findViewById(R.id.audiothumb_vertical_line2);

        // The sub view fields are assigned before returning; attaching the inflated cover is
        // posted to the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(vwMusicTrackCover);
            }
        });
        return coverImageView;
    }


    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }
}
