/*
 * Draws a file as a cover image whose layered background gets a colour per extension and, when the
 * customization has one, an extension icon tinted with the stroke colour. createImageView inflates
 * the layout, keeps the image view in thumbnailImage and attaches the inflated view on the UI
 * thread. bindItem then posts setFileIcon to the UI thread unless the token is inactive. Marks are
 * disabled at construction, and highlight and thumbnail loading do nothing, so the colour and icon
 * are all it shows. Subclasses swap the layout and image id through the two protected getters.
 */
package com.gallavio.android.thumbnail;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.client.ui.view.ThumbnailView;

public class FileLabelCoverThumbnailView extends MediaBaseThumbnailView {

    private ImageView thumbnailImage;

    public FileLabelCoverThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    public void bindItem(final CollectionItem item, final ThumbnailView.ThumbnailToken token) {
        super.bindItem(item, token);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token != null && !token.isActive()) {
                    return;
                }
                setFileIcon(item.getName(), getResources(), getActivity());
            }
        });
    }

    /**
     * Needs thumbnailImage set by createImageView, with a LayerDrawable background holding layers
     * with ids file_color_indicator and file_thumbnail_icon. SRC_IN keeps the layer's shape and
     * replaces only its colour. The extension is the text after the last dot, empty when there is
     * none: "a.tar.gz" gives "gz".
     */
    protected void setFileIcon(String name, Resources resources, Activity activity) {
        int posDot = name.lastIndexOf('.');
        String extension ="";
        if (posDot >= 0) {
            extension = name.substring(posDot + 1);
        }
        int strokeColor = getStrokeColor(resources);
        int mColorId = ResourcesCompat.getColor(resources, AppInitializer.getInstanceForContext(activity).getCustomization().getExtensionColor(extension), null);
        LayerDrawable ld = (LayerDrawable) thumbnailImage.getBackground();
        Drawable lay = ld.findDrawableByLayerId(R.id.file_color_indicator);
        lay.setColorFilter(mColorId, PorterDuff.Mode.SRC_IN);

        // With no icon entry for the extension the icon layer is left as it was, and only the
        // colour changes.
        ValueHolder iconDescription = Controller.getInstance().getCustomization().getIconForExtension(extension);
        if (iconDescription != null) {
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources,
                    (Integer) iconDescription.getValue(), null);
            drawable.setGravity(Gravity.CENTER);
            drawable.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
            // setDrawableByLayerId returns false when no layer has the icon id; in that case the
            // layer drawable is set again as the background.
            if (!ld.setDrawableByLayerId(R.id.file_thumbnail_icon, drawable)) {
                thumbnailImage.setBackground(ld);
            }
        }
    }

    private static int getStrokeColor(Resources resources) {
        return ResourcesCompat.getColor(resources, R.color.file_thumbnail_stroke, null);
    }

    @Override
    public void setHighlighted(boolean highlight) {
    }

    @Override
    public void loadThumbnail(ThumbnailView.ThumbnailToken token) {
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    /**
     * Inflates with no parent and attaches through a task posted to the activity's UI thread. The
     * image view is returned at once, before that task has added the view.
     */
    @Override
    protected ImageView createImageView(final Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View v = inflater.inflate(getLayoutResourceId(), null);
        thumbnailImage = (ImageView) v.findViewById(getThumbnailFixedImageResourceId());
        activity.runOnUiThread(() -> addView(v));
        return thumbnailImage;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

    protected int getLayoutResourceId() {
        return R.layout.vwfilelabelcover;
    }

    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }
}
