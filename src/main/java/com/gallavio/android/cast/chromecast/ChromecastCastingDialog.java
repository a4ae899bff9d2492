/*
 * Casting dialog for the Chromecast route that hands view building and display changes to a
 * CastControllerDialogHelper and feeds it from the shared ChromecastController singleton. refresh
 * copies the current item's title, subtitle and first image into the helper. setMediaState maps
 * MediaStatus player states to the helper's play, pause, buffering, empty or hidden-controls
 * views.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.android.castdialog.CastControllerDialogHelper;
import com.gallavio.android.castdialog.CastDialogHost;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

/**
 * The application featuring a Cast "Casting" dialog
 */
public class ChromecastCastingDialog extends MediaRouteControllerDialog implements CastDialogHost {

    private final CastControllerDialogHelper presenter;
    private RemoteMediaPlayer remotePlayer;

    public ChromecastCastingDialog(Context context) {
        super(context, R.style.chromecast_casting_dialog);

        // The helper is created and initialised in the constructor, so it already exists when
        // MediaRouteControllerDialog asks onCreateMediaControlView for the control view.
        presenter = new CastControllerDialogHelper(this);
        presenter.onCreate(context);
    }

    @Override
    public void refresh() {
        MediaInfo mediaInfo = getSession().getMediaInfo();
        // With no loaded media the info area is hidden. Media without metadata is shown, but its
        // title, subtitle and image are not updated.
        if (mediaInfo == null) {
            presenter.hideMediaInfo();
            return;
        }
        // Otherwise, we show the information about the media.
        presenter.showMediaInfo();
        if (mediaInfo.getMetadata() != null) {
            MediaMetadata metadata = mediaInfo.getMetadata();

            String title = metadata.getString(MediaMetadata.KEY_TITLE);
            String subTitle = metadata.getString(MediaMetadata.KEY_SUBTITLE);
            Uri imageUri = null;
            if (metadata.hasImages()) {
                // Only the first image is used; imageUri stays null when the metadata has none.
                imageUri = metadata.getImages().get(0).getUrl();
            }
            presenter.updateText(title, subTitle, imageUri);
        }
    }

    @Override
    protected void onStop() {
        // The helper stops listening before the dialog's own stop runs.
        presenter.stopListening();
        super.onStop();
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return presenter.createView();
    }

    @Override
    public int getIconResource(int state) {
        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                return R.drawable.ic_stop_black;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Shows the "empty" message view for the "idle with finished" case.
     */
    @Override
    public void setMediaState(int state) {

        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                presenter.hidePlayButton();
                // The player is fetched again on each idle state. The empty message needs both the
                // session's state and the status's idle reason, because the controller gives idle
                // and finished the same state value.
                remotePlayer = getSession().getMediaPlayer();
                if (remotePlayer != null && remotePlayer.getMediaStatus() != null) {
                    if ((getSession().getState() == MediaStatus.PLAYER_STATE_IDLE)
                            && (remotePlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)) {
                        presenter.showEmptyMessage();
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                presenter.showPauseIcon();
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                presenter.showPlayIcon();
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                presenter.showBuffering();
                break;
            default:
                presenter.hidePlayControls();
        }
    }

    /**
     * Always the singleton, so every instance of this dialog shows the one active session.
     */
    @Override
    public ChromecastController getSession() {
        return ChromecastController.getInstance();
    }
}
