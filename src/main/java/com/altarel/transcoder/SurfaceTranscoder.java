package com.altarel.transcoder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.GlRenderer;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Transcoder that decodes the video track onto a surface and draws each frame, resized to the
 * output size and turned upright, into the input surface of an H.264 encoder. The audio samples
 * of the trimmed range are queued unchanged (inputQueue) for the subclass to interleave with the
 * encoded video while it drains the encoder (drainEncoder). Times of the output start at the
 * start of the trim range.
 * <p>
 * The listeners hear the end of a transcode, success included, through onError with the final
 * state.
 */
public abstract class SurfaceTranscoder extends HelixVideoTranscoder {

	private static final String RP_TRANSCODE = "RP-Transcode";

	private static final String VIDEO_MIME = "video/avc";

	private static final int DEFAULT_FRAME_RATE = 30;

	private static final int I_FRAME_INTERVAL = 1;

	private static final long TIMEOUT_US = 10000L;

	private static final long FRAME_WAIT_MS = 2500L;

	/**
	 * Reads the input file; both the video and the audio track are selected on it.
	 */
	protected MediaExtractor extractor;

	/**
	 * Set when the first video sample was written; lastSampleTime is then its time, and queued
	 * samples earlier than it are dropped.
	 */
	protected boolean inputDone = false;

	protected long lastSampleTime = -1;

	private long startUs;

	private long endUs;

	private long lastProgressUs;

	private final Object frameLock = new Object();

	private boolean frameAvailable;

	protected SurfaceTranscoder(File inputFile, File outputFile, Format outputFormat, Profile profile,
			TranscodingListener listener, Context context) {
		super(inputFile, outputFile, outputFormat, profile, listener, context);
	}

	/**
	 * Writes what the encoder has produced to the muxer, interleaving the queued samples.
	 *
	 * @param endOfStream true to signal the end of the input to the encoder and wait for all its
	 *            output
	 * @return FLAG_BUFFER_RELEASED when a buffer was released, with FLAG_END_OF_STREAM when the end of stream came
	 */
	protected abstract int drainEncoder(boolean endOfStream) throws Exception;

	@Override
	State doTranscode() {
		setState(State.STATE_TRANSCODING);
		State result;
		try {
			result = transcode();
		} catch (TranscodingException e) {
			result = e.getResult();
		} catch (Throwable e) {
			RtLogger.errorWithThrowable(RP_TRANSCODE, "transcoding failed: " + inputFile, e);
			result = State.STATE_FAILED;
		} finally {
			releaseDecoder();
			releaseEncoder();
			releaseMuxer();
			if (extractor != null) {
				extractor.release();
				extractor = null;
			}
		}

		if (result == State.STATE_FINISHED || result == State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
			markComplete();
		} else {
			// a partial output is of no use
			outputFile.delete();
		}
		setState(result);
		notifyError(result);
		return result;
	}

