package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.tracking.CountedEvent;
import com.altarel.util.RtLogger;

import java.util.Date;
import java.util.List;

/**
 * The {@code StoryBuilder} class is the main API for creating stories.
 * <p>
 * Clients configure an instance of {@code StoryBuilder} as desired, provide a {@code MediaItemProvider}
 * and a {@code StoryConsumer} and then call the {@code createStories} method.
 */
public class StoryBuilder {


  public static final int DEFAULT_MIN_ITEMS_PER_STORY = 5;

  private float granulationFactor;
  private boolean useHomeLocation;
  private Location homeLocation;

  private int minMediaItemsPerStory;
  private int maxMediaItemsPerStory;
  private MediaItemProvider mediaItemProvider;
  private StoryConsumer storyConsumer;
  private Context context;

  private static final String TAG_STORY_TIMING = "RTSDK-StoryCreation";
  
  /**
   * @param context - Context for any internal SDK service calls 
   */
  public StoryBuilder(Context context) {
    // The key is validated after the context is stored, so an invalid key fails construction
    // before any defaults are set.
    this.context = context;
    RealTimesSDK.validateKey();
    useHomeLocation = true;
    // A granulation factor of -1 is the value used until setGranulationFactor is called.
    granulationFactor = -1;
    minMediaItemsPerStory = DEFAULT_MIN_ITEMS_PER_STORY;
    maxMediaItemsPerStory = 300;
  }

  Context getContext() {
    return context;
  }

  /**
   * Runs the story creation process and returns after all stories are created.
   * The story consumer is notified when creation starts and completes.
   */
  public void createStories() {
    // Checked here rather than in the setters, so min and max can be set in either order; equal
    // values pass.
    if (maxMediaItemsPerStory < minMediaItemsPerStory) {
      throw new IllegalStateException("MaxMediaItemsPerStory has to be larger than MinMediaItemsPerStory");
    }

    if (storyConsumer == null) {
      throw new IllegalStateException("StoryConsumer not set");
    }

    if (mediaItemProvider == null) {
      throw new IllegalStateException("ItemProvider not set");
    }

    // Notification failures are only printed, so a faulty consumer cannot stop story creation from
    // running.
    try {
      RealTimesSDK.dispatchEvent(new CountedEvent(CountedEvent.CountedEventType.CREATE_STORIES_CALLS_COUNT));
      storyConsumer.onStoryCreationStarted(this);
    } catch (Exception e) {
      // protect application's notification implementation by swallowing exceptions to prevent story creation failure
      e.printStackTrace();
    }

    // Any failure in creation goes to the consumer's onException, and completion is still reported
    // below, so a consumer always sees started and completed.
    try {
      StoryCreator storyCreator = StoryCreatorFactory.createStoryCreator(this);
      List<Story> createdStories = storyCreator.createStories(this);
      CountedEvent countedEvent = new CountedEvent(CountedEvent.CountedEventType.TOTAL_STORIES_COUNT);
      countedEvent.setCount(createdStories.size());
      RealTimesSDK.dispatchEvent(countedEvent);
    } catch (Exception e) {
      RtLogger.errorWithThrowable(TAG_STORY_TIMING, "RT Story creation was aborted.", e);

      // Unlike the notifications, an exception thrown by onException itself is not caught and
      // leaves the method without calling onStoryCreationCompleted.
      storyConsumer.onException(e);
    }

    try {
      storyConsumer.onStoryCreationCompleted(this);
    } catch (Exception e) {
      // protect application's notification implementation by swallowing exceptions to prevent story creation failure
      RtLogger.errorWithThrowable(TAG_STORY_TIMING, "Story notification completion failed.", e);
    }
  }

  /**
   * Create flashback stories for a given date and particular {@code FlashbackPeriodType}.
   * <p>
   *
   * @param referenceDate Reference date for which the flashback is to be created.
   * @param period        Period of time for which the flashback story is to be created.
   */
  public void createThisPeriodInTimeFlashbacks(Date referenceDate, FlashbackPeriodType period) {

    // Unlike createStories, this path does not compare the min and max item counts.
    if (storyConsumer == null) {
      throw new IllegalStateException("StoryConsumer not set");
    }

    if (mediaItemProvider == null) {
      throw new IllegalStateException("ItemProvider not set");
    }

    try {
      RealTimesSDK.dispatchEvent(new CountedEvent(CountedEvent.CountedEventType.CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT));
      storyConsumer.onStoryCreationStarted(this);
    } catch (Exception e) {
      // protect application's notification implementation by swallowing exceptions to prevent story creation failure
      e.printStackTrace();
    }

    try {
      FlashbackStoryCreator flashbackStoryCreator = new FlashbackStoryCreator();
      List<Story> flashbacks = flashbackStoryCreator.createFlashbackStories(referenceDate, this, period, context);
      CountedEvent countedEvent = new CountedEvent(CountedEvent.CountedEventType.TOTAL_FLASHBACKS_IN_TIME_COUNT);
      countedEvent.setCount(flashbacks.size());
      RealTimesSDK.dispatchEvent(countedEvent);

    } catch (Exception e) {
      // Exceptions from the consumer's onException propagate, and the completion notification is
      // then skipped.
      storyConsumer.onException(e);
    }
    try {
      storyConsumer.onStoryCreationCompleted(this);
    } catch (Exception e) {
      // protect application's notification implementation by swallowing exceptions to prevent story creation failure
    }
  }

  public boolean doesUseHomeLocation() {
    return useHomeLocation;
  }

  public float getGranulationFactor() {
    return granulationFactor;
  }

  public Location getHomeLocation() {
    return homeLocation;
  }

  public int getMaxMediaItemsPerStory() {
    return maxMediaItemsPerStory;
  }

  public MediaItemProvider getMediaItemProvider() {
    return mediaItemProvider;
  }

  public int getMinMediaItemsPerStory() {
    return minMediaItemsPerStory;
  }

  public StoryConsumer getStoryConsumer() {
    return storyConsumer;
  }

  public void setGranulationFactor(float granulationFactor) {
    this.granulationFactor = granulationFactor;
  }

  public void setHomeLocation(Location homeLocation) {
    this.homeLocation = homeLocation;
  }

  public void setMaxMediaItemsPerStory(int nItemsPerStory) {
    // Zero is rejected as well as negative counts, so both limits stay at least 1.
    if (nItemsPerStory <= 0)
      throw new IllegalArgumentException("Nitems can not be negative");
    this.maxMediaItemsPerStory = nItemsPerStory;
  }

  public void setMediaItemProvider(MediaItemProvider mediaItemProvider) {
    this.mediaItemProvider = mediaItemProvider;
  }

  public void setMinMediaItemsPerStory(int nItemsPerStory) {
    if (nItemsPerStory <= 0)
      throw new IllegalArgumentException("Nitems can not be negative");
    this.minMediaItemsPerStory = nItemsPerStory;
  }

  public void setStoryConsumer(StoryConsumer storyConsumer) {
    this.storyConsumer = storyConsumer;
  }

  public void setUseHomeLocation(boolean useHomeLocation) {
    this.useHomeLocation = useHomeLocation;
  }
}
