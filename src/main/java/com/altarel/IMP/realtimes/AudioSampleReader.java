/*
 * Decodes the first audio section of a track on a background thread and reduces it to a list of
 * peak amplitudes. The constructor fixes the source and step. start6 spawns a worker that opens
 * the descriptor, runs decodeSamples and hands the filled AudioSampleInfo to the listener, while
 * stop sets a volatile flag the decode loop polls. decodeSamples feeds extractor data into a
 * MediaCodec, seeks ahead by stepUs after each input buffer, and turns each decoded buffer into
 * one normalized peak. The first run from offset zero records its peak count in frameCountMark,
 * which later runs use as their stop condition.
 */
package com.altarel.IMP.realtimes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioSampleReader {

	private final URL sourceUrl;
	/**
	 * Number of peaks collected by the last run that started at offset zero; runs from a later
	 * offset stop once they have produced this many.
	 */
	private int frameCountMark;

	private AssetFileDescriptor assetFd;
	private FileDescriptor fileDescriptor;

	/**
	 * When false, seekExtractor walks forward sample by sample instead of calling seekTo.
	 */
	private boolean seekable;
	// cached so later runs skip the track lookup
	private MediaFormat trackFormat;
	/**
	 * Index of the track that trackFormat came from; both are set together and reused by every
	 * later decode on this reader.
	 */
	private int audioTrackIndex;

	/**
	 * Written by stop() on the caller's thread and polled by the worker on each loop pass, hence
	 * volatile.
	 */
	private volatile boolean stopped;
	/**
	 * Guards opening the descriptors and replacing the worker thread.
	 */
	private Object lock = new Object();

	private Thread workerThread;

	private SampleReaderListener listener;
	private final AudioSampleInfo sampleInfo;

	// how far from each other we extract peaks
	private final long stepUs;
	/**
	 * Upper bound on decoded microseconds; -1 means decode to the end of the track.
	 */
	private long maxDuration;


	/**
	 * Growable buffer holding one peak value per decoded output buffer, plus the timing figures a
	 * decode run stores after it finishes.
	 */
	public static class AudioSampleInfo {

		private long startTimeUs;
		private float samples[];
		private long durationUs;
		private long endTimeUs;
		private int sampleCount;
		private int capacity;

		private void growBuffer() {
			// Grows by 60 percent with truncation, so 1024 becomes 1638, then 2620.
			capacity = (int) (capacity * 1.6f);
			float[] tmp = new float[capacity];
			float[] old = samples;
			System.arraycopy(old, 0, tmp, 0, samples.length);
			samples = tmp;
		}

		protected void addSample(float value) {
			// sampleCount is incremented before the check, so the value lands at the old count;
			// with capacity 1024 the 1025th add grows the buffer first.
			if (capacity <= sampleCount++) {
				growBuffer();
			}
			samples[sampleCount - 1] = value;

		}

		public float[] getSamples() {
			// Returns a copy trimmed to the filled length, so callers never see the spare capacity
			// or change the internal array.
			float[] data = new float[sampleCount];
			System.arraycopy(samples, 0, data, 0, sampleCount);
			return data;
		}

		public long getEndTimeUs() {
			return endTimeUs;
		}

		public long getDurationUs() {
			return durationUs;
		}

		public int getSampleCount() {
			return sampleCount;
		}

		protected void setDurationUs(long durationUs) {
			this.durationUs = durationUs;
		}

		protected void setEndTimeUs(long endTimeUs) {
			this.endTimeUs = endTimeUs;
		}

		public long getStartTimeUs() {
			return startTimeUs;
		}

		protected void setStartTimeUs(long startTimeUs) {
			this.startTimeUs = startTimeUs;
		}

		{
			sampleCount = 0;
			capacity = 1024;
			samples = new float[capacity];
		}
	}

	/**
	 * 
	 * Constructs the reader. This configures the reader to extract the audio sample peaks from the first section of the specified audio track.
	 * 
	 * The step is the distance between samples in microseconds. A smaller step means more samples will be taken and a slower extraction.
	 * Steps below 200000us are raised to 200000us. The min parameter limits the decoded duration; -1 decodes up to the end of the track.
	 * 
	 * @param narrationTrack
	 * @param listener
	 * @param step
	 * @param min
	 */
	public AudioSampleReader(AudioTrack narrationTrack, SampleReaderListener listener, final long step, final long min) {
		if (narrationTrack == null || listener == null)
			throw new IllegalArgumentException("you can't pass null as argument");

		// Only the section at time 0 is read; later sections of the track are not used.
		sourceUrl = narrationTrack.getAudioSectionAt(0L).getUrl();
		seekable = isSeekable(sourceUrl.getFileName());

		this.listener = listener;
		stepUs = Math.max(step, 200000L); // we enforce a minimum value
		maxDuration = min;
		sampleInfo = new AudioSampleInfo();
	}

	private void openSource() throws Exception {
		synchronized (lock) {
			if (sourceUrl.getScheme().equalsIgnoreCase("asset"))
				assetFd = openAsset(sourceUrl.getQueryParameter(""));
			else
				fileDescriptor = openSourceDescriptor(sourceUrl);
		}
	}

	/**
	 * Starts the extraction on a new thread. Results are delivered to the listener.
	 */
	public void start6() {
		synchronized (lock) {
			// Any previous worker is interrupted and dropped before a new one is started under the
			// same lock.
			if (workerThread != null) {
				workerThread.interrupt();
				workerThread = null;
			}
			workerThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						if (assetFd == null || fileDescriptor == null)
							openSource();

						// Resumes from the end time the previous run stored, so the first call
						// decodes from zero and a repeat call continues after the last decoded
						// range.
						decodeSamples(sampleInfo.getEndTimeUs(), sampleInfo, listener);

						if (stopped)
							return;

						listener.onDataReady(sampleInfo);
					}
					catch (Exception e) {
						// The null check covers a stop() that cleared the listener while decoding
						// was in progress.
						if (listener != null)
							listener.onError(e);
					}

				}
			}, "AudioSampleReader");
			workerThread.start();
		}
	}

	private void decodeSamples(long offset, AudioSampleInfo sampler, SampleReaderListener listener) throws Exception {

		long start = System.currentTimeMillis();
		// Offset zero marks a full read, which is limited by elapsed step time; other offsets are
		// limited by frameCountMark.
		boolean fullRead = offset == 0;
		MediaExtractor extractor = new MediaExtractor();
		MediaMetadataRetriever metadata = new MediaMetadataRetriever();
		MediaCodec codec = null;
		try {
			// An asset descriptor covers a slice of the packaged file, so both readers need its
			// start offset and length; plain files use the whole descriptor.
			if (assetFd != null) {
				FileDescriptor af = assetFd.getFileDescriptor();
				long aof = assetFd.getStartOffset();
				long alen = assetFd.getLength();

				extractor.setDataSource(af, aof, alen);
				metadata.setDataSource(af, aof, alen);
			}
			else if (!fileDescriptor.valid()) {
				openSource();

				extractor.setDataSource(fileDescriptor);
				metadata.setDataSource(fileDescriptor);
			}
			else {
				extractor.setDataSource(fileDescriptor);
				metadata.setDataSource(fileDescriptor);
			}

			// The format and track index are looked up once and cached on the reader.
			if (trackFormat == null) {
				int tracks = extractor.getTrackCount();

				// Getting the first audio track
				for (int i = 0; i < tracks; i++) {
					MediaFormat format = extractor.getTrackFormat(i);
					// The first track whose MIME type contains "audio" is chosen.
					if (format.getString(MediaFormat.KEY_MIME).contains("audio")) {
						audioTrackIndex = i;
						trackFormat = extractor.getTrackFormat(i);
					}

					if (trackFormat != null)
						break; // we've found one
				}
			}

			// A source with no audio track ends the run with an IOException, which start6 passes
			// to onError.
			if (trackFormat == null)
				throw new IOException("Failed to decode  media format");

			String mime;
			int sampleRate;
			int numChannels;
			long maxDurationUs, time = 0;
			long durationUrs;

			numChannels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			mime = trackFormat.getString(MediaFormat.KEY_MIME);
			sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			// Obtain the duration from metadata so we have it even for FLAC
			// files.
			durationUrs = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

			sampler.setStartTimeUs(durationUrs);

			// Caps the decoded span at what remains after offset; for example, a 30,000,000 us
			// track read from 0 with maxDuration 10,000,000 decodes 10,000,000 us, and with -1 all
			// 30,000,000.
			if (maxDuration == -1)
				maxDurationUs = durationUrs - offset;
			else
				maxDurationUs = Math.min(maxDuration, durationUrs - offset);

			if (RtLogger.isLoggable("RP-RealTimes", 3))
				RtLogger.debug("RP-RealTimes", "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + numChannels + " duration(us):" + durationUrs);

			codec = MediaCodec.createDecoderByType(mime);
			if (codec == null)
				throw new IOException("Failed to create decoder for type: " + trackFormat.toString());

			// Configured with no output surface, so decoded PCM comes back in the output buffers.
			codec.configure(trackFormat, null, null, 0);
			codec.start();

			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			boolean sawInputEOS = false;
			boolean sawOutputEOS = false;
			// Counts loop passes since the last non-empty output; after 10 in a row, each waiting
			// up to 5000 us on input and on output, the loop gives up.
			int noOutputCounter = 0;
			int noOutputCounterLimit = 10;
			long presentationTime = 0, seekTime = offset;
			long frameCount = 0;

			extractor.selectTrack(audioTrackIndex);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			seekExtractor(extractor, offset);

			while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {
				noOutputCounter++;
				// pump input
				if (!sawInputEOS) {
					int inputBufIndex = codec.dequeueInputBuffer(5000);
					if (inputBufIndex >= 0) {
						ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
						int sampleSize = extractor.readSampleData(dstBuf, 0);
						// A negative size means the extractor is out of data; an empty buffer
						// carrying the end-of-stream flag is queued so the codec drains.
						if (sampleSize < 0) {
							sampleSize = 0;
							sawInputEOS = true;
						}
						else {
							presentationTime = extractor.getSampleTime();
							// Progress assumes each queued input buffer covers one step; for
							// example, stepUs 200,000 and maxDurationUs 1,000,000 give 0.2 after
							// the first buffer.
							time += stepUs;
							float progress = durationUrs == 0 ? 0 : (time * 1.0f / (float) maxDurationUs);
							listener.onProgressChanged(progress);
						}

						codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						if (!sawInputEOS) {
							// if step is set to zero we just advance
							// one sample
							if (stepUs != 0) {
								// Jumping ahead by stepUs after every input buffer thins the
								// decode to roughly one buffer per step.
								seekTime = seekTime + stepUs;
								seekExtractor(extractor, seekTime);
							}
							else {
								// don't skip frames
								extractor.advance();
							}
						}
					}
				}

				// dequeue output
				int outputBufIndex = codec.dequeueOutputBuffer(info, 5000);
				if (outputBufIndex >= 0) {
					if (info.size > 0) {
						noOutputCounter = 0;
					}

					ByteBuffer buf = codecOutputBuffers[outputBufIndex];
					// Decoded PCM is read as native-order 16-bit samples, interleaved by channel.
					ByteBuffer data = buf.order(ByteOrder.nativeOrder());
					ShortBuffer shorts = data.asShortBuffer();

					buf.clear();
					if (info.size > 0) {
						// The peak is the largest absolute sample over all frames and channels,
						// divided by 32767; for example, channel peaks of 16384 and 8000 yield
						// about 0.5.
						int sampleCount = shorts.remaining() / numChannels;
						int[] maxPerChannel = new int[numChannels];

						for (int i = 0; i < sampleCount; i++) {
							for (int j = 0; j < numChannels; j++) {
								maxPerChannel[j] = Math.max(Math.abs(shorts.get(i * numChannels + j)), maxPerChannel[j]);
							}
						}

						float max = 0;
						for (int j = 0; j < numChannels; j++)
							max = Math.max(max, (float) maxPerChannel[j]);

						max /= 32767.0f;
						sampler.addSample(max);

						frameCount++;
					}

					// Each output buffer goes back to the codec whether or not it held data, so
					// the codec can reuse it.
					codec.releaseOutputBuffer(outputBufIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						sawOutputEOS = true;
					}
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					codecOutputBuffers = codec.getOutputBuffers();
				}

				// A full read stops once time exceeds maxDurationUs: with stepUs 200,000 and
				// maxDurationUs 1,000,000 that happens after the sixth input buffer. Later reads
				// stop at the peak count the full read produced.
				boolean limitReached = fullRead ? time > maxDurationUs : frameCount == frameCountMark;
				if (limitReached)
					break;

				// Returning here still runs the finally block, but skips the stored end time and
				// the final progress callback.
				if (stopped)
					return;
			}

			sampler.setEndTimeUs(offset + maxDurationUs);
			// Average span per peak; for example, an end time of 60,000,000 us over 300 peaks
			// gives 200,000.
			sampler.setDurationUs(sampler.getEndTimeUs() / sampler.getSampleCount());

			// Only a read from offset zero sets the count that bounds later reads.
			if (fullRead)
				frameCountMark = sampler.getSampleCount();

		}
		finally {
			// The codec, retriever and extractor are released on every exit, including exceptions
			// and a stop.
			if (codec != null) {
				codec.stop();
				codec.release();
			}
			metadata.release();
			extractor.release();
		}

		if (RtLogger.isLoggable("RP-RealTimes", 3)) {
			RtLogger.debug("RP-RealTimes", "Completed in: " + (System.currentTimeMillis() - start));
			RtLogger.debug("RP-RealTimes", "Frame #: " + sampler.getSampleCount());
		}
		listener.onProgressChanged(1.0f);
	}

	private static boolean isSeekable(String filename) {
		// most formats are seekable FLAC is not
		if ("flac".equals(filename)) {
			return false;
		}
		return true;
	}

	private static FileDescriptor openFile(String path) throws IOException {
		File file = new File(path);
		FileInputStream fis = new FileInputStream(file);
		return fis.getFD();
	}

	/**
	 * A non-seekable source can only move forward: the extractor advances until its sample time
	 * reaches the target or it runs out (-1).
	 */
	private void seekExtractor(MediaExtractor extractor, long microSeconds) {
		if (seekable) {
			extractor.seekTo(microSeconds, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}
		else {
			long retVal = extractor.getSampleTime();
			if (retVal != -1) {
				while (retVal < microSeconds) {
					extractor.advance();
					retVal = extractor.getSampleTime();
					if (retVal == -1) {
						break;
					}
				}
			}
		}
	}

	/**
	 * The worker sees stopped at its next loop pass and returns without calling onDataReady.
	 */
	public void stop() {
		stopped = true;
		listener = null;
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
	}

	private static AssetFileDescriptor openAsset(String name) throws IOException {
		return AppSession.getInstance().getActivity().getAssets().openFd(name);
	}

	/**
	 * Maps the URL scheme to a local file descriptor; an unrecognised scheme gives null.
	 */
	private static FileDescriptor openSourceDescriptor(URL audioUrl) throws IOException, InterruptedException {

		String scheme = audioUrl.getScheme();
		if (scheme.equalsIgnoreCase("file")) {
			return openFile(audioUrl.getPath());
		}
		else if (scheme.equalsIgnoreCase("")) {
			return openFile(VerizonDevice.normalizeUrl(audioUrl).getSpec());
		}
		else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			return openFile(audioUrl.getSpec());
		}
		else {
			return null;
		}
	}

	/**
	 * Callbacks are made from the worker thread, not the thread that called start6.
	 */
	public interface SampleReaderListener {
		void onProgressChanged(float percent);

		void onDataReady(AudioSampleInfo sampleInfo);

		void onError(Exception e);
	}
}
