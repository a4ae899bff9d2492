package com.gallavio.android.widget.transfer;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media.audio.MusicThumbnailView;
import com.gallavio.android.thumbnail.FileOperationThumbnailView;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Progress;
import com.gallavio.util.StringUtils;

import app.media.MediaTypePluginRegistry;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;

/**
 * Holds references to the views used to show the transfer card.
 */
public class TransferViewHolder {

    /**
     * The inflated layout root; every view lookup in this holder goes through it.
     */
    private final View rootView;
    private final ScreenContext clientContext;

    /**
     * The key of the thumbnail plugin currently in the container; it lets loadThumbnail skip
     * rebuilding the view when the media type is unchanged.
     */
    private String thumbnailKey;
    /**
     * The last path passed to loadImage, used to avoid loading the same image again.
     */
    private String fileName;

    public TransferViewHolder(ScreenContext clientContext,  View rootView) {
        this.clientContext = clientContext;
        this.rootView = rootView;
    }

    public void setDetails(String details) {
        ((TextView)rootView.findViewById(R.id.transferview_details)).setText(details);
    }

    public void setSubtitle(String subtitle) {
        ((TextView)rootView.findViewById(R.id.transferview_subtitle)).setText(subtitle);
    }

    public void setTitle(String title) {
        ((TextView)rootView.findViewById(R.id.transferview_title)).setText(title);
    }

    public void setOverlayVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so toggling it does
        // not move the other views.
        rootView.findViewById(R.id.transferview_overlay).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public View getView() {
        return rootView;
    }

    public void hideControls() {
        // GONE removes the buttons from the layout, so a hidden control leaves no empty slot.
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showPauseControls() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showResumeControls() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showRetryControls() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.VISIBLE);
    }

    public void setVisible(boolean visible) {
        // Hides the whole card, but its space stays reserved in the parent.
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setErrorImage(int drawableId) {
        ((ImageView)rootView.findViewById(R.id.transferview_errorimage)).setImageResource(drawableId);
    }

    public void setIndeterminate(boolean indeterminate) {
        ((ProgressBar)rootView.findViewById(R.id.transferview_progress)).setIndeterminate(indeterminate);
    }

    public void setProgressVisible(boolean visible) {
        ((ProgressBar)rootView.findViewById(R.id.transferview_progress)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public Observable<Object> retryClicks() {
        // A new observable is returned on every call, so each call adds one more subscription for
        // the same button.
        return RxView.clicks(rootView.findViewById(R.id.transferview_control_button_retry));
    }

    public void setErrorImageVisible(boolean visible) {
        ((ImageView)rootView.findViewById(R.id.transferview_errorimage)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setClickable(boolean clickable) {
        rootView.findViewById(R.id.transferview_card).setClickable(clickable);
    }

    public Observable<Object> cardClicks() {
        return RxView.clicks(rootView.findViewById(R.id.transferview_card));
    }

    public Observable<Object> resumeClicks() {
        return RxView.clicks(rootView.findViewById(R.id.transferview_control_button_resume));
    }

    public Observable<Object> pauseClicks() {
        return RxView.clicks(rootView.findViewById(R.id.transferview_control_button_pause));
    }

    /**
     * Load the thumbnail view in the thumbnail container.
     *
     * @param thumbnailKey The media Type to load thumbnail for
     */
    private ThumbnailView loadThumbnail(String thumbnailKey) {
        // The lookup happens before the null check, but a null key returns at once without
        // changing the container.
        ViewGroup viewGroup = (ViewGroup)rootView.findViewById(R.id.transferview_thumbnail);
        if (thumbnailKey == null) {
            return null;
        }
        // Compared with equals, so the same media type reuses the existing child; the cast assumes
        // the first child is the view added by an earlier call.
        if (thumbnailKey.equals(this.thumbnailKey)) {
            // If the content is the same we do not need to update the view
            return (ThumbnailView)viewGroup.getChildAt(0);
        }
        // A new plugin view is created only when the key changes; the old thumbnail view is
        // dropped.
        ThumbnailView thumbnailView = MediaTypePluginRegistry.findPlugin(thumbnailKey)
                .createTinyThumbnail(clientContext);

        View view = (View)thumbnailView.getThumbnailView();

        // Remove everything from the view group and add the new view
        viewGroup.removeAllViews();
        viewGroup.addView(view);
        // The key is recorded only after the new view is attached, so a failure while creating the
        // view leaves the old key, and the next call tries again.
        this.thumbnailKey = thumbnailKey;
        return thumbnailView;
    }

    /**
     * Bind the thumbnail from the file and applies the background color in case of Audio Thumbnail
     *
     */
    public void bind(String mediaType, String fileName, String filePath, Long fileSize) {
        // The thumbnail is loaded first because the three steps after it act on the view it
        // returns; each of them does nothing when that view is null.
        ThumbnailView thumbnailView = loadThumbnail(mediaType);
        // The thumbnail path passed as filePath is the value handed on as updateFileName's
        // fileName.
        updateFileName(thumbnailView, filePath);
        applyFileName(thumbnailView, fileName);
        applyColorFromSize(thumbnailView, fileSize);
    }

    /**
     * Apply the background color to music thumbnail views
     * @param thumbnailView the thumbnail view loaded in the container
     * @param fileSize the size used to calculate the background color
     */
    private void applyColorFromSize(ThumbnailView thumbnailView, Long fileSize) {
        // The color is applied only to music thumbnails that have a size; a null size leaves the
        // previous color.
        if (thumbnailView instanceof MusicThumbnailView && fileSize != null) {
            ((MusicThumbnailView)thumbnailView).setColorFromSize(fileSize);
        }
    }

    /**
     * Apply the fileName to thumbnail views
     * @param fileName the file name for the file operation thumbnail views
     */
    private void applyFileName(ThumbnailView thumbnailView, String fileName) {
        // An empty or null name is not applied, so the view keeps the last name it was given.
        if (thumbnailView instanceof FileOperationThumbnailView && StringUtils.isNotBlank(fileName)) {
            ((FileOperationThumbnailView)thumbnailView).setFileName(fileName);
        }
    }

    /**
     * Update the file name within the thumbnail view, loading the image only when it changed.
     * @param thumbnailView the thumbnail view loaded in the container
     */
    private void updateFileName(ThumbnailView thumbnailView, String fileName) {
        if (thumbnailView == null) {
            return;
        }
        if (fileName == null) {
            // A null path clears the image on every call and leaves the cached name unchanged; if
            // the same path comes back later it matches the cache and is not reloaded.
            thumbnailView.loadImage((String)null, null);
            return;
        }
        // A path equal to the last one loaded is skipped even when the media type, and so the
        // thumbnail view, has just been replaced.
        if (fileName.equals(this.fileName)) {
            // Already in sync, return
            return;
        }
        thumbnailView.loadImage(fileName, null);
        this.fileName = fileName;
    }

    /**
     * Set the current download progress
     * @param progress the progress or null if the download is indeterminate
     */
    public void setProgress(Progress progress) {
        ProgressBar view = ((ProgressBar)rootView.findViewById(R.id.transferview_progress));
        view.setIndeterminate(progress == null);
        // A null progress gives zero; otherwise the value comes from getPercent, for example 42
        // for a transfer that is 42% done.
        int progressValue = progress == null ? 0 : progress.getPercent();
        // The animated overload of setProgress exists only from API 24 (Android N); older versions
        // set the value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setProgress(progressValue, true);
        } else {
            view.setProgress(progressValue);
        }
    }
}
