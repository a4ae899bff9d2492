/*
 * Plays one visual track of a timeline section by section, either by decoding video through
 * MediaCodec onto a SurfaceTexture or by pacing a still photo at a fixed interval. seekToTime and
 * seek pick the section for a time through ensureSectionAt, which prepares it on a background
 * thread and then reports to the prepared listener. start then runs either the video loop (run,
 * then decodeVideoLoop) or the photo loop on its own thread. Each frame goes to the FrameCallback,
 * and the loop blocks on frameLock until onTimestamp signals that the consumer took it, so the
 * consumer sets the pace of output. The stopped flag under stateLock lets waitUntilStopped and
 * release block until a loop has exited, while paused and stopRequested make the loops leave.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Surface;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.RtLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Implements the SurfaceTexture frame callback, the timestamp callback and the photo texture
 * callback itself, so the decoder surface, the consumer and the PhotoExtractor all report back to
 * this object.
 */
public class VisualExtractor implements Runnable, ExtractorPort, SurfaceTexture.OnFrameAvailableListener, TimestampListener, PhotoExtractor.TextureListener
{
	/**
	 * Tells the FrameCallback what it is being handed: newFrame for a rendered video frame or a
	 * due photo frame, sameFrame for a video frame dropped as too late.
	 */
	public enum OutputStatus
	{
		newFrame,
		sameFrame,
		endOfStream
	}
	
	public interface FrameCallback
	{
		/**
		 * listener is always this extractor, so the receiver can call onTimestamp on it to release
		 * the loop waiting for the frame to be consumed.
		 */
		public void onFrame(TimestampListener listener, long timestampUs, OutputStatus status, TrackSection section);
	}
	
    private SurfaceTexture surfaceTexture;
    /**
     * Minimum gap between photo frames in microseconds. lastPhotoTimeUs is reset to minus this
     * value minus one so that the next due check passes at once. Example: with 40000, last becomes
     * -40001, and time 0 gives 0 >= -1.
     */
    private long photoIntervalUs = -1;
    private volatile long lastPhotoTimeUs;
    /**
     * Timeline clock in microseconds, set by seekToTime. prepareAsync sets it to -1 so the next
     * seekToTime is never skipped as an unchanged time.
     */
    private volatile   long currentTimeUs = -1;
    private final VisualTrack sectionTimeline;
    /**
     * Section whose decoder has delivered end of stream. isAtSectionEnd compares it with the
     * section at the current time.
     */
    private VisualTrackSection endSection;
    private volatile boolean stopRequested;
    private volatile boolean stopped;
    private FrameCallback frameCallback;
    private Activity activity;
    private PreparedListener preparedListener;
    private ErrorListener errorListener;
    private boolean prepared;
    private volatile boolean started;
    /**
     * Added to the rate-scaled decoder PTS to turn source time into timeline time. It is rebuilt
     * for each video section from its source start and target start.
     */
    private long ptsOffsetUs;
    private RenderHandler photoSink;
    private volatile boolean paused;
    private String logTag;
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
    private volatile boolean preparing;
    private Thread videoThread;
    private Thread photoThread;
    private HelixVideoTranscoder.Profile profile;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private VisualTrackSection currentSection;
    private int videoTrackIndex;
    /**
     * -1 when no outbound seek is pending. Otherwise it is the target in ms, which finishSeek
     * applies once the section at that time is prepared.
     */
    private int seekTargetMs;
    private int photoRotation;
    private volatile boolean seeking;
    private VisualTrackSection.MediaType mediaType;
    private PhotoExtractor photoExtractor;
    private float playbackRate;
    /**
     * Source PTS in microseconds up to which decoded frames are released without rendering after
     * seekVideo, or -1 when no silent skip is active.
     */
    private int pendingSeekSilentUs = -1;

	private SeekListener seekListener;

	private boolean allowOver720p;

	/**
	 * Guards changes to stopped. waitUntilStopped waits on it and the loop threads call notifyAll
	 * on it when they exit.
	 */
	private final Object stateLock = new Object();
	/**
	 * Handshake lock between a playback loop that waits after each frame and onTimestamp, which
	 * signals that the consumer took the frame.
	 */
	private final Object frameLock = new Object();
	private volatile boolean outputSignaled;
	/**
	 * Timeline time in microseconds that the consumer will draw next. Video frames more than 33000
	 * us earlier are dropped, and -1 turns the check off until the consumer reports.
	 */
	private volatile long nextDrawTimeUs;
	/**
	 * Longest time in ms a loop waits for the consumer to take one frame before it treats the
	 * frame as not consumed.
	 */
	private long waitMs = -1;
	/**
	 * Shared by the decode loop and onFrameAvailable. The callback reads the PTS of the buffer the
	 * loop released most recently.
	 */
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Leaves stopped true, so the first start is allowed and waitUntilStopped returns at once
     * before any loop has run. It creates the PhotoExtractor at the profile size and preallocates
     * its bitmap for the whole timeline.
     */
    public VisualExtractor(long photoIntervalUs, long waitMs, RenderHandler photoSink, VisualTrack sectionTimeline, EglWindowSurface surface, SurfaceTexture st, FrameCallback frameCallback, HelixVideoTranscoder.Profile profile, String logTag, Activity activity)
    {
    	this.activity = activity;
        this.photoIntervalUs = photoIntervalUs;
        this.waitMs = waitMs;
        surfaceTexture = st;
        preparing = prepared = false;
        this.frameCallback = frameCallback;
        this.sectionTimeline = sectionTimeline;
        this.profile = profile;
        synchronized(stateLock)
        {
            stopped = true;
        }
        ptsOffsetUs = 0;
        this.photoSink = photoSink;
        this.currentTimeUs = -1;
        this.logTag = logTag;
        seekTargetMs = -1;
        seeking = false;
        
        if(photoExtractor == null)
        {
	        photoExtractor = new PhotoExtractor(profile.getWidth(),
					profile.getHeight(),
					this);
        }
	
	    photoExtractor.preallocateBitmap(sectionTimeline, profile.getWidth(), profile.getHeight());
    }


	// -------------------------------------------
	// Video Thread. Real time video frame play.
	// -------------------------------------------


	private void finishSeek()
	{
		// Finishes an outbound seek after its section was prepared. performSeek now finds that
		// section current and seeks inside it, but it does not notify there while seekTargetMs is
		// still set, so notification happens here after clearing it.
		performSeek(seekTargetMs);
		// Clearing pause makes the next start take the non-resume path and build a new decoder for
		// the new position.
		paused = false;
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seek(long) complete to " + seekTargetMs);
		seekTargetMs = -1;
		notifySeekComplete();
	}

