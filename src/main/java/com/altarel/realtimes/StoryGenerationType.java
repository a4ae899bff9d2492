package com.altarel.realtimes;

/**
 * How a story was generated: from location and quality alone, or enhanced with photo tags.
 * Stored stories carry the generation type by its ordinal, so the order must not change.
 */
public enum StoryGenerationType {
    STANDARD,
    ENHANCED
}
