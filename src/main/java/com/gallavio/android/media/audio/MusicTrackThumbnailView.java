/*
 * Thumbnail for a music track that shows title and artist labels over a fixed image tinted by the
 * item's size. It forwards playback callbacks to a PlaybackStateView built with this view. Each
 * bind subscribes the upload and download message listeners on the shared EventBus, then posts the
 * label and color update to the UI thread, where a stale token cancels it. updateMarks runs on the
 * calling thread.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.android.music.PlaybackStateView;
import com.gallavio.client.collection.AudioInfo;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.ui.view.ListStateView;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.EventBus;

public class MusicTrackThumbnailView extends MediaThumbnailView implements ListStateView {

    private final PlaybackStateView playbackState;

    public MusicTrackThumbnailView(Activity context) {
        super(context);
        playbackState = new PlaybackStateView(context, this);
    }

    /**
     * Applies only to AudioInfo items. A blank title or artist hides its label; otherwise the text
     * is trimmed and the label shown. So rebinding from a titled track to an untitled one hides
     * the old title rather than leaving it visible.
     */
    private void setItemInternal(CollectionItem item) {
        if (item instanceof AudioInfo) {
            AudioInfo song = (AudioInfo)item;
            String title = song.getTitle();
            String artist = song.getArtist();

            final TextView lblTitle = (TextView)findViewById(R.id.musicthumbnail_lbltitle);
            if (StringUtils.isBlank(title)) {
                lblTitle.setVisibility(View.GONE);
            } else {
                lblTitle.setVisibility(View.VISIBLE);
                lblTitle.setText(title.trim());
                // Only the title label gets end ellipsizing; the artist label is left as set.
                setEllipsizeEnd(lblTitle);
            }

            final TextView lblArtist = (TextView)findViewById(R.id.musicthumbnail_lblartist);
            if (StringUtils.isBlank(artist)) {
                lblArtist.setVisibility(View.GONE);
            } else {
                lblArtist.setVisibility(View.VISIBLE);
                lblArtist.setText(artist.trim());
            }

            final ImageView image = (ImageView)findViewById(getThumbnailFixedImageResourceId());
            final AppInitializer appInitializer = AppInitializer.getInstanceForContext(getContext());
            final int color = appInitializer.getCustomization().getColorForSize(item.getSize());

            // The fixed image may be absent from the layout, in which case only the labels change.
            if (image != null) {
                image.setBackgroundColor(color);
            }
        }
    }

    /**
     * Playback callbacks are passed straight to playbackState; this view keeps no playback state
     * of its own.
     */
    @Override
    public void onStop() {
        playbackState.onStop();
    }

    @Override
    public void onDestroy() {
        playbackState.onDestroy();
    }

    // posts an empty task to the UI thread
    private void postEmptyTask() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected ImageView createImageView(Activity context) {
        ImageView image = super.createImageView(context);
        postEmptyTask();
        return image;
    }


    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        super.bindItem(item, token);
        // Both subscriptions are made on every bind, using the listeners returned by the inherited
        // getters.
        EventBus.getInstance().subscribe(UploadTaskMessage.class, getUploadMessageListener());
        EventBus.getInstance().subscribe(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the view was re-binded to a different item we need to stop
                if (token != null && !token.isActive()) {
                    return;
                }
                setItemInternal(item);
            }
        });
        updateMarks();
    }

    @Override
    public void onStart() {
        playbackState.onStart();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }
}
