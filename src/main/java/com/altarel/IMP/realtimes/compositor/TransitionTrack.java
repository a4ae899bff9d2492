/*
 * Track of TransitionSections. assignTransitions swaps every user-selectable transition for one
 * given transition, with indices cycling 0 to 3. getTransitionEnd gives the time at which the
 * current transition ends.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

public class TransitionTrack extends Track2 {
	
	public void assignTransitions(RealTimesTransition srcTransition, int startTransition) {
		// Indices cycle modulo 4: startTransition 6 gives 2, 3, 0, 1, ... across the selectable
		// sections.
		int currentTranstion = startTransition % 4;
		for (TrackSection section : getSections()) {
			// Throws ClassCastException if a section of another type was added.
			TransitionSection tSection = (TransitionSection)section;
			// Non-selectable sections keep their transition and do not advance the index.
			if (tSection.getTransition().isUserSelectable()) {
				tSection.setTransition(srcTransition,currentTranstion%4);
				++currentTranstion;
			}
		}
	}

	public TransitionSection getTransitionAt( long time) {
		return (TransitionSection)super.getSectionAt( time);
	}

	/**
	 * Returns the end of the transition at the given time, or the next section start when no
	 * transition covers it.
	 */
	public long getTransitionEnd(long time) {
		TransitionSection section = getTransitionAt(time);
		// With no transition covering the time, returns the next section start or end at or after
		// it, or Integer.MAX_VALUE if there is none.
		return (section != null) ? section.getTargetEnd() : getNextStartAtOrAfter(time);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TrackSection section : this.getSections()) {
			sb.append(((TransitionSection)section).toString() + "\n");
		}
		return sb.toString();
	}
	
}
