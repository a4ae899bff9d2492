/*
 * Collects media items that share the start date's day, week or month in other years and groups
 * each year's matches into a flashback story. Items are read in provider order through a buffered
 * cursor. Consecutive matching items with the same year offset share a story, and a non-matching
 * item ends the run. Each finished story is titled by StoryTitles.finalizeStory and added to the
 * returned list. It is also passed to the builder's StoryConsumer when one is set.
 */
package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * @hide
 *
 * Partitions MediaItems into period buckets - day, week or month.
 */
class FlashbackStoryCreator {
    List<Story> createFlashbackStories(Date startDate, StoryBuilder storyBuilder, FlashbackPeriodType periodType, Context context) {

        List<Story> stories = new ArrayList<Story>();

        // Each finished story is dispatched to the StoryConsumer
        StoryConsumer storyConsumer = storyBuilder.getStoryConsumer();

        BufferedMediaItemProvider mediaCursor = new BufferedMediaItemProvider(storyBuilder.getMediaItemProvider());
        // moveToFirst returns false for an empty provider; the loop is then skipped and an empty
        // list is returned.
        boolean cursorIsValid = mediaCursor.moveToFirst();

        // The predicate is chosen once and holds no state, so every item is tested against the
        // same start date with the same rule.
        PeriodPredicate periodPredicate = PeriodPredicateFactory.periodPredicateFor(periodType);

        Story currentStory = null;

        // One Calendar is fixed on the start year; the other is reset for each matching item to
        // read its year.
        Calendar calendar = Calendar.getInstance();
        Calendar itemCalendar = Calendar.getInstance();

        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        // -1 marks that no year offset belongs to the open story yet.
        int currentIndex = -1;

        while (cursorIsValid) {
            MediaItem mediaItem = mediaCursor.getMediaItem();
            // Null items and items without a creation date are skipped without ending the current
            // run.
            if (mediaItem == null) {
                cursorIsValid = mediaCursor.moveToNext();
                continue;
            }

            Date date = mediaItem.getCreationDate();
            if (date == null) {
                cursorIsValid = mediaCursor.moveToNext();
                continue;
            }

            // A matching item whose year offset equals the open story's joins it. A different
            // offset finalizes and dispatches the open story, then opens a new one for the item's
            // year.
            if (periodPredicate.matches(startDate, mediaItem)) {
                if (currentStory != null) {
                    itemCalendar.setTime(mediaItem.getCreationDate());
                    int itemYear = itemCalendar.get(Calendar.YEAR);
                    // The offset is a plain difference of calendar years: a start year minus an
                    // item year two years older gives 2, which the new period records as its
                    // distance from the start.
                    int index = startYear - itemYear;
                    if (currentIndex == index) {
                        currentStory.addMediaItem(mediaItem);
                    } else {
                        if (currentStory.getCount() >= 1) {
                            StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
                            stories.add(currentStory);
                            if (storyConsumer != null) {
                                storyConsumer.onStoryCreated(storyBuilder, currentStory);
                            }
                            currentStory = createPeriod(mediaItem, periodType, index);
                            currentIndex = index;
                        }
                    }
                } else {
                    itemCalendar.setTime(mediaItem.getCreationDate());
                    int itemYear = itemCalendar.get(Calendar.YEAR);
                    int index = startYear - itemYear;
                    currentStory = createPeriod(mediaItem, periodType, index);
                    currentIndex = index;
                }
            } else {
                // Period ended: dispatch the story if it holds more than one item
                if (currentStory != null && currentStory.getCount() > 1) {
                    StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
                    stories.add(currentStory);
                    if (storyConsumer != null) {
                        storyConsumer.onStoryCreated(storyBuilder, currentStory);
                    }
                    currentStory = null;
                }
                // Clearing the offset after a non-matching item means the next matching item is
                // compared against -1 instead of the old run's year.
                currentIndex = -1;
            }
            cursorIsValid = mediaCursor.moveToNext();
        }

        if (currentStory != null && currentStory.getCount() >= 1) {
            // The trailing story gets finalizeStory like the stories dispatched inside the loop.
            StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
            stories.add(currentStory);
            if (storyConsumer != null) {
                storyConsumer.onStoryCreated(storyBuilder, currentStory);
            }
        }

        return stories;
    }

    /**
     * Every period is created holding the item that opened it, so each story built here has at
     * least one item.
     */
    private FlashbackPeriodInTime createPeriod(MediaItem mediaItem, FlashbackPeriodType periodType, int yearsFromStartDate) {
        FlashbackPeriodInTime period = new FlashbackPeriodInTime(periodType, yearsFromStartDate);
        period.addMediaItem(mediaItem);
        return period;
    }
}
