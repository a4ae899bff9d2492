/*
 * Drains the video encoder of a surface-based transcode and writes each encoded video sample to
 * the muxer. After each one it writes the queued non-video samples whose timestamps fall before
 * the next video slot. It starts the muxer when the encoder reports its output format, passing the
 * extractor's audio track format if one was selected. Entries that are written or skipped move
 * from inputQueue to outputQueue, and at end of stream all remaining queued samples are flushed.
 * Timestamps are checked against the static lastPresentationTimeUs shared through
 * HelixVideoTranscoder.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.altarel.transcoder.HelixVideoTranscoder.BufferEntry;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.util.RtLogger;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Surface transcoder that interleaves the queued non video samples with the
 * encoded video samples while draining the encoder.
 */

public class TranscoderFactory extends SurfaceTranscoder {
	private TranscoderFactory(File inputFile, File outputFile,
			Format outputFormat, Profile profile, TranscodingListener listener, Context context) {
		super(inputFile, outputFile, outputFormat, profile, listener, context);
	}

	public static TranscoderFactory create(File inputFile,
			File outputFile, Format outputFormat, Profile profile,
			TranscodingListener listener, Context context) {
		return new TranscoderFactory(inputFile, outputFile, outputFormat,
				profile, listener, context);
	}

	/**
	 * Returns a bit set: FLAG_BUFFER_RELEASED once an output buffer was released, and FLAG_END_OF_STREAM when the encoder
	 * signalled end of stream. Without endOfStream it returns after one buffer or one empty poll;
	 * with it, it loops until the EOS buffer arrives.
	 */
	@Override
	protected int drainEncoder(boolean endOfStream) throws Exception {
		RtLogger.debug("RP-Transcode", "drainEncoder(" + endOfStream + ")");
		int writtenBufferFlags = 0;

		if (endOfStream) {
			RtLogger.debug("RP-Transcode", "sending EOS to encoder");
			encoder.signalEndOfInputStream();
		}

		int extraSamplesWritten = 0;

		while (true) {
			// Waits up to 10 ms (10000 µs) for an encoded buffer.
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo,
					10000L);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// Without end of stream, an empty poll returns to the caller. With it, the loop
				// keeps polling until the EOS buffer arrives.
				if (!endOfStream) {
					break; // out of while
				} else {
					RtLogger.debug("RP-Transcode",
						"no output available, spinning to await EOS");
				}
			} else if (isOutputBuffersChanged(encoderStatus)) {
				// Refreshes the cached output buffers when the encoder reports that they changed.
				updateOutputBuffers(encoder);
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = encoder.getOutputFormat();
				RtLogger.debug("RP-Transcode",
						"encoder output format changed: " + newFormat);
				MediaFormat inputFormat = null;
				// An inputAudioTrack of -1 means no audio track was selected, so null is passed as
				// the second format.
				if (inputAudioTrack != -1) {
					inputFormat = extractor.getTrackFormat(inputAudioTrack);
				} 
				startMuxer(newFormat, inputFormat);
			} else if (encoderStatus < 0) {
				RtLogger.warn(
						"RP-Transcode",
						"unexpected result from encoder.dequeueOutputBuffer: "
								+ encoderStatus);
				// let's ignore it
			} else {
				ByteBuffer encodedData = getOutputBuffer(encoder,
						encoderStatus);
				if (encodedData == null) {
					throw new Exception("encoderOutputBuffer " + encoderStatus
							+ " was null");
				}
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

					RtLogger.debug("RP-Transcode", "ignoring BUFFER_FLAG_CODEC_CONFIG");
					// Codec config data is not written as a sample. With size 0 the buffer skips
					// the write block but is still released below.
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					long videoPresentationTime = bufferInfo.presentationTimeUs;
					// -1 means no video sample has been written yet, so the first sample is not
					// checked.
					if (HelixVideoTranscoder.lastPresentationTimeUs != -1) {
						RtLogger.verbose("RP-Transcode", "VIDEO sample at: " + videoPresentationTime
								+ ", mLastVideoPts " + HelixVideoTranscoder.lastPresentationTimeUs);
						if (videoPresentationTime <= HelixVideoTranscoder.lastPresentationTimeUs) {
								if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
									// Only an EOS buffer with a non-increasing pts is moved
									// forward, to the last pts plus sampleCounter: last 1,000,000
									// and sampleCounter 33,333 give 1,033,333. Other out-of-order
									// samples are only logged and written unchanged.
									bufferInfo.presentationTimeUs = (HelixVideoTranscoder.lastPresentationTimeUs + HelixVideoTranscoder.sampleCounter);
									RtLogger.verbose("RP-Transcode",
										"VIDEO sample at: " + videoPresentationTime
												+ " modified pts "
												+ bufferInfo.presentationTimeUs);
								}
							RtLogger.warn("RP-Transcode", "Wrong VIDEO pts sequenct at: "
									+ videoPresentationTime
									+ " mLastVideoPts " + HelixVideoTranscoder.lastPresentationTimeUs);
						}
					}

