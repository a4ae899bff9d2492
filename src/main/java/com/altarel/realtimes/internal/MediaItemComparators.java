/*
 * Provides two shared comparators for sorting media items. One orders by creation date, oldest
 * first. The other orders by a combined curation score, highest first, and puts items without
 * curation info at the end.
 */
package com.altarel.realtimes.internal;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.Comparator;
import java.util.Date;

public class MediaItemComparators
  {
  static public final Comparator<MediaItem> byCreationDate = new Comparator<MediaItem>()
    {
    public int compare(MediaItem a, MediaItem b)
      {
      Date dateA = a.getCreationDate();
      Date dateB = b.getCreationDate();
      // An item without a creation date sorts before a dated item.
      if (dateA == null)
        {
        return dateB == null ? 0 : -1;
        }
      if (dateB == null)
        {
        return 1;
        }
      return dateA.compareTo(dateB);
      }
    };
  
  /**
   * Puts the higher score first by negating Double.compare. An item with null CurationInfo
   * compares as greater than the other, so it sorts after scored items.
   */
  static public final Comparator<MediaItem> byCuration = new Comparator<MediaItem>()
    {
    public int compare(MediaItem a, MediaItem b)
      {
      CurationInfo curationA = a.getCurationInfo();
      CurationInfo curationB = b.getCurationInfo();
      if (curationA == null) return 1;
      if (curationB == null) return -1;
      if (a == b) return 0;
      int ret = Double.compare(curationScore(curationA), curationScore(curationB));
      return -ret;
      }


    // Adds the faces score to the base score, then, when faces exceeds 0.4, adds 1.5 times faces
    // plus 0.3. Example: base 0.5 with faces 0.6 gives 0.5 + 0.6 + 0.9 + 0.3 = 2.3, while base 0.5
    // with faces exactly 0.4 gives only 0.9.
    private double curationScore(CurationInfo curationInfo)
    {
      double score = curationInfo.getScore();
      double faceScore = curationInfo.getFacesScore();
      score += faceScore;

      if(faceScore > 0.4) {
        // Boost items with a strong faces score so they are more likely selected
        float JOIN_FACES_BOOST_VALUE = 1.5f;
        score += faceScore * JOIN_FACES_BOOST_VALUE + 0.3 /* baseline boost */;
      }

      return score;
    }
    };
  }
