/*
 * Shows a folder as a square grid cell with a name label, a folder icon and a highlight overlay,
 * built on MediaBaseThumbnailView. createImageView inflates the cell layout, stores the label,
 * icon and overlay, and returns the icon as the image view. The other methods rely on those
 * fields, so createImageView must run before them. setFolder fills the label, picks the icon and
 * sets end-ellipsizing on the name. setHighlighted shows or hides the overlay, setViewEnabled dims
 * the cell and swaps its touch listener, and onMeasure makes the height follow the width.
 */
package com.gallavio.android.media2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.ui.view.FolderItemView;

/**
 *
 * A FolderThumbnailView contains a folder icon and a text label.
 *
 */
public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderItemView {

    /**
     * These fields are protected, so subclasses can reach the views that createImageView stores.
     */
    protected TextView nameView;
    protected ImageView thumbnail;
    protected FrameLayout highlightOverlay;
    private FolderInfo folder;

    public FolderThumbnailView(Activity context) {
        super(context);
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        View wrapper = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);
        nameView = (TextView)wrapper.findViewById(R.id.folderthumbnail_name);
        thumbnail = (ImageView)wrapper.findViewById(R.id.folderthumbnail_icon);
        highlightOverlay = (FrameLayout)wrapper.findViewById(R.id.folderthumbnail_highlight);

        addView(wrapper);
        // The cell starts out touch-enabled with the gesture listener.
        setOnTouchListener(new GestureTouchListener());

        return thumbnail;
    }

    @Override
    public FolderInfo getFolder() {
        return folder;
    }

    /**
     * Keeps the view square by using the width for both dimensions.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so a cell laid out exactly 120 px wide
        // also measures 120 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setFolder(FolderInfo folder) {
        this.folder = folder;

        // A null folder gives an empty label and the plain folder icon.
        String text = "";
        if (folder != null) {
            text = folder.getName();
        }
        nameView.setText(text);

        int resId = R.drawable.folder_unsynnced;
        // Only folders whose isMagic returns true get the alternate icon.
        if (folder != null && folder.isMagic()) {
            resId = R.drawable.folder_unsynnced_fold;
        }
        thumbnail.setImageResource(resId);

        // Ellipsizing is applied again on every call, after the name has been set.
        ellipsizeName(nameView);
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        // The overlay is changed only while not selected, and the change is posted to the
        // UI thread.
        if (!isItemSelected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    highlightOverlay.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // 127 is about half of the fully opaque 255, so a disabled cell shows at roughly half
        // strength.
        int alpha = enabled ? 255 : 127;
        thumbnail.setAlpha(alpha);

        int textColor = getResources().getColor(enabled ? R.color.folder_thumb_text
                : R.color.folder_thumb_text_disabled);
        nameView.setTextColor(textColor);
        // Disabling installs a NoOpTouchListener, and re-enabling installs a new
        // GestureTouchListener.
        setOnTouchListener(
                enabled ?
                new GestureTouchListener() :
                new NoOpTouchListener());
    }

    /**
     * Truncate text when it is too long.
     */
    private void ellipsizeName(TextView nameTextView) {
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        // Returns null for every id, and the icon is set by setFolder instead.
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // This is the same plain drawable that setFolder uses for folders that are not magic.
        return R.drawable.folder_unsynnced;
    }

}
