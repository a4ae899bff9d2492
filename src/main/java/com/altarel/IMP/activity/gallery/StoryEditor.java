/*
 * The constructor builds the view tree, and start then asks the story's theme for a composition
 * asynchronously. The result is handled on the UI thread: the composition is kept and createPlayer
 * runs, but a player is made only once both the composition and the texture surface exist, so
 * whichever arrives last creates it. Player callbacks are posted to the UI thread before they
 * touch views. Theme edits other than the filter rebuild the composition through
 * prepareComposition, while narration recording only rebuilds the player over the same
 * composition. close removes the notification observer and releases the player.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.ThemeUtils;
import com.altarel.IMP.realtimes.engine.CompletionListener;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.IMP.ui.viewcontroller.FlashbackStoryCreator;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import app.curation.ShareController;

import java.util.ArrayList;
import java.util.List;

/**
 * The story player and editor: plays the composition of a story on a texture view and lets the
 * user change its filter, transitions, music and scenes, record a narration over it, save it and
 * share it. Its bars are the header, config, controls and overlay views.
 */
public class StoryEditor implements TextureView.SurfaceTextureListener, PlaybackListener, PreparedListener,
        CompletionListener, ErrorListener, NavigationBarVisibilityController, NotificationObserver {

    /**
     * Kept by the controls view and read back here. COMPLETED makes the next play action seek to 0
     * first.
     */
    public enum PlaybackState {
        STOPPED,
        PLAYING,
        PAUSED,
        COMPLETED
    }

    private static final String TAG = "RP-RealTimes";

    private final FragmentActivity activity;
    private final RealTimesGroup group;
    /**
     * One usage event for the whole editing session. The config view and the modal editors add to
     * it, and the filter, narration, save and share steps here update it.
     */
    private final StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();
    private final FrameLayout rootView;
    private final TextureView textureView;
    private final StoryEditorHeaderView headerView;
    private final StoryEditorConfigView configView;
    private final StoryEditorControlsView controlsView;
    private final StoryEditorOverlayView overlayView;
    private final StoryEditorOverlayController overlayController;

    /**
     * Set and cleared by the texture view callbacks. createPlayer returns early while it is null,
     * before the surface exists and after it is destroyed.
     */
    private SurfaceTexture surfaceTexture;
    private Composition composition;
    private CompositionPlayer player;
    private boolean recording;
    /**
     * Read in onPrepared to decide whether a newly prepared player starts on its own. It is set by
     * prepareComposition and before a narration is recorded.
     */
    private boolean playWhenPrepared = true;
    /**
     * The narration being recorded. It is non-null only from the end of the countdown until
     * leaveRecordingMode.
     */
    private MediaItem narrationItem;
    /**
     * Last values reported by onPlaybackProgressUpdate. onDoPerfomSeek also sets position ahead of
     * the next report.
     */
    private long duration;
    private long position;

    public StoryEditor(FragmentActivity activity, RealTimesGroup group) {
        this.activity = activity;
        this.group = group;

        rootView = new FrameLayout(activity);
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(this);
        rootView.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the texture view and before the bars, so the overlay lies above the video
        // but below the header and bottom bars.
        overlayView = new StoryEditorOverlayView(activity);
        overlayView.setStoryEditor(this);
        rootView.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        headerView = new StoryEditorHeaderView(activity);
        headerView.setStoryEditor(this);
        headerView.setTitle(group.getTitle());
        rootView.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Config and controls are stacked in one bottom-pinned column, with config above controls.
        LinearLayout bottomBars = new LinearLayout(activity);
        bottomBars.setOrientation(LinearLayout.VERTICAL);
        configView = new StoryEditorConfigView(activity);
        configView.setStoryEditor(this);
        configView.setBroadcastEvent(broadcastEvent);
        bottomBars.addView(configView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controlsView = new StoryEditorControlsView(activity);
        controlsView.setStoryEditor(this);
        bottomBars.addView(controlsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(bottomBars, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        overlayController = new StoryEditorOverlayController(this);
        overlayController.setHeaderView(headerView);
        overlayController.setConfigView(configView);
        overlayController.setControlsView(controlsView);

        // Taps on the video show or hide the bars through the overlay controller.
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayController.toggleOverlay();
            }
        });
    }

    public View getView() {
        return rootView;
    }

    /**
     * Builds the composition of the story and starts playing it once the surface is there.
     */
    void start() {
        // close removes this observer again. Until then, music picker results reach
        // handleNotification.
        NotificationCenter.getInstance().addObserver(this, StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_DID_FINISH);
        overlayView.showStartupOverlay();
        controlsView.setPlaybackMode();
        controlsView.setPlaybackState(PlaybackState.STOPPED);
        // Header and config options stay disabled until a player reports that it is prepared.
        headerView.setPlayerOptionsEnabled(false);
        configView.setConfigControlsEnabled(false);
        refreshAudioTracks();
        prepareComposition(true);
    }

    /**
     * Stops playing and leaves the editor.
     */
    void close() {
        NotificationCenter.getInstance().removeObserver(this, StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_DID_FINISH);
        releasePlayer();
        overlayController.cleanup();
        // onEditorClosed clears GalleryViewController's static reference only while it still
        // points at this editor, so an editor opened meanwhile stays active.
        GalleryViewController.onEditorClosed(this);
    }

    public Theme getTheme() {
        return group.getTheme();
    }

    public RealTimesGroup getBoundMediaEntity() {
        return group;
    }

    /**
     * Narrowed to int from the long that the progress callback reports.
     */
    public int getCurrentPosition() {
        return (int) position;
    }

    public int getDuration() {
        return (int) duration;
    }

    // ------------------------------------------------------------------------
    // | Composition and player

    private void prepareComposition(final boolean play) {
        // Stored before the async call, so onPrepared for the player built from this composition
        // knows whether to start playing.
        playWhenPrepared = play;
        group.getTheme().prepareAsync(group, null, new Theme.CompletionListener() {
            @Override
            public void onComplete(Theme theme, final Composition newComposition, final Throwable error) {
                // The theme's result is posted to the UI thread because handling it touches views
                // and the player.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preparation spinner is removed on success and on failure alike.
                        GalleryViewController.hidePreparationSpinner();
                        // On failure the previous composition and player are left as they were;
                        // only the startup overlay is hidden and the error logged.
                        if (error != null || newComposition == null) {
                            RtLogger.errorWithThrowable(TAG, "Story preparation failed", error);
                            overlayView.hideStartupOverlay();
                            return;
                        }
                        composition = newComposition;
                        // If the surface does not exist yet, createPlayer returns early and
                        // onSurfaceTextureAvailable makes the player later.
                        createPlayer();
                    }
                });
            }
        }, activity);
    }

    private void createPlayer() {
        // The old player is released first, even when no new one can be made, so at most one
        // player draws to the surface.
        releasePlayer();
        if (composition == null || surfaceTexture == null) {
            return;
        }
        // Each player gets its own EGL core and window surface over the texture view's
        // SurfaceTexture.
        EglWindowSurface windowSurface = new EglWindowSurface(new EglCore(null, 0), new Surface(surfaceTexture), true, true);
        player = new CompositionPlayer(windowSurface, composition, activity);
        player.setDisplayListener(this);
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.setErrorListener(this);
        // Preparation is asynchronous. onPrepared enables the controls and starts playback when
        // playWhenPrepared is set.
        player.prepareAsync(null);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void play() {
        // Without a player, play changes neither the overlays nor the playback state.
        if (player == null) {
            return;
        }
        overlayView.hidePlaybackPausedOverlay();
        overlayView.hidePlaybackCompletionOverlay();
        player.start();
        controlsView.setPlaybackState(PlaybackState.PLAYING);
        // While playing, the bars hide on their own. Pausing, completing and config editing lock
        // them visible.
        overlayController.setOverlayMode(StoryEditorOverlayController.Mode.AUTO_HIDE);
    }

    private void pause() {
        // Returns early unless the player is playing, so a second pause shows no overlay and
        // overwrites no state. For example, after playback ends, COMPLETED stays COMPLETED.
        if (player == null || !player.isPlaying()) {
            return;
        }
        player.pause();
        controlsView.setPlaybackState(PlaybackState.PAUSED);
        overlayController.setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
        // Recording mode has its own paused overlay, separate from the playback one.
        if (recording) {
            overlayView.showRecordingPausedOverlay();
        } else {
            overlayView.showPlaybackPausedOverlay();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The surface may arrive before or after the composition. Both paths call createPlayer,
        // and only the later call gets past its null check.
        surfaceTexture = texture;
        createPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the texture view release the SurfaceTexture itself, so the player is
        // released before that happens.
        releasePlayer();
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void onPrepared(MediaProducerWrapper mp, boolean audio) {
        // Posted to the UI thread before any view is touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.hideStartupOverlay();
                // While recording, header and config options stay disabled, and only the playback
                // controls are enabled.
                headerView.setPlayerOptionsEnabled(!recording);
                configView.setConfigControlsEnabled(!recording);
                controlsView.setControlsEnabled(true);
                // Set by prepareComposition or onRecordingCountdown before the player was built.
                if (playWhenPrepared) {
                    play();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaProducerWrapper mp) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // COMPLETED lets handlePlaybackAction rewind to 0 on the next play action.
                controlsView.setPlaybackState(PlaybackState.COMPLETED);
                overlayController.setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
                if (recording) {
                    overlayView.showRecordingCompletionOverlay();
                } else {
                    overlayView.showPlaybackCompletionOverlay();
                }
            }
        });
    }

    @Override
    public boolean onError(MediaProducerWrapper mp, int what, long extra) {
        // The player is not released here; only the controls go back to STOPPED.
        RtLogger.error(TAG, "Story playback error what=" + what + " extra=" + extra);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsView.setPlaybackState(PlaybackState.STOPPED);
            }
        });
        return true;
    }

    @Override
    public void onPlaybackProgressUpdate(final long timestamp, final long totalDuration) {
        // Stored on the calling thread, so getCurrentPosition and getDuration answer without
        // waiting for the UI post.
        position = timestamp;
        duration = totalDuration;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsView.onPlaybackProgressUpdate(timestamp, totalDuration);
            }
        });
    }

    @Override
    public void onRecordingProgressUpdate(final int percentage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage drives the recording button's progress animation.
                controlsView.animateRecordingButton(percentage);
            }
        });
    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {
    }

    @Override
    public void onPlaybackStarted(boolean audio) {
    }

    @Override
    public void onPlaybackStopped(boolean audio) {
    }

    @Override
    public void onPlaybackPaused() {
    }

    // ------------------------------------------------------------------------
    // | Controls

    public void onPlayButtonClick() {
        play();
    }

    public void onPauseButtonClick() {
        pause();
    }

    public void handlePlaybackAction() {
        // Toggles playback: pause while playing, rewind then play after completion, and otherwise
        // just play.
        if (player != null && player.isPlaying()) {
            pause();
        } else if (controlsView.getPlaybackState() == PlaybackState.COMPLETED) {
            // For example, a story that ended at 30000 ms gets position 0 and a seek to 0; play
            // then hides the completion overlay and starts.
            onDoPerfomSeek(0);
            play();
        } else {
            play();
        }
    }

    /**
     * A seek takes three calls. Preprocess pauses the player, perform moves it, and postprocess
     * moves it once more and resumes only if the controls still show PLAYING.
     */
    public void onDoSeekPreprocess() {
        if (player != null && player.isPlaying()) {
            // Calls player.pause rather than pause(), so the controls keep PLAYING and no paused
            // overlay appears. Postprocess relies on that to resume.
            player.pause();
        }
    }

    public void onDoPerfomSeek(int positionMs) {
        position = positionMs;
        if (player != null) {
            player.seek(positionMs);
        }
    }

    public void onDoSeekPostprocess(int positionMs) {
        onDoPerfomSeek(positionMs);
        if (controlsView.getPlaybackState() == PlaybackState.PLAYING) {
            play();
        }
    }

    /**
     * Back closes the innermost thing first: the coachmark popup, then an open config panel, then
     * a recording in progress, and only then the editor and its activity.
     */
    public boolean onBackKeyPressed() {
        if (configView.isShowingCoachmarkPopup()) {
            return configView.dismissCoachMarkPopup();
        }
        if (configView.close()) {
            return true;
        }
        if (recording) {
            handleCancelRecordingAction();
            return true;
        }
        // close releases the player and drops the observer before the activity is finished.
        close();
        activity.finish();
        return true;
    }

    // ------------------------------------------------------------------------
    // | Narration

    public void onRecordingButtonClick() {
        // The record button has three roles: pause a running recording, resume a paused one, or
        // enter recording mode and start the countdown.
        if (recording && player != null && player.isPlaying()) {
            pause();
            return;
        }
        if (recording) {
            handleResumeRecordingAction();
            return;
        }
        // Playback is paused before the countdown. Recording itself starts in
        // onRecordingCountdown.
        pause();
        recording = true;
        controlsView.setRecordingMode();
        configView.setRecordingMode(true);
        headerView.setRecorderModeEnabled(true);
        // Commit stays disabled until the countdown has ended.
        headerView.setCommitRecordingButtonEnabled(false);
        overlayView.showCountdownOverlay();
        overlayView.startRecordingCountdown();
    }

    /**
     * The countdown is over: the story plays from the start while the narration is recorded.
     */
    public void onRecordingCountdown() {
        overlayView.hideCountdownOverlay();
        // Without a composition nothing is recorded, but the countdown overlay is already gone and
        // recording mode stays on.
        if (composition == null) {
            return;
        }
        narrationItem = ThemeUtils.createNarrationForGroup(group);
        // The composition records to the narration item's asset URL. A fresh player is then built
        // with playWhenPrepared set, so it starts as soon as it is prepared.
        composition.recordNarration(narrationItem.getAssetURL());
        playWhenPrepared = true;
        createPlayer();
        headerView.setCommitRecordingButtonEnabled(true);
    }

    public void handleResumeRecordingAction() {
        overlayView.hideRecordingPausedOverlay();
        play();
    }

    public void handleRecordAgainAction() {
        overlayView.hideRecordingCompletionOverlay();
        overlayView.hideRecordingPausedOverlay();
        // The player is dropped and the narration reverted before a new countdown;
        // onRecordingCountdown builds the next player.
        releasePlayer();
        if (composition != null) {
            composition.revertNarration();
        }
        overlayView.resetCountDownTimer();
        overlayView.showCountdownOverlay();
        overlayView.startRecordingCountdown();
    }

    /**
     * Keeps the recorded narration as the story's voice track and plays the story with it.
     */
    public void handleCommitRecordingAction() {
        if (player != null && narrationItem != null) {
            // Runs only when both a player and a narration exist. The player's save2 runs before
            // the narration's id becomes the theme's voice narration.
            player.save2();
            group.getTheme().setVoiceNarrationGpid(narrationItem.getGlobalPersistentID());
            broadcastEvent.setSelectedMusicSource(group.getTheme());
        }
        leaveRecordingMode();
        // The composition is rebuilt from the theme so it includes any new voice track.
        prepareComposition(true);
    }

    public void handleCancelRecordingAction() {
        // Cancel reverts the narration on the current composition and builds a new player over it
        // without rebuilding from the theme. playWhenPrepared keeps its last value.
        releasePlayer();
        if (composition != null) {
            composition.revertNarration();
        }
        leaveRecordingMode();
        createPlayer();
    }

    /**
     * Clears the recording flag and narrationItem, hides all three recording overlays and returns
     * the bars to playback mode. It does not touch the player.
     */
    private void leaveRecordingMode() {
        recording = false;
        narrationItem = null;
        overlayView.hideRecordingCompletionOverlay();
        overlayView.hideRecordingPausedOverlay();
        overlayView.hideCountdownOverlay();
        controlsView.setPlaybackMode();
        configView.setRecordingMode(false);
        headerView.setRecorderModeEnabled(false);
    }

    // ------------------------------------------------------------------------
    // | Config

    public void onConfigEditModeChanged(boolean editing) {
        if (editing) {
            pause();
            overlayController.setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
        } else {
            overlayController.setOverlayMode(StoryEditorOverlayController.Mode.AUTO_HIDE);
        }
    }

    public void configFilterTypeDidChange(RealTimesFilter filter, boolean fromUser, int index) {
        // A filter change goes straight to the running player without a composition rebuild,
        // unlike transition and audio changes.
        group.getTheme().setFilterType(filter);
        broadcastEvent.setSelectedFilter(filter);
        if (player != null) {
            player.setFilter(filter);
        }
    }

    public void configTransitionTypeDidChange(RealTimesTransition transition, boolean fromUser, int index) {
        group.getTheme().setRealTransitionType(transition);
        prepareComposition(true);
    }

    public void configAudioTrackDidChange(MediaItem track) {
        String gpid = track.getGlobalPersistentID();
        Theme.AudioAssetType type;
        if (gpid != null && gpid.startsWith("asset://audio")) {
            type = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        } else if (gpid != null && gpid.startsWith("rta://")) {
            type = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        } else {
            type = Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        }
        group.getTheme().setAudioGpid(gpid, type);
        prepareComposition(true);
    }

    public void removeAudioTrack(MediaItem track) {
        // Only removing the theme's current track falls back to the default audio and rebuilds.
        // The track list is refreshed in every case.
        if (track.getGlobalPersistentID() != null && track.getGlobalPersistentID().equals(group.getTheme().getAudioGpid())) {
            Theme.applyDefaultAudio(group.getTheme());
            prepareComposition(true);
        }
        refreshAudioTracks();
    }

    public void onEditAudioTrack(MediaItem track) {
        pause();
    }

    public void onAudioOptions() {
        pause();
        StoryAudioOptionsController.pickLocalMusic(activity);
    }

    private void refreshAudioTracks() {
        List<MediaItem> tracks = ThemeUtils.getFeaturedItems();
        configView.setAudioTracks(new ArrayList<MediaItem>(tracks), group.getTheme().getAudioGpid());
    }

    @Override
    public void handleNotification(String notification, Object parameter, Object source) {
        // Only an Intent carrying a data URI changes the music. The URI string becomes the audio
        // id with type ASSET_TYPE_MUSIC.
        if (StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_DID_FINISH.equals(notification) && parameter instanceof Intent) {
            Uri uri = ((Intent) parameter).getData();
            if (uri != null) {
                group.getTheme().setAudioGpid(uri.toString(), Theme.AudioAssetType.ASSET_TYPE_MUSIC);
                prepareComposition(true);
            }
        }
    }

    public void onEditedPreroll() {
        pause();
        // The title slide editor works on the group itself. On OK the header title is refreshed
        // from the group and the composition rebuilt; any other result leaves playback paused.
        TitleSlideEditController controller = new TitleSlideEditController(broadcastEvent);
        controller.setGroup(group);
        controller.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result == ViewController.RESULT_OK) {
                    headerView.setTitle(group.getTitle());
                    prepareComposition(true);
                }
            }
        });
    }

    public void onEditedScenes() {
        pause();
        RealTimesContentFilterViewController controller = new RealTimesContentFilterViewController(broadcastEvent);
        // Scene editing opens at index 0, and only an OK result rebuilds the composition.
        controller.showForGroup(group, 0, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result == ViewController.RESULT_OK) {
                    prepareComposition(true);
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // | Saving and sharing

    public void onSaveAction() {
        pause();
        broadcastEvent.incrementStorySaveCount();
        // The copy is saved under the story's current title. An error is only logged.
        MediaActionHandler.getInstance().createCopy(group, group.getTitle(), new MediaActionHandler.SaveCallback() {
            @Override
            public void onSaved(RealTimesGroup originalGroup, RealTimesGroup copy, Exception error) {
                if (error != null) {
                    RtLogger.errorWithThrowable(TAG, "Saving the story failed", error);
                }
            }
        });
    }

    /**
     * Exports the story as a video and hands it to the system share sheet.
     */
    public void handleShareButton() {
        pause();
        broadcastEvent.incrementStoryShareCount();
        final FlashbackStoryCreator exporter = new FlashbackStoryCreator(activity);
        exporter.exportRealTimes(group, true, new FlashbackStoryCreator.ExportListener() {
            @Override
            public void onExportFinished(FlashbackStoryCreator story, List<MediaItem> exported, List<RealTimesGroup> failed,
                                         Throwable error, boolean cancelled) {
                // Only the first exported item is shared, and only when the export was not
                // cancelled, reported no error and produced at least one item.
                if (!cancelled && error == null && exported != null && !exported.isEmpty()) {
                    ShareController.share(exported.get(0), group, group.getTitle(), activity);
                }
            }
        });
    }

    public void onCustomAction() {
        handleShareButton();
    }

    public void onMenuWillShow() {
        pause();
    }

    public void onMenuActionDidComplete(int action, Object parameter) {
        // After any menu action the bars auto-hide again, while playback stays as it was.
        overlayController.setOverlayMode(StoryEditorOverlayController.Mode.AUTO_HIDE);
    }

    public void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action) {
        pause();
    }

    // ------------------------------------------------------------------------
    // | System bars

    @Override
    public void setNavBarVisibility(int visibility) {
        // The flags are set on the activity's decor view, so they apply to the whole window.
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
}
