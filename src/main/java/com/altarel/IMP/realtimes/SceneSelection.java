package com.altarel.IMP.realtimes;

import java.io.Serializable;

/**
 * Represents a segment together with its selection state.
 *
 */
public class SceneSelection implements Serializable
{
	//
	// data members
	//

	private static final long serialVersionUID = 1L;

	private Segment mSegment;
	private boolean mSelected;

	//
	// constructor
	//

	public SceneSelection(Segment segment, boolean selected)
	{
		mSegment = segment;
		mSelected = selected;

		// Throws after the fields are set. Both constructors refuse a null segment, so mSegment is
		// never null on a built instance.
		if (segment == null)
			throw new NullPointerException("segment is null");

	}

	/**
	 * Deep copy through the subclass copy constructor. A segment that is neither video nor photo
	 * leaves mSegment null and ends in the NullPointerException below.
	 */
	public SceneSelection(SceneSelection selection)
	{
		// depending on whether the segment is a video or photo segment, copy construct accordingly
		if (selection.getSegment().isVideo())
		{
			mSegment = new VideoSegment((VideoSegment) selection.getSegment());
		}
		else if (selection.getSegment().isPhoto())
		{
			mSegment = new PhotoSegment((PhotoSegment) selection.getSegment());
		}

		mSelected = selection.isSelected();

		if (mSegment == null)
			throw new NullPointerException("segment is null");
	}

	//
	// public interface
	//

	public Segment getSegment()
	{
		return mSegment;
	}

	/**
	 * Returns true if the segment has a valid {@link com.altarel.IMP.medialibrary.MediaItem}
	 *
	 * @return -- Returns true if the segment has media.
	 */
	public boolean hasSegmentMedia()
	{
		if (mSegment == null)
			return false;

		return mSegment.hasMedia();
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	/**
	 * Equality test.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof SceneSelection))
			return false;

		SceneSelection other = (SceneSelection)object;

		return (this.mSegment.equals(other.mSegment) && this.mSelected == other.mSelected);
	}


	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}

	public boolean matches(SceneSelection selection)
	{
		// Looser than equals: segments are compared with Segment.matches (duration, GPID, subclass
		// fields) instead of equals.
		return mSegment.matches(selection.mSegment) && mSelected == selection.mSelected;
	}
}
