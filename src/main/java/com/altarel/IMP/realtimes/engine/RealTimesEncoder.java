package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.GlRenderer;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.IOException;

/*
 * RealTimesEncoder. Runs the composition timeline through the composition pipeline
 * and feeds the rendered video frames and the background audio to the AV encoders,
 * writing the result to the output file.
 */
public class RealTimesEncoder extends CompositionEngine {
	
	// Core encoding - surfaces & encoders
	private EglCore eglCore;
	private EglWindowSurface windowSurface2;
	private VideoEncoderThread videoEncoder;
	private AudioEncoder audioEncoder;
	private AVEncoderCore encoderCore;
	
	// File output 
	private File snapshotFile;
	private File outputFile; 
	
	// State
	private boolean snapshotTaken;
	
	// Core management
	private PowerManager.WakeLock wakeLock;
	private int initialOffset;
	private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
	
	
	public RealTimesEncoder(File outputFile, File snapshotFile, EglCore eglCore, Composition composition, Activity activity) {
		super(composition, activity);
		this.outputFile = outputFile;
		this.snapshotFile = snapshotFile;
		this.photoMode = true;
		this.eglCore = eglCore;
	}

	private int computeInitialOffset() {
	
		TrackSection firstSection = (VisualTrackSection) rightTrack.getSections().get(0);
		
		if (firstSection != null){
			// Snapshot point is the midpoint of the first section, e.g. start 1000 plus length
			// 4000 / 2 gives 3000.
			return firstSection.getTargetStart() + firstSection.getLength() / 2;
		}
		
		return 0;
	}
	
	
	/*
	 *	Main loop iteration - encode 1 frame
	 */
	boolean started = false;
	long startTime;
	boolean shouldWait;
	
