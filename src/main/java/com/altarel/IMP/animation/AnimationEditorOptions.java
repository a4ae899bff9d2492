/*
 * Carries the editor's settings from the calling app as a Parcelable. Each field starts with a
 * default: GIF export, 1080 by 720 frames, 5 frames per second, 3 repeats and no save folder.
 * writeToParcel and the Parcel constructor handle the same six values in the same order. The
 * export type travels as its enum ordinal. Of the public methods, only setSaveDir changes a field.
 */
package com.altarel.IMP.animation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/**
 * What the calling app asks of the animation editor: the export type, the size of the frames,
 * the starting speed, how often a video repeats and the folder the result is saved in.
 */
public class AnimationEditorOptions implements Parcelable
{
    public static final int MIN_FRAMERATE = 1;
    public static final int MAX_FRAMERATE = 20;
    static final int DEFAULT_FRAMERATE = 5;

    private AnimationExportType exportType = AnimationExportType.GIF;
    private int animationWidth = 1080;
    private int animationHeight = 720;
    private int defaultFrameRate = DEFAULT_FRAMERATE;
    private int videoRepeatCount = 3;
    private String saveDir;

    public AnimationEditorOptions()
    {
    }

    protected AnimationEditorOptions(Parcel in)
    {
        // The enum is rebuilt from its ordinal, so reordering the constants of AnimationExportType
        // would change what an already written number means.
        exportType = AnimationExportType.values()[in.readInt()];
        animationWidth = in.readInt();
        animationHeight = in.readInt();
        defaultFrameRate = in.readInt();
        videoRepeatCount = in.readInt();
        saveDir = in.readString();
    }

    public static final Creator<AnimationEditorOptions> CREATOR = new Creator<AnimationEditorOptions>()
    {
        @Override
        public AnimationEditorOptions createFromParcel(Parcel in)
        {
            return new AnimationEditorOptions(in);
        }

        @Override
        public AnimationEditorOptions[] newArray(int size)
        {
            return new AnimationEditorOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the Parcel constructor exactly, or every
        // later field would be read into the wrong variable.
        dest.writeInt(exportType.ordinal());
        dest.writeInt(animationWidth);
        dest.writeInt(animationHeight);
        dest.writeInt(defaultFrameRate);
        dest.writeInt(videoRepeatCount);
        dest.writeString(saveDir);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public AnimationExportType getExportType()
    {
        return exportType;
    }

    public Size getAnimationSize()
    {
        // A new Size is built from the two stored ints on every call.
        return new Size(animationWidth, animationHeight);
    }

    public int getDefaultFrameRate()
    {
        return defaultFrameRate;
    }

    public int getVideoRepeatCount()
    {
        return videoRepeatCount;
    }

    public String getSaveDir()
    {
        return saveDir;
    }

    public void setSaveDir(String saveDir)
    {
        this.saveDir = saveDir;
    }
}
