/*
 * Ranks the selected scenes that have media so the base finder can pick one. Photos score by their
 * getFaces value first and their vivacity second. Other media score zero on both, so they win only
 * when nothing scores higher.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

public class SceneSelectionFinder extends BestSelectionFinder<SceneSelection>
{

    /**
     * Unselected scenes and scenes without media are dropped here and never ranked.
     */
    SceneSelectionFinder(List<SceneSelection> source)
    {
        for (SceneSelection sel : source)
        {
            Segment segment = sel.getSegment();
            if (sel.isSelected() && segment.hasMedia())
            {
                items.add(sel);
            }
        }
    }

    @Override
    protected float primaryScore(SceneSelection s)
    {
        Segment segment = s.getSegment();
        MediaItem item = segment.getMediaItem();
        if (item.isPhoto())
            return item.getFaces();
        return 0.0f;
    }

    @Override
    protected float secondaryScore(SceneSelection s)
    {
        Segment segment = s.getSegment();
        MediaItem item = segment.getMediaItem();
        if (item.isPhoto())
            return item.getVivacity();
        return 0.0f;
    }

};
