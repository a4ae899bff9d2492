package com.altarel.realtimes;

/**
 * The application's own action for a story, registered with
 * {@link RealTimesSDK#initStoryCustomAction(StoryCustomAction)} and held by
 * {@link app.curation.CustomActionHolder}.
 */
public interface StoryCustomAction {
}
