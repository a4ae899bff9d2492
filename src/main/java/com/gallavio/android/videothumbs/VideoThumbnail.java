/*
 * Video thumbnail that adds a duration label and a play icon to MediaThumbnailView. bindItem lets
 * the base class bind first, then on the UI thread fills the label and picks the play icon from
 * the item's VideoInfo, skipping this if the token is no longer active. reset clears the label
 * before the base reset. Provider thumbnails come from the video MediaStore.
 */
package com.gallavio.android.videothumbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.VideoInfo;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtils;

public class VideoThumbnail extends MediaThumbnailView {

    public VideoThumbnail(Activity activity) {
        super(activity);
    }

    private void setItemInternal(CollectionItem item) {
        // Items that are not VideoInfo leave the label and the icon untouched.
        if(item instanceof VideoInfo) {
            VideoInfo videoInfo = (VideoInfo)item;
            int duration = videoInfo.getDuration();
            //
            // Set the duration label text only if we got it, otherwise
            // we keep what is set in the layout
            //
            if(duration > 0) {
                // A duration of 0 or less leaves the label as the layout set it, or empty after
                // reset.
                TextView lblDuration = (TextView)findViewById(R.id.videothumbnail_lblduration);
                if(lblDuration != null) {
                    // The view may be absent from some layouts, hence the null check; the label
                    // text comes from StringUtils.formatDuration.
                    lblDuration.setText(StringUtils.formatDuration(duration));
                }
            }
            View iplay = findViewById(R.id.videothumbnail_img_play);
            //
            // Set play icon accordingly.
            //
            if(iplay != null) {
                if(videoInfo.isTranscodable()) {
                    iplay.setBackgroundResource(R.drawable.ic_play_list_uplayable);
                } else {
                    iplay.setBackgroundResource(R.drawable.ic_play_list);
                }
            }
        }
    }

    @Override
    public void bindItem(CollectionItem item, final ThumbnailView.ThumbnailToken token) {
        super.bindItem(item, token);
        runOnUiThread(new Runnable() {
            public void run() {
                // The token is checked inside the runnable because it can turn inactive before the
                // runnable runs; a null token always lets the update through.
                if(token == null || token.isActive()) {
                    setItemInternal(item);
                }
            }
        });
    }

    @Override
    public void reset() {
        TextView lblDuration = (TextView)findViewById(R.id.videothumbnail_lblduration);
        if(lblDuration != null) {
            // Clearing the label keeps a reused view from showing the previous item's duration
            // when the next item has none.
            lblDuration.setText("");
        }
        super.reset();
    }

    @Override
    protected Bitmap loadProviderThumbnail(long itemId) {
        return MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.ic_videos;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }
}
