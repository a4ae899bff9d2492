/*
 * Holds a two-layer visual edit together with its transition track and a narration track, and
 * derives timing and display decisions from them. truncate rescales every track by one ratio so
 * the tracks stay in sync. getTransitionTime and getCutTime inspect the layer 0 and layer 1
 * sections to pick a switch point, and getAutoScaling counts section shapes to choose a scaling
 * mode. recordNarration and revertNarration swap the narration track, keeping the earlier one so
 * it can be restored.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public class Composition {
	private List<VisualTrack> visualTracks;
	private AudioTrack narrationTrack, previousNarration;
	private TransitionTrack compositionTrack;
	private List<AudioTrack> audioTracks;

	private boolean enabled = true;
	private HelixVideoTranscoder.Profile profile;
	private RealTimesFilter filter;
	private static long nextId = 0;
	/**
	 * Each instance takes the next value of a class-wide counter that starts at 0, so ids follow
	 * creation order.
	 */
	private final long id = nextId++;
	
	public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter, TransitionTrack compTrack, List<VisualTrack> visualTracks, AudioTrack narration) {
		this.narrationTrack = narration;
		this.compositionTrack = compTrack;
		this.audioTracks = new ArrayList<AudioTrack>();
		this.visualTracks = visualTracks;
		this.profile = profile;
		this.filter = filter;
	}

	/**
	 * Copies each included visual section of the layer into a crossfaded audio section with the
	 * same source and target range; a layer with none yields null, so getAudioTrack can return
	 * null.
	 */
	private AudioTrack buildAudioTrack(int layer) {
		AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
		VisualTrack visual = visualTracks.get(layer);
		for (TrackSection s: visual.getSections()) {
			VisualTrackSection section = (VisualTrackSection)s;
			if (!isIncluded(section))
				continue;

			AudioTrackSection sec = new AudioTrackSection(section.getUrl(), section.getSourceStart(), section.getSourceEnd(), section.getTargetStart(), section.getTargetEnd(), AudioTrackSection.AudioEffect.Xfaded, 500);
			track.addSection(sec);
		}
		if (track.getSections().size() == 0)
			return null;

		return track;

	}

	public AudioTrack getAudioTrack(int layer) {
		if (layer < 0 || layer > 1)
			return null;

		// Both layers are built together on the first call and cached, even if only one is
		// requested.
		if (audioTracks.size() == 0) {
			audioTracks.add(buildAudioTrack(0));
			audioTracks.add(buildAudioTrack(1));
		}
		return audioTracks.get(layer);
	}

	public VisualTrack getVisualTrack(int layer) {
		for (VisualTrack t: visualTracks) {
			if (t.getLayer() == layer)
				return t;
		}
		return null;
	}

	/**
	 * Returns time * target / factor, multiplied in long so the product can't overflow int before
	 * dividing; for example, 3000 with factor 10000 and target 8000 gives 2400, truncated toward
	 * zero.
	 */
	private int scaleTime(int time, int factor, int target) {
		int mFactor = target;
		long result = (long) time * (long) mFactor / (long) factor;
		return (int) result;
	}


	/**
	 * Shrinks the whole edit to duration by scaling every time point by duration/max. Negative
	 * durations, and edits that already fit, are left as they are.
	 */
	public void truncate(int duration) {
		if (duration < 0)
			return;

		List<TrackSection> comps = compositionTrack.getSections();
		// The composition track must be non-empty, and its last section is taken as the one that
		// ends latest.
		int max = comps.get(comps.size() - 1).getTargetEnd();

		if (max <= duration)
			return;

		//time scale each comp track

		for (TrackSection section: comps) {
			//we need to scale all times based on duration ratio so we maintain the sync.
			section.setSourceStart(scaleTime(section.getSourceStart(), max, duration));
			section.setSourceEnd(scaleTime(section.getSourceEnd(), max, duration));
			section.setTargetStart(scaleTime(section.getTargetStart(), max, duration));
			section.setTargetEnd(scaleTime(section.getTargetEnd(), max, duration));
		}

		compositionTrack.setDuration(duration);

		//time scale each visual track

		for (VisualTrack visual: visualTracks) {
			for (TrackSection visualSection: visual.getSections()) {
				//we need to scale all times based on duration ratio so we maintain the sync.
				visualSection.setTargetStart(scaleTime(visualSection.getTargetStart(), max, duration));
				visualSection.setTargetEnd(scaleTime(visualSection.getTargetEnd(), max, duration));
				// Source end is recomputed from the new target length, so the clip plays at normal
				// speed but shorter; for example, with max 20000 and duration 15000, a target of
				// 4000-8000 becomes 3000-6000 and a source starting at 1000 ends at 4000.
				visualSection.setSourceEnd(visualSection.getSourceStart() + visualSection.getTargetEnd() - visualSection.getTargetStart());
			}
			visual.setDuration(duration);
		}

		//time scale the narration track
		for (TrackSection audio: narrationTrack.getSections()) {
			//we need to scale all times based on duration ratio so we maintain the sync.
			audio.setTargetStart(scaleTime(audio.getTargetStart(), max, duration));
			audio.setTargetEnd(scaleTime(audio.getTargetEnd(), max, duration));
			audio.setSourceEnd(audio.getSourceStart() + audio.getTargetEnd() - audio.getTargetStart());
		}

		narrationTrack.setDuration(duration);
	}

	/**
	 * Uses the last-ending section of each layer and returns -1 unless both exist, neither is
	 * muted and at least one is highlighted. The result is the midpoint between the highlighted
	 * section's start and the other section's end; for example, a highlighted s0 starting at 10000
	 * and an s1 ending at 12000 give 11000.
	 */
	public long getTransitionTime() {
		VisualTrack layer0 = getVisualTrack(0);
		VisualTrack layer1 = getVisualTrack(1);
		
		VisualTrackSection s0 = layer0.getVisualSectionAt(layer0.getLatestEndAtOrBefore(Integer.MAX_VALUE));
		VisualTrackSection s1 = layer1.getVisualSectionAt(layer1.getLatestEndAtOrBefore(Integer.MAX_VALUE));
		if (s0 == null || s1 == null || s0.isMuted() || s1.isMuted()) {
			return -1;
		}
		if (!(s0.isHighlighted() || s1.isHighlighted())) {
			return -1;
		}
		
		if (s0.isHighlighted()) {
			return (s0.getTargetStart() + s1.getTargetEnd()) / 2;
		}
		return (s1.getTargetStart() + s0.getTargetEnd()) / 2;
	}
	
	/**
	 * Returns -1 unless the layer 0 section at time 0 is muted and layer 1 has an effect-free
	 * section starting at or after 0; otherwise returns the midpoint between the first section's
	 * end and the second's start.
	 */
	public long getCutTime() {
		VisualTrack layer0 = getVisualTrack(0);
		VisualTrack layer1 = getVisualTrack(1);
		
		VisualTrackSection s1 = layer0.getVisualSectionAt(0);
		if (!s1.isMuted()) {
			return -1;
		}
		
		VisualTrackSection s2 = layer1.getVisualSectionAt(layer1.getNextStartAtOrAfter(0));
		if (s2 == null || s2.hasEffect()) {
			return -1;
		}
		
		return (s1.getTargetEnd() + s2.getTargetStart()) / 2;
	}

	private boolean isIncluded(VisualTrackSection section) {
		return false;
	}

	public long getId() {
		return id;
	}

	public TransitionTrack getCompositionTrack() {
		return this.compositionTrack;
	}

	/**
	 * Longest visual track duration, or 0 when there are no visual tracks.
	 */
	public int getMaxTrackLength() {
		int duration = 0;
		for (VisualTrack track: visualTracks) {
			if (track.getDuration() > duration)
				duration = track.getDuration();
		}

		return duration;
	}

	public RealTimesFilter getFilter() {
		return this.filter;
	}

	public HelixVideoTranscoder.Profile getProfile() {
		return this.profile;
	}

	/**
	 * Restores the track saved by recordNarration; previousNarration is null if nothing was ever
	 * replaced.
	 */
	public void revertNarration() {
		narrationTrack = previousNarration;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int cnt = 0; cnt < visualTracks.size(); cnt++) {
			builder.append("VisualTrack #" + cnt + "\n");
			builder.append(visualTracks.get(cnt).toString());
		}
		builder.append("CompositionTrack\n");
		builder.append(compositionTrack.toString());
		builder.append("AudioTrack\n");
		builder.append(narrationTrack.toString());
		return builder.toString();
	}

	public EglVisualSurface.AutoScaling getAutoScaling() {
		int landscapeCount = 0;
		int portraitCount = 0;
		int landscapeRatioCount = 0;
		int panoramicCount = 0;

		// Sections with effects are skipped entirely. Scaled sections count as panoramic even when
		// their size is unknown, but only sections with a known size enter totalCount.
		for (TrackSection section: getAllSections()) {
			VisualTrackSection visualSection = (VisualTrackSection)section;
			// Skip if the section has any effects.
			if (visualSection.hasEffect()) {
				continue;
			}

			if (visualSection.isScaled()) {
				++panoramicCount;
			}

			int width = visualSection.getWidth();
			int height = visualSection.getHeight();

			// Skip items that we were unable to get dimensions for.
			if (width < 1 || height < 1) {
				continue;
			}

			if (width > height) {
				++landscapeCount;
				float ratio = (float) width / (float) height;
				// Landscape sections narrower than 1.75:1, such as 4:3 at about 1.33, count as
				// landscape-ratio; 16:9, at about 1.78, does not.
				if (ratio < 1.75f) {
					++landscapeRatioCount;
				}
			}
			else {
				++portraitCount;
			}
		}

		RtLogger.debug("RP-RT-Engine", "Landscape items=" + landscapeCount + " Landscape4:3 items=" + landscapeRatioCount + " Portrait items=" + portraitCount);

		int totalCount = landscapeCount + portraitCount;
		if (totalCount > 0) {
			float totalCountFloat = (float)totalCount;
			// Percentages are truncated; for example, 3 portrait and 1 panoramic out of 10 give 30
			// and 10, which selects aspectFillScreen.
			int portraitPercentage = (int) (portraitCount / totalCountFloat * 100.0f);
			int landscapeRatioPercentage = (int) (landscapeRatioCount / totalCountFloat * 100.0f);
			int panoramicPercentage = (int) (panoramicCount / totalCountFloat * 100.0f);

			RtLogger.debug("RP-RT-Engine", "Percentage of portrait items=" + portraitPercentage);
			RtLogger.debug("RP-RT-Engine", "Percentage of landscape 4:3 items=" + landscapeRatioPercentage);
			RtLogger.debug("RP-RT-Engine", "Percentage of panoramic items=" + panoramicPercentage);

			// Use Aspect Fill when:
			//     portrait >= 25% && panoramic < 25%
			if (portraitPercentage >= 25 && panoramicPercentage < 25) {
				return EglVisualSurface.AutoScaling.aspectFillScreen;
			}

			if (portraitPercentage < 25 && landscapeRatioPercentage < 25) {
				return EglVisualSurface.AutoScaling.none;
			}

			// AF4:3
			return EglVisualSurface.AutoScaling.aspectFill43Box;
		}
		return EglVisualSurface.AutoScaling.none;
	}

	public void recordNarration(URL uri) {
		 // Only a track that isn't itself a recording is saved, so repeated recordings still
		 // revert to the narration that existed before the first one.
		 if (narrationTrack != null && narrationTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration) {
			 previousNarration = narrationTrack;
		 }
		narrationTrack = new AudioTrack(AudioTrack.AudioTrackType.RecordingNarration);
		//we set the source end to -1 since it's unbounded
		narrationTrack.addSection(new AudioTrackSection(uri, 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0));
	}

	public AudioTrack getNarrationTrack() {
		return this.narrationTrack;
	}

	public void setFilter(RealTimesFilter filter) {
		this.filter = filter;
	}


	public void addTransition(RealTimesTransition transition, int time) {
		compositionTrack.assignTransitions(transition, time);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Layer 0 sections come first, then layer 1, in a new list on each call; both layers must
	 * exist.
	 */
	public List<TrackSection> getAllSections() {
		VisualTrack l1 = getVisualTrack(0);
		VisualTrack l2 = getVisualTrack(1);

		List<TrackSection> all = new ArrayList<TrackSection>();
		all.addAll(l1.getSections());
		all.addAll(l2.getSections());
		return all;
	}
}
