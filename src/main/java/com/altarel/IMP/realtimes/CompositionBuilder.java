package com.altarel.IMP.realtimes;

import android.app.Activity;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.Track2;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VideoTrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class constructs {@link Composition} based on the result of the curation.
 */
public class CompositionBuilder
{
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter filter;

    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter)
    {
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * Limits the transition duration of each segment to 40% of the segment duration.
     * A blend transition is also limited by the value allowed for the previous segment.
     * @param segmentInstructions The segment instructions to update.
     */
    private void clampSegmentDurations(List<SegmentInstruction> segmentInstructions)
    {
        // Starts unbounded so the first blend is limited only by its own 40% share; each branch
        // then records the cap the next blend must also respect.
        long lastXBlend = Integer.MAX_VALUE;
        for (SegmentInstruction segmentInstruction : segmentInstructions)
        {
            int transition = segmentInstruction.getTransitionType();
            if (transition == 2)
            {
                // Fade in: apply the transition percentage
                long transitionDuration = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                if (segmentInstruction.getTransitionDuration() > transitionDuration)
                    segmentInstruction.setTransitionDuration(transitionDuration);
                // Example: a 5000 ms fade-in segment caps at 2000 ms, and a following blend may
                // take at most 2000 ms.
                lastXBlend = transitionDuration;
            }
            else if (transition == 1)
            {
                // Blend: apply the transition percentage
                long transitionDuration = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                transitionDuration = Math.min(transitionDuration, lastXBlend);
                if (segmentInstruction.getTransitionDuration() > transitionDuration)
                    segmentInstruction.setTransitionDuration(transitionDuration);
                // Records this segment's own 40% share, not the possibly reduced blend length, as
                // the cap for the next blend.
                lastXBlend = (long)(segmentInstruction.getSegment().getDuration() * 0.4);
            }
            else if (transition == 3)
            {
                // Fade out: apply the transition percentage
                long transitionDuration = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                if (segmentInstruction.getTransitionDuration() > transitionDuration)
                    segmentInstruction.setTransitionDuration(transitionDuration);
                // A blend directly after a fade-out is capped at zero length.
                lastXBlend = 0;
            }
            else if (transition == 0)
            {
                lastXBlend = (long)(segmentInstruction.getSegment().getDuration() * 0.4);
            }
        }
    }

    /**
     * Builds a {@link Composition} based on the curator output and audio parameters.
     * @param videoSegmentInstructions List of video segment instructions.
     * @param photoSegmentInstructions List of photo segment instructions.
     * @param minimumDuration The minimum duration for the resulting composition.
     * @param songInfo Song information
     * @param assetType The type of the audio asset.
     * @param activity The activity used to read the audio.
     */
    public Composition build(List<SegmentInstruction> videoSegmentInstructions, List<SegmentInstruction> photoSegmentInstructions,
                             long minimumDuration, Segment songInfo, Theme.AudioAssetType assetType,
                             Activity activity)
    {
        // Only the video instructions are clamped; the photo list is not used by this method.
        clampSegmentDurations(videoSegmentInstructions);

        Track2 evenTrack = new VisualTrack(0);  // Track 0
        Track2 oddTrack = new VisualTrack(1);   // Track 1
        List<TransitionSection> transitionSections = new ArrayList<>();
        // Consecutive segments alternate between track 0 and track 1 so that a blend can overlap
        // the previous segment on the other track.
        boolean useOddTrack = false;
        long compositionPosition = 0;

        PhotoAnimation animation = new PhotoAnimation(profile.getWidth(), profile.getHeight());

        for (int i = 0; i < videoSegmentInstructions.size(); i++)
        {
            // Triggers once the position reaches minimumDuration - 3000 ms; e.g. with 30000 ms
            // this is 27000 ms. The loop then resumes at the last index, so the last segment is
            // always placed.
            if (minimumDuration > 0 && compositionPosition >= minimumDuration - 4000 + 1000)
            {
                // Once close to the requested duration, jump to the last segment.
                i = videoSegmentInstructions.size() - 1;
            }

            SegmentInstruction segmentInstruction = videoSegmentInstructions.get(i);

            // Pulling the start back by the transition duration makes this segment overlap the
            // tail of the previous one for the whole transition.
            if (segmentInstruction.getTransitionType() == 1 ||
                segmentInstruction.getTransitionType() == 3)
            {
                // Blend and fade out transitions start before the end of the previous segment.
                compositionPosition -= segmentInstruction.getTransitionDuration();
            }

            VisualTrackSection visualTrackSection = createVisualSection(segmentInstruction, compositionPosition);
            if (i == 0)
            {
                // The first section
                visualTrackSection.setMuted(true);
            }
            if (i == videoSegmentInstructions.size() - 1)
            {
                // The last section
                visualTrackSection.setHighlighted(true);
            }

            if (visualTrackSection instanceof PhotoTrackSection)
            {
                PhotoTrackSection photoTrackSection = (PhotoTrackSection) visualTrackSection;
                // Photos at the first and last positions stay still; every other photo takes the
                // next type from the shared PhotoAnimation sequence.
                if (i == 0 || i == videoSegmentInstructions.size() - 1)
                {
                    // This is the first or last photo segment. Assign the None animation
                    photoTrackSection.setAnimationType(PhotoAnimation.PhotoAnimationType.None);
                }
                else
                {
                    photoTrackSection.setAnimationType(animation.chooseAnimation(photoTrackSection));
                }
            }

            if (!useOddTrack)
                evenTrack.addSection(visualTrackSection);
            else
                oddTrack.addSection(visualTrackSection);

            // Transitions are built with the position after any pullback, so they start exactly
            // where this visual section starts.
            List<TransitionSection> sections = createTransitions(
                segmentInstruction, compositionPosition, useOddTrack ? 1 : 0);
            transitionSections.addAll(sections);

            // Advance to the end of this segment.
            compositionPosition += segmentInstruction.getSegment().getDuration();
            useOddTrack = !useOddTrack;
        }

        // Link sections on the transition track to avoid any issues with overlapping
        // transitions. The list is walked backwards so each section is ended where the
        // following one starts.
        linkTransitions(transitionSections);

        TransitionTrack transitionTrack = new TransitionTrack();
        transitionTrack.addSections(transitionSections);

        boolean useNarration = (assetType == Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        URL audioUrl = songInfo.getUrl();

        // AudioTrack
        AudioTrack.AudioTrackType audioTrackType = useNarration ?
                AudioTrack.AudioTrackType.Narration :
                AudioTrack.AudioTrackType.RegularAudio;
        AudioTrack audioTrack = new AudioTrack(audioTrackType);
        AudioTrackSection audioTrackSection = new AudioTrackSection(
                audioUrl, (int) songInfo.getSourceStartTime(), -1,
                0, -1,
                useNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                useNarration ? 0 : 5000);

        // Returns the length of the audio, or a negative value if it could not be read.
        int audioDuration = AudioExtractor.getSourceLength(audioTrackSection, activity);
        // A negative duration means the audio could not be read; the fallback below then uses a
        // single section.
        if (audioDuration > 0)
        {
            if (!useNarration)
            {
                // Loop the audio
                int time = 0;
                // Music is tiled in audioDuration steps until the composition end; e.g. 60000 ms
                // audio over 150000 ms gives sections at 0, 60001 and 120001, the last cut at
                // 150000.
                int finish = (int) compositionPosition;
                while (time < finish)
                {
                    // Sections after the first start 1 ms after the previous boundary, so no two
                    // sections share a start.
                    int offset = time > 0 ? time + 1 : time;
                    int end = (time + audioDuration > compositionPosition) ? finish : time + audioDuration;
                    audioTrack.addSection(new AudioTrackSection(audioUrl, (int) songInfo.getSourceStartTime(),
                            audioDuration, offset, end, AudioTrackSection.AudioEffect.Xdown, 5000));

                    time += audioDuration;
                }
            }
            else
            {
                // Don't loop narration
                audioTrackSection = new AudioTrackSection(audioUrl, (int) songInfo.getSourceStartTime(),
                        audioDuration, 0, audioDuration,
                        AudioTrackSection.AudioEffect.None, 0);
                audioTrack.addSection(audioTrackSection);
            }
        }
        else
        {
            // The audio length is unknown. Add a single section covering the whole composition.
            try
            {
                // Any failure while building the fallback section is only logged, which leaves the
                // audio track empty.
                audioTrackSection = new AudioTrackSection(audioUrl, (int) songInfo.getSourceStartTime(), (int) compositionPosition,
                        useNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                        useNarration ? 0 : 5000);
                audioTrack.addSection(audioTrackSection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        List videoTracks = new ArrayList<>();
        videoTracks.add(evenTrack);
        videoTracks.add(oddTrack);
        Composition composition = new Composition(profile, filter, transitionTrack, videoTracks, audioTrack);
        // The set duration is the requested minimum, not the computed end position
        // compositionPosition.
        composition.truncate((int) minimumDuration);
        return composition;
    }

    /**
     * Creates the appropriate {@link VisualTrackSection} based on the segment type.
     * @param segmentInstruction The segment.
     * @param compositionPosition The composition position where this section starts, in milliseconds.
     */
    private VisualTrackSection createVisualSection(SegmentInstruction segmentInstruction, long compositionPosition)
    {
        VisualTrackSection visualTrackSection = null;
        Segment segment = segmentInstruction.getSegment();
        int mediaType = segment.getMediaType();

        // Media type 0 is video and 1 is photo; any other type returns null, which the caller
        // dereferences straight away.
        if (mediaType == 0)
        {
            // Video
            URL videoUrl = segment.getUrl();
            float rotation = segment.getRotation();
            // The source range comes from the segment's source start and source duration, while
            // the destination range uses the segment's output duration.
            int sourceStart = (int) (segment.getCachedStartTime());
            int sourceEnd = (int) (sourceStart + segment.getSourceDuration());
            int destStart = (int) compositionPosition;
            int destEnd = (int) (compositionPosition + segment.getDuration());
            int videoWidth = segment.getWidth();
            int videoHeight = segment.getHeight();

            visualTrackSection = new VideoTrackSection(videoUrl, "video", sourceStart, sourceEnd, destStart, destEnd, videoWidth, videoHeight);
            visualTrackSection.setRotation((int) rotation);
        }
        else if (mediaType == 1)
        {
            // Photo
            float rotation = segment.getRotation();
            int destStart = (int) compositionPosition;
            int destEnd = (int) (compositionPosition + segment.getDuration());
            int photoWidth = segment.getWidth();
            int photoHeight = segment.getHeight();

            visualTrackSection = new PhotoTrackSection(segment.getUrl(), "image",
                    destStart, destEnd, photoWidth, photoHeight);
            visualTrackSection.setRotation((int) rotation);
        }

        return visualTrackSection;
    }

    /**
     * Creates the {@link TransitionSection}s required for the given segment.
     * @param segmentInstruction The segment to process.
     * @param compositionPosition The segment's position in the RealTimes movie.
     * @param trackIndex The index of the track holding the segment.
     */
    private List<TransitionSection> createTransitions(SegmentInstruction segmentInstruction, long compositionPosition, int trackIndex)
    {
        List<TransitionSection> transitionSections = new ArrayList<>();
        int transitionType = segmentInstruction.getTransitionType();
        long currentPosition = compositionPosition;
        if (transitionType == 2)
        {
            TransitionSection fadeIn = new TransitionSection(
                    RealTimesTransition.ALPHA_FADE_IN,
                    (int) currentPosition,
                    (int) (currentPosition + segmentInstruction.getTransitionDuration()),
                    trackIndex
            );
            transitionSections.add(fadeIn);
            currentPosition += segmentInstruction.getTransitionDuration();
        }
        else if (transitionType == 1 || transitionType == 3)
        {
            // Blend from the other track into the current one.
            TransitionSection blend = new TransitionSection(
                    RealTimesTransition.BLEND,
                    (int) currentPosition,
                    (int) (currentPosition + segmentInstruction.getTransitionDuration()),
                    trackIndex == 0 ? 1 : 0, trackIndex
            );
            transitionSections.add(blend);
            currentPosition += segmentInstruction.getTransitionDuration();
        }

        // A fade out segment also leaves room for the fade out at its end.
        int passThroughFactor = transitionType == 3 ? 2 : 1;
        // The end expression multiplies the whole computed end by passThroughFactor;
        // linkTransitions later overwrites the end of every section except the last.
        TransitionSection passThrough = new TransitionSection(
                RealTimesTransition.PASS_THROUGH,
                (int) currentPosition,
                (int) (segmentInstruction.getSegment().getDuration() + currentPosition - segmentInstruction.getTransitionDuration()) * passThroughFactor,
                trackIndex
        );
        transitionSections.add(passThrough);
        // For a fade-out, the transition duration is subtracted twice (once for the leading blend,
        // once for the trailing fade), so the fade-out ends at the segment end.
        currentPosition += segmentInstruction.getSegment().getDuration() - (segmentInstruction.getTransitionDuration() * passThroughFactor);

        if (transitionType == 3)
        {
            // Fade out at the end of the segment.
            TransitionSection fadeOut = new TransitionSection(
                    RealTimesTransition.ALPHA_FADE_OUT,
                    (int) currentPosition,
                    (int) (currentPosition + segmentInstruction.getTransitionDuration()),
                    trackIndex
            );
            transitionSections.add(fadeOut);
        }
        return transitionSections;
    }

    /**
     * Ends each transition section where the following one starts.
     * @param transitionSections The current list of transitions to process, created linearly in chronological order.
     */
    private void linkTransitions(List<TransitionSection> transitionSections)
    {
        // Iterate the transitions backwards, keeping the start of the following section.
        int nextStart = -1;
        for (int i = transitionSections.size() - 1; i >= 0; i--)
        {
            TrackSection currentSection = transitionSections.get(i);

            // The start must be positive, so a following section that starts at 0 does not get
            // linked. The last section keeps the end it was created with.
            if (nextStart > 0)
            {
                // This is not the last transition. Link it to the following one
                currentSection.setTargetEnd(nextStart);
                // The source end is set to the same value as the end.
                currentSection.setSourceEnd(nextStart);
            }

            nextStart = currentSection.getTargetStart();
        }
    }
}
