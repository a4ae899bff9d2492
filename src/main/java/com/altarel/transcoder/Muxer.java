package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.util.RtLogger;

import java.nio.ByteBuffer;

/**
 * Base class for the muxers that write the transcoded output.
 */

public  abstract class Muxer {
	protected String sourcePath = null;
	/**
	 * Only the source path is kept; getRotation reads it later.
	 */
	public Muxer(String sourcePath, String outputPath, Format format, Context context)  throws TranscodingException {
		this.sourcePath = sourcePath;

	}
	/**
	 * Creates the muxer for the given output format, null if the format is
	 * not supported.
	 */
	public static Muxer createMuxer(String sourcePath, String outputPath,
			Format format, Context context) throws Exception {

		// Returns null for any format other than FORMAT_MP4_NON_PROGRESSIVE, so callers must check
		// for null.
		Muxer muxer = null;
		if (format == Format.FORMAT_MP4_NON_PROGRESSIVE) {

			RtLogger.debug("RP-Transcode", "format = FORMAT_MP4_NON_PROGRESSIVE create AndroidMediaMuxer ");
			muxer = MediaMuxerTranscoder.createMuxer(sourcePath, outputPath,
					format, context);

		} else {

			RtLogger.debug("RP-Transcode", "format don't support return null ");

		}
		return muxer;
	}
	/**
	 * Reads the rotation of the source video.
	 * 
	 * @return the rotation, 0 if it could not be read
	 */
	public int getRotation(){
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(sourcePath);
			// Missing or non-numeric rotation metadata throws here, and the method then returns 0.
			int rotation = Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			RtLogger.debug("RP-Transcode", "rotation : " + rotation);
			return rotation;
		} catch (Exception e) {
			RtLogger.debug("RP-Transcode", "get METADATA_KEY_VIDEO_ROTATION failed : " + sourcePath);
		} finally {
			try { retriever.release(); } catch (Exception e) { }
		}
		return 0;
	}
	abstract void release() throws Exception;
	abstract void start() throws Exception;
	abstract void stop() throws Exception;
	abstract int addTrack(MediaFormat mediaFormat);
	abstract void writeSample(int trackIndex, ByteBuffer buf,
			MediaCodec.BufferInfo bufferInfo) throws Exception;
}
