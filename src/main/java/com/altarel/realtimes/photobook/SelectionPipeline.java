/*
 * Runs a fixed sequence of curation steps over a list of media items: size and aspect check,
 * duplicates, blur, then non-personal content, in that order. select hands the same working copy
 * to each step's buildCollection and gathers the returned batches. It removes nothing itself, so
 * the returned list holds whatever the steps left in that copy.
 */
package com.altarel.realtimes.photobook;

import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import app.curation.BlurryClassifier;
import app.curation.DuplicatesClassifier;
import app.curation.MediaSourceProvider;
import app.curation.NonPersonalClassifier;
import app.curation.SizeAspectClassifier;
import app.curation.StoryBatch;

import java.util.ArrayList;
import java.util.List;

class SelectionPipeline {
  private List<MediaSourceProvider> steps;

  SelectionPipeline(List<MediaSourceProvider> steps) {
    this.steps = steps;
  }

  public static SelectionPipeline createDefault(int globalMinSize, float globalMaxAspectRatio) {
    List<MediaSourceProvider> pipeline = new ArrayList<>();
    pipeline.add(new SizeAspectClassifier(globalMinSize, globalMaxAspectRatio));
    pipeline.add(new DuplicatesClassifier());
    pipeline.add(new BlurryClassifier());
    pipeline.add(new NonPersonalClassifier());
    return new SelectionPipeline(pipeline);
  }

  SelectionResult select(List<MediaItem> input) {
    // Copying keeps the caller's list unaffected by anything the steps do to the working list.
    List<MediaItem> mediaItems = new ArrayList<>(input);

    RtLogger.debug("RT-PhotoBook", "Initial number of items: " + mediaItems.size());

    List<StoryBatch> results = new ArrayList<>(steps.size());

    for (MediaSourceProvider mediaSourceProvider : steps) {
      StoryBatch result = mediaSourceProvider.buildCollection(mediaItems);
      results.add(result);
    }

    RtLogger.debug("RT-PhotoBook", "Selected " + mediaItems.size() + " photos");

    return new SelectionResult(mediaItems, results);
  }
}
