/*
 * Small audio thumbnail, with marks disabled, whose fixed image is filled with a color derived
 * from the item's size. bindItem posts the coloring to the UI thread, where a stale token skips
 * it, and calls updateMarks on the calling thread.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.client.collection.AudioInfo;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken;

public class MusicThumbnailView extends MediaThumbnailView {
    
    public MusicThumbnailView(Activity context) {
        super(context);
        setMarksEnabled(false);
    }

    private void setItemInternal(CollectionItem item) {    	    	
    	// Only AudioInfo items are colored; other items leave the fixed image as it is.
    	if (item instanceof AudioInfo) {
			this.setColorFromSize(item.getSize());
    	}
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail_operation;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }
    
    @Override
    public void bindItem(final CollectionItem item, final ThumbnailToken token) {
        super.bindItem(item, token);
        runOnUiThread(() -> {
            // If the view was re-binded to a different item we need to stop
            if (token != null && !token.isActive()) {
                return;
            }
            setItemInternal(item);
        });
        updateMarks();
             
    }


    
    /**
     * Looks up the fixed image by getThumbnailFixedImageResourceId and sets its background to the
     * size color; if that view is not in the layout, nothing changes.
     */
    public void setColorFromSize(Long size)  {
		final ImageView image = (ImageView)findViewById(getThumbnailFixedImageResourceId());
   		final AppInitializer appInitializer = AppInitializer.getInstanceForContext(getContext());
   		final int color = appInitializer.getCustomization().getColorForSize(size);
   		
   		if (image != null) {
			image.setBackgroundColor(color);
		}
   		
	}
    
    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

}