					RtLogger.verbose("RP-Transcode", "Writing VIDEO sample at: " + videoPresentationTime);
					muxer.writeSample(muxerVideoTrack, encodedData, bufferInfo);
					RtLogger.verbose("RP-Transcode", "sent " + bufferInfo.size + " bytes to muxer");
					// The first written video sample fixes lastSampleTime, and queued samples
					// earlier than it are later dropped from the output.
					if (!inputDone) {
						inputDone = true;
						lastSampleTime = videoPresentationTime;
					}
					// Stores the pts as written, possibly adjusted, while videoPresentationTime
					// keeps the encoder's original value for the interleaving window.
					HelixVideoTranscoder.lastPresentationTimeUs = bufferInfo.presentationTimeUs;
					// interleave other frames such as audio or subtitles

					BufferEntry peek;
					// Entries are taken in queue order, and the loop stops at the first one
					// outside the window, so later entries wait for a later video sample.
					while ((peek = inputQueue.peek()) != null) {
						long presentationTimeUs = peek.info.presentationTimeUs;
						RtLogger.verbose("RP-Transcode", "Writing NON video in peek audioPresentationTime : "
								+ presentationTimeUs);
						// Samples earlier than the first video frame are moved to outputQueue
						// without being written.
						if (inputDone && (presentationTimeUs < lastSampleTime)) {
								inputQueue.poll();
								outputQueue.add(peek);
						}
						else if (presentationTimeUs < (videoPresentationTime + HelixVideoTranscoder.sampleCounter)) {
				       
								// With a video pts of 2,000,000 and sampleCounter 33,333, queued
								// samples below 2,033,333 are written. All of them go to
								// muxerAudioTrack, whatever their trackIndex.
								RtLogger.verbose("RP-Transcode", "in AndroidSrufaceVideo Writing NON video sample from track "+ peek.trackIndex + "at: "+ videoPresentationTime + " <= "+ peek.info.presentationTimeUs+ " < "+ (videoPresentationTime + HelixVideoTranscoder.sampleCounter));
								muxer.writeSample(muxerAudioTrack, peek.buffer,peek.info);
								inputQueue.poll();
								outputQueue.add(peek);
						} else {
							break;
						}
					}

				}
				// Set for every dequeued data buffer, including codec config ones that wrote
				// nothing.
				writtenBufferFlags |= HelixVideoTranscoder.FLAG_BUFFER_RELEASED;
				encoder.releaseOutputBuffer(encoderStatus, false);
				// Without endOfStream one buffer ends the call, and an EOS buffer ends it in
				// either mode.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					writtenBufferFlags |= HelixVideoTranscoder.FLAG_END_OF_STREAM;
					if (!endOfStream) {
						RtLogger.warn("RP-Transcode", "reached end of stream unexpectedly");
					} else {
						RtLogger.debug("RP-Transcode", "end of stream reached");
					}
					break; // out of while
				} else if (!endOfStream) {
					break; // out of while
				}
			}
		}

		// Now that encoder is done now flush what might be left over.
		if (endOfStream) {
			BufferEntry entry;
			// After the encoder's EOS, every remaining queued sample is written, even ones later
			// than the last video sample.
			while ((entry = inputQueue.poll()) != null) {
				RtLogger.verbose("RP-Transcode", "Writing Audio video sample at the end... from track "+ entry.trackIndex + "at: "+ entry.info.presentationTimeUs);
				muxer.writeSample(muxerAudioTrack, entry.buffer, entry.info);
				outputQueue.add(entry);
				extraSamplesWritten++;
			}
			if (extraSamplesWritten > 1) {
				RtLogger.info("RP-Transcode", "Did write out " + extraSamplesWritten+ " non audio packets at the end of the stream!");
			}
		}
		return writtenBufferFlags;
	}
}
