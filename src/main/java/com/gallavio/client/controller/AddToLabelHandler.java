/*
 * Adds media items from one source to labels, either straight into a known or new label or by
 * first opening the label picker screen. addItemsToLabel sends a label whose id is -1 to
 * createLabelAndAddItems and any other label to addItemsToLabelAsync. Both wrap the work in a
 * Thread, run it inline for up to 100 items and start it for more, then toast the result. The
 * album entry points instead start an AddToLabelTask, which either uploads missing items or opens
 * the picker, asking the bandwidth saver first when a local non-uploadable item has a size above
 * zero.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ItemUploadHelper;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddToLabelHandler {

    /**
     * The source the items come from; inside the lambdas this.context means this field, while a
     * bare context means the ScreenContext parameter that shadows it.
     */
    private final SourceContext context;
    private final MessageResolver textProvider;
    /**
     * Shows the toasts, progress dialogs and picker screen.
     */
    private final ScreenNavigator notifier;
    private final BandwidthSaverController bandwidthSaver;
    private final AddToLabelAction labelAdder;
    private final Labels labels;

    public AddToLabelHandler(SourceContext context, Controller controller) {
        this.context = context;
        this.textProvider = controller.getCoreServices();
        this.notifier = controller.getUiState();
        this.bandwidthSaver = controller.getBandwidthSaver();
        this.labelAdder = new AddToLabelAction(controller);
        this.labels = controller.getLabels();
    }

    private void addItemsToLabelAsync(Vector<Long> items,
                                      Label label,
                                      boolean bwsForced,
                                      ScreenContext context) {
        Thread addToLabelThread = new Thread(() -> {
            String msgCode;
            // The add is skipped only when every item already has a row for this label; otherwise
            // all items are passed on.
            boolean itemsAlreadyInLabel = isAlreadyInLabel(items, label);
            if (itemsAlreadyInLabel) {
                msgCode = "add_to_label_failed_toast_already_added";
            } else {
                labelAdder.addItems(items, label, bwsForced, this.context);
                msgCode = label.haveBeenShared() ?
                        "add_to_shared_label_adding_toast" : "add_to_label_adding_toast";
            }
            // A null screen context means the work still happens, just without a toast.
            if (context != null) {
                // The count form of the message uses the whole selection size, then the label name
                // is substituted.
                String message = textProvider.getMessageForCount(msgCode, this.context.getName(), items.size());
                message = StringUtils.replaceAllOccurrences(message, "${LABEL_NAME}", label.getName());
                notifier.showToast(context, message);
            }
        });
        // The analytics event is logged before the body runs and whatever its outcome, including
        // the already-added case.
        trackLabelEvent(ExtraValue.LABELS_ADD, Labels.categoryFromTypes(this.context.getOrigins()));
        // Large selections are handled on a background thread
        if (items.size() > 100) {
            addToLabelThread.start();
        } else {
            // Calling run directly executes the body on the caller's thread and never starts a new
            // one, so 100 items run inline and 101 run on a background thread.
            addToLabelThread.run();
        }
    }

    public void addItemsToAlbum(Vector<Long> items, LifecycleScreen owner,
                                long excludedLabelId) {
        startAddToAlbumTask(items, owner, "", excludedLabelId);
    }

    public void addItemsToAlbumView(Vector<Long> items, ScreenContext owner,
                                    long excludedLabelId) {
        startAddToAlbumViewTask(items, owner, "",
                excludedLabelId);
    }

    public void startAddToAlbumTask(Vector<Long> items, LifecycleScreen owner,
                                    String albumName, long excludedLabelId) {
        // The LifecycleScreen constructor takes the owner from the screen's payload and keeps the
        // screen as the target of the picker result.
        new AddToLabelTask(items, owner, albumName, excludedLabelId).start();
    }

    public void startAddToAlbumViewTask(Vector<Long> items, ScreenContext owner, String albumName,
                                        long excludedLabelId) {
        new AddToLabelTask(items, owner, albumName, excludedLabelId).start();
    }

    public void addItemsToLabel(Vector<Long> items, Label label, boolean bwsForced, ScreenContext context) {
        // An id of -1 marks a label that does not exist yet.
        if (label.getId() == -1) {
            createLabelAndAddItems(items, label.getName(), bwsForced, context);
        } else {
            addItemsToLabelAsync(items, label, bwsForced, context);
        }
    }

    public void addItemsToNewLabelList(List<Long> items, String labelName, boolean bwsForced, ScreenContext context) {
        createLabelAndAddItems(new Vector<>(items), labelName, bwsForced, context);
    }

    private void createLabelAndAddItems(
            Vector<Long> items, String labelName, boolean bwsForced, ScreenContext context) {
        // The category is read on the calling thread, before the body may move to a background
        // one.
        String category = Labels.categoryFromTypes(this.context.getOrigins());
        Thread createAndAddToLabelThread = new Thread(() -> {
            Label label = new Label(-1, labelName);
            if (category != null) {
                // Without a category, this code leaves the label type unset.
                label.setLabelType(category);
            }
            labelAdder.addItems(items, label, bwsForced, this.context);
            if (context != null) {
                String message = textProvider.getMessageForCount(
                        "add_to_label_adding_toast",
                        this.context.getName(),
                        items.size());
                message = StringUtils.replaceAllOccurrences(message, "${LABEL_NAME}", labelName);
                notifier.showToast(context, message);
            }
        });
        trackLabelEvent(ExtraValue.LABEL_CREATE, category);
        if (items.size() > 100) {
            createAndAddToLabelThread.start();
        } else {
            createAndAddToLabelThread.run();
        }
    }

    /**
     * Maps the label category to an analytics event, and any other category, including null, logs
     * nothing; "music" with LABEL_CREATE logs MUSIC_PLAYLIST with ACTION set to LABEL_CREATE.
     */
    private void trackLabelEvent(ExtraValue labelEvent, String labelType) {
        Event event = null;
        if ("gallery".equals(labelType)) {
            event = Event.MEDIA_ALBUM;
        } else if ("music".equals(labelType)) {
            event = Event.MUSIC_PLAYLIST;
        } else if ("docs".equals(labelType)) {
            event = Event.FILES_SET;
        }
        if (event != null) {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.setValue(ExtraKey.ACTION, labelEvent);

            AnalyticsRegistry.monitor.logEventWithExtras(event, extras);
        }
    }

    private void openLabelPicker(Vector<Long> items, ScreenContext owner,
                                 LifecycleScreen picker, String albumName,
                                 long excludedLabelId, boolean bwsForced) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", context.getId());
        params.put("PARAM_DEFAULT_ALBUM_NAME", albumName);
        params.put("EXTRA_EXCLUDED_LABEL_ID", excludedLabelId);
        // Item ids travel to the picker as strings.
        ArrayList<String> stringItems = new ArrayList<>();
        for (Long item : items) {
            stringItems.add(String.valueOf(item));
        }
        params.put("PARAM_ITEMS_TO_ADD", stringItems);
        params.put("PARAM_BWS_FORCED", bwsForced);
        // Request code 123; the result goes to the picker screen when one was given, otherwise to
        // the owner.
        if (picker == null) {
            notifier.showScreenForResult(
                    Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, 123, owner);
        } else {
            notifier.showScreenForResult(
                    Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, 123, picker);
        }
    }

    /**
     * Only items MediaMetadataUtils reports as local and not uploadable count, so the result is 0
     * when there are none, which makes the task skip the bandwidth saver.
     */
    private long getLargestItemSize(Vector<Long> localItems, Table table) {
        long largestSize = 0;
        for (Long itemId : localItems) {
            StorageRecord item = MediaMetadataUtils.findItem(itemId, table);
            if (MediaMetadataUtils.isLocalNotUploadable(item)) {
                long itemSize = item.getLong(item.getFieldIndex("size"));
                if (itemSize > largestSize) {
                    largestSize = itemSize;
                }
            }
        }
        return largestSize;
    }

    /**
     * Queries the item-label table once per item guid for a row with that guid and this label id.
     * The first guid with no row returns false; true needs a row for every guid, and an empty guid
     * list also gives true. Any exception is logged and returns false, so callers go on to add the
     * items.
     */
    public boolean isAlreadyInLabel(Vector<Long> items, Label label) {
        Table table = labels.getItemLabelsTable();
        try {
            table.open();
            int itemGuidIndex = table.getColumnIndex("item_guid");
            int labelIdIndex = table.getColumnIndex("label_id");
            List<String> guids = MediaMetadataUtils.getGuidsByIdVector(items, context.getTable());
            for (String guid : guids) {
                RecordFilter filter = table.createFilter();
                filter.addClause(itemGuidIndex, true, 0, guid);
                filter.addClause(labelIdIndex, true, 0, label.getId());
                RecordCursor cursor = null;
                try {
                    cursor = table.query(filter);
                    if (!cursor.hasMoreElements()) {
                        return false;
                    }
                } finally {
                    cursor.close();
                }
            }
            return true;
        } catch (Exception e) {
            AppLogger.error("AddToLabelHandler", () -> "Failed to check items label membership", e);
            return false;
        }
    }

    /**
     * Background step between an album request and the label picker.
     */
    private class AddToLabelTask extends Thread {

        private LifecycleScreen picker;
        /**
         * Set from the progress dialog's cancel callback and read on this thread, hence volatile.
         */
        private volatile boolean cancelled = false;
        private Vector<Long> items;
        private ScreenContext owner;
        private String albumName;
        private long excludedLabelId;

        AddToLabelTask(Vector<Long> items, LifecycleScreen picker, String albumName, long excludedLabelId) {
            this(items, (ScreenContext) picker.getPayload(), albumName, excludedLabelId);
            this.picker = picker;
        }

        AddToLabelTask(Vector<Long> items, ScreenContext owner, String albumName,
                       long excludedLabelId) {
            this.items = items;
            this.owner = owner;
            this.albumName = albumName;
            this.excludedLabelId = excludedLabelId;
        }

        @Override
        public void run() {
            // -1 means no progress dialog is shown, which is the case for 100 items or fewer.
            int progressDialogId = -1;
            if(items.size() > 100) {
                progressDialogId = notifier.showProgressDialog(owner,
                        textProvider.lookup("message_please_wait"),
                        () -> cancelled = true);
            }

            ItemUploadHelper uploadHelper = new ItemUploadHelper(Controller.getInstance());
            // When some items are missing, the task tells the user, starts their upload and ends
            // without opening the picker.
            if (uploadHelper.hasMissingItems(items, context)) {
                final String msgCode = "add_to_album_some_items_are_local";
                String message = textProvider.lookup(msgCode);
                notifier.showLongToast(message);
                uploadHelper.uploadItems(items, context);
                return;
            }

            Table hashTable = context.getTable();
            long maxItemSize = getLargestItemSize(items, hashTable);

            // Cancellation is checked once, after the size scan, so a cancel stops the task before
            // any picker or bandwidth prompt.
            if(cancelled) {
                return;
            }

            if(progressDialogId >= 0) {
                notifier.dismissProgressDialog(owner, progressDialogId);
            }

            // A positive size means at least one local non-uploadable item, so the bandwidth saver
            // decides first and its decision reaches the picker as bwsForced.
            if (maxItemSize > 0) {
                BandwidthSaverController.TransferDecisionListener listener =
                        new BandwidthSaverController.TransferDecisionListener() {

                    @Override
                    public void decide(boolean bwsForced) {
                        openLabelPicker(items, owner, picker, "", excludedLabelId, bwsForced);
                    }

                    @Override
                    public boolean accepts(long alertBandwidthSaverSize) {
                        // True when the largest item exceeds the size given, e.g. 5000000 against
                        // 2000000 bytes.
                        return maxItemSize > alertBandwidthSaverSize;
                    }
                };
                bandwidthSaver.requestTransfer(owner,
                        listener, false, true, false);
            } else {
                openLabelPicker(items, owner, picker, albumName, excludedLabelId, false);
            }
        }
    }
}
