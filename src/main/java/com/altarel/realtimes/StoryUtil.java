package com.altarel.realtimes;

import android.content.Intent;
import android.os.Bundle;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;

/**
 * Util wrapper class for shared story videos.
 */
public class StoryUtil {

  /**
   * @param storyIntent Intent that RealTimes wants to share
   * @return RealTimes Media Item for share video
   */
  public static MediaItem getSharedStoryVideo(Intent storyIntent) {
    MediaItem sharedVideoItem = null;
    // Only ACTION_SEND intents are examined; the bundle and the list inside it both use the key
    // "SharedStory".
    if (Intent.ACTION_SEND.equals(storyIntent.getAction())) {
      Bundle extras = storyIntent.getBundleExtra("SharedStory");
      if (extras != null) {
        ArrayList<MediaItemProxy> shareObjects = (ArrayList<MediaItemProxy>) extras.getSerializable("SharedStory");
        // Only the first item is used; an empty or missing list gives null.
        if (shareObjects != null && shareObjects.size() > 0) {
          MediaItemProxy shareObject = shareObjects.get(0);
          sharedVideoItem = MediaItem.fromProxy(shareObject);
        }
      }
    }

    return sharedVideoItem;
  }
}
