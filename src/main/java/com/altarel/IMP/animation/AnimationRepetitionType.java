package com.altarel.IMP.animation;

/**
 * How the frames of an animation repeat: from first to last again and again, or forth and back.
 */
public enum AnimationRepetitionType
{
    LOOP,
    BOUNCE
}
