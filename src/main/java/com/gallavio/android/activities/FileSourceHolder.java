/*
 * Shows one file inside a fragment by placing a supplied native view in the item container,
 * filling an info panel, and opening the item when the container or the open button is tapped. A
 * view passed to setItemView before the container exists is kept in pendingItemView and attached
 * once onViewCreated runs. While the view exists, a bus subscriber listens for download task
 * messages and refreshes the info panel on the UI thread for messages about this item. The
 * subscriber is registered in onViewCreated and unregistered in onDestroyView. A play request ends
 * in addItemToFolder.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.thumbnail.FileRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

/**
 * The screen to show a single file.
 *
 */
public class FileSourceHolder extends PlayableItemSourceHolderFragment {

    /**
     * Holder for the native item view; null until onCreateView finds it, so setItemView defers
     * attaching until then.
     */
    private ViewGroup itemContainer;

    /**
     * Item view that arrived before itemContainer existed; cleared as soon as it is attached.
     */
    private VersionInfo pendingItemView;

    /**
     * Non-null only while registered on the bus for DownloadTaskMessage; onViewCreated checks it
     * so the listener is never registered twice.
     */
    private DownloadListener downloadListener;

    // Reads the file name from the item's metadata record
    private String getFileName() {
        // Looks the record up by item id in the app source's table, then reads the "name" column
        // by its field index.
        StorageRecord storageRecord = MediaMetadataUtils.findItem(getItemId(), getAppSource().getTable());
        return storageRecord.getString(storageRecord.getFieldIndex("name"));
    }

    @Override
    protected void showResource() {
        super.showResource();
        // The null check uses a local copy, but the posted lambda reads infoPanel again when it
        // runs, after the work already queued on the panel.
        View temptemp = infoPanel;
        if (temptemp != null) {
            temptemp.post(() -> refreshInfoPanel(infoPanel));
        }

    }

    @Override
    protected TextView findNameView(View parent) {
        // Ignores parent and searches the whole fragment view for the name label, so getView()
        // must already be non-null.
        return (TextView) getView().findViewById(R.id.openitem_lblname);
    }

    public void setItemView(VersionInfo itemView) {
        // Any earlier child is removed first, so the container holds exactly one item view.
        if (itemContainer != null) {
            pendingItemView = null;
            itemContainer.removeAllViews();
            // The suggested version must be a ValueHolder wrapping an Android View; any other type
            // fails the cast.
            View nativeView = (View) ((ValueHolder)
                    (itemView.getSuggestedVersion())).getValue();
            itemContainer.addView(nativeView);
        } else {
            pendingItemView = itemView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is not kept here; only the call itself is needed.
        AppInitializer.getInstanceForContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up here so that onViewCreated and setItemView can attach the item view into it.
        itemContainer = (ViewGroup) root.findViewById(R.id.itemContainer);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field lets the next onViewCreated register a fresh listener.
        if (downloadListener != null) {
            BusRegistry.unregister(DownloadTaskMessage.class, downloadListener);
            downloadListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaches an item view that arrived before the container existed.
        if (pendingItemView != null && itemContainer != null) {
            setItemView(pendingItemView);
        }
        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem();
            }
        });

        // The stub is inflated only when no panel is held yet; otherwise the existing panel is
        // reused.
        if (infoPanel == null) {
            infoPanel = ((ViewStub) getView().findViewById(R.id.stub_infopanel)).inflate();
        }
        refreshInfoPanel(infoPanel);
        // toggleInfoPanel here only ever shows the panel, so the panel starts visible.
        toggleInfoPanel(infoPanel);
        view.findViewById(R.id.fileprev_btnopen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem();
            }
        });

        // When the container holds no view with this id, no thumbnail icon is set.
        ImageView fileIcon = (ImageView) itemContainer.findViewById(R.id.fileThumb);
        if (fileIcon != null) {
            FileRowThumbnailView.setFileIcon(getFileName(), fileIcon, getResources(), getActivity());
        }
        if (this.downloadListener == null) {
            DownloadListener downloadListener = this.downloadListener = new DownloadListener();
            BusRegistry.register(DownloadTaskMessage.class, downloadListener);
        }

        String fileName = getFileName();
        String fileExt = StringUtils.getFileExtension(fileName);
        // The customization value for the file's extension is unboxed as a drawable resource id
        // and drawn at the left edge of the name label.
        int iconId = (Integer) Controller.getInstance().getCustomization().getFileTypeIcon(fileExt).getValue();
        Drawable iconTopDrawable = ResourcesCompat.getDrawable(getResources(),iconId,null);
        TextView openitem_lblname = findNameView(infoPanel);
        openitem_lblname.setCompoundDrawablesWithIntrinsicBounds(
                iconTopDrawable, null, null, null);

    }

    @Override
    protected void playWith(ItemPlayer mode, ItemLocation location) {
        // Mode and location are ignored; the current item is added to a folder instead.
        if (AppLogger.isLoggable(3)) {
            AppLogger.debug("FileSourceHolderFragment", "Starting remote play");
        }
        addItemToFolder();
    }

    @Override
    protected void toggleInfoPanel(View infoPanel) {
        // Only shows the panel; when it is already visible nothing changes, so repeated calls
        // never hide it.
        if (!(infoPanel.getVisibility() == View.VISIBLE)) {
            setInfoPanelShown(true);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file;
    }



    class DownloadListener implements BusSubscriber {

        @Override
        public void onBusMessage(BusMessage message) {
            // This listener is registered only for DownloadTaskMessage, so the cast holds;
            // messages for other item ids are ignored.
            ItemTaskMessage msg = (DownloadTaskMessage) message;
            if (getItemId() == msg.getItemId()) {
                Activity activity = getAppCompatActivity();
                if (activity != null) {
                    // Messages may be delivered off the main thread because isMainThreadRequired
                    // returns false, so the refresh is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the refresh is dropped, leaving the panel as it
                            // was.
                            try {
                                if (infoPanel != null) {
                                    refreshInfoPanel(infoPanel);
                                }
                            } catch (Exception e) {
                                // Nothing to do here
                            }
                        }
                    });

                }

            }
        }

        @Override
        public boolean isMainThreadRequired() {
            return false;
        }
    }

}
