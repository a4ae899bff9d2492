/*
 * Splits a video into scenes from the keyframe times and sizes in its MP4 sample table. It passes
 * them with windowSize and threshold to TimeSeriesSegmenter and turns each segment into a
 * CurationItem. When no keyframe data is recovered, no segments are found or any step throws, it
 * falls back to a DurationSegmenter built from threshold alone.
 */
package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp4SceneAnalyzer  implements FeatureExtractor {

	private long windowSize;
	private long threshold;

	public Mp4SceneAnalyzer(long windowSize, long threshold) {
		this.windowSize = windowSize;
		this.threshold = threshold;
	}

	private List<CurationItem> fallbackAnalyze(MediaItem mediaItem) {
		RtLogger.debug("RP-VideoCuration", "Fallbacking to PrefixVideoSceneAnalyzer");
		// Only threshold carries over to the fallback; windowSize is not used there.
		DurationSegmenter fallbackAnalyzer = new DurationSegmenter(threshold);
		return fallbackAnalyzer.extract(mediaItem);
	}

	@Override
	public List<CurationItem> extract(MediaItem mediaItem) {
		// Get key frame times, size and calculate scene changes based on that
		InputStream stream = null;
		try {
			stream = mediaItem.getAssetURL().openInputStream();
			Mp4SampleTable sampleTable= new Mp4SampleTable(stream);
			long[] sampleTimes = sampleTable.getKeyframeTimes();
			int[] sampleSizes = sampleTable.getKeyframeSizes();

			// Null arrays mean the sample table yielded no keyframe data.
			if (sampleTimes == null || sampleSizes == null) {
				RtLogger.error("RP-VideoCuration", "Mp4 parsing failed");
                return fallbackAnalyze(mediaItem);
			}
			long videoStartTime = mediaItem.getReleaseDate().getTime();
			// Scaled to milliseconds to match the millisecond keyframe times.
			long videoDuration = (long) (mediaItem.getPlaybackDuration() * 1000.0);//Playback duration is in seconds
			TimeSeriesSegmenter segmenter = new TimeSeriesSegmenter(sampleTimes, sampleSizes, videoStartTime, videoDuration, windowSize, threshold);
			List<TimeSeriesSegmenter.Segment> scenes = segmenter.buildSegments();
			if (scenes.size() == 0) {
				RtLogger.error("RP-VideoCuration", "Video scene detection found no events");
				return fallbackAnalyze(mediaItem);
			}
			List<CurationItem> retval = new ArrayList<CurationItem>();
			for (TimeSeriesSegmenter.Segment seg: scenes) {
				CurationItem item = new CurationItem(mediaItem, 
						seg.getStart(), seg.getClampedDuration(),
						seg.getNormScore(),
						seg.getAbsStart());
				retval.add(item);
			} 
			return retval;
		} catch( Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration",e.getMessage(), e);
			return fallbackAnalyze(mediaItem);
		} finally {
			try {
				// If opening the stream failed, stream is still null, and the empty catch absorbs
				// the resulting exception so the already chosen result is returned.
				stream.close();
			} catch( Exception e) {}
		}
	}
}