	private State transcode() throws Exception {
		extractor = new MediaExtractor();
		extractor.setDataSource(inputFile.getAbsolutePath());
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mime == null) {
				continue;
			}
			if (inputVideoTrack == -1 && mime.startsWith("video/")) {
				inputVideoTrack = i;
			} else if (inputAudioTrack == -1 && mime.startsWith("audio/")) {
				inputAudioTrack = i;
			}
		}
		if (inputVideoTrack == -1) {
			throw new TranscodingException(State.STATE_FAILED, "no video track in " + inputFile);
		}
		inputFormat = extractor.getTrackFormat(inputVideoTrack);

		long inputDurationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION)
				? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
		startUs = trimRange.getStartMs() * 1000L;
		endUs = trimRange.getEndMs() > 0 ? trimRange.getEndMs() * 1000L : Long.MAX_VALUE;
		boolean trimmed = startUs > 0 || (endUs != Long.MAX_VALUE && endUs < inputDurationUs);
		durationUs = Math.min(endUs, inputDurationUs) - startUs;

		boolean sized = configureOutputSize();
		if (!sized && !trimmed) {
			RtLogger.debug(RP_TRANSCODE, "no transcoding needed, copying " + inputFile);
			copyFile(inputFile, outputFile);
			return State.STATE_FINISHED_NO_TRANSCODING_NEEDED;
		}
		// the encoder takes even sizes only
		outputWidth &= ~1;
		outputHeight &= ~1;

		int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
				? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
		if (frameRate <= 0) {
			frameRate = DEFAULT_FRAME_RATE;
		}
		// a bitrate given to the session comes through sessionBitrate; it is shared by all
		// transcoders, so it is used up here and a later session without one gets the profile's
		targetBitrate = sessionBitrate > 0 ? sessionBitrate : profile.getAdjustedBitrate();
		sessionBitrate = 0;
		RtLogger.debug(RP_TRANSCODE, "output " + outputWidth + "x" + outputHeight + " at " + targetBitrate
				+ " bps, " + frameRate + " fps, " + trimRange);

		lastPresentationTimeUs = -1L;
		sampleCounter = 1000000L / frameRate;
		bufferInfo = new MediaCodec.BufferInfo();

		MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, outputWidth, outputHeight);
		outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
		outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
		encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
		encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		EglCore eglCore = null;
		EglWindowSurface encoderSurface = null;
		SurfaceTexture surfaceTexture = null;
		Surface decoderSurface = null;
		HandlerThread frameThread = new HandlerThread("SurfaceTranscoder-frames");
		try {
			eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
			encoderSurface = new EglWindowSurface(eglCore, encoder.createInputSurface(), true, false);
			encoder.start();

			GlRenderer renderer = new GlRenderer(RealTimesFilter.ORIGINAL, null);
			renderer.initGl();
			int textureId = renderer.createTexture();
			frameThread.start();
			surfaceTexture = new SurfaceTexture(textureId);
			surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture texture) {
					synchronized (frameLock) {
						frameAvailable = true;
						frameLock.notifyAll();
					}
				}
			}, new Handler(frameThread.getLooper()));
			decoderSurface = new Surface(surfaceTexture);

			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
			decoder.configure(inputFormat, decoderSurface, null, 0);
			decoder.start();

			extractor.selectTrack(inputVideoTrack);
			if (inputAudioTrack != -1) {
				extractor.selectTrack(inputAudioTrack);
			}
			if (startUs > 0) {
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}

			// from Lollipop on the frames are turned here; before, the muxer gets an orientation hint
			int rotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getVideoRotation() : 0;
			int[] viewport = {0, 0, outputWidth, outputHeight};
			transcodeFrames(surfaceTexture, textureId, renderer, encoderSurface, viewport, rotation);
		} finally {
			// the codecs go before the surfaces they draw on
			releaseDecoder();
			releaseEncoder();
			if (decoderSurface != null) {
				decoderSurface.release();
			}
			if (surfaceTexture != null) {
				surfaceTexture.release();
			}
			if (encoderSurface != null) {
				encoderSurface.releaseWindowSurface();
			}
			if (eglCore != null) {
				eglCore.release();
			}
			frameThread.quit();
		}
		return State.STATE_FINISHED;
	}

	private void transcodeFrames(SurfaceTexture surfaceTexture, int textureId, GlRenderer renderer,
			EglWindowSurface encoderSurface, int[] viewport, int rotation) throws Exception {
		MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
		boolean extractorDone = false;
		boolean decoderDone = false;
		lastProgressUs = 0;

		while (!decoderDone) {
			checkCanceled();

			if (!extractorDone) {
				int track = extractor.getSampleTrackIndex();
				long sampleTimeUs = extractor.getSampleTime();
				if (track == -1 || sampleTimeUs > endUs && track == inputVideoTrack) {
					int index = decoder.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0) {
						decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						extractorDone = true;
					}
				} else if (track == inputAudioTrack) {
					queueAudioSample(sampleTimeUs);
					extractor.advance();
				} else if (track == inputVideoTrack) {
					int index = decoder.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0) {
						ByteBuffer buffer = decoder.getInputBuffer(index);
						int size = extractor.readSampleData(buffer, 0);
						decoder.queueInputBuffer(index, 0, Math.max(size, 0), sampleTimeUs, extractor.getSampleFlags());
						extractor.advance();
					}
				} else {
					extractor.advance();
				}
			}

			int status = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
			if (status >= 0) {
				boolean endOfStream = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				long timeUs = decoderInfo.presentationTimeUs;
				boolean render = decoderInfo.size > 0 && timeUs >= startUs && timeUs <= endUs;
				decoder.releaseOutputBuffer(status, render);
				if (render) {
					awaitFrame();
					surfaceTexture.updateTexImage();
					GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
					renderer.drawSurfaceTexture(surfaceTexture, textureId, viewport, false, 1.0f, rotation, 0, false);
					long outputTimeUs = timeUs - startUs;
					encoderSurface.setPresentationTime(outputTimeUs * 1000L);
					encoderSurface.swapBuffers2();
					drainEncoder(false);
					updateProgress((int) (outputTimeUs - lastProgressUs));
					lastProgressUs = outputTimeUs;
					frameCount++;
				}
				if (endOfStream) {
					drainEncoder(true);
					decoderDone = true;
				}
			} else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				RtLogger.debug(RP_TRANSCODE, "decoder output format changed: " + decoder.getOutputFormat());
			}
		}
	}

	/**
	 * Copies the current audio sample into a queue entry, reusing one already written when it is
	 * large enough. Samples outside the trim range are skipped.
	 */
	private void queueAudioSample(long sampleTimeUs) {
		if (sampleTimeUs < startUs || sampleTimeUs > endUs) {
			return;
		}
		int size = (int) extractor.getSampleSize();
		if (size <= 0) {
			return;
		}
		BufferEntry entry = outputQueue.poll();
		if (entry == null || entry.buffer == null || entry.buffer.capacity() < size) {
			entry = new BufferEntry(ByteBuffer.allocateDirect(size));
		}
		entry.reset();
		ByteBuffer buffer = entry.buffer;
		buffer.clear();
		int read = extractor.readSampleData(buffer, 0);
		if (read <= 0) {
			return;
		}
		buffer.position(0);
		buffer.limit(read);
		int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
				? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
		entry.set(inputAudioTrack, sampleTimeUs - startUs, flags, read, 0);
		inputQueue.add(entry);
	}

	private void awaitFrame() throws TranscodingException {
		synchronized (frameLock) {
			long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
			while (!frameAvailable) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					throw new TranscodingException(State.STATE_FAILED, "decoded frame did not arrive");
				}
				try {
					frameLock.wait(wait);
				} catch (InterruptedException e) {
					throw new TranscodingException(State.STATE_CANCELED, "interrupted");
				}
			}
			frameAvailable = false;
		}
	}

	private static void copyFile(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
