/*
 * Chooses which stretches of the given media items make up a video. planSegments gets a
 * score-sorted list of candidate segments for each item, either from the CurationStore or by
 * running one of two feature extractors and saving the result. selectSegments then keeps the best
 * candidate of every item, spends the remaining duration budget on the best leftovers, orders the
 * picks by timestamp and drops the weaker of two close picks from the same source. Progress goes
 * to the optional listener in two weighted phases. lastReportedProgress is never reset, so on a
 * reused instance the listener only hears values above the highest one already sent.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;

import app.curation.CurationItem;
import app.curation.CurationStore;
import app.curation.DurationSegmenter;
import app.curation.FeatureExtractor;
import app.curation.Mp4SceneAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoSegmentPlanner
{
    private long startTime;
    private long maxTotalDuration;
    private CurationStore cache;
    private ProgressListener progressListener;
    private FeatureExtractor photoScores;
    private FeatureExtractor videoScores;

    /**
     * Starts at -10 so the first computed value, which is 0 or more, is reported.
     */
    private float lastReportedProgress = -10;
    /**
     * Share of overall progress for the gathering phase (step 0) and the pruning phase (step 1);
     * they sum to 1.0, so the total runs from 0 to 1.
     */
    private static final double[] WEIGHTS = {0.6, 0.4};

    /**
     * VideoSegmentPlanner constructor.
     *
     * @param endTime Passed to both feature extractors.
     * @param startTime Lower bound for the duration reported with each segment.
     * @param maxTotalDuration Limit on the summed duration of the selected segments.
     */
    public VideoSegmentPlanner( long endTime, long startTime, long maxTotalDuration, CurationStore cache, ProgressListener listener )
    {
        this.startTime = startTime;
        this.maxTotalDuration = maxTotalDuration;
        long minDurationToEvaluateSimilarSegments = Math.max(2 * startTime + 1800, endTime);
        this.progressListener = listener;
        // photoScores gets both time bounds and videoScores only endTime; getCandidateSegments
        // picks one per item by isOnLocalDevice.
        photoScores = new Mp4SceneAnalyzer( startTime, endTime );
        videoScores = new DurationSegmenter( endTime );
        this.cache = cache;
    }

    private List<VideoSegment> selectSegments( List<List<CurationItem>> rgSegmentGroups )
    {
        List<CurationItem> rgShortList = new ArrayList<>( );
        List<CurationItem> rgOtherSegments = new ArrayList<>();
        long totalDuration = 0;
        for( List<CurationItem> group : rgSegmentGroups )
        {
            // Index 0 is the best candidate because getCandidateSegments sorted each group by
            // descending score. planSegments never passes an empty group. This pick is kept even
            // if it alone exceeds maxTotalDuration, and removing it changes the caller's list in
            // place.
            CurationItem bestInGroup = group.remove( 0 );
            rgShortList.add( bestInGroup );
            totalDuration += bestInGroup.getDuration();
            rgOtherSegments.addAll( group );
        }
        // Best leftover candidates come first, so the budget goes to the highest scores.
        Collections.sort( rgOtherSegments, SCORE_ORDER );
        for( CurationItem segment : rgOtherSegments )
        {
            // Stops at the first candidate that does not fit rather than trying smaller ones: with
            // budget 10000, total 7000 and candidates of 4000 then 1000, the loop breaks at 4000
            // and the 1000 is never added.
            if( segment.getDuration() + totalDuration > maxTotalDuration )
            {
                break;
            }
            rgShortList.add( segment );
            totalDuration += segment.getDuration();
        }
        // Timestamp order puts close picks from one source next to each other, so the loop below
        // only compares adjacent pairs.
        Collections.sort( rgShortList, START_ORDER );
        int i = 0;
        // After a removal i stays put, so the survivor is compared with the next item. Example: a
        // at 0 lasting 5000 with score 0.8 and b at 6000 with score 0.5 from the same source give
        // 0+5000+1800=6800 > 6000, so b is dropped. On equal scores a is kept.
        while( i < rgShortList.size() - 1 )
        {
            CurationItem a = rgShortList.get( i );
            CurationItem b = rgShortList.get( i + 1 );
            if( a.getSource().equals( b.getSource() ) )
            {
                if( a.getTimestamp() + a.getDuration() + 1800 > b.getTimestamp() )
                {
                    // b starts less than 1800 after a ends: keep the higher score
                    if( a.getScore() >= b.getScore() )
                    {
                        rgShortList.remove( i + 1 );
                    }
                    else
                    {
                        rgShortList.remove( i );
                    }
                }
                else
                {
                    ++i;
                }
                // Progress is only reported for same-source pairs, as i over the shrinking list
                // size.
                reportProgress( i, rgShortList.size(), 1 );
            }
            else
            {
                ++i;
            }
        }
        List<VideoSegment> segments = new ArrayList<VideoSegment>();
        for ( CurationItem item : rgShortList )
        {
            segments.add( toVideoSegment( item ) );
        }
        return segments;
    }

    public List<VideoSegment> planSegments( List<MediaItem> items )
    {
        List<List<CurationItem>> rgSegmentGroups = new ArrayList<>(  );
        int n = items.size();
        reportProgress( 0, n, 0 );
        int i = 0;
        for( MediaItem item : items )
        {
            // Items without an asset URL are logged and skipped but still count toward progress.
            if( item.getAssetURL() != null )
            {
                List<CurationItem> group = getCandidateSegments( item );
                if( group.size() > 0 )
                {
                    rgSegmentGroups.add( group );
                }
            }
            else
            {
                RtLogger.debug( "RP-RealTimes", "?? no asset URL for: " + item );
            }
            reportProgress( ++i, n, 0 );
        }
        return selectSegments( rgSegmentGroups );
    }

    private List<CurationItem> getCandidateSegments( MediaItem item )
    {
        String id = item.getGlobalPersistentID();
        // A null result means no stored analysis. A fresh result is saved under the global
        // persistent ID, so later runs skip extraction. An empty list is stored too, and
        // planSegments then drops that item.
        List<CurationItem> analysis = cache.loadItems( id );
        if( analysis == null )
        {
            FeatureExtractor analysisTool = item.isOnLocalDevice() ? photoScores : videoScores;
            analysis = analysisTool.extract( item );
            cache.saveItems( id, analysis );
        }
        // The list is sorted in place whether it came from the store or the extractor, since
        // selectSegments relies on index 0 being the best.
        Collections.sort( analysis, SCORE_ORDER );
        return analysis;
    }

    private VideoSegment toVideoSegment( CurationItem item )
    {
        // The fourth argument is at least startTime: with startTime 3000 and duration 2000 it is
        // 3000; with duration 5000 it is 5000.
        long s = Math.max( startTime, item.getDuration() );
        return new VideoSegment( item.getSource(), item.getOffset(), item.getDuration(), s );
    }

    private void reportProgress( int i, int n, int step )
    {
        if( progressListener == null )
        {
            return;
        }
        float totalComplete = 0.0f;
        for( int j = 0; j < step; ++j )
        {
            totalComplete += WEIGHTS[j];
        }
        // Completed phases count in full, plus the current phase's fraction. Example: step 1, i 2,
        // n 4 gives 0.6 + 0.5 * 0.4 = 0.8.
        totalComplete += ((float)i / (float)n) * WEIGHTS[step];
        // Only reports when progress rose above the last reported value.
        if (totalComplete <= lastReportedProgress)
        {
            return;
        }
        lastReportedProgress = totalComplete;
        progressListener.onProgress( this, totalComplete );
    }

    /**
     * Receives the planner and a fraction of the total work.
     */
    public interface ProgressListener
    {
        void onProgress( VideoSegmentPlanner sender, float progress );
    }

    /**
     * Descending by score.
     */
    private static final Comparator<CurationItem> SCORE_ORDER = new Comparator<CurationItem>()
    {
        @Override
        public int compare( CurationItem seg1, CurationItem seg2 )
        {
            return Double.compare( seg2.getScore(), seg1.getScore() );
        }
    };

    /**
     * Ascending by timestamp. Collections.sort is stable, so items with equal timestamps keep
     * their score order.
     */
    private static final Comparator<CurationItem> START_ORDER = new Comparator<CurationItem>()
    {
        @Override
        public int compare( CurationItem seg1, CurationItem seg2 )
        {
            long start1 = seg1.getTimestamp();
            long start2 = seg2.getTimestamp();
            if (start1 < start2)
            {
                return -1;
            }
            if (start1 > start2)
            {
                return 1;
            }
            return 0;
        }
    };


}
