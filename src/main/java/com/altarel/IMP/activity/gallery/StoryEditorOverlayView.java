/*
 * A frame layout that inflates the story-editor overlay and shows one panel at a time: the
 * start-playback button, the recording countdown, the recording-done panel, the recording-paused
 * panel, the paused-playback share button, or the post-playback (postroll) panel. Each show method
 * first runs hideInternal and then makes its own panel and the container visible. Each hide method
 * does nothing unless its panel is visible, and otherwise makes both the panel and the whole
 * container GONE. Button clicks are forwarded to the StoryEditor set through setStoryEditor. Which
 * share and save buttons appear is fixed once in init from AppConfig.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;

import bd.com.robi.mydrive.R;

public class StoryEditorOverlayView extends FrameLayout implements View.OnClickListener {
	private static final float ALPHA_OFF = 0f;
	private static final float ALPHA_ON = 1f;
	private static final long CENTER_OVERLAY_ANIM_DURATION = 350L;
	private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
	private CountdownTimer mCountDownTimer;
	/**
	 * Set by the postroll show and hide methods and reported by isPlaybackCompletionOverlayActive.
	 */
	private boolean mIsPostrollOverlayVisible;
	private boolean mIsPostrollSaveButtonVisible;
	private boolean mIsPostrollShareItButtonVisible;
	private boolean mIsShareOverlayButtonVisible;
	private View mPausedPlaybackShareButton;
	private ImageView mPostrollArtworkThumbnail;
	private View mPostrollCustomActionButton;
	private View mPostrollEditScenesButton;
	private View mPostrollFrame;
	private View mPostrollSaveButton;
	private View mPostrollShareButton;
	private View mRecordingCompletedFrame;
	private View mRecordingCompletedRecordAgain;
	private View mRecordingCompletedSave;
	private View mRecordingCountDownFrame;
	private View mRecordingPausedFrame;
	private View mRecordingPausedRecordAgain;
	private View mRecordingPausedResumeRecording;
	private View mRecordingPausedSave;
	private TextView mRecordingStartingCountdownText;
	private View mStartPlaybackButton;
	private StoryEditor mStoryEditor;

	public StoryEditorOverlayView(Context context) {
		this(context, null);
	}

	public StoryEditorOverlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StoryEditorOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflating into this view comes before init, because init finds every child by id and
		// fails on a missing one.
		LayoutInflater.from(context).inflate(R.layout.story_editor_overlay, this);
		init();
	}

	/**
	 * Only panels that are currently visible are touched, because each hide method returns early
	 * for a hidden panel.
	 */
	private void hideInternal() {
		hideStartupOverlay();
		hidePlaybackCompletionOverlay();
		hidePlaybackPausedOverlay();
		hideRecordingCompletionOverlay();
		hideRecordingPausedOverlay();
		hideCountdownOverlay();
	}

	private void init() {
		mStartPlaybackButton = findViewById(R.id.start_presentation_button);
		mStartPlaybackButton.setBackground(PlaceholderCache.getSmallGalleryButtonDrawable());
		mStartPlaybackButton.setOnClickListener(this);

		mRecordingStartingCountdownText = (TextView) findViewById(R.id.countdown_text);
		mRecordingCountDownFrame = findViewById(R.id.recording_countdown_frame);

		mRecordingCompletedFrame = findViewById(R.id.recording_done_frame);
		mRecordingCompletedRecordAgain = findViewById(R.id.completed_record_again);
		mRecordingCompletedRecordAgain.setBackground(PlaceholderCache.getGalleryButtonDrawable());
		mRecordingCompletedRecordAgain.setOnClickListener(this);
		mRecordingCompletedSave = findViewById(R.id.completed_save);
		mRecordingCompletedSave.setBackground(PlaceholderCache.getGalleryButtonDrawable());
		mRecordingCompletedSave.setOnClickListener(this);

		mRecordingPausedFrame = findViewById(R.id.recording_paused_frame);
		mRecordingPausedRecordAgain = findViewById(R.id.record_again_button);
		mRecordingPausedRecordAgain.setBackground(PlaceholderCache.getGalleryButtonDrawable());
		mRecordingPausedRecordAgain.setOnClickListener(this);
		mRecordingPausedSave = findViewById(R.id.paused_save_button);
		mRecordingPausedSave.setBackground(PlaceholderCache.getGalleryButtonDrawable());
		mRecordingPausedSave.setOnClickListener(this);
		mRecordingPausedResumeRecording = findViewById(R.id.resume_recording_button);
		mRecordingPausedResumeRecording.setBackground(PlaceholderCache.getGalleryButtonDrawable());
		mRecordingPausedResumeRecording.setOnClickListener(this);

		mPausedPlaybackShareButton = findViewById(R.id.share_your_story_button);
		mPausedPlaybackShareButton.setBackground(
			PlaceholderCache.getSmallGalleryButtonDrawableWithAlpha(OVERLAY_SHARE_BUTTON_ALPHA));
		mPausedPlaybackShareButton.setOnClickListener(this);

		mPostrollFrame = findViewById(R.id.postroll_frame);
		mPostrollArtworkThumbnail = (ImageView) findViewById(R.id.artwork_image);
		mPostrollShareButton = findViewById(R.id.share_it_button);
		mPostrollShareButton.setBackground(PlaceholderCache.getSmallGalleryButtonDrawable());
		mPostrollShareButton.setOnClickListener(this);
		AppConfig appConfig = AppConfigProvider.getAppConfig();
		// Worked case: with HD export allowed and share-it enabled, the share-it button shows and
		// save stays hidden whatever the save setting is. With HD export disallowed, share-it
		// hides and save depends only on isPostrollSaveEnabled.
		mIsPostrollShareItButtonVisible = appConfig.isHdExportAllowed() && appConfig.isPostrollShareItEnabled();
		mIsShareOverlayButtonVisible = appConfig.isHdExportAllowed() && appConfig.isSocialSharingEnabled();
		mIsPostrollSaveButtonVisible = (!mIsPostrollShareItButtonVisible) && appConfig.isPostrollSaveEnabled();
		mPostrollShareButton.setVisibility(mIsPostrollShareItButtonVisible ? View.VISIBLE : View.GONE);
		mPausedPlaybackShareButton.setVisibility(mIsShareOverlayButtonVisible ? View.VISIBLE : View.GONE);
		mPostrollSaveButton = findViewById(R.id.save_it_button);
		mPostrollSaveButton.setBackground(PlaceholderCache.getSmallGalleryButtonDrawable());
		mPostrollSaveButton.setOnClickListener(this);
		mPostrollSaveButton.setVisibility(mIsPostrollSaveButtonVisible ? View.VISIBLE : View.GONE);
		mPostrollEditScenesButton = findViewById(R.id.edit_scenes_button);
		mPostrollEditScenesButton.setBackground(PlaceholderCache.getLargeGalleryButtonDrawable());
		mPostrollEditScenesButton.setOnClickListener(this);
		mPostrollCustomActionButton = findViewById(R.id.custom_action_button);
		mPostrollCustomActionButton.setBackground(PlaceholderCache.getLargeGalleryButtonDrawable());
		mPostrollCustomActionButton.setOnClickListener(this);
		if (!appConfig.isPostrollCustomActionEnabled()) {
			mPostrollCustomActionButton.setVisibility(GONE);
			// Besides GONE, the button gets new layout params with zero height.
			mPostrollCustomActionButton.setLayoutParams(new LinearLayout.LayoutParams(-2, 0));
		} else {
			((TextView) mPostrollCustomActionButton).setText(appConfig.getPostrollCustomActionId());
		}
		// Enabling depends only on album creation, separately from the visibility chosen above, so
		// a share button can be visible but disabled.
		mPausedPlaybackShareButton.setEnabled(appConfig.isAlbumCreationAllowed());
		mPostrollShareButton.setEnabled(appConfig.isAlbumCreationAllowed());
	}

	private boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		hideInternal();
	}

	public void hideCountdownOverlay() {
		if (!isVisible(mRecordingCountDownFrame)) {
			return;
		}
		// Visibility switches to GONE straight after the alpha animation starts, so the panel
		// disappears at once rather than fading out.
		mRecordingCountDownFrame.animate().alpha(ALPHA_OFF);
		mRecordingCountDownFrame.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void hidePlaybackCompletionOverlay() {
		if (!isVisible(mPostrollFrame)) {
			return;
		}
		mIsPostrollOverlayVisible = false;
		mPostrollFrame.animate().alpha(ALPHA_OFF);
		mPostrollFrame.setVisibility(GONE);
		mPostrollArtworkThumbnail.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void hidePlaybackPausedOverlay() {
		// The share button is the whole paused-playback panel. When the configuration keeps it
		// hidden, this method returns early and leaves the container as it is.
		if (!isVisible(mPausedPlaybackShareButton)) {
			return;
		}
		mPausedPlaybackShareButton.animate().alpha(ALPHA_OFF);
		mPausedPlaybackShareButton.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void hideRecordingCompletionOverlay() {
		if (!isVisible(mRecordingCompletedFrame)) {
			return;
		}
		mRecordingCompletedFrame.animate().alpha(ALPHA_OFF);
		mRecordingCompletedFrame.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void hideRecordingPausedOverlay() {
		if (!isVisible(mRecordingPausedFrame)) {
			return;
		}
		mRecordingPausedFrame.animate().alpha(ALPHA_OFF);
		mRecordingPausedFrame.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void hideStartupOverlay() {
		if (!isVisible(mStartPlaybackButton)) {
			return;
		}
		mStartPlaybackButton.animate().alpha(ALPHA_OFF);
		mStartPlaybackButton.setVisibility(GONE);
		setVisibility(GONE);
	}

	public boolean isPlaybackCompletionOverlayActive() {
		return mIsPostrollOverlayVisible;
	}

	/**
	 * Views not listed fall through silently. Two record-again buttons and two save buttons share
	 * one action each, and mStoryEditor must be set before any click.
	 */
	public void onClick(View view) {
		if (view == mStartPlaybackButton) {
			mStoryEditor.handlePlaybackAction();
		} else if (view == mRecordingCompletedRecordAgain || view == mRecordingPausedRecordAgain) {
			mStoryEditor.handleRecordAgainAction();
		} else if (view == mRecordingCompletedSave || view == mRecordingPausedSave) {
			mStoryEditor.handleCommitRecordingAction();
		} else if (view == mRecordingPausedResumeRecording) {
			mStoryEditor.handleResumeRecordingAction();
		} else if (view == mPostrollSaveButton) {
			mStoryEditor.onSaveAction();
		} else if (view == mPostrollShareButton || view == mPausedPlaybackShareButton) {
			mStoryEditor.handleShareButton();
		} else if (view == mPostrollEditScenesButton) {
			mStoryEditor.onEditedScenes();
		} else if (view == mPostrollCustomActionButton) {
			mStoryEditor.onCustomAction();
		}
	}

	public void pauseTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.pause();
		}
	}

	public void resetCountDownTimer() {
		if (mCountDownTimer != null) {
			// The field is cleared after cleanup, so posted countdown runnables that check it for
			// null do nothing.
			mCountDownTimer.doCleanup();
			mCountDownTimer = null;
		}
	}

	public void resumeTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.resume();
		}
	}

	public void setArtworkImage(final Bitmap bitmap, boolean isAnimated) {
		if (mPostrollArtworkThumbnail != null) {
			if (isAnimated) {
				// The animated path defers to the view's message queue and skips a null bitmap.
				// The direct path below passes the bitmap through unchecked, null included.
				mPostrollArtworkThumbnail.post(new Runnable() {
					public void run() {
						if (mPostrollArtworkThumbnail != null) {
							if (bitmap != null) {
								mPostrollArtworkThumbnail.setImageBitmap(bitmap);
							}
						}
					}
				});
				return;
			}
			mPostrollArtworkThumbnail.setImageBitmap(bitmap);
		}
	}

	public void setStoryEditor(StoryEditor storyEditor) {
		mStoryEditor = storyEditor;
	}

	public void showCountdownOverlay() {
		hideInternal();
		mRecordingCountDownFrame.animate().alpha(ALPHA_ON);
		mRecordingCountDownFrame.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void showPlaybackCompletionOverlay() {
		hideInternal();
		mIsPostrollOverlayVisible = true;
		// Only this panel sets an explicit 350 ms duration. Most other show methods use the
		// animator's default.
		mPostrollFrame.animate().setDuration(CENTER_OVERLAY_ANIM_DURATION).alpha(ALPHA_ON);
		mPostrollFrame.setVisibility(VISIBLE);
		mPostrollArtworkThumbnail.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void showPlaybackPausedOverlay() {
		hideInternal();
		// When the configuration hides the share button, only the empty container becomes visible.
		if (mIsShareOverlayButtonVisible) {
			mPausedPlaybackShareButton.setVisibility(VISIBLE);
			mPausedPlaybackShareButton.animate().alpha(ALPHA_ON).setDuration(CENTER_OVERLAY_ANIM_DURATION);
		}
		setVisibility(VISIBLE);
	}

	public void showRecordingCompletionOverlay() {
		hideInternal();
		mRecordingCompletedFrame.animate().alpha(ALPHA_ON);
		mRecordingCompletedFrame.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void showRecordingPausedOverlay() {
		hideInternal();
		mRecordingPausedFrame.animate().alpha(ALPHA_ON);
		mRecordingPausedFrame.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void showStartupOverlay() {
		hideInternal();
		mStartPlaybackButton.animate().alpha(ALPHA_ON);
		mStartPlaybackButton.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void startRecordingCountdown() {
		// Replaces mCountDownTimer without cleaning up an earlier timer. The countdown panel
		// itself is shown separately through showCountdownOverlay.
		mCountDownTimer = new CountdownTimer(3000L, 1000L, new CountdownTimer.TickHandler() {
			public void onCountdown() {
				// The cleanup is posted, but hideInternal and onRecordingCountdown below run at
				// once inside the callback, so they run before it. The null check skips the
				// cleanup when resetCountDownTimer has already done it.
				post(new Runnable() {
					public void run() {
						if (mCountDownTimer != null) {
							mRecordingStartingCountdownText.setText("");
							mCountDownTimer.doCleanup();
							mCountDownTimer = null;
						}
					}
				});
				hideInternal();
				mStoryEditor.onRecordingCountdown();
			}

			public void onTick(final long tickCount) {
				// The tick count is captured as final and the text is set through the view's
				// message queue, not directly in the timer callback.
				post(new Runnable() {
					public void run() {
						mRecordingStartingCountdownText.setText(String.valueOf(tickCount));
					}
				});
			}
		});
		mCountDownTimer.start();
	}
}
