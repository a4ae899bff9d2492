package com.altarel.IMP.realtimes;

import java.io.Serializable;

/***
 * SegmentInstruction
 * 
 * Encapsulated the data required to generate an instruction for merging one segment with another. It holds the optional start segment and the end segment. It also holds
 * the transition data.
 *
 */
public class SegmentInstruction implements Serializable
{
	//
	// class const
	//
	
    private static final long serialVersionUID = 0L;

	//
	// data members
	//

	/** The preceding segment. */
	private Segment mPrecedingSegment;

	/** The following segment. */
	private Segment mSucceedingSegment;

	/** The transition type required between the two segments. */
	private int mTransitionType;

	/** The duration of the transition. */
	private long mDuration;

	//
	// constructors
	//
	
	private SegmentInstruction(int transitionType, long duration, Segment precedingSegment, Segment succeedingSegment)
	{
		mPrecedingSegment = precedingSegment;
		mSucceedingSegment = succeedingSegment;
		mTransitionType = transitionType;
		mDuration = duration;
	}

	//
	// static factory methods
	//
	
	/**
	 * Creates an instruction that cuts to the given segment without a transition (type 0)
	 * @param succeedingSegment	the segment to cut to
	 */
	public static SegmentInstruction cut(Segment succeedingSegment)
	{
		if (succeedingSegment == null)
			throw new IllegalArgumentException();

		// Type codes 0, 1 and 2 are set only by these factories. A cut has duration 0 and no
		// preceding segment.
		return new SegmentInstruction(0, 0, null, succeedingSegment);
	}

	/**
	 * Creates an instruction for merging two segments (type 1)
	 * @param precedingSegment	Starting segment
	 * @param succeedingSegment	Ending segment
	 * @param duration  Duration of the transition
	 */
	public static SegmentInstruction crossFade(Segment precedingSegment, Segment succeedingSegment, long duration)
	{
		// The transition must be positive and fit inside the succeeding segment. For a segment of
		// duration 3000, 3000 is accepted and 3001 throws.
		if (precedingSegment == null || succeedingSegment == null || duration <= 0 || duration > succeedingSegment.getDuration())
			throw new IllegalArgumentException();

		return new SegmentInstruction(1, duration, precedingSegment, succeedingSegment);
	}

	/**
	 * Creates an instruction for fading in (type 2)
	 * @param succeedingSegment	   first segment
	 * @param duration  Duration of the transition
	 */
	public static SegmentInstruction intro(Segment succeedingSegment, long duration)
	{
		// Same range rule as transitionBetween, with no preceding segment.
		if (succeedingSegment == null || duration <= 0 || duration > succeedingSegment.getDuration())
			throw new IllegalArgumentException();

		return new SegmentInstruction(2, duration, null, succeedingSegment);
	}

	//
	// public interface
	//

	/**
	 * Returns the Next Segment
	 * @return a reference to the next segment
	 */
	public Segment getSegment()
	{
		return mSucceedingSegment;
	}

	/**
	 * Returns the transition type.
	 */
	public int getTransitionType()
	{
		return mTransitionType;
	}

	/**
	 * Returns the duration of the instruction
	 * @return -- Returns the duration.
	 */
	public long getTransitionDuration()
	{
		return mDuration;
	}

	/**
	 * @param duration -- Updates the duration of the instruction
	 */
	public void setTransitionDuration(long duration)
	{
		// Skips the factory checks, so 0 < duration <= segment duration holds only if the caller
		// keeps it.
		mDuration = duration;
	}
}
