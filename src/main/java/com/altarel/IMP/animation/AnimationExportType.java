package com.altarel.IMP.animation;

/**
 * The file an animation is saved as.
 */
public enum AnimationExportType
{
    GIF,
    VIDEO
}
