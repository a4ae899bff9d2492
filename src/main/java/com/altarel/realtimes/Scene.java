package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SceneProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Scene represents a photo or clip of a media item with its start time and
 * duration, and whether it is selected.
 */
public class Scene implements Serializable
{
    /**
     * Not used by the constructor, which rejects negative times. Only setTiming or a proxy can
     * store it.
     */
    public static final long UNDEFINED_TIME = -1;

    /*
     * Serial version UID: MUST BE REGENERATED WHENEVER THE SERIALIZED FORMAT
     * OF THIS CLASS CHANGES.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serialization goes through SceneProxy in readObject/writeObject, so changes to these fields
     * must be matched in SceneProxy and copyFromProxy.
     */
    private MediaItem mMediaItem;
    private long mStartTime;
    private long mDuration;
    private boolean mIsSelected;

    /**
     * Construct a Scene representation of a given media item and timing.
     *
     * @param mediaItem The media item of the scene.
     * @param startTimeMs The start time of the scene, measured in milliseconds
     * from the beginning time of the parent media item.
     * @param durationMs The scene duration, measured in milliseconds.
     * @throws IllegalArgumentException if startTimeMs or durationMs is negative.
     */
    public Scene(MediaItem mediaItem, long startTimeMs, long durationMs)
    {
        // Only the public constructor checks for negatives. setTiming and copyFromProxy store
        // values unchecked.
        if (startTimeMs < 0 || durationMs < 0)
            throw new IllegalArgumentException("StartTime and Duration have to be non-negative");

        mMediaItem = mediaItem;
        mStartTime = startTimeMs;
        mDuration = durationMs;
    }

    /* Implement Serializable: de-serialization */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        // The stream holds a single SceneProxy and no default fields, so defaultReadObject must
        // not be added here without also adding it in writeObject.
        SceneProxy proxy = (SceneProxy) ois.readObject();
        copyFromProxy(this, proxy);
    }

    /* Implement Serializable: serialization */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(toProxy());
    }

    /**** Package-private methods ****/

    void setTiming(long startTime, long duration)
    {
        // Not validated, unlike the constructor. Package callers must keep both values
        // non-negative unless UNDEFINED_TIME is intended.
        mStartTime = startTime;
        mDuration = duration;
    }

    /**** Public methods ****/


    public long getDuration()
    {
        return mDuration;
    }

    public MediaItem getMediaItem()
    {
        return mMediaItem;
    }

    public long getStartTime()
    {
        return mStartTime;
    }

    public boolean isSelected()
    {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected)
    {
        mIsSelected = isSelected;
    }

    @Override
    public String toString()
    {
        String ret = "Scene(" + mMediaItem + ") = {\n";
        ret += "   isSelected = " + mIsSelected + ";\n";
        ret += "   start = \"" + Long.toString(mStartTime) + "\"ms;\n";
        ret += "   duration = " + Long.toString(mDuration) + "ms;\n";
        ret += "}";
        return ret;
    }

    /**** Static factory methods ****/

    static Scene fromProxy(SceneProxy proxy)
    {
        Scene s = new Scene();
        copyFromProxy(s, proxy);

        return s;
    }

    SceneProxy toProxy()
    {
        // Throws NullPointerException when the scene has no media item, which also makes
        // serialization fail.
        return new SceneProxy(mMediaItem.toProxy(), mStartTime, mDuration, mIsSelected);
    }

    /**** Private helpers ****/

    private Scene()
    {
    }

    private static void copyFromProxy(Scene scene, SceneProxy proxy)
    {
        scene.mMediaItem = MediaItem.fromProxy(proxy.getMediaItem());
        scene.mStartTime = proxy.getStartTime();
        scene.mDuration = proxy.getDuration();
        scene.mIsSelected = proxy.isSelected();
    }

}
