package com.altarel.IMP.animation;

import android.net.Uri;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of an animation and how they play: the frame size, frames per second, repetition
 * type and, for videos, how many times the sequence repeats.
 */
public class AnimationRequest
{
    private final List<Uri> photoUris;
    private Size animationSize;
    private int frameRate = AnimationEditorOptions.DEFAULT_FRAMERATE;
    private int repeatCount = 1;
    private AnimationRepetitionType repetitionType = AnimationRepetitionType.LOOP;

    public AnimationRequest(List<Uri> photoUris)
    {
        this.photoUris = new ArrayList<>(photoUris);
    }

    public List<Uri> getPhotoUris()
    {
        return photoUris;
    }

    public Size getAnimationSize()
    {
        return animationSize;
    }

    public void setAnimationSize(Size animationSize)
    {
        this.animationSize = animationSize;
    }

    public int getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(int frameRate)
    {
        this.frameRate = frameRate;
    }

    public void setRepeatCount(int repeatCount)
    {
        this.repeatCount = repeatCount;
    }

    public AnimationRepetitionType getRepetitionType()
    {
        return repetitionType;
    }

    public void setRepetitionType(AnimationRepetitionType repetitionType)
    {
        this.repetitionType = repetitionType;
    }

    /**
     * Milliseconds that each frame is shown.
     */
    public int getDuration()
    {
        return 1000 / frameRate;
    }

    /**
     * The frames in playing order. A bounce plays the photos forth and back without showing the
     * turning photos twice. A GIF loops by itself, so it holds one sequence; a video holds the
     * sequence repeatCount times.
     */
    public List<Uri> getFrameUris(AnimationExportType exportType)
    {
        List<Uri> sequence = new ArrayList<>(photoUris);
        if (repetitionType == AnimationRepetitionType.BOUNCE)
        {
            for (int i = photoUris.size() - 2; i > 0; i--)
            {
                sequence.add(photoUris.get(i));
            }
        }

        if (exportType != AnimationExportType.VIDEO)
            return sequence;

        List<Uri> frames = new ArrayList<>(sequence.size() * Math.max(1, repeatCount));
        for (int i = 0; i < Math.max(1, repeatCount); i++)
        {
            frames.addAll(sequence);
        }
        return frames;
    }
}
