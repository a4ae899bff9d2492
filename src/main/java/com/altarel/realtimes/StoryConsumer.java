package com.altarel.realtimes;

/**
 * Receives the stories of a {@link StoryBuilder} as they are created.
 */
public interface StoryConsumer {

    void onStoryCreationStarted(StoryBuilder builder);

    void onStoryCreated(StoryBuilder builder, Story story);

    void onStoryCreationCompleted(StoryBuilder builder);

    void onException(Exception e);
}
