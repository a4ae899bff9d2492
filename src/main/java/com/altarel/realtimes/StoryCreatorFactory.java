/*
 * Picks the story creator from the builder's granulation factor: zero or above selects granulation
 * grouping, while negative or NaN selects StoryGrouper.
 */
package com.altarel.realtimes;

class StoryCreatorFactory {
    static StoryCreator createStoryCreator(StoryBuilder storyBuilder) {
        StoryCreator storyCreator;
        float granulationFactor = storyBuilder.getGranulationFactor();
        if (granulationFactor >= 0) {
            storyCreator = new GranulationStoryCreator();
        } else {
            storyCreator = new StoryGrouper();
        }
        return storyCreator;
    }
}
