/*
 * Span of a transition between track indices. Source and target ranges are both start..end, and it
 * carries the transition, a primary and a secondary track index, and an index number.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

public class TransitionSection extends TrackSection {
	private RealTimesTransition transition;
	private int primaryTrack;
	private int secondaryTrack;
	private int index;
	
	/**
	 * A secondary track of -1 means there is none.
	 */
	public TransitionSection(RealTimesTransition transition, int start, int end, int primaryTrack) {
		this(transition, start, end, primaryTrack,-1);
	}

	/**
	 * Replaces the transition and its index together.
	 */
	public void setTransition(RealTimesTransition transition, int index) {
		this.transition = transition;
        this.index = index;
    }

	public int getPrimaryTrack() {
		return primaryTrack;
	}

	public RealTimesTransition getTransition() {
		return transition;
	}

    public int getIndex() {
        return index;
    }

	public String toString() {
		// Prints the source range, which equals the target range from construction.
		return "Start: " + sourceStart + " End: " + sourceEnd + " TransitionEffect: " + transition + " Primary: " + primaryTrack + " Secondary: " + secondaryTrack;
	}

	public TransitionSection(RealTimesTransition transition, int start, int end, int primaryTrack, int secondaryTrack) {
		// The index defaults to 0.
		this(transition,start,end,primaryTrack,secondaryTrack,0);
	}
	
	public TransitionSection(RealTimesTransition transition, int start, int end, int primaryTrack, int secondaryTrack, int transtionIndex) {
		super(start, end, start, end);
        this.transition = transition;
        this.index = transtionIndex;
        this.primaryTrack = primaryTrack;
        this.secondaryTrack = secondaryTrack;
        // Primary must be 0 or 1 and secondary -1, 0 or 1, and the two must differ: (0,-1) and
        // (1,0) pass, while (1,1) and (2,0) throw.
        if(primaryTrack == secondaryTrack || primaryTrack < 0 || secondaryTrack < -1 || primaryTrack > 1 || secondaryTrack > 1) {
            throw new RuntimeException("Error generating transition effect! Primary or Secondary TrackIndex is out of bounds!");
        }
	}

}
