package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Opaque model class for keeping story player response information without exposing SDK internal structures
 */
public class StoryPlayerResponse {
  private List<Story> savedStories;
  private List<Story> createdAlbumStories;
  private List<MediaItem> savedStoryVideoItems;

  /* internal package scope constructor that takes the intent returned by the
   * RTSDK player and constructs the player response from it.
   */
  StoryPlayerResponse(Intent data) throws RealTimesException {
    // Each list extra is optional; an absent list stays null and the getters turn it into an empty
    // copy.
    ArrayList<StoryProxy> tentativeSavedStories = (ArrayList<StoryProxy>)data.getSerializableExtra("SavedStories");
    if (tentativeSavedStories != null) {
      savedStories = new ArrayList<>();
      for (StoryProxy storyProxy : tentativeSavedStories) {
        savedStories.add(Story.fromStoryProxy(storyProxy));
      }
    }

    ArrayList<StoryProxy> tentativeCreatedAlbumStories = (ArrayList<StoryProxy>)data.getSerializableExtra("AlbumStories");
    if (tentativeCreatedAlbumStories != null) {
      createdAlbumStories = new ArrayList<>();
      for (StoryProxy storyProxy : tentativeCreatedAlbumStories) {
        createdAlbumStories.add(Story.fromStoryProxy(storyProxy));
      }
    }

    ArrayList<MediaItemProxy> tentativeSavedStoryVideos = (ArrayList<MediaItemProxy>)data.getSerializableExtra("SavedVideos");
    if (tentativeSavedStoryVideos != null) {
      savedStoryVideoItems = new ArrayList<>();
      for (MediaItemProxy mediaItemProxy : tentativeSavedStoryVideos) {
        savedStoryVideoItems.add(MediaItem.fromProxy(mediaItemProxy));
      }
    }
  }

  /**
   *
   * @return list of stories represented by albums created by user in the GUI
   */
  public List<Story> getCreatedAlbumStories() {
    // Callers get a fresh copy, so changing the returned list does not change this response.
    return createdAlbumStories != null ? new ArrayList<Story>(createdAlbumStories) : new ArrayList<Story>(0);
  }

  /**
   *
   * @return list of created stories saved by the user in the GUI
   */
  public List<Story> getSavedStories() {
    return savedStories != null ? new ArrayList<Story>(savedStories) : new ArrayList<Story>(0);
  }

  /**
   *
   * @return list of video items created from saved stories
   */
  public List<MediaItem> getSavedStoryVideoItems() {
    return savedStoryVideoItems != null ? new ArrayList<MediaItem>(savedStoryVideoItems) : new ArrayList<MediaItem>(0);
  }
}
