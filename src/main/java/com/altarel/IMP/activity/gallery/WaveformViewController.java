package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.realtimes.AudioSampleReader;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.engine.AudioPlayer;
import com.altarel.IMP.realtimes.engine.CompletionListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.SeekListener;
import com.altarel.IMP.ui.application.InterruptionToaster;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

/**
 * Controller which displays the dialog for selecting and adjusting the audio
 * starting point.
 */
public final class WaveformViewController extends ViewController
        implements View.OnClickListener, AudioSampleReader.SampleReaderListener, WaveformView.DataSource,
        PreparedListener, WaveformView.WaveformOnPositionChangeListener, CompletionListener, SeekListener {

    /** How often do we enqueue a progress update request? */
    private static final long PROGRESS_CHECK_INTERVAL = 200; // mSec

    /**
     * This is the maximum audio read past the start position: 300,000,000 us.
     */
    private static final long AUDIO_SEGMENT_LENGTH_US = (5 * 60 * 1000 * 1000); // 5m in us

    /** Message requesting a playback progress update. */
    private static final int SHOW_PROGRESS_MSG = 1;

    private static final long SAMPLE_SKIP_OFFSET_US = (int) (0.5 * 1000 * 1000); // 0.5s in us

    /**
     * This is the smallest range the waveform selector allows: 3,000,000 us.
     */
    private static final long MIN_SELECTABLE_RANGE_US = (3 * 1000 * 1000); // 3s in us

    /** The scalable maximum value for the progress bar. */
    private static final int PROGRESS_MAX = 100;

    private String mTrackName;

    /** Audio track whose waveform we are drawing. */
    private AudioTrack mAudioTrack;

    /** Audio player which plays the track. */
    private AudioPlayer mAudioPlayer;

    /** Latest sampling results. */
    private AudioSampleReader.AudioSampleInfo mData;

    /** Used to read samples from the target audio track. */
    private AudioSampleReader mAudioSampleReader;

    /** Target audio position selected by the user. */
    private int mTargetSeekPositionMS;

    /** Seek position on prepared event. */
    private int mOnPreparedSeekPositionMS;

    /** Determines if we can start playing the track. */
    private boolean mIsPlayerPrepared;

    /** Determines whether the position selector is currently being adjusted (un-settled). */
    private boolean mIsPositionChangeInProgress;

    private ProgressHandler mProgressHandler;

    /** The selector position of the hosted waveform view. */
    private long mStartPositionUS;

    /** Set on the first sample reading after waveform view initialization. */
    private boolean mIsPositionInitializationDone;

    /** The button to cancel the selection. */
    private ImageButton mCancelButton;

    /** The button to confirm and save the selected audio start position. */
    private Button mDoneButton;

    /** The button to reset the position selector to the current playback position. */
    private ImageButton mResetPositionButton;

    /** Displays a clickable play icon. */
    private ImageButton mPlayButton;

    /** Displays a clickable pause icon. */
    private ImageButton mPauseButton;

    /** Displays an animated progress bar while the audio sample information is being processed. */
    private FadingProgressBar mProgressBar;

    /** Displays the audio waveform. */
    private WaveformView mWavefromView;

    /** The name of the audio track. */
    private TextView mTrackNameView;

    /** Target audio track duration. */
    private long mDurationUS;

    /** Audio track duration in ms. */
    private int mDurationMS;

    /** The actual audio samples. */
    private float[] mSamples;

    /** How much of the audio is available for processing. */
    private long mSampleBufferRangeUS;

    /** The duration of the audio corresponding to a single sample. */
    private long mPerSampleRangeUS;

    /** Handles the dialog's button clicks. */
    @Override
    public void onClick(View v) {
        if (mPlayButton == v || mPauseButton == v) {
            handlePlayPauseButton();
        } else if (mResetPositionButton == v) {
            handleResetPositionButton();
        } else if (mCancelButton == v) {
            // Dismiss code 0 cancels the selection.
            dismiss(0);
        } else if (mDoneButton == v) {
            // Dismiss code 1 confirms it, and getStartTime then returns the selection in
            // milliseconds.
            dismiss(1);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onVisible() {
        super.onVisible();
        initSampleReader();
    }

    /** {@inheritDoc} */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waveform_view_dialog, viewGroup, false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(R.string.audio_selection_title);
        mCancelButton = (ImageButton) view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);
        mDoneButton = (Button) view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.save);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);
        mResetPositionButton = (ImageButton) view.findViewById(R.id.reset_audio_position_button);
        mResetPositionButton.setOnClickListener(this);
        mPlayButton = (ImageButton) view.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        mPauseButton = (ImageButton) view.findViewById(R.id.pause_button);
        mPauseButton.setVisibility(View.GONE);
        mPauseButton.setOnClickListener(this);
        mProgressBar = (FadingProgressBar) view.findViewById(R.id.progress_bar);
        mWavefromView = (WaveformView) view.findViewById(R.id.waveform_view);
        mWavefromView.setOnPositionChangeListener(this);
        mWavefromView.setDataSource(this);
        mTrackNameView = (TextView) view.findViewById(R.id.track_name);
        mTrackNameView.setText(mTrackName);

        // The handler is created together with the view and is cleared in onDestroyView.
        mProgressHandler = new ProgressHandler(this);
        return view;
    }

    @Override
    public void onDataReady(AudioSampleReader.AudioSampleInfo data) {
        final AudioSampleReader.AudioSampleInfo info = data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                // Only the first chunk sets the duration, start position, minimum range and
                // player. Later chunks refresh just the buffer range, samples and per-sample range
                // below.
                if(!mIsPositionInitializationDone){
                    mIsPositionInitializationDone = true;
                    //stash sample info
                    mData = info;
                    mDurationUS = mData.getStartTimeUs();
                    mDurationMS = (int) (mDurationUS / 1000);

                    // UI and data integrety updates (if any) first time sampling is loaded.
                    // Should only be done once per audio track loading!
                    mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
                    // Places the selector at the start position set through setAudioStartPosition.
                    mWavefromView.setStartPosition(mStartPositionUS);
                    // The player is created only after sample data arrives. Until it reports
                    // prepared, the play and reset buttons do nothing.
                    initializePlayer();
                    showFirstUsageHintIfNeeded();
                }
                // setup waveform view data reading parameters and refresh the UI
                mSampleBufferRangeUS = mData.getEndTimeUs();
                // Replaces the sample array with the latest chunk, which getSampleAtIndex then
                // reads from.
                mSamples = mData.getSamples();
                mPerSampleRangeUS = mData.getDurationUs();

                mWavefromView.reload();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        // Playback is paused whenever the controller is paused, and the play and pause icons are
        // updated to match.
        if (mAudioPlayer != null) {
            requestPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mProgressHandler != null) {
            // Drops any queued progress polls so none runs against the views that are released
            // below.
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }
        // The reader and player are released before the view references are cleared, because their
        // callbacks can still reach those views.
        if(mAudioSampleReader != null){
            mAudioSampleReader.stop();
            mAudioSampleReader = null;
        }
        releasePlayer();
        cleanupUIReferences();
        mCancelButton = null;
        mDoneButton = null;
        mResetPositionButton = null;
        mPlayButton = null;
        mPauseButton = null;
        mProgressBar = null;
        mWavefromView = null;
        mTrackNameView = null;
        super.onDestroyView();
    }

    /** {@inheritDoc} Recreate the view with new configuration. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaches listeners from the old views before the content is replaced with a newly
        // inflated layout.
        cleanupUIReferences();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup root = (ViewGroup) getView();
        root.removeAllViews();
        View view = initUI(inflater, root, null);
        root.addView(view);
        // Post a Runnable to calculate the new view dimension based on the configuration change
        // and restore the view state.
        if (mWavefromView != null) {
            // The 100 ms delay gives the new layout time to be measured. The state is restored
            // only if sample data has already been loaded.
            mWavefromView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsPositionInitializationDone) {
                        restoreWaveformViewState();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onError(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });
    }

    //-------------------
    //
    // Audio player listeners
    //
    //-------------------

    @Override
    public void onPrepared(MediaProducerWrapper p, boolean mediaReady) {
        mIsPlayerPrepared = true;

        // Zero means no seek is pending. The player has just been rewound, so a start position of
        // 0 needs no seek.
        if (mOnPreparedSeekPositionMS != 0) {
            mAudioPlayer.seek(mOnPreparedSeekPositionMS);
        }
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper p) {
        // Clears the pending seek so a later prepare does not jump back to an old position.
        mOnPreparedSeekPositionMS = 0;
        mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaProducerWrapper arg0) {
        // recreate the player and seek back to the selected position once it is prepared
        initializePlayer();
        // Sets the position that onPrepared will seek to, which returns playback to the user's
        // selected start after the track ends.
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
        updatePlayPauseButtonState(false /* is playing */);
    }

    @Override
    public void onPositionChange(long offset) {
        // Converts microseconds to milliseconds by truncation. For example, 2,999,999 us becomes
        // 2999 ms.
        mTargetSeekPositionMS = (int) (offset / 1000);
    }

    @Override
    public void onPositionChangeDidEnd() {
        // Once the drag ends, the player seeks to the chosen position and progress polling
        // resumes.
        mIsPositionChangeInProgress = false;
        if (mAudioPlayer != null) {
            mAudioPlayer.seek(mTargetSeekPositionMS);
            startTrackingPlaybackProgress();
        }
    }

    @Override
    public void onPositionChangeWillBegin() {
        // While the selector is being dragged, progress updates are suspended.
        mIsPositionChangeInProgress = true;
        stopTrackingPlaybackProgress();
    }

    /**
     * Converts the microsecond position of this view to index used for reading samples.
     *
     * @param offset The offset to be converted
     * @return The sample index for this time offset or -1 if the per-sample range is not known yet
     */
    @Override
    public int indexOfSampleAtTime(long offset) {
        // The per-sample range stays 0 until the first chunk arrives. Returning -1 here avoids
        // dividing by zero.
        if (mPerSampleRangeUS == 0) {
            return -1;
        }
        // Integer division picks the sample that covers the offset. For example, with 10,000 us
        // per sample, an offset of 25,000 us maps to index 2.
        return (int) (offset / mPerSampleRangeUS);
    }

    /**
     * Allows waveform view to verify the availability of data for the desired play time offset.
     * @return <code>true</code> if data for the provided time offset can be processed;
     *         <code>false</code> otherwise
     */
    @Override
    public boolean hasAvailableDataForTime(long offset) {
        // Both ends are inclusive, so an offset equal to the buffered range still counts as
        // available.
        return offset >= 0 && offset <= mSampleBufferRangeUS;
    }

    @Override
    public float getSampleAtIndex(int position) {
        // Returns -1 for indices outside the sample array instead of throwing.
        return position < mSamples.length && position >= 0 ? mSamples[position] : -1;
    }

    @Override
    public long getFileDuration() {
        return mDurationUS;
    }

    @Override
    public long getPerSampleRange() {
        return mPerSampleRangeUS;
    }

    @Override
    public long getSampleBufferRange() {
        return mSampleBufferRangeUS;
    }

    /** Returns the selected start position in ms. */
    public int getStartTime() {
        return mTargetSeekPositionMS;

    }
    /**
     * Prepare to read the next audio chunk and update the progress bar UI.
     */
    @Override
    public void requestNextChunk() {
        if (mAudioSampleReader != null) {
            showProgressBar();
            mAudioSampleReader.start6();
        }
    }

    @Override
    public void onProgressChanged(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    // The progress fraction from 0 to 1 is scaled to a whole percent. For example,
                    // 0.437 shows as "43%".
                    mProgressBar.setText(((int) (progress * PROGRESS_MAX)) + "%");
                }
            }
        });
    }

    /** Sets the initial audio start position to be used. */
    public void setAudioStartPosition(long position) {
        // The microsecond start position also becomes the millisecond target and the seek to apply
        // once the player is prepared.
        mStartPositionUS = position;
        mTargetSeekPositionMS = (int) (mStartPositionUS / 1000);
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
    }

    /** Assigns the audio track whose waveform will be displayed and edited. */
    public void setAudioTrack(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    /** Assigns the track name. */
    public void setTrackName(String trackName) {
        // A null name is stored and shown as an empty string.
        if (trackName == null) {
            trackName = "";
        }
        mTrackName = trackName;
        if (mTrackNameView != null) {
            mTrackNameView.setText(trackName);
        }
    }

    /** Initializes the sample reading request. */
    private void initSampleReader() {
        // The reader is created once per view lifetime, so becoming visible again does not restart
        // sampling.
        if (mAudioSampleReader != null) {
            return;
        }

        showProgressBar();
        // Reading stops 5 minutes after the selected start. For example, a start of 60 s gives an
        // end of 360,000,000 us. Each read skips 0.5 s of audio.
        mAudioSampleReader = new AudioSampleReader(mAudioTrack, this, SAMPLE_SKIP_OFFSET_US,
                mStartPositionUS + AUDIO_SEGMENT_LENGTH_US);

        // kick-start sample reading
        mAudioSampleReader.start6();
    }

    private void initializePlayer() {
        // Any previous player is released first, so only one player exists at a time.
        releasePlayer();
        mAudioPlayer = new AudioPlayer(mAudioTrack, getActivity(), AudioPlayer.AudioPlayerType.SimpleAudioPlayer, 0);
        mAudioPlayer.setPreparedListener(this);
        mAudioPlayer.setCompletionListener(this);
        mAudioPlayer.setSeekListener(this);
        // Starts the new player from the beginning. A pending seek, if any, is applied later in
        // onPrepared.
        mAudioPlayer.rewind();
    }

    private void startTrackingPlaybackProgress() {
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void stopTrackingPlaybackProgress() {
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private long getCurrentPosition() {
        // Converts the player's millisecond position to microseconds and adds 500 to land in the
        // middle of that millisecond. For example, 1234 ms becomes 1,234,500 us, which divides
        // back to 1234 ms.
        return mAudioPlayer == null ? 0 : mAudioPlayer.getPosition() * 1000 + 500; // ms to us, middle of the ms
    }

    private void handlePlayPauseButton() {
        if (mIsPlayerPrepared) {
            // When the selected start is at or past the track's end there is nothing to play, so
            // the press is ignored.
            if (mTargetSeekPositionMS >=  mDurationMS) {
                return;
            }
            if (mAudioPlayer.isPlaying()) {
                requestPause();
            } else {
                requestPlay();
            }
        }
    }

    private void handleResetPositionButton() {
        if (mIsPlayerPrepared) {
            // Moves the selector back to the last chosen target and seeks the player to it.
            mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000);
            mWavefromView.reload();
            mAudioPlayer.seek(mTargetSeekPositionMS);
        }
    }

    private void requestPlay() {
        if (!mAudioPlayer.isPlaying()) {
            mAudioPlayer.start();
            startTrackingPlaybackProgress();
            updatePlayPauseButtonState(true /* is playing */);
        }
    }

    private void requestPause() {
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            stopTrackingPlaybackProgress();
            updatePlayPauseButtonState(false /* is playing */);
        }
    }

    private void updatePlayPauseButtonState(boolean isPlaying) {
        mPauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        mPlayButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    /** Returns if the playback progress indicator must be updated. */
    private boolean canUpdateProgress() {
        // Progress is tracked only while playing and while the selector is settled, so the played
        // marker does not fight the user's drag.
        return (mAudioPlayer != null && mAudioPlayer.isPlaying() && !mIsPositionChangeInProgress);
    }

    /** Moves the played position indicator to the current playback position. */
    private void updateProgress() {
        if (mAudioPlayer != null && mWavefromView != null) {
            if (!mIsPositionChangeInProgress) {
                mWavefromView.setPlayedPosition(getCurrentPosition());
            }
        }
    }

    /** Disposes the resources held by the player. */
    private void releasePlayer() {
        // Any exception during teardown is swallowed so that mAudioPlayer is still cleared and the
        // caller keeps going.
        try {
            if (mAudioPlayer != null) {
                // The listeners are removed first so that stopping and releasing the player cannot
                // call back into this controller.
                mAudioPlayer.setPreparedListener(null);
                mAudioPlayer.setCompletionListener(null);
                mAudioPlayer.setSeekListener(null);
                mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        } catch (Exception e) {
            // controlled swallow
        }
    }

    // Detaches this controller from the views of the current content view; the rest of the
    // state is preserved.
    private void cleanupUIReferences() {
        if (mWavefromView != null) {
            mWavefromView.setDataSource(null);
        }
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
        }
        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(null);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(null);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(null);
        }
        if (mResetPositionButton != null) {
            mResetPositionButton.setOnClickListener(null);
        }
    }

    /** Restores the view state to what it was before recreating the view. */
    private void restoreWaveformViewState() {
        mWavefromView.reload();
        mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000);
        mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);

        if (mAudioPlayer != null) {
            mWavefromView.setPlayedPosition(getCurrentPosition());
            updatePlayPauseButtonState(mAudioPlayer.isPlaying());
        }
    }

    /** Shows a brief help feature tip. */
    private void showFirstUsageHintIfNeeded() {
        if (IMPUtil.isAudioStartTimeEnabled()) {
            IMPUtil.setAudioStartTimeEnabled(false);
            InterruptionToaster.getInstance().showToastResource(R.string.select_audio_hint);
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.show();
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    /** Handles progress update requests. */
    private static final class ProgressHandler extends Handler {

        /**
         * This holds a strong reference to the controller. onDestroyView removes queued messages
         * so the handler does not outlive the view's use.
         */
        private final WaveformViewController mController;

        public ProgressHandler(WaveformViewController controller) {
            mController = controller;
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case SHOW_PROGRESS_MSG:
                    // Polling reschedules itself every 200 ms only while the track is playing and
                    // the selector is not being dragged. Otherwise it stops until
                    // startTrackingPlaybackProgress is called again.
                    if (mController.canUpdateProgress()) {
                        mController.updateProgress();
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS_MSG), PROGRESS_CHECK_INTERVAL);
                    }
                default:
                    break;
            }
        }
    }

}
