/*
 * Label-list controller for collaborative labels. It loads rows from a collaborative labels store
 * into a selection view and hands each label action to a new LabelActionsHandler bound to that
 * label's sync source. create gathers the dependencies from the Controller singleton. The
 * constructor keeps its own copies of the references it also passes to the superclass.
 * reloadLabels is the refresh path; the action methods only build a handler and delegate to it.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.util.AppLogger;

import java.util.Vector;

public class CollaborativeLabelsViewController extends LabelsViewController implements LabelActions {

    /**
     * Read only by getCount and getItemCount; it changes only through setCount and starts at zero.
     */
    private int count;
    private Controller controller;
    private SelectionView view;
    private String sourceId;
    private boolean filterFolders;
    private LabelSource labelsStore;
    private Labels labels;
    private ScreenContext viewHelper;
    private MessageResolver strings;

    CollaborativeLabelsViewController(SelectionView view, BaseSyncSource labelSource,
                                      Controller controller, ScreenContext viewHelper, String[] origins,
                                      String sourceId, boolean filterFolders, LabelSource labelsStore,
                                      Labels labels, MessageResolver strings, FamilyHubCallback callback) {
        super(view, labelSource, controller, viewHelper, origins,
                sourceId, filterFolders, callback);
        this.controller = controller;
        this.view = view;
        this.sourceId = sourceId;
        this.filterFolders = filterFolders;
        this.labelsStore = labelsStore;
        this.labels = labels;
        this.viewHelper = viewHelper;
        this.strings = strings;
    }


    /**
     * Uses the Controller singleton to supply each dependency: a new CollaborativeLabelsManager as
     * the label store, the content store's source with id 2048 as the label source, and the core
     * services as the string resolver. Origins are limited to the DEFAULT and SHARED label
     * origins, passed as strings.
     */
    public static CollaborativeLabelsViewController create(SelectionView view,
                                                           ScreenContext viewHelper,
                                                           String sourceId,
                                                           boolean folders,
                                                           FamilyHubCallback callback) {
        Controller controller = Controller.getInstance();
        CollaborativeLabelsManager labelsStore = CollaborativeLabelsManager.create();
        BaseSyncSource labelSource = controller.getContentStore().getSource(2048);
        MessageResolver strings = controller.getCoreServices();
        String[] origins = new String[]{
                Labels.Origin.DEFAULT.toString(),
                Labels.Origin.SHARED.toString()
        };
        return new CollaborativeLabelsViewController(
                view,
                labelSource,
                controller,
                viewHelper,
                origins,
                sourceId,
                folders,
                labelsStore,
                controller.getLabels(),
                strings,
                callback
        );
    }

    @Override
    public String getEmptyText() {
        // Both empty-state texts come from the resolver, using keys specific to collaborative
        // labels.
        return strings.lookup("collaborative_empty_view_description");
    }

    @Override
    public String getEmptyTitle() {
        return strings.lookup("collaborative_empty_view_title");
    }

    public int getItemCount() {
        return count;
    }

    @Override
    public void addToLabel(Label label) {
        // Builds a handler for this label and has it leave the label.
        AppLogger.debug("CollaborativeLabelsViewController", () -> "Calling removeLabel");
        LabelActionsHandler labelActions = createLabelActions(label);
        // A null second argument is passed to leaveLabel here.
        labelActions.leaveLabel(label, null);
    }

    @Override
    public void getLink(Label label) {
        // Builds a handler for the label and asks it to confirm sharing the label.
        AppLogger.debug("CollaborativeLabelsViewController", () -> "Calling renameLabel");
        LabelActionsHandler labelActions = createLabelActions(label);
        labelActions.confirmShareLabel(label);
    }

    /**
     * Finds the label's sync source through labels and the content store, then wraps it with
     * controller and viewHelper. Each call makes a new handler, so no handler state carries over
     * between actions.
     */
    protected LabelActionsHandler createLabelActions(Label label) {
        BaseSyncSource file = labels.getSourcePluginForLabel(
                Controller.getInstance().getContentStore(),
                label
        );

        LabelActionsHandler labelActions = new LabelActionsHandler(
                controller, file, viewHelper
        );
        return labelActions;
    }

    @Override
    public void reloadLabels() {
        // Opens the rows for sourceId, filtered by filterFolders. A null cursor gives a label
        // count of 0 and is still passed to the view before refreshView runs.
        RecordCursor items = labelsStore.openTable(sourceId, filterFolders);
        this.labelCount = items != null ? items.getCount() : 0;
        view.selectItem(items);
        refreshView();
    }

    @Override
    public void removeShare(Label label) {
        // Delegates share removal to a handler bound to the label's source.
        AppLogger.debug("CollaborativeLabelsViewController", () -> "Calling getLink");
        LabelActionsHandler labelActions = createLabelActions(label);
        labelActions.removeShare(label);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void addItemsToLabel(Vector<Long> items, Label label, boolean bwsForced) {
        // Passes the item ids and the bwsForced flag unchanged to the handler for the target
        // label.
        AppLogger.debug("CollaborativeLabelsViewController", () -> "Calling addToLabel");
        LabelActionsHandler labelActions = createLabelActions(label);
        labelActions.addItemsToLabel(items, label, bwsForced);
    }

    @Override
    public void saveLabelForSource(Long mediaItemId, Label label) {
        // Hands the media item id and the label to the handler's saveLabelForSource.
        AppLogger.debug("CollaborativeLabelsViewController", () -> "Calling setCover");
        LabelActionsHandler labelActions = createLabelActions(label);
        labelActions.saveLabelForSource(mediaItemId, label);
    }

    @Override
    public String getSubtitle() {
        // This view has no subtitle, so it returns the empty string.
        return "";
    }
}
