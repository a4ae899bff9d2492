package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

/**
 * A data structure used for storing media-items in four categories.
 */
public class ClassifiedItems {

	/**
	 * Only read through firstIterator, so callers can walk and remove from it but not replace it.
	 */
	private List<MediaItem> first;
	private List<MediaItem> second;
	private List<MediaItem> third;
	private List<MediaItem> fourth;

	/**
	 * The lists are stored as given, so changes made through the getters reach the caller's lists.
	 */
	public ClassifiedItems(List<MediaItem> first, List<MediaItem> second, List<MediaItem> third, List<MediaItem> fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public Iterator<MediaItem> firstIterator() {
		return first.iterator();
	}

	public List<MediaItem> getSecond() {
		return second;
	}

	public List<MediaItem> getThird() {
		return third;
	}

	public List<MediaItem> getFourth() {
		return fourth;
	}

}