	private long lastProgressTime;
	private int waitCount = 0;
	private boolean skipAdvance = false;
	private void encodeStep(){
		
		if (!started){
			// -1 means "no start position yet"; the block below waits until all decoders have a
			// start at 0.
			currentPosition = -1;
			resumePosition = -1;
			startTime = System.currentTimeMillis();
			this.started = true;
		}
				
		if (currentPosition <= playbackDuration){
			
			// if we are actively playing / processing
			if (playing && renderScheduler != null) {
	
				
				// Determine if we have a valid starting position yet
				if (currentPosition == -1){
					
					boolean leftDecoderReady = leftTrack.getNextStartAtOrAfter(0) == 0;
					boolean rightDecoderReady = rightTrack.getNextStartAtOrAfter(0) == 0;
					boolean audioDecoderReady = backgroundAudio.getNextStartAtOrAfter(0) == 0;
					
					// Each side's ready flag must agree with whether its track starts at 0, so a
					// track with no content at 0 is not waited for.
					if (leftDecoderReady == leftReady && 
							rightDecoderReady == rightReady &&
								audioDecoderReady == audioOutputReady){
						
						RtLogger.info("RP-RT-Engine", "RTEncoder All decoders ready after: " + (System.currentTimeMillis()-startTime) + "ms from start.");
						resumePosition = 0;
						currentPosition = 0;
						lastProgressTime = System.currentTimeMillis();
						
						if (displayListener != null) {
							displayListener.onPlaybackStarted(false);
						}
					}
				}
				
				// Once a start position exists, drive the media pipeline
				if (resumePosition >= 0){
					
					// Display progress listener
					if (!paused && (currentPosition - lastLeftTime 
							> 500)) {
						lastLeftTime = currentPosition;
						if (displayListener != null) {
							displayListener.onPlaybackProgressUpdate(currentPosition, playbackDuration);
						}
					}
					
					// Extractors to this requested time
					shouldWait = false;
					leftExtractor.seekToTime(resumePosition, false);
					rightExtractor.seekToTime(resumePosition, false);
					audioExtractor.setPosition(resumePosition);
					
					// Are any of the extractors still decoding
					synchronized (outputLock) {
						if (!skipAdvance){
							
							if (leftExtractor.isAtSectionEnd() && leftExtractor.isPrepared() && !leftReady){
								shouldWait = true;
							}
							
							if (rightExtractor.isAtSectionEnd() && rightExtractor.isPrepared() && !rightReady){
								shouldWait = true;
							}
							
							if (!leftExtractor.isAtSectionEnd() && leftExtractor.isPrepared()){
								shouldWait = true;
							}
							if (!rightExtractor.isAtSectionEnd() && rightExtractor.isPrepared()){
								shouldWait = true;
							}
						}
						
						if (audioExtractor.hasSectionAtPosition() && !audioOutputReady){
							shouldWait = true;
						}
						
						if (!audioExtractor.hasSectionAtPosition() && !audioExtractor.isPlaying()){
							shouldWait = true;
						}
					}
					
					// no further processing has been made for 2.5 seconds 
					long timeSinceLastProgress = Math.abs(lastProgressTime - System.currentTimeMillis());
					// Any 2.5 s stretch of waiting without a passing step aborts the loop; the
					// throw is reported as error -3002 by the loop thread.
					if (timeSinceLastProgress > 2500){
						throw new RuntimeException("Encoder loop not progressing!");
					}
					
					// If the encoder is still completing decoding for any of the outputs, wait before 
					// determining ideal frame.
					if (shouldWait){
						waitCount++;
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return;
					} else {
						lastProgressTime = System.currentTimeMillis();
					}
					
					// Determine which frames are the best to show
					boolean leftFrameIsCurrent = false;
					boolean rightFrameIsCurrent = false;
					boolean audioFrameIsCurrent = false;
					
					boolean leftQueueFrame = false;
					boolean rightQueueFrame = false;
					
					synchronized (outputLock) {
						
						// Video sides are not changed on the pass after an audio catch-up
						if (!skipAdvance){
							
							// Left side has an exact new frame
							if (leftNewFrame && leftReady && Math.abs(leftFramePts-resumePosition)<=33333){
								leftFrameIsCurrent = true;
								leftReady = false;
							} 
							
							// Left side has old frame data, or no new frame
							else if (leftReady && (leftFramePts < resumePosition || !leftNewFrame)){
								leftReady = false;
								leftFrameIsCurrent = false;
								leftQueueFrame = true;
								RtLogger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on LEFT! IntoPlay=" + 
										currentPosition + " Value=" + Math.abs(leftFramePts-resumePosition) + " Media=" + leftSection.getMediaType());
							} 
							
							// Left side is ready but its extractor has no frame
							else if (leftReady && !leftExtractor.isAtSectionEnd()){
								leftReady = false;
								leftQueueFrame = true;
							}
							
							// Right side has an exact new frame
							if (rightNewFrame && rightReady && Math.abs(rightFramePts-resumePosition)<=33333){
								rightFrameIsCurrent = true;
								rightReady = false;
							} 
							
							// Right side has old frame data, or no new frame
							else if (rightReady && (rightFramePts < resumePosition || !rightNewFrame)){
								rightFrameIsCurrent = false;
								rightReady = false;
								rightQueueFrame = true;
								RtLogger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on RIGHT! IntoPlay=" + 
										currentPosition + " Value=" + Math.abs(rightFramePts-resumePosition) + " Media=" + rightSection.getMediaType());
							} 
							
							// Right side is ready but its extractor has no frame
							else if (rightReady && !rightExtractor.isAtSectionEnd()){
								rightReady = false;
								rightQueueFrame = true;
							}
						}
						
						// Reset skip directive - only first pass though
						skipAdvance = false;
						
						// Audio side has an approx current frame
						if (audioOutputReady && Math.abs(audioFramePts-resumePosition)<=33333) {
							audioOutputReady = false;
							audioFrameIsCurrent = true;
						} 
						
						// Audio side is behind the timeline: take the frame and skip advancing once
						else if (audioOutputReady && audioFramePts < resumePosition){
							audioOutputReady = false;
							skipAdvance = true;
							audioFrameIsCurrent = true;
						}
					}
					
					// if required, queue appropriate frames to render
					if (leftQueueFrame && leftNewFrame || rightQueueFrame && rightNewFrame){
						
						// Mark the dropped sides at the current position
						if (leftQueueFrame || rightQueueFrame){
							renderScheduler.queueSwapTracks(currentPosition, leftQueueFrame, rightQueueFrame, leftSection, rightSection);
						}
						
						if (leftQueueFrame){
							// 33000 us targets the next frame, a little less than one 30 fps
							// period.
							renderScheduler.queueTimestamp(leftExtractor, (long)(resumePosition + 33000));
						}
						
						if (rightQueueFrame){
							renderScheduler.queueTimestamp(rightExtractor, (long)(resumePosition + 33000));
						}
					}
					
					// Advance the sides that have a current frame
					if (leftFrameIsCurrent || rightFrameIsCurrent){
						renderScheduler.queueTrackUpdate(currentPosition, leftFrameIsCurrent, rightFrameIsCurrent, leftSection, rightSection);
					}
	
					// Queue subsequent frames
					if (leftFrameIsCurrent){
						renderScheduler.queueTimestamp(leftExtractor, (long)(resumePosition + 33000));
					}
					
					if (rightFrameIsCurrent){
						renderScheduler.queueTimestamp(rightExtractor, (long)(resumePosition + 33000));
					}
					
					// Pass the audio extractor to the render scheduler
					if (audioFrameIsCurrent) {
						renderScheduler.queueTimestamp(audioExtractor, (long)(resumePosition + 33000));
					}
					
					// Save a snapshot as required
					if (!snapshotTaken && currentPosition > initialOffset && snapshotFile != null){
						renderScheduler.queueObject(snapshotFile.toString());
						snapshotTaken = true;
					}
					
					// The timeline only moves forward when no frame was dropped and no
					// audio catch-up is pending; otherwise the same position is processed again.
					if (!leftQueueFrame 
							&& !rightQueueFrame 
								&& !skipAdvance){
						// One step is 33000 us; after 30 steps the position is 990 ms, so the
						// output runs slightly above 30 fps in timeline terms.
						resumePosition+=33000;
					} else {
						if (!skipAdvance){
							// Both flags depend on any drop, not only the side's own; a photo
							// section on either side is restarted so there is a frame to blend to.
							boolean haveDroppedLeft = (leftQueueFrame || rightQueueFrame) && leftSection != null && leftSection.getMediaType()==VisualTrackSection.MediaType.photo;
							boolean haveDroppedRight = (leftQueueFrame || rightQueueFrame) && rightSection != null && rightSection.getMediaType()==VisualTrackSection.MediaType.photo;
							// ensure a frame is always present to blend to, by regenerating the
							// same frame when required
							if (haveDroppedLeft) leftExtractor.resetPhotoTime();
							if (haveDroppedRight) rightExtractor.resetPhotoTime();
							
							RtLogger.info("RP-RT-Engine", "RTEncoder not moving forward with timeline as frame was dropped. Trying to catch up on sync");
						}
					} 
					// Microseconds to milliseconds, e.g. 66000 becomes 66.
					currentPosition = (long)resumePosition / 1000;
				}
			}
		} 
		
		// After we hit the playback duration, end output
		else {
			
			// Reached once the position passes the duration; stopping clears playing and so ends
			// runEncodingLoop.
			if (playing){
				stop();
			}
			
			RtLogger.info("RP-RT-Engine", "Main encoding loop ending. Total loop waits (4ms):" + waitCount);
			RtLogger.info("RP-RT-Engine", "Encoding took: " + (System.currentTimeMillis()-startTime) 
					+ "ms for " + playbackDuration + "ms composition.");
		}
	}
	
	
	/*
	 * Run the encoding steps until playback stops
	 */
	private void runEncodingLoop() {
		
		while (playing){
			encodeStep();
		}
		
		RtLogger.info("RP-RT-Engine", "RTEncoder loop finished");
	}

	
	@Override
	public void stop() {
		
		stopPlayback();
	}
	
	@Override
	public void prepare(){
		
		// Create the common elements
        try {
        	RtLogger.debug("RP-RT-Engine", "RTEncoder Async preparation started...");
        	claimActiveEngine();
        	
    		// If we are currently in the process of releasing
    		long startWaitTime = System.currentTimeMillis();
    		// Waits for a release running on another thread, giving up after 5 s with error -3001.
    		while (releasing){
    			
    			RtLogger.warn("RP-RT-Engine", "RTEncoder Delaying async preparation until previous release completes...");
    			try {
					Thread.sleep(50);
					
					long duration = Math.abs(System.currentTimeMillis()-startWaitTime);
					if (duration>5000){
						RtLogger.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
						if (errorListener !=null){
							errorListener.onError(producerWrapper, -3001, -1L);
						}
						return;
					}
				} catch (InterruptedException e) {
				}
    		}

			// Wakelock to prevent the encoder from timing out
			this.wakeLock = CompositionEngine.createWakeLock();
			
			// Determine special frame we should snapshot. 
			initialOffset = computeInitialOffset();
	        snapshotTaken = false;
		 			
	        this.audioExtractor = new AudioExtractor(this, backgroundAudio);
			try {
				audioExtractor.openSource(0L, activity);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			// Determine input audio characteristics
			int audioSampleRate = audioExtractor.getSampleRate();
			int audioChannelCount = audioExtractor.getChannelCount();
			RtLogger.debug("RP-RT-Engine", "Determined input audio sample rate: " + audioSampleRate);
	        
	        // Create the encoders and their input surface
	        startRecording(eglCore, audioSampleRate, audioChannelCount);
	        
	        // The encoder input surface becomes the render target, so composed frames go to the
	        // encoder rather than the screen.
	        setWindowSurface(windowSurface2);
	        
	        // Connect the audio extractor to the audio encoder and start the video encoder
	        audioExtractor.setChunkSink(audioEncoder);
			videoEncoder.requestDrain();
			
			// Narration tracks are rejected after the encoders are created; the throw is caught
			// below and reported as -3001.
			if (backgroundAudio.getType() == AudioTrack.AudioTrackType.RecordingNarration){
				throw new RuntimeException("Encoder does not support Audio Recording!");
				
			} else {
				audioEncoder.requestStartAudio();
			}
			
			windowSurface.setSwapInterval(false);
			
			// Start render manager on separate thread
	        glRenderer = new GlRenderer(filter, RealTimesTransition.BLEND);
	        glRenderer.initGl();
	        compositionThread = new CompositionThread(windowSurface, videoEncoder, 
	        		windowSurface.getWidth(), windowSurface.getHeight(), profile, compositionTimeline); 
	                
	        compositionThread.setName("Composition Thread");
	        compositionThread.start();
	        compositionThread.awaitStarted();
	        visualSurface = compositionThread.getVisualSurface();
	        
	        visualSurface.setRenderer(glRenderer);
	        
	        windowSurface.getEglCore().release();
	        
		} catch (Throwable t){
			RtLogger.errorWithThrowable("RP-RT-Engine", "Error while preparing RTEncoder ", t);
			if (errorListener !=null){
				errorListener.onError(producerWrapper, -3001, -1L);
			}
		}
		
        // Extractor setup runs on its own thread and starts even if the preparation above failed.
        new Thread("CompositionEncoder prepare"){
        	@Override
        	public void run(){

        		try {
					// Setup extractors from timeline
					setupExtractors();
				} catch (Throwable t) {
					RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured preparing RTEncoder ", t);
					if (errorListener !=null){
						errorListener.onError(producerWrapper, -3001, (int)currentPosition);
					}
				}
        	}
        }.start();
	}
	
	@Override
	public void cleanup(){
		
		if (encoderCore!=null){
			encoderCore.release();
			encoderCore = null;
		}
		
		super.cleanup();
	}
	
	/*
	 * Starts the encoding loop on its own thread
	 */
	protected void startEncodingLoop() {
        new Thread("Encoder Loop"){
        	@Override
        	public void run(){
				
				try {
					
					// Run encoding rendering loop
					runEncodingLoop();
					
				} catch (Throwable t) {
					RtLogger.errorWithThrowable("RP-RT-Engine", "Error occured in RTEncoder loop: ", t);
					if (errorListener !=null){
						errorListener.onError(producerWrapper, -3002, (int)currentPosition);
					}
				}
        	}
        }.start();
	}
	
	/*
	 * Stops the video and audio encoders and notifies the listeners
	 */
	public void stopRecorders(){
		
		if (videoEncoder != null){
			RtLogger.debug("RP-RT-Engine", "RTEncoder stopping recorder, VideoEncoder=" + videoEncoder);
	        videoEncoder.requestStop();
			RtLogger.debug("RP-RT-Engine", "waiting for video recorder to stop...");
			// Waits at most 2 s per encoder so a stuck encoder cannot block stopping forever.
			videoEncoder.awaitStopped(2000L);
			videoEncoder = null;
		}
		
		if (audioEncoder != null){
			RtLogger.debug("RP-RT-Engine", "RTEncoder stopping recorder, AudioEncoder=" + audioEncoder);
			audioEncoder.requestStopRecording();
			RtLogger.debug("RP-RT-Engine", "waiting for audio recorder to stop...");
			audioEncoder.awaitStop(2000L);
			// Completion and stop are only reported when the audio encoder existed, i.e. after a
			// successful start.
			if (completionListener != null){
				completionListener.onCompletion(new MediaProducerWrapper(this));
			}
			
			if (displayListener!=null){
				displayListener.onPlaybackStopped(true);
			}
			audioEncoder = null;
		}
	}
	
	/*
	 * Create the AV encoder core, its input surface and the audio / video encoders
	 */
	private void startRecording(EglCore eglCore, int inputSampleRate, int inputChannelCount){
		
		RtLogger.debug("RP-RT-Engine", "RTEncoder starting to record");
		
        int BIT_RATE = profile.getBitrate();
        int VIDEO_WIDTH = profile.getWidth();
        int VIDEO_HEIGHT = profile.getHeight();
        
        // Must match the 33000 us step of the encoding loop.
        int FRAME_RATE = 30;               // 30fps
        
        int AUDIO_BIT_RATE = 128000;
        
        try {
    		encoderCore = new AVEncoderCore(VIDEO_WIDTH, VIDEO_HEIGHT, BIT_RATE, FRAME_RATE, AUDIO_BIT_RATE, 
    				inputSampleRate, inputChannelCount, outputFile);
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}
		// Backed by the codec's input surface, so GL rendering feeds the video encoder directly.
		windowSurface2 = new EglWindowSurface(eglCore, encoderCore.getInputSurface(), true, true);
	    
	    audioEncoder = new AudioEncoder(encoderCore);
		   
	    videoEncoder = new VideoEncoderThread(encoderCore); 
	}
	
	
	/*
	 * Release active media recorders on a separate thread
	 */
	@Override
	public void release() {
		
		// Set flag - that we are disposing this object. 
		releasing = true;
		
    	new Thread("EncoderReleaseThread"){
    		@Override
    		public void run(){
    			try {
					
					if (playing){
						stopPlayback();
					}
					
					// Release the wakelock taken in prepare
					releaseResources(wakeLock);
					
					 AudioExtractor audioExtractor = RealTimesEncoder.this.audioExtractor;
					 if (audioExtractor != null){
						audioExtractor.releaseCodec();
					 }
					 
					 cleanup();
					
					RtLogger.debug("RP-RT-Engine", "RTEncoder Release completed");
					
				} catch (Throwable t) {
					RtLogger.error("RP-RT-Engine", "Error occured releasing RTEncoder " + t.getMessage());
					t.printStackTrace();
					
					if (errorListener!=null){
						errorListener.onError(producerWrapper, -3003, 
								(int)currentPosition);
					}
				} finally {
					
					// Runs even if release failed, so the previous engine is always restored.
					restorePreviousEngine();
				}
    		}
    	}.start();
	}


	@Override
	public void onSeekComplete(MediaProducerWrapper player) {
	}
}
