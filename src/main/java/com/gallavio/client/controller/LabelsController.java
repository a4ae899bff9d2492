/*
 * Keeps a label's screen current. Once registerRefreshListener runs, every change event from the
 * labels table wakes a PendingChangesUpdater, which calls onLabelsUpdated to reload the view. Bus
 * messages about this labelId either reload the view or, on deletion, push the screen.
 * unregisterRefreshListener removes both subscriptions, then stops and drops the updater.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.client.ui.ViewScreen;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;

import java.util.List;

/**
 * Controller for labels
 */
public class LabelsController extends ScreenRefreshListener {

    /**
     * Only bus messages carrying this id are acted on.
     */
    protected final long labelId;
    protected TableListener tableListener;
    protected PendingChangesUpdater refreshTask;


    public LabelsController(Controller controller, ViewScreen screen, SourceContext source, long labelId) {
        super(controller, screen, source);
        this.labelId = labelId;
    }

    /**
     * The null check covers table events that arrive after unregister has stopped the updater, or
     * before register has created it.
     */
    private void requestRefresh() {
        if (refreshTask != null) {
            refreshTask.wake();
        }
    }

    private void showDeletedLabel() {
        Controller.getInstance().getUiState().pushScreen(screen);
    }

    private void registerListeners() {

        // Built fresh on each registration; onLabelsUpdated is the work it runs when woken.
        this.refreshTask = new PendingChangesUpdater(
                this::onLabelsUpdated);

        // Every kind of table change, whether added, updated, removed or bulk, simply wakes the
        // updater; the record passed in is not inspected.
        tableListener = new TableListener() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onRecordAdded(StorageRecord arg0) {
                requestRefresh();
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void onRecordUpdated(StorageRecord arg0) {
                requestRefresh();
            }

            @Override
            public void onRecordRemoved(@SuppressWarnings("rawtypes") Object arg0) {
                requestRefresh();
            }

            @Override
            public void onTableChanged() {
                requestRefresh();
            }

            @Override
            public void onTuplesChanged(List<Table.TupleOperation> tuples) {
                requestRefresh();
            }
        };

        // listen for changes
        Controller.getInstance().getLabels().getTable().addListener(this.tableListener);
    }

    @Override
    public void registerRefreshListener() {
        super.registerRefreshListener();

        // register events to be notified of changes in the labels storage
        EventBus.getInstance().subscribe(LabelsBusMessage.class, this);
        registerListeners();
    }

    @Override
    public void unregisterRefreshListener() {
        super.unregisterRefreshListener();

        // unregister events to be notified of changes in the labels storage
        EventBus.getInstance().unsubscribe(LabelsBusMessage.class, this);

        // remove listener
        Controller.getInstance().getLabels().getTable().removeListener(tableListener);

        // Stopped and nulled after the table listener is removed, so requestRefresh becomes a
        // no-op.
        if (refreshTask != null) {
            refreshTask.stop();
            refreshTask = null;
        }
    }

    /**
     * Reloads first, then asks the screen to show its loading state.
     */
    protected void onLabelsUpdated() {
        reloadLabels();

        screen.showLoading();
    }

    public void reloadLabels() {
        refreshView();
    }

    @Override
    public void onBusMessage(BusMessage message) {
        super.onBusMessage(message);
        if (message instanceof LabelsBusMessage) {
            LabelsBusMessage labelsBusMessage = (LabelsBusMessage)message;
            long id = labelsBusMessage.getId();
            // Messages for other labels return here, after the superclass has already handled
            // them.
            if (id != labelId) {
                // if it is not this label, we don't care
                return;
            }
            switch (labelsBusMessage.getAction()) {
                case UPDATED:
                    onLabelsUpdated();
                    break;
                // Deletion does not reload; it pushes the screen through the navigator instead.
                case DELETED:
                    showDeletedLabel();
                    break;
                default:
                    break;
            }
        }
    }

}