	private void decodeVideoLoop()
	{
		// The index from dequeueInputBuffer selects a buffer from this array, which is taken once
		// for the whole loop.
		ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

		// Cleared so that isAtSectionEnd no longer reports the section that ended in a previous
		// run.
		endSection = null;

		long traceStartFrame = -1;

		synchronized(stateLock)
		{
			stopped = false;
		}
		boolean eos = false; // end of input stream
		boolean eosd = false; // end of output stream from decoder

		// Each pass feeds at most one sample and drains at most one output buffer, each with a
		// 2000 us timeout, so the stop and pause flags are checked often.
		while (!eosd)
		{
			if(stopRequested || paused)
			{
				RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Stopping/pausing video play.");
				break;
			}
			// Feed more data to the decoder.
			if (!eos) {
				// Returns a negative index when no input buffer frees up within 2000 us, and
				// feeding is then skipped for this pass.
				int inputBufIndex = decoder.dequeueInputBuffer(2000);
				if (inputBufIndex >= 0)
				{
					// Trace time to deliver first frame to screen
					if(traceStartFrame == -1)
					{
						traceStartFrame = System.nanoTime();
					}

					ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
					inputBuf.rewind();
					int sampleSize = extractor.readSampleData(inputBuf, 0);
					// A negative size means the extractor has no samples left. An empty buffer
					// flagged end of stream makes the decoder emit its remaining frames and then
					// flag its own last output.
					if (sampleSize < 0)
					{
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						eos = true;
					}
					else
					{
						// A sample from another track is only logged and is still queued, since
						// only the video track was selected.
						if (extractor.getSampleTrackIndex() != videoTrackIndex)
						{
							RtLogger.warn("RP-RT-Engine", "VE" + logTag + " WEIRD: got sample from track " +
									extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
						}
						long presentationTimeUs = extractor.getSampleTime();
						// Queued with the raw source PTS. The playback rate and offset are applied
						// only when the frame comes out.
						decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
						extractor.advance();
					}
				}
			}

			if(!eosd)
			{
				int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 2000);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// no output available yet
				}
				else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					// not important for us, since we're using Surface
				}
				else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					decoder.getOutputFormat();
				}
				else if (decoderStatus < 0)
				{
					// The error is reported, but the loop goes on with the next pass.
					RtLogger.error("RP-RT-Engine", "VE" + logTag + " Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
					if(errorListener != null)
					{
						errorListener.onError(producerWrapper, -4008, decoderStatus);
					}
				}
				else
				{ // decoderStatus >= 0
					// Set to 0 after the first output buffer, so the startup lag is logged only
					// once per run.
					if (traceStartFrame != 0)
					{
						long timeToFirstFrame = System.nanoTime() - traceStartFrame;
						RtLogger.debug("RP-RT-Engine", "VE" + logTag + " startup lag " + ((timeToFirstFrame) / 1000000.0) + " ms");
						traceStartFrame = 0;
					}
					boolean doRender;
					// The end-of-stream flag ends the loop after this buffer and records which
					// section finished, for isAtSectionEnd.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						eosd = true;
						endSection = currentSection;
					}
					// Empty buffers, such as the bare end-of-stream marker, are released without
					// rendering.
					doRender = (bufferInfo.size != 0);

					// Maps source PTS to timeline time. Example: rate 1 and offset 7000000 put PTS
					// 3500000 at 10500000 us, and rate 2 with offset 0 puts PTS 1000000 at
					// 2000000.
					long absoluteFramePts = (long)(playbackRate * bufferInfo.presentationTimeUs + ptsOffsetUs);

					// Skip decoding some frames when seeking entering video..
					if(pendingSeekSilentUs != -1 && bufferInfo.presentationTimeUs <= pendingSeekSilentUs)
					{
						// Frames from the sync frame before the target up to the target must still
						// be decoded, since later frames depend on them, but they are not shown.
						doRender = false;
						RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Silent seeking from I-frame at " +
								(absoluteFramePts / 1000));
					}
					else
					{
						// The first frame past the target ends silent mode for the rest of the
						// run.
						pendingSeekSilentUs = -1;

						// Skip decoding a frame if it's PTS too much below what's expected
						long nextFramePtsWindow = nextDrawTimeUs - 33000;
						// Example: with the next draw at 1000000, the window starts at 967000, so
						// a frame at 960000 is dropped and the consumer is told sameFrame for it.
						// After seekVideo the draw time is -1, so nothing is dropped.
						if(absoluteFramePts < nextFramePtsWindow)
						{
							RtLogger.warn("RP-RT-Engine", "VE" + logTag + "  Skip surface drawing frame with timestamp:" + (absoluteFramePts / 1000) +
									" as next draw time is:" + (nextDrawTimeUs / 1000));

							doRender = false;

							notifyFrame((long)(bufferInfo.presentationTimeUs * playbackRate + ptsOffsetUs), OutputStatus.sameFrame);
						}
					}

					// As soon as we call releaseOutputBuffer, the buffer will be forwarded
					// to SurfaceTexture to convert to a texture.
					decoder.releaseOutputBuffer(decoderStatus, doRender);

