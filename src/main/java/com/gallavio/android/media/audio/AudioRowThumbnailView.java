/*
 * Shows one audio track as a list row with a title, an artist-and-album subtitle, a size-derived
 * tint, selection and highlight overlays, and a playback state layer. bindItem builds the texts on
 * the calling thread and posts the view changes to the UI thread, where a stale token cancels
 * them. The playback callbacks onStart, onStop and onDestroy are forwarded to a PlaybackStateView
 * created with this row, and onDestroy also starts the equalizer animation. All sub view fields
 * are assigned in createImageView, which must run before any bind or state change touches them.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.music.PlaybackStateView;
import com.gallavio.android.widget.statelayer.StateLayer;
import com.gallavio.client.collection.AudioInfo;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ListStateView;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

public class AudioRowThumbnailView extends MediaBaseThumbnailView implements ListStateView {

    // sub views
    private TextView subtitleView;
    private TextView titleView;
    private View selectedOverlay;
    private View highlightedOverlay;
    private View selectedCheckmark;
    private ImageView coverImageView;
    private FrameLayout preparingView;
    private ImageView equalizerView;

    // audio playback reactions
    private final PlaybackStateView playbackState;

    public AudioRowThumbnailView(Activity context) {
        super(context);
        this.playbackState = new PlaybackStateView(getActivity(), this);
    }

    @Override
    public void reset() {
        // Labels are cleared before the base reset, so a recycled row does not keep the previous
        // track's text.
        titleView.setText("");
        subtitleView.setText("");
        super.reset();
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The highlight overlay is shown only while the item is not selected; every other
                // case hides it.
                if (!isItemSelected() && highlighted) {
                    highlightedOverlay.setVisibility(View.VISIBLE);
                } else {
                    highlightedOverlay.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void setItemSelected(final boolean selected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The base selection state is set inside the same UI-thread task as the overlay
                // and checkmark, so both change together.
                AudioRowThumbnailView.super.setItemSelected(selected);
                selectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
                selectedCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onStop() {
        AppLogger.debug("AudioRowThumbnailView", "markAsNonPlaying");
        playbackState.onStop();
        loadThumbnail((ThumbnailToken) null);
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("AudioRowThumbnailView", "markAsPlaying");
        playbackState.onDestroy();
        if (equalizerView != null) {
            // The equalizer's current drawable is reused when one is set; otherwise the
            // equalizer_animation drawable is loaded. Either way it is set on the view and
            // started, and both casts require the drawable to be an AnimationDrawable.
            AnimationDrawable animation = (AnimationDrawable) equalizerView.getDrawable();
            if (animation == null) {
                animation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerView.setImageDrawable(animation);
            animation.start();
        }
    }


    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        super.bindItem(item, token);
        if (item instanceof AudioInfo) {
            AudioInfo audioItem = (AudioInfo)item;
            String artist = audioItem.getArtist();
            String title = audioItem.getTitle();
            String album = audioItem.getAlbum();
            final AppInitializer appInitializer = AppInitializer.getInstanceForContext(getContext());
            final MessageResolver messageResolver = appInitializer.getLocalization();
            final int color = appInitializer.getCustomization().getColorForSize(item.getSize());
            // A blank artist is replaced by the localized unknown-artist message before the
            // subtitle is built.
            if (StringUtils.isBlank(artist)) {
                artist = messageResolver.lookup("musicview_unknown_artist");
            }

            String subtitle = artist;

            // The album is appended in parentheses only when it is not blank: artist "A" with
            // album "B" gives "A (B)", and with album "" gives just "A".
            if (StringUtils.isNotBlank(album)) {
                subtitle += " (" + album + ")";
            }
            updateRow(title, subtitle, color, token);
            // updateMarks runs on the calling thread right after the row update is posted, not
            // inside that update.
            updateMarks();
        }
    }

    private void updateRow(final String title, final String subtitle, final int color,
                           final ThumbnailToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the view was re-binded to a different item we need to stop
                if (token != null && !token.isActive()) {
                    return;
                }
                titleView.setText(title);
                subtitleView.setText(subtitle);
                // The preparing overlay takes the size color as its plain background, while the
                // cover's indicator layer is tinted with SRC_IN so that only its opaque pixels
                // change.
                preparingView.setBackgroundColor(color);
                LayerDrawable drawable = (LayerDrawable) coverImageView.getBackground();
                drawable.findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected ImageView createImageView(Activity context) {
        final View vwMusicTrack = LayoutInflater.from(getContext()).inflate(R.layout.vwmusictrack, null);
        subtitleView = (TextView) vwMusicTrack.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleView = (TextView) vwMusicTrack.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = vwMusicTrack.findViewById(R.id.rowlayout_overlay_selected);
        highlightedOverlay = vwMusicTrack.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = vwMusicTrack.findViewById(R.id.rowlayout_selected_checkmark);
        coverImageView = (ImageView) vwMusicTrack.findViewById(R.id.musictrack_imgcover);
        equalizerView = (ImageView) vwMusicTrack.findViewById(R.id.musictrack_imgequalizer);
        preparingView = (FrameLayout) vwMusicTrack.findViewById(R.id.musictrack_imgpreparing);
        FrameLayout stateIcon = (FrameLayout) vwMusicTrack.findViewById(R.id.musictrack_state_icon);

        // A layer is added to the inherited state layer here, then attached to the state icon
        // frame together with the row in one UI-thread task.
        StateLayer layer = stateLayer.addLayer(context);
        layer.setImageResource(R.drawable.all_layers_centered);

        final FrameLayout finalStateIcon = stateIcon;
        final StateLayer finalLayer = layer;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(vwMusicTrack);
                finalStateIcon.addView(finalLayer);
            }
        });

        // Touch handling goes through a GestureTouchListener set on the row itself.
        setOnTouchListener(new GestureTouchListener());
        return coverImageView  ;
    }


    @Override
    public void onStart() {
        AppLogger.debug("AudioRowThumbnailView", "markAsPreparing");
        playbackState.onStart();
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

    @Override
    public void loadThumbnail(ThumbnailToken token) {
    }


    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.lay_0152_empty_audio_cover;
    }

}
