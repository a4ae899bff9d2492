package com.altarel.realtimes;

import java.util.List;

/**
 * Builds stories from the builder's media items and returns them in creation order.
 */
public interface StoryCreator {

    /**
     * Returns list of Story objects.
     * @param builder Construction parameters
     * @return List of stories
     */
    public List<Story> createStories(StoryBuilder builder);
}
