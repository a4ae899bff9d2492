package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

/**
 * A data structure used for storing media-items in four categories.
 */
public class ClassifiedItems {

	/**
	 * Only read through selectedIterator, so callers can walk and remove from it but not replace it.
	 */
	private List<MediaItem> selected;
	private List<MediaItem> blurry;
	private List<MediaItem> duplicates;
	private List<MediaItem> nonPersonal;

	/**
	 * The lists are stored as given, so changes made through the getters reach the caller's lists.
	 */
	public ClassifiedItems(List<MediaItem> selected, List<MediaItem> blurry, List<MediaItem> duplicates, List<MediaItem> nonPersonal) {
		this.selected = selected;
		this.blurry = blurry;
		this.duplicates = duplicates;
		this.nonPersonal = nonPersonal;
	}

	public Iterator<MediaItem> selectedIterator() {
		return selected.iterator();
	}

	public List<MediaItem> getBlurry() {
		return blurry;
	}

	public List<MediaItem> getDuplicates() {
		return duplicates;
	}

	public List<MediaItem> getNonPersonal() {
		return nonPersonal;
	}

}
