/*
 * Shows a file in the detail layout as a coloured tile with its extension in upper case and its
 * base name, the tile colour chosen per extension by the app customization. bindItem splits the
 * name at its last dot and posts the label and colour update to the UI thread. It then
 * re-subscribes the upload and download listeners on the event bus. reset blanks both labels
 * before the parent reset runs. The token is checked inside the posted task, so a binding that is
 * no longer active skips the update.
 */
package com.gallavio.android.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.EventBus;

public class FileDetailThumbnailView extends MediaThumbnailView {

    public FileDetailThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected Bitmap loadProviderThumbnail(long id) {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    /**
     * The customization returns a colour resource id for the extension, here possibly empty, and
     * that colour becomes the background of the fixed image view.
     */
    private void setColor(String extension) {
        int mColorId = AppInitializer.getInstanceForContext(getActivity()).getCustomization().getExtensionColor(extension);
        ImageView view = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        view.setBackgroundColor(getResources().getColor(mColorId));
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    public void reset() {
        TextView extensionView = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
        extensionView.setText("");
        TextView nameView = (TextView) findViewById(R.id.filethumbnail_lblfilename);
        nameView.setText("");
        super.reset();
    }

    @Override
    public void bindItem(CollectionItem item, ThumbnailView.ThumbnailToken token) {
        super.bindItem(item, token);
        String name = item.getName();
        // Splitting at the last dot keeps inner dots in the name: "report.v2.pdf" gives name
        // "report.v2" and extension "pdf". A name with no dot keeps its full text with an empty
        // extension, and ".env" gives an empty name with extension "env".
        int posDot = name.lastIndexOf('.');
        String extension ="";
        if (posDot >= 0) {
            extension = name.substring(posDot + 1);
            name = name.substring(0, posDot);
        }
        setNameAndExtension(name, extension, token);
        // Called before the two subscriptions below, so each binding starts from cleared
        // listeners.
        clearListeners();
        EventBus.getInstance().subscribe(UploadTaskMessage.class, getUploadMessageListener());
        EventBus.getInstance().subscribe(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }

    private void setNameAndExtension(final String name, final String extension, final ThumbnailView.ThumbnailToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null token skips the check; an inactive one leaves labels and colour as they
                // were.
                if (token != null && !token.isActive()) {
                    return;
                }
                TextView extensionView = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
                extensionView.setText(extension.toUpperCase());
                TextView nameView = (TextView) findViewById(R.id.filethumbnail_lblfilename);
                nameView.setText(name);
                setEllipsizeEnd(nameView);
                // updateMarks and setColor run after the labels, still inside the UI-thread task,
                // since both touch views.
                updateMarks();
                setColor(extension);
            }
        });
    }
}
