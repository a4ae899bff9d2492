/*
 * Static, process-wide holder for one TagsProvider and an ignore-confidence flag. getTagsProvider
 * returns null until registerTagsProvider is called, and each later registration replaces the
 * previous provider.
 */
package com.altarel.IMP.realtimes.aistories;

import com.altarel.realtimes.aistories.TagsProvider;

public class TagsProviderServiceLocator {
  private static TagsProvider tagsProvider = null;
  private static boolean ignoreConfidence = false;

  public static boolean getIgnoreConfidence() {
    return ignoreConfidence;
  }

  public static TagsProvider getTagsProvider() {
    return TagsProviderServiceLocator.tagsProvider;
  }

  public static void registerTagsProvider(TagsProvider provider) {
    tagsProvider = provider;
  }

  public static void setIgnoreConfidence(boolean ignore) {
    ignoreConfidence = ignore;
  }
}
