/*
 * Starts sharing selected items to a blog post. An empty selection or an offline device stops it
 * early. Otherwise it finds the items whose content is not uploaded yet: if any exist they are
 * queued as pending uploads, and if none exist the post detail screen opens for the first item.
 * Item records are looked up through MediaMetadataUtils in the source's table.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.db.SourceContext;
import app.messages.MessageResolver;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.util.AppLogger;
import com.gallavio.util.CollectionUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlogShareHandler {

    private MessageResolver strings;
    private ScreenNavigator screen;

    public BlogShareHandler(ScreenNavigator screen, MessageResolver strings) {
        this.strings = strings;
        this.screen = screen;
    }

    public void shareItems(Collection<Long> items, SourceContext source, Activity activity) {
        if (CollectionUtils.isNullOrEmpty(items))
            return;

        if (!screen.checkConnectedOrToast())
            return;

        // Holds the IDs whose content is not uploaded yet; an empty list means every selected item
        // is already uploaded.
        List<Long> shareableItems = getShareableIds(items, source);
        if (CollectionUtils.isNullOrEmpty(shareableItems)) {
            startBlogPostDetail(items, source, activity);
        } else {
            uploadItems(shareableItems, source, activity);
        }
    }

    /**
     * Uses the first ID in the collection's iteration order; shareItems has already returned on an
     * empty collection. The value 2000 goes both into the config and into startActivityForResult
     * as the request code.
     */
    private void startBlogPostDetail(Collection<Long> items, SourceContext source, Activity activity) {
        List<Long> list = new ArrayList<>(items);
        Long id = list.get(0);
        String guid = MediaMetadataUtils.getGuidById(id, source.getTable());
        DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(guid, 2000);
        activity.startActivityForResult(DetailBlogPostActivity.createIntent(activity, config), 2000);
    }

    /**
     * Each item becomes a PendingUpload saved in the repository. An oversize item is logged and
     * skipped without stopping the loop. The cannot_share_local_items message is shown once per
     * iteration, including after a skip.
     */
    private void uploadItems(List<Long> parallel, SourceContext source, Activity activity) {
        for (Long id : parallel) {
            StorageRecord record = MediaMetadataUtils.findItem(id, source.getTable());
            try {
                PendingUpload pendingUpload = PendingUploadFactory.create(record, source.getId(), false);
                PendingUploadRepository.getInstance(activity).saveEntry(pendingUpload);
            } catch (ItemIsOversizeException ofe) {
                AppLogger.error("PostToBlogHandler", () -> "Item will be skipped due to it's size");
            }
            showMessage("cannot_share_local_items");
        }
    }

    private void showMessage(String tag) {
        String message = strings.lookup(tag);
        screen.showLongToast(message);
    }

    /**
     * Runs on the caller's thread through blockingGet. Records whose content is uploaded are
     * dropped, and the IDs of the rest are returned in input order.
     */
    private List<Long> getShareableIds(Collection<Long> items, SourceContext source) {
        return Observable.fromIterable(items)
                .map(id -> MediaMetadataUtils.findItem(id, source.getTable()))
                .filter(record -> !MediaMetadataUtils.isContentUploaded(record))
                .map(record -> (Long) record.getId())
                .toList()
                .blockingGet();
    }
}
