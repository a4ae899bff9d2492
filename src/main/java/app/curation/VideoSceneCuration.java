/*
 * Maps a video media item to scored time ranges by reading its MP4 keyframe table and grouping the
 * keyframes into segments with SegmentBuilder. When that path produces nothing usable, it splits
 * the item with MaxDurationSplitter instead and returns those ranges. This happens when keyframe
 * data is missing, when no segments are found, or when any exception is thrown while parsing.
 */
package app.curation;

import android.content.ContentResolver;
import android.content.Context;

import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoSceneCuration
    implements MediaItemMapper
{
    private Context context;
    private long windowStart;
    private long windowEnd;

    public VideoSceneCuration(Context context, long windowStart, long windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.context = context;
    }

    private List<ScoredTimeRange> fallbackSegments(MediaItem item) {
        // Only windowEnd is passed to the splitter; windowStart plays no part in the fallback.
        MaxDurationSplitter mds = new MaxDurationSplitter(windowEnd);
        return mds.mapItem(item);
    }

    @Override
    public List<ScoredTimeRange> mapItem(MediaItem item) {

        InputStream is = null;

        try {
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(item.getAssetUri());
            Mp4SampleTable sampleTable = new Mp4SampleTable(is);

            long[] keyframeTimes = sampleTable.getKeyframeTimes();
            int[]  keyframeSizes = sampleTable.getKeyframeSizes();

            if (keyframeTimes == null || keyframeSizes == null) {
                return fallbackSegments(item);
            }

            // The creation date goes in as epoch milliseconds through Date.getTime, together with
            // the item duration and both window bounds.
            SegmentBuilder sb = new SegmentBuilder(keyframeTimes, keyframeSizes, item.getCreationDate().getTime(),
                                                   item.getDuration(), windowStart, windowEnd);
            List<SegmentBuilder.Segment> segments = sb.computeSegments();
            if (segments.size() == 0) {
                RtLogger.error("RP-VideoCuration", "Video scene detection found no events");
                return fallbackSegments(item);
            }

            List<ScoredTimeRange> ranges = new ArrayList<ScoredTimeRange>();
            // Each segment becomes one range that keeps its clip start, clip length, score and
            // absolute start.
            for (SegmentBuilder.Segment s : segments) {
                ScoredTimeRange str = new ScoredTimeRange(item, s.getClipStart(), s.getClipLength(),
                                                          s.getScore(), s.getAbsoluteStart());
                ranges.add(str);
            }

            return ranges;
        }
        catch (Exception e) {
            return fallbackSegments(item);
        }
        finally {
            // If opening the stream failed, the stream variable is still null, so close throws a
            // NullPointerException that is swallowed here. This block also runs after each return
            // above.
            try { is.close(); } catch (Exception e) {}
        }

    }

}
