/*
 * Declares a strategy that splits media items into primary, secondary and tertiary lists and
 * returns them in a Partition. The Partition's iterators walk the primary list, the tertiary list,
 * or the secondary list followed by the tertiary one.
 */
package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Iterator;
import java.util.List;

public interface ItemPartitioner {
  Partition partition(final List<MediaItem> items);

  public class Partition {
    private List<MediaItem> primary;
    private List<MediaItem> secondary;
    private List<MediaItem> tertiary;

    /**
     * The three lists are kept by reference, so later changes to them show through every iterator.
     */
    public Partition(final List<MediaItem> primary, final List<MediaItem> secondary, final List<MediaItem> tertiary) {
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
    }

    /**
     * Yields the secondary then the tertiary items; the primary list is not included.
     */
    public Iterator<MediaItem> secondaryAndTertiaryIterator() {
      return new ConcatIterator();
    }

    public Iterator<MediaItem> tertiaryIterator() {
      return this.tertiary.iterator();
    }

    public Iterator<MediaItem> primaryIterator() {
      return this.primary.iterator();
    }

    private class ConcatIterator implements Iterator<MediaItem> {
      private Iterator<MediaItem> primaryIt;
      private Iterator<MediaItem> secondaryIt;

      private ConcatIterator() {
        // primaryIt walks the secondary list and secondaryIt walks the tertiary list.
        this.primaryIt = Partition.this.secondary.iterator();
        this.secondaryIt = Partition.this.tertiary.iterator();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

      @Override
      public MediaItem next() {
        MediaItem result;
        if (this.primaryIt.hasNext()) {
          result = this.primaryIt.next();
        }
        else {
          // With both lists drained, this call throws NoSuchElementException from the tertiary
          // iterator, as the Iterator contract requires.
          result = this.secondaryIt.next();
        }
        return result;
      }

      @Override
      public boolean hasNext() {
        return this.primaryIt.hasNext() || this.secondaryIt.hasNext();
      }
    }
  }
}
