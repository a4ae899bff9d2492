/*
 * Plays a Composition in real time on Android. prepareAsync builds the audio producers (players,
 * or a narration recorder), the GL renderer and a composition thread, then sets up the extractors
 * on a background thread. updatePlayback is called with a clock value, turns it into a play
 * position, decides which left and right frames are due, dropped or rendered, and queues that work
 * on renderScheduler. A sync thread, started once the decoders are ready, pushes the position to
 * the audio producers. Seeks run on their own thread and finish only after every producer reports
 * onSeekComplete, and release hands teardown to a ReleaseThread.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.GlRenderer;
import com.altarel.util.RtLogger;

/**
 * Also receives viewport changes from the visual surface and forwards the new size to
 * displayListener.
 */
public class CompositionPlayer extends CompositionEngine implements EglVisualSurface.ViewportListener
{
	private Thread prepareThread;
	private Thread seekThread;
	private Thread syncThread;
	private ReleaseThread releaseThread;
	private PowerManager.WakeLock wakeLock;
	private boolean wakeLockHeld;
	
	/**
	 * -1 means playback has not started yet. updatePlayback sets it from the clock, and from then
	 * on resumePosition = clock - startOffset. The sync loop runs only while it is >= 0.
	 */
	protected volatile long startOffset = -1;
	
	private MediaProducerWrapper producer;
	private final Object seekLock = new Object();
	/**
	 * Number of onSeekComplete callbacks still awaited for the current seek: set in seekInternal,
	 * counted down in onSeekComplete, and reset to 0 on the UI thread.
	 */
	private volatile int pendingSeeks;
		
	public CompositionPlayer(EglWindowSurface windowSurface,
			Composition composition,
			Activity activity)
	{
		super(windowSurface, composition, activity);

		// override default
		this.photoMode = false;
		this.producer = new MediaProducerWrapper(this);
		
		// Created here but started only in updatePlayback, when playback first begins.
		this.syncThread = new Thread("CP - SyncThread")
		{
			private long lastPosition = -1;
			
			@Override
			public void run()
			{
				try
				{
					// Interrupts only cut the 5 ms sleep short. The loop ends when startOffset
					// drops below zero or clear() nulls audioMixer.
					while (startOffset >= 0 && audioMixer != null) 
					{
						// lastPosition stops the same position from being pushed again on every 5
						// ms pass. Nothing is pushed while not playing.
						if (currentPosition != lastPosition && playing)
						{
							// The extractors follow resumePosition in microseconds, while the
							// audio producers get currentPosition in milliseconds.
							leftExtractor.seekToTime(resumePosition,false);
							rightExtractor.seekToTime(resumePosition,false);
							
							audioMixer.onTime(currentPosition);
							if (firstAudioPlayer != null) {
								firstAudioPlayer.onTime(currentPosition);
							}
							if (secondAudioPlayer != null) {
								secondAudioPlayer.onTime(currentPosition);
							}
							
							lastPosition = currentPosition;
						}

						try { Thread.sleep(5); } catch ( InterruptedException e) { }
					}
				}
				catch (Throwable e) {
					// Any throwable ends the sync thread and is reported as -2004 with the current
					// position.
					RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured in player sync thread: ", e);
					e.printStackTrace();
					
					// report error via callback
					if (errorListener != null) {
						errorListener.onError(producer, -2004, (int)currentPosition);
					}
				}
			}	
		};
	}	

