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
      Date a1 = a.getCreationDate();
      Date a2 = b.getCreationDate();
      // An item without a creation date sorts before a dated item.
      if (a1 == null)
        {
        return a2 == null ? 0 : -1;
        }
      if (a2 == null)
        {
        return 1;
        }
      return a1.compareTo(a2);
      }
    };
  
  /**
   * Items without curation info sort last; the others sort by descending curation score.
   */
  static public final Comparator<MediaItem> byCuration = new Comparator<MediaItem>()
    {
    public int compare(MediaItem a, MediaItem b)
      {
      CurationInfo a1 = a.getCurationInfo();
      CurationInfo a2 = b.getCurationInfo();
      if (a1 == null) return 1;
      if (a2 == null) return -1;
      if (a == b) return 0;
      int ret = Double.compare(curationScore(a1), curationScore(a2));
      return -ret;
      }


    // Example: score 0.5 and faces 0.6 give 1.1, plus 0.6 * 1.5 + 0.3 = 1.2, for 2.3. A faces
    // score of exactly 0.4 gets no boost.
    private double curationScore(CurationInfo a1)
    {
      double score = a1.getScore();
      double faceScore = a1.getFacesScore();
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
