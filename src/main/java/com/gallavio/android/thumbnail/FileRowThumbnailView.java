/*
 * Shows a file as a list row with a title, a subtitle, an extension-coloured icon, and overlays
 * for selection and highlight. createImageView inflates the row once and stores its child views in
 * fields. It attaches the row and a state layer on the UI thread, and every other method relies on
 * those fields being set. bindItem posts the texts and icon to the UI thread behind the token
 * check, updates marks and re-subscribes listeners on the event bus. reset blanks the texts and
 * hides the icon until the next binding. Thumbnail loading does nothing, so the icon comes only
 * from setFileIcon.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.StateLayer;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.ItemFormatter;
import com.gallavio.util.bus.EventBus;

public class FileRowThumbnailView extends MediaBaseThumbnailView {

    private TextView subtitleLabel;
    private TextView titleLabel;
    private View selectedOverlay;
    private View highlightOverlay;
    private View selectedCheckmark;
    private ImageView thumbnailImage;

    public FileRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    public void reset() {
        // Runs on the caller's thread, unlike the setters below; the icon hidden here is shown
        // again by setTexts when the next item binds.
        titleLabel.setText("");
        subtitleLabel.setText("");
        thumbnailImage.setVisibility(View.INVISIBLE);
        super.reset();
    }

    @Override
    public void setHighlighted(final boolean highlight) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE also removes the overlay from layout.
                highlightOverlay.setVisibility(highlight ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setItemSelected(final boolean selected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parent's selection state, the overlay and the checkmark all change in the
                // same UI-thread task.
                FileRowThumbnailView.super.setItemSelected(selected);
                selectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
                selectedCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void bindItem(final CollectionItem item, final ThumbnailView.ThumbnailToken token) {
        super.bindItem(item, token);
        setTexts(item.getName(), getSubtitle(item), token);
        updateMarks();
        clearListeners();
        registerListeners(EventBus.getInstance());
    }

    /**
     * The subtitle is computed on the binding thread before setTexts posts it; subclasses override
     * this to choose the text.
     */
    protected String getSubtitle(CollectionItem item) {
        return ItemFormatter.formatDescription(item);
    }

    private void setTexts(final String name, final String subtitle, final ThumbnailView.ThumbnailToken token) {
        runOnUiThread(() -> {
            // An inactive token means the binding is no longer current, so the row is left
            // untouched; a null token skips the check.
            if (token != null && !token.isActive()) {
                return;
            }
            titleLabel.setText(name);
            subtitleLabel.setText(subtitle);
            thumbnailImage.setVisibility(View.VISIBLE);
            setFileIcon(name, thumbnailImage, getResources(), getActivity());
        });
    }

    /**
     * Being static, it needs no instance and takes the view and resources as arguments. The view's
     * background must be a LayerDrawable with file_color_indicator and file_thumbnail_icon layers.
     * "notes.txt" gives extension "txt"; "README" gives an empty extension, which is still passed
     * to the customization for a colour.
     */
    public static void setFileIcon(String name, ImageView view, Resources resources, Activity activity) {
        int posDot = name.lastIndexOf('.');
        String extension ="";
        if (posDot >= 0) {
            extension = name.substring(posDot + 1);
        }
        int mColorId = ResourcesCompat.getColor(resources, AppInitializer.getInstanceForContext(activity).getCustomization().getExtensionColor(extension), null);
        LayerDrawable ld = (LayerDrawable) view.getBackground();
        Drawable lay = ld.findDrawableByLayerId(R.id.file_color_indicator);
        lay.setColorFilter(mColorId, PorterDuff.Mode.SRC_IN);

        ValueHolder iconDescription = Controller.getInstance().getCustomization().getIconForExtension(extension);
        // Without an icon entry only the colour layer changes; with one, the icon is centred and
        // tinted with the stroke colour in SRC_IN mode.
        if (iconDescription != null) {
            int resId = (Integer) iconDescription.getValue();
            int strokeColor = getStrokeColor(resources);
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources,
                    resId, null);
            drawable.setGravity(Gravity.CENTER);
            drawable.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
            // setDrawableByLayerId returns false when no layer has the icon id; the layer drawable
            // is then set again as the view's background.
            if (!ld.setDrawableByLayerId(R.id.file_thumbnail_icon, drawable)) {
                view.setBackground(ld);
            }
        }
    }

    private static int getStrokeColor(Resources resources) {
        return ResourcesCompat.getColor(resources, R.color.file_thumbnail_stroke, null);
    }

    @Override
    protected ImageView createImageView(final Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the root's layout attributes are not applied, and addView
        // attaches it later with default parameters.
        final View v = inflater.inflate(R.layout.vwfilerow, null);
        subtitleLabel = (TextView) v.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleLabel = (TextView) v.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = v.findViewById(R.id.rowlayout_overlay_selected);
        highlightOverlay = v.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = v.findViewById(R.id.rowlayout_selected_checkmark);
        thumbnailImage = (ImageView) v.findViewById(R.id.filethumb_imgcover);
        final FrameLayout stateIconLayout = (FrameLayout) v.findViewById(R.id.state_icon);
        // A new layer is taken from this view's stateLayer and shown with a centred image; it
        // joins the state icon frame only when the posted task runs.
        final StateLayer stateLayer = this.stateLayer.addLayer(activity);
        stateLayer.setImageResource(R.drawable.all_layers_centered);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(v);
                stateIconLayout.addView(stateLayer);
            }
        });
        // The touch listener is set at once, outside the posted task.
        setOnTouchListener(new GestureTouchListener());
        // Returned before the posted attach runs; the fields are already set, because findViewById
        // works on the detached tree.
        return thumbnailImage;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

    @Override
    public void loadThumbnail(ThumbnailView.ThumbnailToken token) {
    }
}
