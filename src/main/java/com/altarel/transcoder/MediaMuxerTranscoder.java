/*
 * Wraps Android's MediaMuxer as a Muxer that can only write MPEG-4 output. Any other format, or an
 * IOException while opening the output path, becomes a TranscodingException with
 * STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE. Callers get it through createMuxer, then call
 * addTrack and start, writeSample for each sample, and finally stop and release, each forwarded to
 * the wrapped MediaMuxer.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.util.RtLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxer backed by Android's MediaMuxer.
 */

public class MediaMuxerTranscoder extends Muxer{
	private MediaMuxer muxer;
	private MediaMuxerTranscoder(String sourcePath, String outputPath, Format format, Context context)  throws TranscodingException {
		super(sourcePath, outputPath, format, context);
		RtLogger.debug("RP-Transcode", "new AndroidMediaMuxer");

		try {
			
			
			// The MediaMuxer, and with it the output file, is created only for
			// FORMAT_MP4_NON_PROGRESSIVE.
			if (format == Format.FORMAT_MP4_NON_PROGRESSIVE) {
			 muxer = new MediaMuxer(outputPath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} else{
				throw new TranscodingException(
						State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
						"this devices does not support this output format");
			}
		} catch (IOException e) {
			throw new TranscodingException(
					State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
					"this devices does not support this output format");
		}

	}
	public static Muxer createMuxer(String sourcePath, String outputPath,
			Format format, Context context) throws TranscodingException  {
		return new MediaMuxerTranscoder(sourcePath, outputPath, format, context);
	}
	@Override
	void release() throws Exception {
		muxer.release();

	}
	@Override
	void start() {
		// The source rotation is passed as an orientation hint only below API level 21, and only
		// when it is 0, 90, 180 or 270, the values setOrientationHint accepts. The hint has to be
		// set before muxer.start(), hence this order.
		if (Build.VERSION.SDK_INT < 21) {
			int rotation = getRotation();
			if (rotation == 0 || rotation == 90 || rotation == 180
					|| rotation == 270) {
				muxer.setOrientationHint(rotation);
			}
		}
		muxer.start();
	}

	@Override
	void stop() throws Exception {
		muxer.stop();
	}
	@Override
	int addTrack(MediaFormat mediaFormat) {
		return muxer.addTrack(mediaFormat);
	}
	@Override
	void writeSample(int trackIndex, ByteBuffer buf,
			MediaCodec.BufferInfo bufferInfo) {
		muxer.writeSampleData(trackIndex, buf, bufferInfo);
	}
}
