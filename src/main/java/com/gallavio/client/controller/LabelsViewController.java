/*
 * Drives a label list view for one sync source: it queries the source's labels off the main
 * thread, hands the result cursor to the view, and routes label actions such as share, delete,
 * merge and cover to a LabelActionsHandler. Three PendingChangesUpdater instances, fed by label
 * membership bus messages, label table changes and metadata changes, each call reloadLabels when
 * woken; other bus messages trigger a reload or only a view refresh. The constructor registers
 * every listener, so release must be called to undo those registrations and stop the updaters.
 * Query, sort order, refreshing flag and update time are read at each reload.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.functional.OptionalValue;
import com.gallavio.functional.ValueConsumer;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.messages.MessageResolver;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class LabelsViewController implements BusSubscriber, LabelActions {

    protected SelectionView view;
    protected BaseSyncSource source;
    private Controller controller;
    protected MessageResolver strings;
    protected ScreenContext screenContext;

    protected LabelActionsHandler labelActions;

    private String[] fields;
    private LinkedHashMap<String, Boolean> sortOrder;

    private String query;

    /**
     * Row count of the last loaded cursor, 0 when the query returned null; isEmptyAndOnline reads
     * it.
     */
    protected int labelCount;

    /**
     * Passed through to queryItemsSorted on every reload; only withRefreshing sets it.
     */
    private boolean refreshing = false;

    /**
     * Wraps the hub callback given to the constructor, which may be null; playMontage and
     * onActivityResult reach it only through ifPresent.
     */
    private final OptionalValue<FamilyHubCallback> callback;

    /**
     * Null until setSelectionListener is called; until then isLabelSelected answers false and
     * selection changes are dropped.
     */
    private LabelSelectionListener selectionListener;

    /**
     * Each listener and updater pair is wired in the constructor and torn down in release, which
     * sets the updaters to null; the listener null checks rely on that.
     */
    private PendingChangesUpdater membershipUpdater;
    private LabelMembershipListener membershipListener;

    private MetadataChangeListener metadataListener;
    private PendingChangesUpdater metadataUpdater;

    private StorageListener storageListener;
    private PendingChangesUpdater storageUpdater;
    /**
     * Stays -1 until setUpdateTime is called and is forwarded unchanged to queryItemsSorted.
     */
    private long updateTime = -1;

    /**
     * @param hubCallback may be null
     */
    public LabelsViewController(SelectionView view,  BaseSyncSource source,
                                Controller controller, Object context, String[] fields, String sortBy, boolean supportedSort,
                                FamilyHubCallback hubCallback) {
        // Delegates to the main constructor, then swaps the default name sort for a single key
        // whose map value is supportedSort.
        this(view, source, controller, context, fields, hubCallback);
        LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();
        sortOrder.put(sortBy, supportedSort);
        withSortOrder(sortOrder);
    }

    public LabelsViewController(SelectionView view,  BaseSyncSource source,
                                Controller controller, Object context, String[] fields, LinkedHashMap<String, Boolean> sortOrder,
                                FamilyHubCallback hubCallback) {
        // The caller's map replaces the default and is kept by reference, so later changes to it
        // affect the next reload.
        this(view, source, controller, context, fields, hubCallback);
        withSortOrder(sortOrder);

    }

    public LabelsViewController(SelectionView view, BaseSyncSource source,
                                Controller controller, Object context, String[] fields, FamilyHubCallback hubCallback) {
        this.view = view;
        this.source = source;
        this.controller = controller;
        strings = controller.getCoreServices();
        // Precondition: context must be a ScreenContext, otherwise the cast throws
        // ClassCastException.
        screenContext = (ScreenContext)context;
        this.callback = OptionalValue.of(hubCallback);

        // Runs before fields and sortOrder are set, so an override of createLabelActions sees
        // screenContext and strings but not those two.
        labelActions = createLabelActions(source, controller);

        this.fields = fields;
        // Default sort is by name with value true; the other constructors replace it through
        // withSortOrder.
        sortOrder = new LinkedHashMap<String, Boolean>();
        sortOrder.put("name", true);

        membershipListener = new LabelMembershipListener();
        membershipUpdater = new PendingChangesUpdater(() -> reloadLabels());
        membershipListener.setTarget(membershipUpdater);

        storageUpdater = new PendingChangesUpdater(() -> reloadLabels());
        storageListener = new StorageListener();

        // Listens on the label table from the Controller singleton, not the controller argument;
        // release removes it from that same table.
        Controller.getInstance().getLabels().getTable().addListener(storageListener);

        // Watches the source's data table; changes there wake metadataUpdater, which reloads.
        metadataListener = new MetadataChangeListener(source.getDataTable(), source);
        metadataUpdater = new PendingChangesUpdater(() -> reloadLabels());
        metadataListener.setListener(metadataUpdater);

        // Bus registration comes last, after every listener it hands to BusRegistry exists.
        registerBusListeners();
    }

    /**
     * Turns every kind of label table change into a wake of storageUpdater, which ends in
     * reloadLabels; the null checks turn events arriving after release into no-ops.
     */
    class StorageListener implements TableListener {

         @Override
        public void onItemAdded(StorageRecord i) {
            if (storageUpdater != null) {
                storageUpdater.wake();
            }
        }

         @Override
        public void onItemUpdated(StorageRecord i) {
             if (storageUpdater != null) {
                 storageUpdater.wake();
             }
        }

         @Override
        public void onItemDeleted(Object id) {
             if (storageUpdater != null) {
                 storageUpdater.wake();
             }
        }

        @Override
        public void onReset() {
            if (storageUpdater != null) {
                storageUpdater.wake();
            }
        }

        @Override
        public void onBatchOperations(List<Table.TupleOperation> pendingOperations) {
            if (storageUpdater != null) {
                storageUpdater.wake();
            }
        }



    }

    private void registerBusListeners() {
        BusRegistry.register(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusRegistry.register(LabelsBusMessage.class, this);
        BusRegistry.register(LabelMembershipBusMessage.class, membershipListener);
        BusRegistry.register(MetadataBusMessage.class, metadataListener);
        BusRegistry.register(MetadataMultipleOperationsBusMessage.class, metadataListener);
        BusRegistry.register(RefreshMessage.class, this);
    }

    /**
     * Mirrors registerBusListeners message by message, so a registration added there needs a
     * matching line here.
     */
    private void unregisterBusListeners() {
        BusRegistry.unregister(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusRegistry.unregister(LabelsBusMessage.class, this);
        BusRegistry.unregister(LabelMembershipBusMessage.class, membershipListener);
        BusRegistry.unregister(MetadataBusMessage.class, metadataListener);
        BusRegistry.unregister(MetadataMultipleOperationsBusMessage.class, metadataListener);
        BusRegistry.unregister(RefreshMessage.class, this);
    }

    /**
     * Sets the search text used from the next reloadLabels on; it does not reload by itself.
     */
    public LabelsViewController withQuery(String query) {
        setQuery(query);
        return this;
    }

    @Override
    public void getLink(Label label) {
        labelActions.confirmShareLabel(label);
    }

    @Override
    public void setCover(Label label_) {
        // Acts only with a connection; the view must then be a LabelActionsView, or the cast
        // throws ClassCastException.
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView)view).launchPickItems(label_, LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    public String getQuery() {
        return query;
    }

    public int getSourceIndex() {
        return (Integer)Controller.getInstance().getCustomization().getSourceIndex(source.getId()).getValue();
    }

    @Override
    public void deleteLabel(Label label) {
        labelActions.confirmDeleteLabel(label, null);
    }

    /**
     * Refreshes the empty state with the current count first, then reloads; the reload refreshes
     * again once the new count arrives.
     */
    public void refreshAll() {
        refreshView();
        reloadLabels();
    }

    public void deselectLabel(Label label) {
        notifySelection(label, false);
    }

    /**
     * Undoes the constructor's setup: bus registrations, the label table listener and the three
     * updaters, which are stopped and nulled so late listener events do nothing.
     */
    public void release() {
        unregisterBusListeners();

        //clean up membership listener
        membershipListener.setTarget((Wakeable)null);
        if (membershipUpdater != null) {
            membershipUpdater.stop();
            membershipUpdater = null;
        }

        //clean up storage listener
        Controller.getInstance().getLabels().getTable().removeListener(storageListener);
        if (storageUpdater != null) {
            storageUpdater.stop();
            storageUpdater = null;
        }

        //remove metadata listener
        metadataListener.setListener((Wakeable) null);
        if (metadataUpdater != null) {
            metadataUpdater.stop();
            metadataUpdater = null;
        }
    }

    /**
     * Populate the list with the data from db
     *
     */
    public void reloadLabels() {
        // The query runs on an RxJava io thread and the cursor is handled on the Android main
        // thread; each call starts a separate query, so overlapping reloads can finish in any
        // order.
        Observable.fromCallable(() -> {
            return source.queryItemsSorted(fields, sortOrder, query, refreshing, updateTime);})
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((cur) -> {
                    // A null cursor counts as zero labels and is still handed to the view.
                    labelCount = cur != null ? cur.getCount() : 0;
                    view.selectItem(cur);
                    refreshView();
                }, (err) -> {
                    // Errors are only logged; labelCount and the view keep their previous state.
                    AppLogger.error("LabelsViewController", () -> "error updating labels", err);
                });
    }

    protected void refreshView() {
        // The view's checked flag tells whether the list is empty while online.
        view.setChecked(isEmptyAndOnline());
    }

    public LabelsViewController withRefreshing() {
        setRefreshing(true);
        return this;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void addToLabel(Label label_) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView)view).launchPickItems(label_, LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    public String getEmptyText() {
        // Picker wording when the view allows selection, list wording otherwise; the source name
        // goes to the message lookup as its second argument.
        if (view.isSelectionEnabled()) {
            return strings.getFallbackMessage(
                    "label_picker_empty_text", source.getName());
        } else {
            return strings.getFallbackMessage("labels_empty_text",
                    source.getName());
        }
    }

    @Override
    public void removeShare(Label label_) {
        labelActions.removeShare(label_);
    }

    public String getLoadingText() {
        return strings.lookup("loading_string");
    }

    /**
     * true when the list is empty and the connection is available
     */
    public boolean isEmptyAndOnline() {
        // Uses the count from the last finished reload, so it can lag while a query is in flight.
        boolean emptyCount = labelCount==0;
        boolean hasConnection = PlatformLocator.getResources().isConnected();
        return emptyCount && hasConnection;
    }
    public boolean isLabelSelected(Label label) {
        if (selectionListener != null) {
            return selectionListener.isSelected(label);
        }
        return false;
    }

    public void onLabelRemoved(Label label_) {
        labelActions.confirmLeaveLabel(label_, null);
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public String getEmptyTitle() {
        if (view.isSelectionEnabled()) {
            return strings.getFallbackMessage(
                    "label_picker_empty_title", source.getName());
        } else {
            return strings.getFallbackMessage(
                    "labels_empty_title", source.getName());
        }
    }

    public String getSubtitle() {
        return null;
    }

    public String getItemsSummary(Label label_) {
        return label_.getLabelItemsAndState(strings);
    }

    public void setUpdateTime(long timestamp){
        this.updateTime = timestamp;
    }

    public boolean mergeLabels(List<Long> targets,
                               ValueConsumer<Boolean> callback,
                               ValueConsumer<String> messageConsumer) {

        // Fewer than two ids cannot be merged; the error text goes to messageConsumer and no
        // dialog is shown.
        if (targets.size() < 2) {
            messageConsumer.accept(Controller.getInstance().getCoreServices()
                    .lookup("dialog_merge_error_please_select_multiple")
            );
            return false;
        }

        // Without a connection it returns false and nothing is sent to messageConsumer.
        if (!Controller.getInstance().getUiState().checkConnection()) {
            return false;
        }

        Labels ls = new Labels();
        Long firstId = null;
        List<Long> guids = new ArrayList<>(targets.size());
        String firstName = null;
        // Example: ids 10, 11, 12 whose labels have guids "100", "200", "300", with only label 11
        // named "Trip": guids becomes [100, 200, 300], the target is 200 and the dialog names
        // Trip. A guid that does not parse as a number is logged and left out.
        for (long target : targets) {
            try {
                Label l = ls.getLabelById(target);
                Long guid = Long.valueOf(l.getGuid());
                // the first named label is the merge target
                if (firstId == null && StringUtils.isNotBlank(l.getName())) {
                    firstName = l.getName();
                    firstId = guid;
                }
                guids.add(guid);
            } catch (NumberFormatException e) {
                AppLogger.error("LabelsViewController", "unable to convert guid to long");
            }
        }

        // Reached when every guid failed to parse; the same please-select error is reported.
        if (guids.isEmpty()) {
            messageConsumer.accept(Controller.getInstance().getCoreServices()
                    .lookup("dialog_merge_error_please_select_multiple")
            );
            return false;
        }

        // When no label has a name, the first guid is used; a merge with no usable guid was
        // reported above.
        Long targetToMerge = firstId != null ? firstId : guids.get(0);

        MessageResolver msg = Controller.getInstance().getCoreServices();
        // String.replace fills every occurrence of ${NAME} in the looked-up text.
        String confirmMessage = firstName == null
                ? msg.lookup("dialog_confirm_merge_all_unnamed")
                : msg.lookup("dialog_confirm_merge_with_name").replace("${NAME}", firstName);

        String buttonYes = msg.lookup("dialog_confirm_merge_yes");
        String buttonNo = msg.lookup("dialog_confirm_merge_no");

        // The method returns true once the dialog is shown; the merge runs only on confirm, after
        // the callback parameter, which shadows the callback field, receives true.
        PlatformLocator.getScheduler().showConfirmDialog(
                screenContext, null,
                confirmMessage,
                buttonYes,
                () -> {
                    if (callback != null) {
                        callback.accept(true);
                    }
                    labelActions.mergeLabels(guids, targetToMerge);
                },
                buttonNo,
                () -> {
                    if (callback != null) { callback.accept(false); }
                });
        return true;
    }

    @Override
    public void playMontage(Label label) {
        // Needs both a connection and a hub callback; otherwise nothing happens.
        if (LabelActionsHandler.hasConnection()) {
            callback.ifPresent((handler) -> {
                handler.onLabelSelected(label);
            });
        }
    }

    /**
     * Replaces the whole sort map, including the name default; takes effect on the next reload.
     */
    public LabelsViewController withSortOrder(LinkedHashMap<String, Boolean> sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Override point for subclasses; it runs inside the constructor, before fields, sortOrder and
     * the listeners exist.
     */
    protected LabelActionsHandler createLabelActions(BaseSyncSource source, Controller controller) {
        return new LabelActionsHandler(controller, source, screenContext);
    }

    public boolean canSendMail(BaseSyncSource source , ExternalServiceStore services, boolean isOfflineMode) {
        return MailSupport.canSendMail(source.getId(), services, isOfflineMode);
    }

    public void addItemsToLabel(Vector<Long> items, Label label, boolean bwsForced) {
        labelActions.addItemsToLabel(items, label, bwsForced);
    }

    public void saveLabelForSource(Long guid, Label labelData) {
        labelActions.saveLabelForSource(guid, labelData);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only when a hub callback was given; otherwise the result is dropped.
        callback.ifPresent((handler) -> {
            handler.onActivityResult(requestCode, resultCode, data);
        });
    }

    @Override
    public void openLabel(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView)view).openLabelActions(label);
        }
    }

    public void notifySelection(Label label,  boolean selected) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(label, selected);
        }
    }

    public void setSelectionListener(LabelSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public int getCustomIndex() {
        return (Integer)controller.getCustomization().getCustomIndex(source.getId()).getValue();
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Service label changes reload only when they report a change; label action replies
        // refresh and reload; refresh messages only recompute the empty state.
        if (message instanceof ExternalServiceHandler.LabelChangeMessage) {
            if (((ExternalServiceHandler.LabelChangeMessage)message).getChanged()) {
                reloadLabels();
            }
        } else if (message instanceof LabelsBusMessage) {

            //need to reload the labels after the service responds to the label actions
            //could be a refresh or a removal
            refreshView();
            reloadLabels();

        } else if (message instanceof RefreshMessage) {
            refreshView();
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        // Declares that onBusMessage must run on the main thread, where it touches the view.
        return true;
    }

    /**
     * Supplied by the screen that owns selection; notifySelection and isLabelSelected go through
     * it.
     */
    public interface LabelSelectionListener {
        void onSelectionChanged(Label label, boolean selected);
        boolean isSelected(Label label);
    }
}
