/*
 * Shows a folder as a list row with a name label, a folder icon and a highlight overlay, built on
 * MediaBaseThumbnailView. createImageView inflates the row layout, keeps references to the label,
 * icon and overlay, and returns the icon as the image view. The other methods use those
 * references, so they depend on createImageView having run first. setFolder fills the label and
 * picks the icon, setHighlighted shows or hides the overlay, and setViewEnabled dims the row and
 * swaps its touch listener.
 */
package com.gallavio.android.media2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.ui.view.FolderItemView;

/**
 * A FolderRowThumbnailView contains a folder icon and a text label.
 *
 */
public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderItemView {

    private TextView nameView;
    private ImageView thumbnail;
    private FolderInfo folder;

    private FrameLayout highlightOverlay;

    public FolderRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    public FolderInfo getFolder() {
        return folder;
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
        
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        // The overlay is updated only while the item is not selected, and then on the UI thread.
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
        // 127 is about half of the fully opaque 255, so a disabled row shows at roughly half
        // strength.
        int alpha = enabled ? 255 : 127;
        thumbnail.setAlpha(alpha);

        int color = getResources().getColor(
                enabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled);
        nameView.setTextColor(color);
        // Disabling installs a NoOpTouchListener in place of the gesture listener, and re-enabling
        // installs a new GestureTouchListener.
        setOnTouchListener(
                enabled ?
                        new GestureTouchListener() :
                        new NoOpTouchListener());
    }

    @Override
    protected ImageView createImageView(Activity context) {
        View wrapper = LayoutInflater.from(getContext()).inflate(
                R.layout.vwfolderrowthumbnail, null);
        nameView = (TextView)wrapper.findViewById(R.id.folderrowthumbnail_name);
        thumbnail = (ImageView)wrapper.findViewById(R.id.folderrowthumbnail_icon);
        highlightOverlay = (FrameLayout) wrapper.findViewById(R.id.rowlayout_overlay_highlighted);

        // The inflated layout becomes a child of this view, and the gesture listener is set here,
        // so rows start out touch-enabled.
        addView(wrapper);
        setOnTouchListener(new GestureTouchListener());

        return thumbnail;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        // Returns null for every id, and the icon comes from setFolder instead.
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // This is the same plain drawable that setFolder uses for folders that are not magic.
        return R.drawable.folder_unsynnced;
    }

}
