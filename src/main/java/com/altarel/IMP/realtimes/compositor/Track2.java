package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections are kept in insertion order; duration is the largest target end seen.
 */
public abstract class Track2 {
	private List<TrackSection> sections;
	private int duration;
	
	
	protected Track2() {
		sections = new ArrayList<TrackSection>();
	}
	
	public void addSection(TrackSection section) {
		for (TrackSection existingSection : sections) {
			// Rejects sections that start or end inside an existing one, but a new one that fully
			// covers an existing one is not caught.
			if((section.getTargetStart() >= existingSection.getTargetStart() && section.getTargetStart() < existingSection.getTargetEnd()) || 
					(section.getTargetEnd() > existingSection.getTargetStart() && section.getTargetEnd() <= existingSection.getTargetEnd())) {
				RuntimeException exception = new RuntimeException("Cannot add track section which intersects with already existing track section!");
				throw exception;
			}
		}
		this.sections.add(section);
		if(this.duration < section.getTargetEnd()) {
			this.duration = section.getTargetEnd();
		}
	}
	
	public int getDuration() {
		return duration;
	}

	public TrackSection getSectionAt(long offset) {
		for (TrackSection section : sections) {
			// Ends are inclusive, so at a shared boundary the section added first wins.
			if(section.getTargetStart() <= offset && section.getTargetEnd() >= offset) {
				return section;
			}
		}
		return null;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TrackSection section : this.getSections()) {
			sb.append(section.toString() + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * Returns the latest start or end at or before time, or -1 if none.
	 */
	public int getLatestEndAtOrBefore(long time) {
		int latestEnd = -1;
		for (TrackSection section : sections) {
			if(section.getTargetStart() <= time && section.getTargetStart() > latestEnd) {
				latestEnd = section.getTargetStart();
			}
			if(section.getTargetEnd() <= time && section.getTargetEnd() > latestEnd) {
				latestEnd = section.getTargetEnd();
			}
		}
		return latestEnd;
	}

	public void addSections(List<? extends TrackSection> vtsList) {
		for (TrackSection vts : vtsList) {
			this.addSection(vts);
		}
	}

	public List<TrackSection> getSections() {
		return sections;
	}

	/**
	 * Overrides the duration worked out by addSection.
	 */
	public void setDuration(int i_duration) {
		this.duration = i_duration;
	}

	/**
	 * This function returns next change of the track (start or end of a section) at or after the given time.
	 * If no such time exists, max int will be returned (Integer.MAX_VALUE)
	 * For instance
	 * i_time = 700
	 * Sections = <(600,1200),(800,1000),(2000,2200)>
	 * Result: 800
	 *
	 * @param i_time Timestamp
	 * @return The next section start or end, or Integer.MAX_VALUE if no section start or end exists at or after the given timestamp
	 */
	public int getNextStartAtOrAfter(long i_time) {
		int nextStart = Integer.MAX_VALUE;
		for (TrackSection section : sections) {
			if(section.getTargetStart() >= i_time && section.getTargetStart() < nextStart) {
				nextStart = section.getTargetStart();
			}
			if(section.getTargetEnd() >= i_time && section.getTargetEnd() < nextStart) {
				nextStart = section.getTargetEnd();
			}
		}

		return nextStart;
	}
}