	/**
	 * Runs on ReleaseThread. It stops playback, releases resources and audio, notifies the
	 * listener, interrupts helper threads and clears references. restorePreviousEngine runs in
	 * finally even if teardown throws.
	 */
	private void releasePlayer()
	{
		try
		{
			// Zero still passes the sync loop's startOffset >= 0 test; that loop ends once clear()
			// below nulls audioMixer.
			startOffset = 0;
			syncThread.interrupt();
			syncThread = null;
			
			if ( playing || paused ) {
				stopPlayback();
			}
			
			// A wake lock the caller already held when it was passed to prepareAsync is withheld
			// (null). Only a lock this player had to request itself is handed to releaseResources.
			if (wakeLockHeld) {
				releaseResources(null);
			}
			else {
				releaseResources(wakeLock);
			}

			if (audioMixer != null) {
				audioMixer.release();
			}
			if (firstAudioPlayer != null) {
				firstAudioPlayer.release();
			}
			if (secondAudioPlayer != null) {
				secondAudioPlayer.release();
			}
				
			// notify listener
			if (displayListener != null) {
				// false marks a stop that did not come from reaching the end. updatePlayback
				// passes true on natural completion.
				displayListener.onPlaybackStopped(false/*completed*/);
			}
			
			try
			{
				if (seekThread != null) {
					seekThread.interrupt();
					seekThread = null;
				}
			}
			catch ( Exception e) { }

			try
			{
				if (prepareThread != null) {
					prepareThread.interrupt();
					prepareThread = null;
				}	
			}
			catch ( Exception e) { }
			
			clear();
		}
		catch (Throwable e) {
			RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured in RTPlayer release: ", e);
			e.printStackTrace();
			
			// report error via callback
			if (errorListener != null) {
				errorListener.onError(producer, -2003, (int)currentPosition);
			}
		}
		finally
		{
			// restore engine
			restorePreviousEngine();
		}
		
		try
		{
			// When called from ReleaseThread, this interrupts and drops the thread that is running
			// this very method.
			if (releaseThread != null) {
				releaseThread.interrupt();
				releaseThread = null;
			}	
		}
		catch ( Exception e) { }
	}
	
	/**
	 * Runs synchronously up to starting the composition thread, then returns after launching
	 * prepareThread for setupExtractors. A null wakeLock makes the player create its own.
	 */
	public void prepareAsync(PowerManager.WakeLock wakeLock)
	{
		try
		{
			RtLogger.debug("RP-RT-Engine", "RTPlayer Async preparation started...");
			
			// claim this engine
			claimActiveEngine();
			
			long startTime = System.currentTimeMillis();
			
			// check if engine is still being released
			while ( releasing)
			{
				RtLogger.warn("RP-RT-Engine", "RTPlayer Delaying async preparation until previous release completes...");
				
				try
				{
					Thread.sleep(50);

					// Polls every 50 ms. After 5000 ms it reports -2001 and returns before any
					// wake lock, producer or prepare thread is created.
					if ( Math.abs(System.currentTimeMillis() - startTime) > 5000)
					{
						RtLogger.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
						
						// report error via callback
						if (errorListener != null) {
							errorListener.onError(producer, -2001, -1);
						}
						
						return;
					}
				}
				catch ( InterruptedException e) { }
			}
			
			
			// grab wake lock
			if (wakeLock != null) {
				// Remembers whether the caller already held the lock, which decides what
				// releasePlayer passes to releaseResources.
				this.wakeLock = wakeLock;
				this.wakeLockHeld = wakeLock.isHeld();
			}
			else {
				this.wakeLock = createWakeLock();
				this.wakeLockHeld = false;	//  will need to request
			}
		

			// create audio players, or a narration recorder when narration is being recorded
			if (backgroundAudio.getType() != AudioTrack.AudioTrackType.RecordingNarration) {
				// The mixer plays the background audio. A pass-through player is created only for
				// a track with at least one section.
				audioMixer = new AudioPlayer(backgroundAudio, this.activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 1.0f/*volume*/);
				if (firstAudioTrack != null && firstAudioTrack.getSections().size() > 0) {
					firstAudioPlayer = new AudioPlayer(firstAudioTrack, this.activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f/*volume*/);
					firstAudioPlayer.setPreparedListener(this);
					firstAudioPlayer.setCompletionListener(this);
					firstAudioPlayer.setSeekListener(this);
					firstAudioPlayer.setErrorListener(this);
					firstAudioPlayer.prepare();
				}
				if (secondAudioTrack != null && secondAudioTrack.getSections().size() > 0) {
					secondAudioPlayer = new AudioPlayer(secondAudioTrack, this.activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f/*volume*/);
					secondAudioPlayer.setPreparedListener(this);
					secondAudioPlayer.setCompletionListener(this);
					secondAudioPlayer.setSeekListener(this);
					secondAudioPlayer.setErrorListener(this);
					secondAudioPlayer.prepare();
				}
			}
			else {
				// In narration recording mode no pass-through players exist, and the recorder
				// takes the audioMixer slot; save2 and the amplitude updates test for that type.
				audioMixer = new NarrationRecorderImpl(backgroundAudio);
			}

			// All callbacks point back at this engine, so the mixer's seek completion counts
			// toward pendingSeeks.
			audioMixer.setPreparedListener(this);
			audioMixer.setCompletionListener(this);
			audioMixer.setSeekListener(this);
			audioMixer.setErrorListener(this);
			audioMixer.prepare();
			
			windowSurface.setSwapInterval(false);
				
			glRenderer = new GlRenderer(filter, RealTimesTransition.BLEND);
			glRenderer.initGl();
				
			// create composition thread
			compositionThread = new CompositionThread(windowSurface, this, windowSurface.getWidth(), windowSurface.getHeight(), profile, compositionTimeline);
			compositionThread.setName("Composition Thread");
			compositionThread.start();
			// Waits for the composition thread to start before asking it for its visual surface.
			compositionThread.awaitStarted();
				
			// get hold of rendering surface
			visualSurface = compositionThread.getVisualSurface();
		
			visualSurface.setRenderer( glRenderer);
			
			// give up egl context
			windowSurface.getEglCore().releaseCurrent();		
		}
		catch (Throwable e)
		{
			RtLogger.error("RP-RT-Engine", "Error while preparing RTPlayer "+e.getMessage());
			e.printStackTrace();
			// The error is reported, but execution falls through, so the prepare thread below is
			// still started.
			if (errorListener != null) {
				errorListener.onError(producer, -2001, -1);
			}
		}
		
		// finish preparation on a separate thread
		try
		{
			// Any earlier prepare thread is interrupted and replaced.
			if (prepareThread != null) {
				prepareThread.interrupt();
				prepareThread = null;
			}	
		}
		catch ( Exception e) { }
		
		prepareThread = new Thread(" CP - CompositionPlayer prepare")
		{
			@Override
			public void run()
			{
				try
				{
					// Runs off the caller's thread. Failures are reported as -2001 with the
					// current position.
					setupExtractors();
				}
				catch (Throwable e) {
					RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured in RTPlayer preparation: ", e);
					e.printStackTrace();
					
					// report error via callback
					if (errorListener != null) {
						errorListener.onError(producer, -2001, (int)currentPosition);
					}
				}
			}	
		};
		
		prepareThread.start();
	}

