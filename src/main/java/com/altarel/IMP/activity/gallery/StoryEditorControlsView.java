/*
 * Bottom control bar for the story editor that switches between a playback panel (play, pause,
 * volume, seek bar, position and duration text) and a recording panel (record button, progress
 * bar, position and duration text), forwarding user actions to the bound StoryEditor. The editor
 * pushes state back in through setPlaybackState, onPlaybackProgressUpdate and
 * animateRecordingButton, and setPlaybackState defers its UI work to the view's message queue.
 * mIsRecordingMode decides which panel's widgets the shared text, progress and button helpers
 * touch, so setPlaybackMode or setRecordingMode should be called before state updates that rely on
 * it. setStoryEditor must be called before play, pause or record clicks arrive.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsCompat;

import com.altarel.IMP.ui.view.RealTimesRecordingButton;
import com.altarel.util.IMPUtil;

import bd.com.robi.mydrive.R;

public class StoryEditorControlsView extends FrameLayout implements View.OnClickListener, WindowInsetsChangeListener
{
    /**
     * Scale of both the seek bar and the recorder progress bar; positions are mapped onto 0..100
     * as position * 100 / duration.
     */
    private static final int MAX_PROGRESS = 100;

    private TextView mPlayerCurrentPosition;

    private TextView mPlayerDuration;

    private SeekBar mPlayerSeekBar;

    private View mPlayerFrame;

    private View mPlayerPauseButton;

    private View mPlayerPlayButton;

    private View mPlayerVolumeButton;

    private View mRecordingFrame;

    private ProgressBar mAudioRecorderProgressBar;

    private TextView mAudioRecorderCurrentPosition;

    private TextView mAudioRecorderDuration;

    private RealTimesRecordingButton mAudioRecorderButton;

    /**
     * Receiver of all forwarded actions, set via setStoryEditor; while it is null, the position
     * and duration helpers return zero and the seek helpers do nothing.
     */
    private StoryEditor mStoryEditor;

    /**
     * Last state passed to setPlaybackState; null until the first call, which canUpdateProgress
     * treats like any state other than stopped or completed.
     */
    private StoryEditor.PlaybackState mPlaybackState;

    /**
     * True between the seek bar's start-touch and stop-touch callbacks, so progress pushed in from
     * outside doesn't move the bar under the user's finger.
     */
    private boolean mIsTrackingTouch;

    /**
     * When true, setPlaybackState leaves the seek bar's enabled state alone; setControlsEnabled
     * resets it to false.
     */
    private boolean mIsExplicitlyDisabled;

    /**
     * Selects which panel's widgets the shared text, progress and button helpers write to.
     */
    private boolean mIsRecordingMode;

    /**
     * Set by a recording button click and cleared by the next setPlaybackState, so repeated taps
     * forward at most one click to the editor per state change.
     */
    private boolean mIsRecordingStateBeingChanged;

    public StoryEditorControlsView(Context context)
    {
        this(context, null);
    }

    public StoryEditorControlsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StoryEditorControlsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Inflates with this view as parent, so init can look up the children with findViewById.
        LayoutInflater.from(context).inflate(R.layout.story_editor_controls, this);
        init();
    }

    private void init()
    {
        mPlayerFrame = findViewById(R.id.player_controls_frame);
        mPlayerPlayButton = findViewById(R.id.play_button);
        mPlayerPauseButton = findViewById(R.id.pause_button);
        mPlayerVolumeButton = findViewById(R.id.volume_button);
        mPlayerSeekBar = (SeekBar) findViewById(R.id.media_seek_bar);
        mPlayerCurrentPosition = (TextView)findViewById(R.id.media_position_text_view);
        mPlayerDuration = (TextView)findViewById(R.id.media_duration_text_view);

        mRecordingFrame = findViewById(R.id.recording_controls_frame);
        mAudioRecorderButton = (RealTimesRecordingButton)findViewById(R.id.recording_button);
        mAudioRecorderProgressBar = (ProgressBar)findViewById(R.id.recording_progress_bar);
        mAudioRecorderCurrentPosition = (TextView)findViewById(R.id.recording_position_text_view);
        mAudioRecorderDuration = (TextView)findViewById(R.id.recording_duration_text_view);

        // The recorder bar is display-only: it starts empty, is disabled and is scaled to
        // MAX_PROGRESS.
        mAudioRecorderProgressBar.setProgress(0);
        mAudioRecorderProgressBar.setEnabled(false);
        mAudioRecorderProgressBar.setMax(MAX_PROGRESS);

        mAudioRecorderButton.setOnClickListener(this);

        mPlayerSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // setThumb recomputes the thumb offset from the new drawable, so the layout's offset is
        // captured first and restored after the custom thumb is applied.
        int thumbOffset = mPlayerSeekBar.getThumbOffset();
        mPlayerSeekBar.setMax(MAX_PROGRESS);
        mPlayerSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_thumb, null));
        mPlayerSeekBar.setThumbOffset(thumbOffset);

        mPlayerPlayButton.setOnClickListener(this);
        mPlayerPauseButton.setOnClickListener(this);
        mPlayerVolumeButton.setOnClickListener(this);

        // Starts with the player panel visible and the recorder panel hidden.
        setPlaybackMode();
    }

    /**
     * Synchronized with setPlaybackState, so callers on other threads read the most recently
     * assigned state.
     */
    public synchronized StoryEditor.PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat windowInsets)
    {
        // Pads the left and bottom by the system insets so the controls clear the navigation bar;
        // top and right padding are kept.
        setPadding(windowInsets.getSystemWindowInsetLeft(), getPaddingTop(), getPaddingRight(), windowInsets.getSystemWindowInsetBottom());
    }

    @Override
    public void onClick(View v)
    {
        if (v == mPlayerPlayButton)
        {
            onPlayButtonClick();
        }
        else if (v == mPlayerPauseButton)
        {
            onPauseButtonClick();
        }
        else if (v == mPlayerVolumeButton)
        {
            onVolumeButtonClick();
        }
        else if (v == mAudioRecorderButton)
        {
            onRecordingButtonClick();
        }
    }

    /**
     * Called with the editor's position and total duration; both go straight to updateProgress,
     * which also ignores calls once playback is stopped or completed.
     */
    public void onPlaybackProgressUpdate(long currentPosition, long totalDuration)
    {
        if (mIsTrackingTouch)
        {
            // Don't update progress when the user is dragging the seek bar.
            return;
        }

        updateProgress(currentPosition, totalDuration);
    }

    public void setAudioRecorderControlsVisibility(boolean visible)
    {
        mRecordingFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the seek bar and both play and pause buttons together; the volume and recording buttons
     * are not affected. It also clears mIsExplicitlyDisabled, so later setPlaybackState calls
     * manage the seek bar again.
     */
    public void setControlsEnabled(boolean enable)
    {
        mIsExplicitlyDisabled = false;

        setSeekBarEnabled(enable);
        mPlayerPauseButton.setEnabled(enable);
        mPlayerPlayButton.setEnabled(enable);
    }

    public void setPlaybackMode()
    {
        mIsRecordingMode = false;
        setPlayerControlsVisibility(true);
        setAudioRecorderControlsVisibility(false);
    }

    /**
     * Stores the state and clears the recording click guard at once, then posts the UI refresh to
     * run later on the view's thread. The runnable reads the field when it runs, not when it was
     * posted, so several quick calls all render the newest state.
     */
    public synchronized void setPlaybackState(StoryEditor.PlaybackState playbackState)
    {
        mPlaybackState = playbackState;
        mIsRecordingStateBeingChanged = false;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The posted work may run after the view has been detached; in that case nothing
                // is touched.
                if (isAttachedToWindow())
                {
                    // PLAYING shows the pause button, or animates the record button in recording
                    // mode; every other state shows play or the idle record button.
                    setPauseButtonsVisibility(mPlaybackState == StoryEditor.PlaybackState.PLAYING);

                    if (!mIsExplicitlyDisabled)
                    {
                        // Seeking is allowed only while PLAYING or PAUSED.
                        boolean audioControlsEnabled = (mPlaybackState == StoryEditor.PlaybackState.PLAYING)
                                || (mPlaybackState == StoryEditor.PlaybackState.PAUSED);
                        setSeekBarEnabled(audioControlsEnabled);

                    }
                    // Same condition as canUpdateProgress: once playback is stopped or completed,
                    // the texts and progress stay as they were.
                    if (mPlaybackState != StoryEditor.PlaybackState.STOPPED && mPlaybackState != StoryEditor.PlaybackState.COMPLETED)
                    {
                        setDurationText(IMPUtil.formatDuration(getDuration()));
                        setPositionText(IMPUtil.formatDuration(getCurrentPosition()));
                        // The single-argument updateProgress fetches the duration itself and
                        // writes the position text again.
                        updateProgress(mStoryEditor != null ? mStoryEditor.getCurrentPosition() : 0);
                    }
                }
            }
        };
        post(runnable);
    }

    public void setPlayerControlsVisibility(boolean visible)
    {
        mPlayerFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setRecordingMode()
    {
        mIsRecordingMode = true;
        setAudioRecorderControlsVisibility(true);
        setPlayerControlsVisibility(false);
    }

    public void setSeekBarEnabled(boolean enable)
    {
        mPlayerSeekBar.setEnabled(enable);
    }

    public void setStoryEditor(StoryEditor storyEditor)
    {
        mStoryEditor = storyEditor;
    }

    /**
     * Amplitude values are dropped outside recording mode.
     */
    public void animateRecordingButton(int amplitude)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderButton.setMaxAmplitude(amplitude);
        }
    }

    private boolean canUpdateProgress()
    {
        // A null state counts as updatable, since it equals neither STOPPED nor COMPLETED.
        return mPlaybackState != StoryEditor.PlaybackState.STOPPED && mPlaybackState != StoryEditor.PlaybackState.COMPLETED;
    }

    private long getCurrentPosition()
    {
        return mStoryEditor != null ? mStoryEditor.getCurrentPosition() : 0;
    }

    private long getDuration()
    {
        return mStoryEditor != null ? mStoryEditor.getDuration() : 0;
    }

    private void onPauseButtonClick()
    {
        mStoryEditor.onPauseButtonClick();
    }

    private void onPerformSeek(int newCurrentTime)
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoPerfomSeek(newCurrentTime);
        }
    }

    private void onPlayButtonClick()
    {
        mStoryEditor.onPlayButtonClick();
    }

    /**
     * Amplitude animation stops at once; setPauseButtonsVisibility restarts it when the next
     * PLAYING state arrives in recording mode.
     */
    private void onRecordingButtonClick()
    {
        mAudioRecorderButton.setIsReceivingAmplitudeUpdates(false);

        // A second tap before setPlaybackState clears the flag is not forwarded to the editor.
        if (!mIsRecordingStateBeingChanged)
        {
            mIsRecordingStateBeingChanged = true;
            mStoryEditor.onRecordingButtonClick();
        }
    }

    private void onSeekPostprocess(int newCurrentTime)
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoSeekPostprocess(newCurrentTime);
        }
    }

    private void onSeekPreprocess()
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoSeekPreprocess();
        }
    }

    private void onVolumeButtonClick()
    {
        // ADJUST_SAME with FLAG_SHOW_UI leaves the volume level unchanged and only shows the
        // system volume panel.
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    private void setDurationText(final String text)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderDuration.setText(text);
        }
        else
        {
            mPlayerDuration.setText(text);
        }
    }

    private void setPauseButtonsVisibility(final boolean visible)
    {
        // In recording mode a visible pause button stands for active recording, so the record
        // button switches to its recording look and resumes amplitude animation.
        if (mIsRecordingMode)
        {
            if (visible)
            {
                mAudioRecorderButton.startRecording();
                mAudioRecorderButton.setIsReceivingAmplitudeUpdates(true);
            }
            else
            {
                mAudioRecorderButton.showIdle();
            }
        }
        else
        {
            // Play and pause share one spot and exactly one of them is visible; INVISIBLE keeps
            // their layout space.
            mPlayerPauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            mPlayerPlayButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setPositionText(final String text)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderCurrentPosition.setText(text);
        }
        else
        {
            mPlayerCurrentPosition.setText(text);
        }
    }

    private void updateProgress(long position)
    {
        if (!canUpdateProgress())
        {
            return;
        }

        updateProgress(position, getDuration());
    }

    /**
     * Converts position to a share of duration; for example, position 30000 with duration 120000
     * gives 30000 * 100 / 120000 = 25. A zero or negative duration skips the bar update, but the
     * position text is still set.
     */
    private void updateProgress(long position, long duration)
    {
        if (!canUpdateProgress())
        {
            return;
        }

        if (mIsRecordingMode)
        {
            // Like the seek bar branch, progress is only set when the duration is above 0.
            if (duration > 0)
            {
                // The multiply-then-divide is done in long, and the result stays within 0..100
                // while position does not exceed duration.
                long progress = position * MAX_PROGRESS / duration;
                mAudioRecorderProgressBar.setProgress((int)progress);
            }
        }
        else
        {
            if (mPlayerSeekBar != null && duration > 0)
            {
                mPlayerSeekBar.setProgress((int)(position * MAX_PROGRESS / duration));
            }
        }

        setPositionText(IMPUtil.formatDuration(position));
    }

    /**
     * Drag flow: start records the current position and tells the editor a seek begins, every user
     * move seeks at once, and stop hands the last target to the editor to finish the seek.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        private int mNewCurrentTime;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                if (mPlayerSeekBar != null)
                {
                    // Maps bar progress back to time; for example, progress 50 of max 100 with
                    // duration 200000 gives 50 * 200000 / 100 = 100000.
                    mNewCurrentTime = progress * (int)getDuration() / seekBar.getMax();
                    onPerformSeek(mNewCurrentTime);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = true;
            // Seeded with the current position, so a touch with no movement passes the unchanged
            // position to onSeekPostprocess.
            mNewCurrentTime = (int)getCurrentPosition();
            onSeekPreprocess();
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = false;
            onSeekPostprocess(mNewCurrentTime);
        }
    };
}
