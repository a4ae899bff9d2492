package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.StoryProxy;

/**
 * Utility class to convert back and forth between the friendlier proxy objects exposed in the Realtimes SDK api
 * and their internal models.
 */
public final class StoryProxies {
    public static Story toStory(StoryProxy proxy) {
        // Converts between the public proxy type and the internal Story.
        return Story.fromStoryProxy(proxy);
    }
    public static StoryProxy toProxy(Story story) {
        return story.toStoryProxy();
    }
}