					// Releasing with render true passes the buffer to the SurfaceTexture, whose
					// onFrameAvailable then sends newFrame. Only rendered frames wait for the
					// consumer.
					if (doRender)
					{
						// Wait until the output is consumed (signalled by setNextDrawTime).
						synchronized(frameLock)
                        {
                            // If onTimestamp has already signaled, there is no wait. Otherwise the
                            // loop waits up to waitMs. An interrupt from pause or requestStop ends
                            // the loop.
                            try
                            {
	                            if(!outputSignaled)
	                            {
		                            frameLock.wait(waitMs);
	                            }
                            } catch (InterruptedException e)
                            {
	                            outputSignaled = false;
                                break;
                            }

                            // On a timeout, a stop or pause leaves quietly. Otherwise the miss
                            // goes to the error listener, and playback goes on only if the
                            // listener returns true.
                            if(!outputSignaled)
                            {
                                if(stopRequested || paused)
                                {
                                    break;
                                }
                                RtLogger.error("RP-RT-Engine", "VE" + logTag + " Video Output NOT consumed with Timestamp: "+ ((bufferInfo.presentationTimeUs + ptsOffsetUs) / 1000));
	
	                            if(errorListener == null)
	                            {
		                            RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error not handled. Stopping video playback. ");
		                            break;
	                            }
	
	                            boolean textureExceptionHandled = errorListener.onError(producerWrapper, -4007, (int)((bufferInfo.presentationTimeUs + ptsOffsetUs) / 1000));
	
	                            RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error handled (playback will try to continue): " + textureExceptionHandled);
	
	                            if(!textureExceptionHandled)
	                            {
		                            break;
	                            }
                            }
                            else
                            {
                                // The signal is consumed, so the next rendered frame waits for a
                                // fresh onTimestamp.
                                outputSignaled = false;
                            }
                        }
					}
				}
			}
		}
	}

	// -------------------------------------------
	// Photo thread. Portrait mode photo play.
	// -------------------------------------------

	private void photoLoop()
	{

        // Marks the loop as running, so start refuses a second start and waitUntilStopped blocks
        // until the finally in startPhotoThread.
        synchronized(stateLock)
        {
            stopped = false;
        }

        lastPhotoTimeUs = -photoIntervalUs-1;

        while(!stopRequested && !paused)
        {
	        // A single read of the volatile clock, so every test in this pass sees the same time.
	        long newTime = currentTimeUs;
	        
	        TrackSection section = currentSection;
	        // With no section, or before the section's target start in ms, the last photo time
	        // follows the clock, so no frame is due. Example: interval 40000 with the clock last
	        // seen at 990000 before a 1000 ms start gives the first frame at 1030000.
	        if(section == null || newTime / 1000 < section.getTargetStart())
	        {
		        lastPhotoTimeUs = newTime;
	        }
	        
            // Time has to change and move on by at least one interval. After a backward jump, no
            // frame is due until the clock passes last plus interval again or resetPhotoTime runs.
            if(lastPhotoTimeUs != newTime && (newTime >= lastPhotoTimeUs + photoIntervalUs))
            {
                lastPhotoTimeUs = newTime;

                // The frame is announced first, then the loop waits for the consumer's
                // onTimestamp, as the video loop does.
                notifyFrame(newTime, OutputStatus.newFrame);
	
	            synchronized(frameLock)
                {
                    try
                    {
	                    if(!outputSignaled)
	                    {
		                    frameLock.wait(waitMs);
	                    }
                    } catch (InterruptedException e)
                    {
	                    outputSignaled = false;
                        break;
                    }

                    if(!outputSignaled)
                    {
                        if(stopRequested || paused)
                        {
                            RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Stopping/pausing photo play...");
                            break;
                        }
	
	                    // lastPhotoTimeUs equals newTime unless resetPhotoTime changed it
	                    // meanwhile. A gap over three intervals is only logged as a stall, and a
	                    // smaller one is reported as an error.
	                    if(Math.abs(lastPhotoTimeUs - newTime) > photoIntervalUs * 3)
	                    {
		                    RtLogger.warn("RP-RT-Engine", "VE" + logTag + " (Stalled) Photo Output NOT consumed with Timestamp: " + lastPhotoTimeUs);
	                    }
	                    else
                        {
	                        RtLogger.error("RP-RT-Engine", "VE" + logTag + " Photo Output NOT consumed with Timestamp: " + lastPhotoTimeUs);
	
	                        if(errorListener != null)
	                        {
		                        errorListener.onError(producerWrapper, -4001, (int)(lastPhotoTimeUs / 1000));
	                        }
                        }
                    }
                    else
                    {
                        outputSignaled = false;
                    }
                }
            }
            else
            {
	            // Polls the clock every 5 ms while no frame is due. An interrupt from pause or
	            // stop ends the loop.
	            try {
		            Thread.sleep(5);
	            } catch (InterruptedException e) {
		            break;
	            }
            }
        }
	}

	
	private void startPhotoThread()
	{
		// The finally always sets stopped and wakes the waiters, so waitUntilStopped returns even
		// when photoLoop throws.
		photoThread = new Thread("VisualExtractor photo " + logTag)
		{
			@Override
			public void run()
			{
				try
				{
					photoLoop();
				}
				catch(Throwable e)
				{
					RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Exception occured in photo loop: ", e);
					
					if(errorListener != null)
					{
						errorListener.onError(producerWrapper, -4012, (int)(currentTimeUs / 1000));
					}
				}
				finally
				{
					synchronized(stateLock)
					{
						RtLogger.info("RP-RT-Engine", "VE" + logTag + " Stop photo completed");
						stopped = true;
						stateLock.notifyAll();
					}
				}
			}
		};
		photoThread.start();
	}
	
 
	/**
	 * Fallback when a section cannot be prepared: the extractor then behaves as a photo source
	 * showing an empty bitmap at the profile size, with a placeholder section when none is
	 * current.
	 */
	private void useEmptySection()
	{
		mediaType = VisualTrackSection.MediaType.photo;
		
		if(currentSection == null)
		{
			RtLogger.error("RP-RT-Engine", "VE Creating new empty section for missing current section!");
            // Placeholder section sized to the output profile
			currentSection = new PhotoTrackSection(
					Segment.IMAGE_PLACEHOLDER_URL,
					null, 0, 0,
			                                                   profile.getWidth(),
			                                                   profile.getHeight());
		}
		
		// Marks the section extracted, which performSeek checks through isExtracted to seek it as
		// a photo.
		currentSection.markExtracted();

		photoExtractor.loadEmptyBitmap(profile.getWidth(), profile.getHeight());
		// Hands the empty bitmap to the render handler in the same way as a loaded photo.
		photoSink.queuePhotoExtract(photoExtractor);
	}

	/**
	 * Sets seek complete state and notifies listener.
	 */
	private void notifySeekComplete()
	{
		// Clearing seeking lets seek and prepareAsync, which poll this flag, go ahead.
		seeking = false;
		if(seekListener != null)
		{
			seekListener.onSeekComplete(producerWrapper);
		}
	}

	public VisualTrackSection.MediaType getMediaType()
	{
		return mediaType;
	}

	public String getLogTag()
	{
		return "VE" + logTag;
	}

	public SurfaceTexture getSurfaceTexture()
	{
		return surfaceTexture;
	}

	public int getPhotoRotation()
	{
		return photoRotation;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * Makes the next photo frame due immediately.
	 */
	public void resetPhotoTime()
	{
		lastPhotoTimeUs = -photoIntervalUs-1;	
	}

	@Override
	public void onFrameAvailable(final SurfaceTexture st)
	{
		// Runs when the decoder's rendered frame reaches the texture. It takes the PTS of the
		// buffer the loop released last and applies the same mapping as the loop.
		notifyFrame((long)(bufferInfo.presentationTimeUs * playbackRate + ptsOffsetUs), OutputStatus.newFrame);
	}

    /**
     * Used by engine. True when a section exists at the current time and it is not
     * the section whose stream has already ended.
     * @return
     */
    public boolean isAtSectionEnd()
    {
        // Returns false when the section at the current time is the one whose decoder reached end
        // of stream, and otherwise whether any section lies at the current time.
        VisualTrackSection section = endSection;
        if(section != null && section == sectionTimeline.getVisualSectionAt(currentTimeUs / 1000))
        {
            return false;
        }
        return sectionTimeline.getVisualSectionAt(currentTimeUs / 1000) != null;
    }

	@Override
	public void run()
	{
        try
        {
            decodeVideoLoop();
        }
        catch(Throwable e)
        {
            RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Exception occured in video loop: ", e);
	        e.printStackTrace();
        	if(errorListener != null)
            {
                errorListener.onError(producerWrapper, -4011, (int)(currentTimeUs / 1000));
            }
        }
        finally
        {
            // The decoder is kept on a plain pause, so start can resume it with
            // startDecoder(true). It is released on stop, or on a pause while an outbound seek is
            // pending.
            if(decoder != null && (!paused || seekTargetMs != -1))
            {
                RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Releasing decoder");
                try
                {
                    decoder.stop();
                }
                catch (Exception e)
                {
                    RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Error while stopping decoder. Will try to release it.");
                }

                try
                {
                    if (decoder != null)
                    {
                        decoder.release();
                    }
                } catch (Exception e)
                {
                    RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Error releasing decoder");
                }

                decoder = null;
            }

            // The extractor is kept on pause, so a resumed run reads on from the same sample
            // position.
            if(extractor != null && !paused)
            {
                RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Releasing extractor");
                extractor.release();
                extractor = null;
            }

            // Set last under the lock, after decoder and extractor are handled, so waiters woken
            // here see the resources released.
            synchronized(stateLock)
            {
                stopped = true;
                RtLogger.info("RP-RT-Engine", "VE" + logTag + " Stop video completed");
                stateLock.notifyAll();
            }
        }
	}


	/**
	 * Resets the photo frame timing so the image for the new position is rendered right away.
	 *
	 * @param seekTimeMs
	 */
	private void resetPhotoPosition(int seekTimeMs)
    {
    	resetPhotoTime();
    }

    /**
	 * Called from seek, before starting to feed encoder with frames.
	 *
	 */
	private void seekVideo(int seekTimeMs)
	{
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seeking within video to timestamp " + (seekTimeMs));
		// Seeks to the sync sample at or before 1 ms past the requested time. Example: 5000 ms
		// seeks with 5001000 us.
		extractor.seekTo(1000 * seekTimeMs + 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

	    // Turns off the late-frame drop until the consumer reports a new draw time.
	    nextDrawTimeUs = -1;
		try
		{
			// flush would fail on a decoder that is not running, so it is flushed only when
			// getCodecInfo does not throw; an IllegalStateException is caught and logged.
			if(decoder != null && decoder.getCodecInfo() != null) // getting codec info will throw if it's not initialized
			{
				decoder.flush(); // MediaCodec.flush
			}
		}
		catch (IllegalStateException e)
		{
            RtLogger.error("RP-RT-Engine", "VE" + logTag + " MediaCodec flush thrown exception e" + e.getLocalizedMessage());
		}

		// Frames up to the seek position are decoded without rendering
		pendingSeekSilentUs = 1000 * seekTimeMs;
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seeked to actual position: " + (extractor.getSampleTime() / 1000));
	}

	/**
	 * Waits until the playback loop has stopped.
	 * @param timeout
	 * @return
	 */
	public boolean waitUntilStopped(long timeout)
	{
		// With a positive timeout, it waits in slices of that length, logs each slice that ran out
		// and waits again, so it returns true only once stopped. With zero or less, it waits
		// without limit. It returns false only if interrupted.
		synchronized(stateLock)
		{
			while(!stopped)
			{
				try
				{
					if(timeout > 0)
					{
						stateLock.wait(timeout);
						
						if(!stopped)
						{
							RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Waiting for stop elapsed allowed acceptable period");
						}
					}
					else
					{
						stateLock.wait();
					}
				}
				catch (InterruptedException e)
				{
					RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Waiting for stop interrupted.");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Called to remove any Activity reference to avoid leaking.
	 */
	@Override
	public void detachActivity()
	{
		activity = null;
	}

	public void startVideoThread()
	{
		// The thread runs this object's run method, that is the decode loop with its cleanup.
		videoThread = new Thread(this, "Visual Extractor video " + logTag);
		videoThread.start();
	}

	@Override
	public void onTextureLoaded(int rotation)
	{
		// Completes a photo preparation. The rotation read while loading is what requestStop uses
		// for its last queued frame.
		photoRotation = rotation;

		RtLogger.info("RP-RT-Engine", "VE" + logTag + " Async photo preparation complete...");
		
		// Complete seek if not in progress
		onPrepareComplete(seekTargetMs == -1);
	}

	@Override
	public void stop()
	{
		requestStop(true);
	}

	private void onPrepareComplete(boolean listen)
	{
		// Any pending outbound seek is finished before prepared is set and the listener runs.
		// listen was computed by the caller before this, so it is false when the preparation
		// served a seek.
		if(seekTargetMs != -1)
		{
			finishSeek();
		}

		prepared = true;
		if(preparedListener != null)
		{
			// Passes a new wrapper rather than the shared producerWrapper field.
			preparedListener.onPrepared(new MediaProducerWrapper(this), listen);
		}

		// Cleared last, so seek, requestStop and prepareAsync, which poll it, go ahead only after
		// the listener has run.
		preparing = false;
	}

	private void prepareSection(TrackSection section)
	{
		// Loads the photo and queues it for extraction. Completion comes through onTextureLoaded,
		// since this object was given to the PhotoExtractor as its texture listener.
		try
		{
			if(section.getSourceType() == TrackSection.SourceType.file)
			{
				photoExtractor.loadPhoto(null, section.getFilePath());
			}
			else if(section.getSourceType() == TrackSection.SourceType.asset)
			{
				// The asset descriptor is closed once loadPhoto returns.
				AssetFileDescriptor afd = activity.getAssets().openFd(section.getAssetName());
				photoExtractor.loadPhoto(afd, null);
				afd.close();
			}
			else
			{
				throw new RuntimeException("Section source type unknown!");
			}
			
			currentSection.setSize(photoExtractor.getWidth(), photoExtractor.getHeight());
			currentSection.setRotation(photoExtractor.getOrientation());

			photoSink.queuePhotoExtract(photoExtractor);
		}
		catch(Throwable e)
		{
			RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Error in photo prepare! Current section: " + currentSection + " Current time=" + currentTimeUs + " Seeking=" + seekTargetMs + " Error=" + e.getMessage(), e);
			    e.printStackTrace();

        	if(errorListener != null)
			{
				errorListener.onError(producerWrapper, -4002, (int)(currentTimeUs / 1000));
			}
			
			// Any failure, including an unknown source type, leaves an empty photo in place, so
			// playback can go on.
			useEmptySection();
		}
	}

	private void prepareVideoSection(TrackSection section)
	{
		// Reset before it is rebuilt from this section's source start and target start.
		ptsOffsetUs = 0;
		
		// The previous section's extractor is released before a new one is opened.
		if(extractor != null)
		{
			extractor.release();
			extractor = null;
		}

		try
		{
			extractor = new MediaExtractor();

			if(section.getSourceType() == TrackSection.SourceType.file)
			{
				extractor.setDataSource(section.getFilePath());
			}
			else if(section.getSourceType() == TrackSection.SourceType.asset)
			{
				AssetFileDescriptor afd = activity.getAssets().openFd(section.getAssetName());
				extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				throw new RuntimeException("TrackSection source type unknown!");
			}

			// If there is no video track, the error is reported and the extractor is dropped for
			// an empty photo section.
			int vt = findVideoTrack(extractor, logTag);
			if(vt < 0)
			{
				if(errorListener != null)
				{
					errorListener.onError(producerWrapper, -4003, (int)(currentTimeUs / 1000));
				}
				extractor.release();
				extractor = null;
				useEmptySection();
				return;
			}
		
			extractor.selectTrack(vt);

			MediaFormat format = extractor.getTrackFormat(vt);
	    	
			int mw = format.getInteger(MediaFormat.KEY_WIDTH);
			int mh = format.getInteger(MediaFormat.KEY_HEIGHT);
			RtLogger.info("RP-RT-Engine", "VE" + logTag + " Original Video size is " + mw + "x" + mh);
			// The shorter side is compared, so 1280x720 passes in either orientation, while
			// 1920x1080 is refused unless allowOver720p is set.
			if((mw < mh ? mw : mh) > 720 && !allowOver720p)
			{
				RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error in video prepare!" + 
			                                       " Current section: " + currentSection +
			                                       " Current time=" + currentTimeUs +
			                                       " Video quality too high! (cannot play >720p videos!");

				if(errorListener != null)
				{
					errorListener.onError(producerWrapper, -4015, (int)(currentTimeUs / 1000));
				}
				extractor.release();
				extractor = null;
				useEmptySection();
				return;
			}

			// Read rotation using MediaMetadataRetriever
			int rotation = VisualExtractor.readRotation(section, logTag, activity);

			// Compute encoder surface size
			configureOutputSize(mw, mh, rotation);

			// The section's time scale multiplies every decoded PTS in the loop, which maps source
			// time onto timeline time.
			playbackRate = currentSection.getTimeScale();
			if(playbackRate != 1)
			{
				RtLogger.info("RP-RT-Engine", "VE" + logTag + " Video will be playing at rate=" + playbackRate);
			}
		
			videoTrackIndex = vt;
		
			RtLogger.info("RP-RT-Engine", "VE" + logTag + " Async video preparation complete...");

			// Start from the section's offset in the source
			int sourceStart = currentSection.getSourceStart();
			if(sourceStart != 0)
			{
				// The offset starts at minus the scaled source start, so a frame decoded at sourceStart
				// maps to zero before the target start is added. Example: sourceStart 3000 ms,
				// targetStart 10000 ms gives offset 7000000 us, so source PTS 3000000 lands at
				// 10000000.
				ptsOffsetUs -= (long)(playbackRate * sourceStart * 1000.0);
				// seekVideo also sets the silent skip, so frames before sourceStart are decoded
				// but never shown.
				seekVideo(sourceStart);
			}

			if(currentSection.getTargetStart() != 0)
			{
				// Target start is in ms, so it is scaled to microseconds like the rest of the
				// offset.
				ptsOffsetUs = ptsOffsetUs + currentSection.getTargetStart() * 1000;
			}

			// The section's first frame is expected at its mapped start, so frames more than 33 ms
			// before it are dropped until the consumer reports.
			nextDrawTimeUs = ptsOffsetUs;

			onPrepareComplete(seekTargetMs == -1); // Handles complete seek as well
		}
		catch(Exception e)
		{
			RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Error in video prepare! Current section: " + currentSection + " Current time=" + currentTimeUs + " Seeking=" + seekTargetMs + " Error=" + e.getMessage(), e);
			e.printStackTrace();

            if(extractor != null)
            {
                extractor.release();
            }

			if(errorListener != null)
			{
				errorListener.onError(producerWrapper, -4004, (int)(currentTimeUs / 1000));
			}

			useEmptySection();
		}
	}

	@Override
	public void start()
	{
		RtLogger.info("RP-RT-Engine", "VE" + logTag + " Start playing " + mediaType);

		synchronized(stateLock)
		{
			// A loop that is still running and not paused blocks a new start.
			if(!stopped && !paused)
			{
				RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Trying to start playing while previous not finished!");
				return;
			}
		}

		// Reset in the finally, so this only blocks calls that overlap while start itself runs.
		if(started)
		{
			RtLogger.error("RP-RT-Engine", "VE" + logTag + " Already started!");
			return;
		}

		// Note our stop state is lingering from previous run, since it's set in thread
		// and there's no real way to verify that other thread is done..

		started = true;
		stopRequested = false;

		try
		{
			if(mediaType == VisualTrackSection.MediaType.video)
			{
				// Resuming keeps the existing decoder and extractor. paused is cleared first
				// because the new loop leaves at once while it is set.
				if(paused)
				{
					paused = false;
					startDecoder(true);
				}
				else
				{
					startDecoder(false);
				}
			}
			else if(mediaType == VisualTrackSection.MediaType.photo)
			{
				// Cleared before the thread starts, since photoLoop exits while paused is true.
				paused = false;
				startPhotoThread();
			}
		}
		catch (Exception e)
		{
			RtLogger.error("RP-RT-Engine", "VE: Error starting to play media. Previous callback provided more details.");
			e.printStackTrace();
		}
		finally
		{
			started = false;
		}
	}

	private void performSeek(int seekTimeMs)
	{
		// Seek handling
		// 1. Section extractors should try seeking within existing section. If there's loaded extractor but
		//    for different section, then loaded extractor should be released. 
		// 2. If outbound of current track section, then perform new section extractor lookup
		// 3. On prepare completion outbound seek, follow as usual 
		TrackSection section = sectionTimeline.getVisualSectionAt(seekTimeMs);
		// A seek inside the current section reuses its extractor or photo. Any other target is
		// handled as an outbound seek that prepares a new section.
		if(section == currentSection && section != null)
		{
			// Offset into the section in ms, added to the source start. Example: target start
			// 10000, source start 3000 and a seek to 12000 give 2000 in the section and source
			// time 5000.
			int seekIntoSection = seekTimeMs - currentSection.getTargetStart();
			int sourceStart = currentSection.getSourceStart();

			RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seeking in current section (offset=" + sourceStart + ") to (within=" + seekIntoSection + ")");
			if(currentSection.isPhoto() || currentSection.isExtracted())
			{
				resetPhotoPosition(sourceStart + seekIntoSection);
			}
			else if(currentSection.isVideo())
			{
				seekVideo(sourceStart + seekIntoSection);
			}
			else
			{
				throw new RuntimeException("Cannot handle visual section of unknown type");
			}
			
			// Only a standalone short seek notifies here. When finishSeek called this method,
			// seekTargetMs is still set and finishSeek notifies itself.
			if(seekTargetMs == -1)
			{
				RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seek(short) complete to " + seekTimeMs);
				notifySeekComplete();
			}
		}
		else // OUTBOUND SEEK
		{
			// Starts an outbound seek by dropping the section and storing the target. blocking
			// true keeps prepareAsync from waiting on the seeking flag that this seek has already
			// set.
			if(seekTargetMs == -1)
			{
				// Release current section and look up the one at the seek position
				mediaType = VisualTrackSection.MediaType.unknown;
				currentSection = null;

				seekTargetMs = seekTimeMs;
				ensureSectionAt(seekTimeMs, true);
			}
			else
			{
				// Reached from finishSeek when the section at the target is still not the current
				// one.
				if(section == null)
				{
					// Ending seek with no section, just leave it empty..
				}
				else
				{
					RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error while seeking on visualExtractor!" +
					                                       " CurrentExtractorTime=" + currentTimeUs +
					                                       " seekTo=" + seekTimeMs);

					if(errorListener != null)
					{
						errorListener.onError(producerWrapper, -4009, (int)(lastPhotoTimeUs / 1000));
					}
					
					// Just signal seek complete to permit attempt to play
					// even if if stuttered video may result..
					seekTargetMs = -1;
					notifySeekComplete();
				}
			}
		}
	}

	/**
	 * Selects the video track, if any.
	 *
	 * @param ext_ the extractor
	 * @return the extractor track index, or -1 if no video track is found.
	 */
	public static int findVideoTrack(MediaExtractor ext_, String tag)
	{
		// Select the first video track we find, ignore the rest.
		int numTracks = ext_.getTrackCount();
		// Returns the first track whose MIME type starts with video/, and ignores the rest.
		for (int i = 0; i < numTracks; i++)
		{
			MediaFormat format = ext_.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/"))
			{
				return i;
			}
		}
	    
    	return -1;
	}

	public void setAllowOver720p(boolean allowOver720p)
	{
		this.allowOver720p = allowOver720p;
	}

	@Override
	public void seek(int seekTimeMs)
	{
		boolean delayed = false;
	    long waitStartMs = System.currentTimeMillis();
    	// Polls every 50 ms for an earlier seek or preparation. After more than 1000 ms it reports
    	// the seek as complete and returns without seeking.
    	while(seeking || preparing)
		{
			RtLogger.warn("RP-RT-Engine", "VE" + logTag + " (SeekTo) Waiting for previous seek/preparing to complete in order to start new...");
			delayed = true;
            try
            {
            	Thread.sleep(50);

        		long dt = System.currentTimeMillis() - waitStartMs;
        		if(Math.abs(dt) > 1000)
        		{
        			RtLogger.error("RP-RT-Engine", "VE: Error while seeking: previous prepare/seek wait timeout");

	        		// Just signal seek complete to permit attempt to play
	        		// even if if stuttered video may result..
	            	notifySeekComplete();
		            return;
                }
            }
            catch (InterruptedException ignore)
            {
            }
		}
        
        // After any wait it sleeps a further 200 ms before starting.
        if(delayed)
        {
        	try
        	{
        		// Steal some extra time to complete this slightly unreliable single wait.. 
				Thread.sleep(200);
			}
        	catch (InterruptedException ignore)
        	{
			}
        }
        
        // By now we should be comfortable to start again
        seekTargetMs = -1;
        // Set before performSeek, so concurrent seek and prepareAsync calls wait.
        // notifySeekComplete clears it.
        seeking = true;
        RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Seeking to " + seekTimeMs);
 		performSeek(seekTimeMs);
 	}

	private void requestStop(boolean onSameThread)
	{
		RtLogger.info("RP-RT-Engine", "VE" + logTag + " Stop requested");

	    long waitStartMs = System.currentTimeMillis();
    	// Waits up to 1000 ms for a running preparation. On timeout it reports an error and
    	// returns without setting stopRequested.
    	while(preparing)
		{
			RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Delaying stop until previous prepare completes...");
            try
            {
            	Thread.sleep(50);

        		long dt = System.currentTimeMillis() - waitStartMs;
        		if(Math.abs(dt) > 1000)
        		{
        			RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error while stopping extractor: previous prepare wait timeout");

        			if(errorListener != null)
        			{
        				errorListener.onError(producerWrapper, -4014, -1L);
        			}
		            return;
                }
            }
            catch (InterruptedException ignore)
            {
            }
		}
        
		// Interrupting wakes the loops from a frameLock wait or sleep, so they see stopRequested
		// at once instead of after waitMs.
		if(onSameThread)
		{
			if(photoThread != null)
			{
				photoThread.interrupt();
			}

			if(videoThread != null)
			{
				videoThread.interrupt();
			}	
		}

		synchronized(stateLock)
		{
			// The loops read this flag on each pass. stopped becomes true only when a loop's
			// finally runs.
			stopRequested = true;
		}

		// Queue one more draw if the current section is a photo
		if(currentSection != null && currentSection.getMediaType() == VisualTrackSection.MediaType.photo)
		{
			// For a photo section, one more frame is queued at the photo's rotation.
			photoSink.queueFrameAt(photoRotation);
		}
	  }

	@Override
	public void pause()
	{
		RtLogger.info("RP-RT-Engine", "VE" + logTag + " Pausing...");
		// Set before the interrupts, so a loop woken by them already sees the pause.
		paused = true;

		// Interrupt the loops so they notice the pause right away
		if(photoThread != null)
		{
			photoThread.interrupt();
		}
		if(videoThread != null)
		{
			videoThread.interrupt();
		}
	}

	/**
	 * Notify output consumer about next video/photo frame availability.
	 * @param timestampUs
	 */
	private void notifyFrame(long timestampUs, OutputStatus status)
	{
		if(frameCallback != null)
		{
			frameCallback.onFrame(this, timestampUs, status, currentSection);
		}
	}

	/**
	 * Waits for a previous prepare (and, unless blocking, a previous seek) and then
	 * prepares the current section on a new thread.
	 */
	private void prepareAsync(boolean blocking)
	{
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Async preparation starting...");
		
	    long waitStartMs = System.currentTimeMillis();
	    // Waits for an earlier preparation, and for a seek unless blocking, polling every 50 ms.
	    // After 2500 ms it logs and prepares anyway.
	    while(preparing || (seeking && !blocking))
	    {
			RtLogger.warn("RP-RT-Engine", "VE" + logTag + " (PrepareAsync) Waiting for previous preparation/seek to complete in order to start new...");

            try
            {
            	Thread.sleep(50);

        		long dt = System.currentTimeMillis() - waitStartMs;
        		if(Math.abs(dt) > 2500)
        		{
        			RtLogger.error("RP-RT-Engine", "VE: Error while preparing extractor: previous prepare wait timeout");
		            break;
                }
            }
            catch (InterruptedException ignore)
            {
            }
	    }

        // Set on the caller's thread before the prepare thread starts, so calls that poll
        // preparing wait from this point on.
        preparing = true;
		prepared = false;

	    // The clock is reset so that any time passed to seekToTime next counts as new.
	    currentTimeUs = -1;

        new Thread("VisualExtractor prepare " + logTag)
        {
			@Override
			public void run()
			{
				try
				{
					if(mediaType == VisualTrackSection.MediaType.video)
					{
						prepareVideoSection(currentSection);
					}
					else if(mediaType == VisualTrackSection.MediaType.photo)
					{
						prepareSection(currentSection);
					}
				}
				catch(Throwable e)
				{
					RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Error occured preparing playback section: ", e);
					e.printStackTrace();
		        	if(errorListener != null)
					{
						errorListener.onError(producerWrapper, -4010, (int)(currentTimeUs / 1000));
					}
				}
			}
		}.start();
	}

	@Override
	public void release()
	{
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Releasing");

		// A running loop is asked to stop first, so it is not using the decoder when the decoder
		// is released below.
		if(!stopped && !stopRequested)
		{
			stop(); // playback loop must not be using the decoder when it is released
		}
		
		// Waits without limit. It returns at once if no loop ever ran, since the constructor
		// leaves stopped true.
		waitUntilStopped(-1); // Do NOT proceed until it is complete
		
		try
		{
			if(decoder != null)
			{
				decoder.release();
			}

			if(extractor != null)
			{
				extractor.release();
			}
		}
		catch(Throwable e)
		{
			RtLogger.errorWithThrowable("RP-RT-Engine", "VE" + logTag + " Error releasing video resources: ", e);
        	if(errorListener != null)
			{
				errorListener.onError(producerWrapper, -4013, (int)(currentTimeUs / 1000));
			}
		}

		photoExtractor.releaseInterimBitmap();
		
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Released");
	}

	@Override
	public void setErrorListener(ErrorListener listener)
	{
		errorListener = listener;
	}

	@Override
	public void setSeekListener(SeekListener seekListener)
	{
		this.seekListener = seekListener;
	}

	public void seekToTime(long timestampUs, boolean force)
	{
		// The timeline clock entry point: a repeated time is ignored unless force is set.
		if(timestampUs == currentTimeUs && !force)
		{
			return;
		}
		
		this.currentTimeUs = timestampUs;
		// Converts to ms for the section lookup. This path is non-blocking, so preparation waits
		// for any seek in progress.
		ensureSectionAt(timestampUs/1000, false);
	}

	@Override
	public void setPreparedListener(PreparedListener preparedListener)
	{
		this.preparedListener = preparedListener;
	}

	public static int readRotation(TrackSection section, String logTag, Activity activity)
	{
		// Rotation in degrees from the video metadata, 0 when it is absent or cannot be read.
		// Asset sources are read through their file descriptor range.
		int rotation = 0;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if(section.getSourceType() == TrackSection.SourceType.file)
		{
		    mmr.setDataSource(section.getFilePath());
		}
		else if(section.getSourceType() == TrackSection.SourceType.asset)
		{
			AssetManager ast = activity.getAssets();

			try
			{
				AssetFileDescriptor fd = ast.openFd(section.getAssetName());
				mmr.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			catch (IOException e)
			{
				throw new RuntimeException("TrackSection can't open file descriptor!");
			}
		}
		else
		{
			throw new RuntimeException("TrackSection source type unknown!");
		}

		// The rotation key is read only on API 18 and above. Below that the result stays 0.
		if(Build.VERSION.SDK_INT >= 18)  // API 18, Android 4.3
		{
			String rotationInfo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

			try
			{
				RtLogger.info("RP-RT-Engine", "VE" + logTag + " Video rotation read: " + rotationInfo);
				// Integer.parseInt throws NumberFormatException on null as well as on bad text, so
				// a missing key also gives 0.
				rotation = Integer.parseInt(rotationInfo);
			}
			catch(NumberFormatException e)
			{
				rotation = 0;
			}
			finally
			{
				try
				{
					mmr.release();
				}
				catch (java.io.IOException e)
				{
				}
			}
		}

		return rotation;
	}

	private void startDecoder(boolean resume)
	{
		RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Start playing, resume=" + resume);

	    long waitStartMs = System.currentTimeMillis();
    	// Polls every 50 ms for preparation. After more than 500 ms it reports an error and
    	// returns without starting.
    	while(!prepared)
		{
			RtLogger.warn("RP-RT-Engine", "VE" + logTag + " Delaying video start until it's prepare completes...");
            try
            {
            	Thread.sleep(50);

        		long dt = System.currentTimeMillis() - waitStartMs;
        		if(Math.abs(dt) > 500)
        		{
        			RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error while starting video play: prepare wait timeout");
		        	if(errorListener != null)
					{
						errorListener.onError(producerWrapper, -4005, (int)(currentTimeUs / 1000));
					}
		            return;
                }
            }
			catch (InterruptedException ignore)
			{
			}
        }

		try
		{
			// A resume keeps the configured decoder and only starts a new loop thread.
			if(!resume)
			{
				RtLogger.debug("RP-RT-Engine", "VE" + logTag + " Starting decoder");
				if(extractor == null)
				{
					RtLogger.error("RP-RT-Engine", "VE" + logTag + " Call to video start without extractor ready!");
					return;
				}
			
				MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
			
				// A decoder left from an earlier run is stopped and released before the new one
				// replaces it.
				if(decoder != null)
				{
					decoder.stop();
					decoder.release();
				}
			
				decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			
				// The decoder renders into the SurfaceTexture through this Surface. The local
				// Surface object is released right after configure.
				Surface surface = new Surface(surfaceTexture);
				decoder.configure(format, surface, null, 0);
				surface.release();
				decoder.start();
			}
			
			startVideoThread();
		}
		catch(Exception e)
		{
			RtLogger.error("RP-RT-Engine", "VE" + logTag + " Error preparing video decoder " + e.getMessage());
			e.printStackTrace();
			
			// On failure, both decoder and extractor are dropped, so the next start has to prepare
			// again.
			if(decoder != null)
			{
				decoder.stop();
				decoder.release();
				decoder = null;
			}
			
			if(extractor != null)
			{
				extractor.release();
				extractor = null;
			}

			if(errorListener != null)
			{
				errorListener.onError(producerWrapper, -4006, (int)(currentTimeUs / 1000));
			}
		}
	}

	private void configureOutputSize(int videoWidth, int videoHeight, int rotation)
	{
		// Compute encoder surface size
		int ow = profile.getWidth();
		int oh = profile.getHeight();

		int ew;
		int eh;

		// For 90 or 270 degrees, width and height are swapped before fitting. Example: 1920x1080
		// with rotation 90 is fitted as 1080x1920.
		if(rotation == 90 || rotation == 270)
		{
			ew = videoHeight;
			eh = videoWidth;
		}
		else
		{
			ew = videoWidth;
			eh = videoHeight;
		}

		// aspectFit scaling of the displayed size into the profile size. The truncated result
		// becomes the section size.
		double scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, ew, eh, ow, oh);

		ew = (int) (ew * scale);
		eh = (int) (eh * scale);

		RtLogger.info("RP-RT-Engine", "VE" + logTag + " (Scaled) video to output size (w/h):" + ew + "  " + eh);
		currentSection.setSize(ew, eh);
		
		// On API 21+ the section is left unrotated
		int effectiveRotation = rotation;
		
		// On API 21 and later the section gets rotation 0. Only older versions keep the metadata
		// rotation.
		if(Build.VERSION.SDK_INT >= 21)
		{
			effectiveRotation = 0;
		}

		currentSection.setRotation(effectiveRotation);
	}

	@Override
	public void onTimestamp(long timeUs)
	{
		// The consumer reports the time it draws next. The flag covers a signal that arrives
		// before the loop starts to wait, and notifyAll wakes the loop if it is already waiting.
		synchronized(frameLock)
		{
			nextDrawTimeUs = timeUs;
			outputSignaled = true;
			frameLock.notifyAll(); // Signal playback loop that output is ready for consumption
		}
	}

	@Override
	public boolean isStopped()
	{
		return !stopped;
	}

	/**
	 * Picks or releases the current section for the given time. Handles a gap between
	 * sections (or the end), a section that exists or is picked, and an existing section
	 * that has to be released.
	 *
	 */
	private void ensureSectionAt(long timeMs, boolean blocking)
	{
		// With no current section, it looks one up at the time. If none is there, it prefetches
		// the next section when that starts within 750 ms. Example: at 9500 ms, a section starting
		// at 10000 is below 10250 and is prefetched.
		if(currentSection == null)
		{
			currentSection = sectionTimeline.getVisualSectionAt(timeMs);

			if(currentSection == null) // No suitable section available
			{
				if(sectionTimeline.getNextStartAtOrAfter(timeMs) < timeMs + 750)
				{
					RtLogger.info("RP-RT-Engine", "VE" + logTag + " Prefetching next section at " + timeMs);
					VisualTrackSection nextSection = sectionTimeline.getVisualSectionAt(sectionTimeline.getNextStartAtOrAfter(timeMs));

					currentSection = nextSection;
					mediaType = currentSection.getMediaType();

					prepareAsync(blocking);
				}
				else
				{
					// No section close enough to prefetch
					mediaType = VisualTrackSection.MediaType.unknown;
					// Nothing to prepare near this time, so a pending outbound seek is finished at
					// once with no section.
					if(seekTargetMs != -1)
					{
						finishSeek();
					}
				}
			}
			else
			{
				// Got section at same position right away
				mediaType = currentSection.getMediaType();
				prepareAsync(blocking);
			}
		}
		else // Current section non-null. Could be preparing, playing or have current section stopped
		{
			VisualTrackSection shouldBeSection = sectionTimeline.getVisualSectionAt(timeMs);
			// In a gap with no section starting within 750 ms, the current source is stopped.
			if(shouldBeSection == null && sectionTimeline.getNextStartAtOrAfter(timeMs) >= timeMs + 750)
			{
				// Stop current section without having next to prefetch
				synchronized(stateLock)
				{
					if(!stopRequested)
					{
						requestStop(true);	
					}
					
					// If current source is stopped or was just stopped, release it
					if(stopped)
					{
						// The section is dropped only once its loop has actually stopped.
						// Otherwise a later call drops it.
						mediaType = VisualTrackSection.MediaType.unknown;
						currentSection = null;
					}
				}
			}

			// A pending outbound seek is finished against the section that is already current.
			if(seekTargetMs != -1)
			{
				// Complete pending seek with current section
				finishSeek();
			}
		}
	}

}