	/**
	 * The wake lock is acquired before the base start; pause gives it up again.
	 */
	@Override
	public void start()
	{
		// make sure CPU is kept busy	
		acquireWakeLock(wakeLock);
		
		// perform normal start behavior
		super.start();
	}
	
	@Override
	public void clear()
	{
		// After the base clear, the audio producers are cleared and every engine reference here is
		// nulled, including producer and wakeLock.
		super.clear();
		
		if (this.audioMixer != null) {
			audioMixer.clear();
			audioMixer = null;
		}
		if (this.firstAudioPlayer != null) {
			firstAudioPlayer.clear();
			firstAudioPlayer = null;
		}
		if (this.secondAudioPlayer != null) {
			secondAudioPlayer.clear();
			secondAudioPlayer = null;
		}
		this.compositionThread = null;
		this.visualSurface = null;
		this.renderScheduler = null;
		this.producer = null;
		this.wakeLock = null;
	}	
	
	@Override
	protected void stopPlayback()
	{
		super.stopPlayback();
	}

	/*
	 * Events upcalls - Engine and event listener implementations 
	 */
		
	@Override
	public void onSeekComplete(MediaProducerWrapper mp)
	{
		// Each producer's completion is counted under seekLock. Example: with both pass-through
		// players, pendingSeeks starts at 5, and the UI notification is posted only on the fifth
		// call.
		synchronized (seekLock)
		{
			// Only logs a warning; the count still goes down.
			if (!seekInProgress) {
				RtLogger.warn("RP-RT-Engine", "RTPlayer Ignoring seek complete from producer "+mp.getProducerType()+" as seek is not in progress");
			}
			
			// count down
			pendingSeeks--;
			
			RtLogger.debug("RP-RT-Engine", "RTPlayer Received seek complete from producer "+mp.getProducerType()+" seeks waiting to complete: "+pendingSeeks);			
			
			// only notify of seek complete after all pending seeks have been completed
			if (pendingSeeks <= 0) {
				
				RtLogger.info("RP-RT-Engine", "RTPlayer Seeking complete");
				
				// seekInProgress and pendingSeeks are reset on the UI thread after the listeners
				// run, so seek() keeps rejecting new seeks until then.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		
						synchronized (seekLock)
						{
							try {
								// notify display listener
								if (displayListener != null) {
									displayListener.onPlaybackProgressUpdate(currentPosition, playbackDuration);
								}
								
								// notify seek listener 
								if (seekListener != null) {
									seekListener.onSeekComplete(producer);
								}
								
								seekInProgress = false;
								
								pendingSeeks = 0;
							}
							catch (Throwable e) {
								RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured completing sync ", e);
								
								// report error via callback
								if (errorListener != null) {
									errorListener.onError(producer, -2005, (int)currentPosition);
								}
							}
						}
					}
				});
			}
		}
	}

	public void prepareWatermark()
	{
		// Queues the same release callback that updatePlayback queues when playback passes its
		// end.
		if (releaseCallback != null) {
			renderScheduler.queueObject(releaseCallback);
		}
	}
		
	/**
	 * Can be used for recording scenario
	 */
	public void save2()
	{
		// Valid only when prepareAsync chose narration recording mode; otherwise it throws.
		if (audioMixer instanceof NarrationRecorderImpl) {
			((NarrationRecorderImpl)audioMixer).saveNarration();
		}
		else {
			throw new RuntimeException("Invoking save() while player is not in recording mode");
		}
	}	
	
	/*
	 * Transport methods
	 */
	private void seekInternal(final long positionInMS)
	{
		// Runs on seekThread.
		RtLogger.info("RP-RT-Engine", "RTPlayer Seeking to "+positionInMS);
		
		// drop any outstanding frames
		boolean dropLeft = leftReady && leftSection.isVideo();
		boolean dropRight = rightReady && rightSection.isVideo();
					
		if ( dropLeft || dropRight )
		{
			RtLogger.debug("RP-RT-Engine", "RTPlayer Dropping frames sections: Left="+leftSection+" Right="+rightSection);
			// Uses the old resumePosition, converted to milliseconds, before it is overwritten
			// below.
			renderScheduler.queueSwapTracks(resumePosition/1000, dropLeft, dropRight, leftSection, rightSection);
		}
		
		// reset buffers
		rightReady = leftReady = false;
		audioFramePts = -1;
		leftFramePts = -1;
								
		currentPosition = positionInMS;
		// Example: seeking to 2500 sets currentPosition to 2500 ms and resumePosition and
		// seekTarget to 2,500,000 µs. updatePlayback later resumes from seekTarget.
		resumePosition = positionInMS * 1000;
		
		this.seekTarget = resumePosition;

		// While paused, updatePlayback keeps seekTarget as the resume point.
		if ( isPlaying() ) {
			pause();
		}
		
		// HACK: wait hardcoded 160ms
		try { Thread.sleep(160); } catch ( InterruptedException e) { }

		// updatePlayback can recompute both values from the clock during the wait, so they are set
		// again.
		currentPosition = positionInMS;
		resumePosition = positionInMS * 1000;
			
		// -1 lets the next progress check in updatePlayback pass its 50 ms gate at once.
		lastLeftTime = -1;
		visualSurface.discardSeek((int)positionInMS);
		
		// seek audio too, unless in photo mode
		if (!photoMode) {
			// audio mixer plus left and right extractors, one more for each pass-through audio player
			pendingSeeks = 3;
			if (firstAudioPlayer != null) {
				pendingSeeks++;
			}
			if (secondAudioPlayer != null) {
				pendingSeeks++;
			}
			
			// pendingSeeks is fully set before any seek is issued, so early completions count down
			// from the whole total.
			audioMixer.seek((int)positionInMS);
			if (firstAudioPlayer != null) {
				firstAudioPlayer.seek((int)positionInMS);
			}
			if (secondAudioPlayer != null) {
				secondAudioPlayer.seek((int)positionInMS);
			}
		}
		else {
			// only the left and right extractors seek
			pendingSeeks = 2;
		}

		// The extractors seek in both modes and account for two of the expected completions.
		leftExtractor.seek((int)positionInMS);
		rightExtractor.seek((int)positionInMS);	
	}

	
	/**
	 * Called for each tick with a clock value. It handles pause and resume, the first start, the
	 * progress callbacks and completion, then decides which left and right frames to render or
	 * drop.
	 */
	public void updatePlayback(long delta)
	{
		long timeInMS;

		try {
			// The result is combined directly with microsecond values (seekTarget,
			// resumePosition), so timeInMS works on that scale.
			timeInMS = delta/1000;
			
			if ( paused && seekTarget == -1 && !stopped)
			{
				// A pause is detected here: the current position becomes seekTarget, the resume
				// point. The pause is not announced while a seek is in progress.
				seekTarget = resumePosition;
				
				RtLogger.info("RP-RT-Engine", "RTPlayer Pausing at "+seekTarget/1000);
				
				// notify
				if (displayListener != null && !seekInProgress) {
					displayListener.onPlaybackPaused();		
				}	
			}
			
			// if we are stopped, do not update playback
			if ( !playing) {
				return;
			}
			
			// On resume, startOffset is re-derived so the position continues from seekTarget.
			// Example: clock 10,000,000 and seekTarget 4,000,000 give startOffset 6,000,000, and
			// the next resumePosition is 4,000,000.
			if ( !paused && seekTarget != -1)
			{
				RtLogger.info("RP-RT-Engine", "RTPlayer Resuming at "+seekTarget/1000);
				
				// notify
				if (displayListener != null && !skipOutputStart) {
					displayListener.onPlaybackStarted(true);
				}
				
				// start offset
				startOffset = timeInMS - seekTarget;			
				seekTarget = -1;
				
				// drop any outstanding frames when resuming
				boolean dropLeft = leftReady && leftSection != null && leftSection.isVideo();
				boolean dropRight = rightReady && rightSection != null && rightSection.isVideo();
									
				if ( dropLeft || dropRight )
				{
					renderScheduler.queueSwapTracks(resumePosition/1000, dropLeft, dropRight, leftSection, rightSection);
				}
			}

			
			if ( renderScheduler == null ) {
				return;
			}
			
			// decoder start task
			if ( startOffset == -1 )
			{
				// Start waits for the main player and for each decoder's ready flag to match
				// whether its track has a section at time 0. For example, a right track that
				// starts later needs rightReady to be false.
				boolean leftStarts = leftTrack.getNextStartAtOrAfter(0) == 0;
				boolean rightStarts = rightTrack.getNextStartAtOrAfter(0) == 0;
				
				// both decoders ready and main player prepared
				if (mainPrepared &&
						(leftStarts == leftReady) &&
						(rightStarts == rightReady))
				{
					RtLogger.info("RP-RT-Engine", "RTPlayer Both decoders ready at: "+timeInMS);
					
					// The position starts at zero from this tick on.
					startOffset = timeInMS;
					
					// notify
					if (displayListener != null) {
						displayListener.onPlaybackStarted(false);
					}
					
					// start sync thread
					syncThread.start();
				}
			}

			if ( startOffset < 0) {
				return;
			}

			resumePosition = timeInMS - startOffset;
			
			currentPosition = resumePosition/1000;
			
			// position on display listener if it's time			
			if ( !this.paused && Math.abs(currentPosition - lastLeftTime) > 50)
			{
				// lastLeftTime and lastRightTime act as throttles here: this block runs at most
				// once per 50 ms of position, and progress updates at most once per 500 ms.
				lastLeftTime = currentPosition;
				
				if (displayListener != null)
				{
					// update playback position
					if (Math.abs(currentPosition - lastRightTime) > 500) {
						lastRightTime = currentPosition;
						displayListener.onPlaybackProgressUpdate(currentPosition, playbackDuration);
					}
					
					// update recording amplitude
					if (audioMixer instanceof NarrationRecorderImpl) {
						displayListener.onRecordingProgressUpdate( ((NarrationRecorderImpl)audioMixer).getMaxAmplitude() );
					}
				}
			}

			// Once past the end, the release callback and the completion and stop notifications go
			// out, then playback stops.
			if (currentPosition > playbackDuration) 
			{
				// invoke release callback, if any
				if (releaseCallback != null) {
					renderScheduler.queueObject(releaseCallback);
				}

				// notify event listener of stop
				if (completionListener != null) {
					completionListener.onCompletion(new MediaProducerWrapper(this));
				}
				
				// notify listener of completion
				if (displayListener != null) {
					displayListener.onPlaybackProgressUpdate(playbackDuration, playbackDuration);
					displayListener.onPlaybackStopped(true);
				}

				// stop playback
				if (playing) {
					stop();
				}
				return;
			}

			boolean renderLeft = false;
			boolean renderRight = false;
			
			int dropLeft = 0;
			int dropRight = 0;
			
			long delta1 = 0;
			long delta2 = 0;
			
			synchronized (outputLock) {
				
				// 1000/30*1000 is 33,000 µs because of integer division. A frame is due if its pts
				// is at or before resumePosition or within 33,000 µs of it.
				delta1 = leftFramePts - resumePosition;
				if ( leftReady && ( leftFramePts <= resumePosition || Math.abs(delta1) <= 1000/30*1000))
				{				
					// A due frame is consumed either way. Unless skipOutputStart is set, it is
					// dropped when off by more than 34,000 µs or not new. Example: pts 1,000,000
					// at resumePosition 1,040,000 gives delta1 -40,000, so the frame is dropped
					// and framesLost grows.
					leftReady = false;
					
					// fix jitter
					if ( !skipOutputStart && (Math.abs(delta1) > 1000/30*1000 + 1000 || !leftNewFrame))
					{	
						RtLogger.warn("RP-RT-Engine", "Jitter too high on LEFT! IntoPlay="+currentPosition+" Value="+delta1+" Media="+leftSection+" FrameFresh="+leftNewFrame);
						dropLeft = 1;
						framesLost++;
					}
					else {
						renderLeft = true;
					}
				}
			}
				
			synchronized (outputLock) {
				
				delta2 = rightFramePts - resumePosition;
				if (rightReady && (rightFramePts <= resumePosition || Math.abs(delta2) <= 1000/30*1000))
				{				
					// Same rule as the left side, written with the condition inverted.
					rightReady = false;
					
					// fix jitter
					if (skipOutputStart || (Math.abs(delta2) <= 1000/30*1000 + 1000 && rightNewFrame))
					{
						renderRight = true;
					}
					else
					{
						RtLogger.warn("RP-RT-Engine", "Jitter too high on RIGHT! IntoPlay="+currentPosition+" Value="+delta2+" Media="+rightSection+" FrameFresh="+rightNewFrame);
						dropRight = 1;
						
						framesLost++;
					}
				}
			}
			
			// Dropped frames are discarded only when fresh, and the extractor is then given a
			// timestamp 16,000 µs ahead.
			if ((dropLeft == 1 && leftNewFrame) || (dropRight == 1 && rightNewFrame))
			{	
				// drop any **LATE** outstanding frames
				if (dropLeft == 1 || dropRight == 1) {
					renderScheduler.queueSwapTracks(resumePosition/1000, dropLeft == 1 && leftNewFrame == true, dropRight == 1 && rightNewFrame == true, leftSection, rightSection);
				}
	
				if (dropLeft == 1) {
					renderScheduler.queueTimestamp(leftExtractor, resumePosition + 16000);
				}
				if (dropRight == 1) {
					renderScheduler.queueTimestamp(rightExtractor, resumePosition + 16000);
				}
			}
				
			if (renderLeft || renderRight) {
				// render frames starting at specified delta 
				renderScheduler.queueTrackUpdate(resumePosition/1000, renderLeft, renderRight, leftSection, rightSection);
				
				//  update time-into-play
				if ( skipOutputStart && this.lastTimestamp != -1)
				{
					// In one-frame mode the position adopts lastTimestamp before the extractor
					// timestamps are queued.
					resumePosition = (this.lastTimestamp);
					currentPosition = resumePosition/1000;		
					this.lastTimestamp = -1;
				}
						
				if (renderLeft) {
					renderScheduler.queueTimestamp(leftExtractor, resumePosition+16000);
				}
				if (renderRight) {
					renderScheduler.queueTimestamp(rightExtractor, resumePosition+16000);
					
				}
				// After one frame has been shown, the flag is cleared and playback pauses again.
				if (skipOutputStart) {
					skipOutputStart = false;
					RtLogger.debug("RP-RT-Engine", "Pausing due to one frame playback at "+resumePosition+" left="+leftFramePts+" right="+rightFramePts);
					this.pause();
					
				}
			}
		}
		catch (Throwable e)
		{
			// An error only skips this tick; the next call runs normally.
			RtLogger.error("RP-RealTimes", "Exception in CompositionPlayer loop: "+e.getMessage());
		}
	}

	@Override
	public void seek(final int positionInMS)
	{
		// only allow one seek at a time
		synchronized (seekLock)
		{
			// Allows only one seek at a time: a new seek is rejected while either the flag or the
			// count is still set.
			if (seekInProgress || pendingSeeks > 0)
			{
				RtLogger.warn("RP-RT-Engine", "RTPlayer Trying to seek while seek still in progress!");
				return;
			}
			
			seekInProgress = true;
			
			try
			{
				if (seekThread != null) {
					seekThread.interrupt();
					seekThread = null;
				}	
			}
			catch ( Exception e) { }
			
		}
		
		// Returns at once; seekInternal does the work on a new thread, and errors are reported as
		// -2004.
		seekThread = new Thread("CP - VideoPlayerSeek")
		{
			@Override
			public void run()
			{
				try
				{
					seekInternal(positionInMS);
				}
				catch (Throwable e) {
					RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured during sync: ", e);
					e.printStackTrace();
					
					// report error via callback
					if (errorListener != null) {
						errorListener.onError(producer, -2004, (int)currentPosition);
					}
				}
			}	
		};
		
		seekThread.start();
	}

	public void setFilter(final RealTimesFilter realTimesFilter)
	{
		RtLogger.info("RP-RT-Engine", "RTPlayer Setting new filter: "+realTimesFilter);

		// While paused, queueRecording(false) is queued as well; during playback only the change
		// itself is queued.
		renderScheduler.queueFilter(realTimesFilter);
		
		if (paused) {
			renderScheduler.queueRecording(false);
		}
	}

	public void setTransition(final RealTimesTransition realTimesTransition)
	{
		RtLogger.info("RP-RT-Engine", "RTPlayer Setting new transition: "+realTimesTransition);

		renderScheduler.queueTransition(realTimesTransition);
		
		if (paused) {
			renderScheduler.queueRecording(false);
		}
	}
	
	/**
	 * Returns at once. prepareAsync waits on this flag before building a new player, and teardown
	 * runs on ReleaseThread.
	 */
	@Override
	public void release()
	{
		// mark release in progress so a new preparation waits for it
		releasing = true;
		
		releaseThread = new ReleaseThread(this);
		releaseThread.start();		
	}

	@Override
	public void onViewportChanged(EglVisualSurface.RenderRegion region)
	{
		// notify playback view size
		if (displayListener != null) {
			displayListener.onPlaybackSizeUpdate(region.viewportWidth, region.viewportHeight);
		}
	}
	
	/**
	 * The wake lock is given up while paused and taken again in start.
	 */
	@Override
	public void pause()
	{
		// release wake lock while paused
		releaseWakeLock(wakeLock);
		
		super.pause();
	}
	
	@Override
	public void stop()
	{
		// Only stops playback; teardown needs release.
		stopPlayback();
	}
	
	/**
	 * Holds the player only for the duration of releasePlayer, drops the reference afterwards, and
	 * swallows any Exception.
	 */
	private static class ReleaseThread extends Thread
	{
		CompositionPlayer player;
		
		public ReleaseThread(CompositionPlayer player) {
			super("CP - PlayerReleaseThread");
			this.player = player;
		}
		
		@Override
		public void run()
		{
			try {
				player.releasePlayer();
			}
			catch (Exception e) { }
			
			
			this.player = null;
		}		
	}
}
