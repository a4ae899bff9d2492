/*
 * Runs a modal dialog that downloads a list of media items and shows their combined progress.
 * Callers set the items (and optionally a device and title) before showModal, which refuses an
 * empty list. onCreateContentView shows the first item, attaches one TransferStateObserver per
 * item and starts a background thread that hands the whole selection to MediaActionHandler.
 * Observers count completed items and close the dialog with result 1 once every item has
 * completed, or with result 0 when a transfer enters state 5 or 6. willDismiss detaches the
 * observers, interrupts the thread and cancels every transfer still tied to the items.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.util.URL;

import app.curation.TransferManager;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemDownloadViewController extends ViewController implements View.OnClickListener, MediaTransferObserver.Display
{
    private Device device;
    private int titleResId;
    /**
     * Replaced by a copy in setItems and emptied in willDismiss, so a second dismissal finds
     * nothing to cancel.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * A set, so repeated completion notifications for an equal item are counted once;
     * completedCount mirrors its size for progress math.
     */
    private Set<MediaItem> completedItems = new HashSet<MediaItem>();
    private int completedCount;
    /**
     * Cleared both by the thread itself when download returns and by willDismiss.
     */
    private Thread downloadThread;
    
    private ImageView artworkView;    
    private ImageView defaultArtworkView;
    private TextView titleView;
    private TextView artistView;
    private MediaTransferProgressView progressView;
    private ImageButton cancelButton;
    
    /**
     * One observer per item, created in onCreateContentView and released in doCleanUp.
     */
    private TransferStateObserver[] observers;
    /**
     * Share of the overall bar owned by each item, e.g. 4 items gives 0.25.
     */
    private float progressPerItem;
    
    public MediaItemDownloadViewController()
    {
        this.setModalWidth(0.85f, 1);
        this.setModalWidth(0.55f, 2);
    }

    private MediaTransferProgressView getProgressView()
    {
        return this.progressView;
    }
    
    /**
     * Detaching the observers stops further callbacks into this controller; nulling progressView
     * turns the progress-forwarding methods into no-ops.
     */
    private void doCleanUp()
    {
        if (this.observers != null)
        {
            for (MediaTransferObserver observer : this.observers)
            {
                observer.setMediaEntity(null);
                observer.setDisplay(null);
            }
            
            this.observers = null;
        }
        
        this.progressView.setMediaEntity(null);
        this.progressView = null;
    }
    
    /**
     * Transfer notifications can arrive off the UI thread, so dismissal is posted to it.
     */
    private void dismissOnUiThread(final int resultCode) 
    {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                dismiss(resultCode);
            }
        });
    }
    
    /**
     * Returns a copy, so callers cannot change the internal set.
     */
    public ArrayList<MediaItem> getCompletedItems()
    {
        return new ArrayList<MediaItem>(this.completedItems);
    }
    
    public void setTitleResId(int resId)
    {
        this.titleResId = resId;
    }
    
    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public int getTransferDisplayOptions()
    {
        MediaTransferProgressView progressView = this.getProgressView();
        // Reports 0 once the progress view has been released.
        return (progressView != null ? progressView.getTransferDisplayOptions() : 0);
    }

    @Override
    public void onClick(View view) 
    {
        if (view == this.cancelButton)
            this.dismiss(0);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setup content
        View contentView = inflater.inflate(R.layout.realtimes_item_download_dialog, container, false);
        
        // setup title label
        if (this.titleResId != 0)
        {
            TextView titleView = (TextView) contentView.findViewById(R.id.dialogTitle);
            titleView.setText(this.titleResId);
        }
                
        this.artworkView = (ImageView)contentView.findViewById(R.id.artwork);
        this.defaultArtworkView = (ImageView)contentView.findViewById(R.id.artwork_default);
        this.titleView = (TextView)contentView.findViewById(R.id.trackTitle);
        this.artistView = (TextView)contentView.findViewById(R.id.trackArtist);
        this.progressView = (MediaTransferProgressView)contentView.findViewById(R.id.progress_bar);
        
        this.cancelButton = (ImageButton) contentView.findViewById(R.id.buttonCancel);
        this.cancelButton.setOnClickListener(this);
        
        // Only the first item is displayed even when several are downloaded; get(0) relies on
        // showModal having rejected an empty list.
        bindItem(this.items.get(0), contentView.getContext());
        
        // hook up progress observer(s)
        int number = this.items.size();
        this.observers = new TransferStateObserver[number];
        // number is at least 1 here for the same reason, so there is no division by zero.
        this.progressPerItem = 1f / number;
        
        int index = 0;
        for (MediaItem item : this.items)
        {
            TransferStateObserver observer = new TransferStateObserver();
            observer.setMediaEntity(item);
            observer.setDisplay(this);
            this.observers[index++] = observer;
        }

        // kick off the download on a background thread
        this.downloadThread = new Thread(new Runnable()
        {            
            @Override
            public void run()
            {
                // Blocks this background thread until the download call returns; the UI thread is
                // not held.
                MediaActionHandler.getInstance().download(new Selection(items), 
                                                          device,
                                                          null);
                downloadThread = null;
            }
        });
        
        this.downloadThread.start();
        
        return contentView;
    }
    
    @Override
    public void setTransferInfoText(String text)
    {
        // no-op
    }

    @Override
    public void setTransferPercentText(String percent)
    {
        // no-op
    }

    @Override
    public void setTransferProgressBarColor(int color)
    {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null)
            progressView.setTransferProgressBarColor(color);
    }

    @Override
    public void setTransferStatusText(String text)
    {
        // no-op
    }
    
    @Override
    public void showModal(PresentationCompletionHandler completionHandler) 
    {
        // Precondition checked before presenting, since onCreateContentView needs at least one
        // item.
        if (this.items.isEmpty())
            throw new RuntimeException("MediaItemDownloadViewController: no items to download!");
        
        super.showModal(completionHandler);
    }
    
    @Override
    public void willDismiss(int result) 
    {
        // Cleanup runs first so that the cancellations below do not reach this dialog's observers.
        this.doCleanUp();
        
        if (this.downloadThread != null)
        {
            this.downloadThread.interrupt();
            this.downloadThread = null;
        }
        
        // cancel the transfers of the remaining items
        if (!this.items.isEmpty())
        {
            // Walks every item, not only unfinished ones, asking TransferManager for each item's
            // transfers and cancelling them with reason 1.
            for (MediaItem item : this.items)
            {
                for (Transfer transfer : TransferManager.getInstance().transfersFor(item))
                    transfer.cancelWithReason(1);
            }
            
            this.items.clear();
        }
    }
    
    /**
     * Synchronized with containsEntity because notifications may come from several threads. With 3
     * items, the third distinct completion makes the sizes match and dismisses with result 1.
     */
    private synchronized void onItemCompleted(MediaItem item)
    {
        this.completedItems.add(item);
        
        if ((this.completedCount = this.completedItems.size()) == this.items.size())
            this.dismissOnUiThread(1);
    }
    
    /*
     * Public API
     */
    
    public void setItem(MediaItem item)
    {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(item);
        this.setItems(items);
    }
    
    /**
     * Null title or artist leaves the layout's text in place. With an artwork URL the main view
     * loads it over the placeholder; otherwise the default view shows only the placeholder.
     */
    private void bindItem(MediaItem item, Context context) 
    {
        String titleText = item.getTitle();
        if (titleText != null)
            titleView.setText(titleText);
        
        String artistText = item.getArtist();
        if (artistText != null)
            artistView.setText(artistText);
        
        URL artworkUrl = item.getArtworkURL();
        Bitmap placeholderImage = PlaceholderCache.getNoteIcon();
        
        Resources r = context.getResources();
        
        if (artworkUrl != null) 
        {
            artworkView.setContentMode(2);
            artworkView.setImageURL(artworkUrl);
            artworkView.setPlaceholderImage(placeholderImage);

            int backgroundColor = ResourcesCompat.getColor(r, R.color.black_60_opacity, context.getTheme()); 
            artworkView.setBackgroundColor(backgroundColor);
            artworkView.setVisibility(View.VISIBLE);
        }
        else 
        {
            defaultArtworkView.setContentMode(2);
            defaultArtworkView.setPlaceholderImage(placeholderImage);
            
            int backgroundColor = ResourcesCompat.getColor(r, R.color.black_60_opacity, context.getTheme());
            defaultArtworkView.setBackgroundColor(backgroundColor);
            defaultArtworkView.setVisibility(View.VISIBLE);
        }
    }
        
    public void setItems(ArrayList<MediaItem> items) 
    {
        // Copies the list so later changes to the caller's list do not affect the download.
        this.items = new ArrayList<MediaItem>(items);
    }

    @Override
    public void setOverallProgress(float fraction, boolean animate)
    {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null)
            progressView.setOverallProgress((this.completedCount + fraction) * this.progressPerItem, animate);
    }
    
    @Override
    public void setProgressBarVisibility(boolean visible, boolean animate)
    {
        // no-op
    }

    /**
     * Matches only by global persistent ID; items without one never match. Returns false once
     * willDismiss has cleared the items or when entity is null.
     */
    private synchronized boolean containsEntity(MediaEntity entity)
    {
        if (!this.items.isEmpty() && entity != null)
        {
            String globalUID = null;
            
            for (MediaItem item : this.items)
            {
                if ((globalUID = item.getGlobalPersistentID()) != null)
                {
                    if (globalUID.compareTo(entity.getGlobalPersistentID()) == 0)
                        return true;
                }
            }
        }
        
        return false;
    }
    
    public void setDevice(Device device)
    {
        this.device = device;
    }
    
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers)
    {
        // Passes every transfer through unchanged.
        return transfers;
    }
    
    /*
     * TransferStateObserver Implementation
     */
    private class TransferStateObserver extends MediaTransferObserver
    {
        @Override
        public void handleNotification(String name, Object info1, Object info2)
        {
            if (name.equals("transfer.state.change"))
            {
                Transfer t = (Transfer)info2;
                MediaItem item = t.getSourceItem();
                
                // Ignores transfers whose source item is not one of this dialog's items.
                if (containsEntity(item))
                {                    
                    switch (t.getState())
                    {
                        // States 5 and 6 close the dialog with result 0, and willDismiss then
                        // cancels the other transfers.
                        case 5:
                        case 6:
                            dismissOnUiThread(0);
                            break;
                            
                        // Records the transfer's new item rather than its source item as
                        // completed.
                        case 4:
                            onItemCompleted(t.getNewItem());
                            break;
                    }
                }
            }
            
            // let super handle it as well
            super.handleNotification(name, info1, info2);
        }
    }
}
