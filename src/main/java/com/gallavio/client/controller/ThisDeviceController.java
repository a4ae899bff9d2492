/*
 * Feeds a status screen for two content sources with ids 2048 and 512. Source ids are pushed into
 * the changes subject by publishUploadStates and by bus messages from scans and metadata edits.
 * Each id stream is filtered per source, turned into a PluginBackupStatus by counting protected
 * and unprotected items, deduplicated, and combined with that source's pending-upload count.
 * updateSourceState then writes text, counts, visibility and actions to the screen. Bus messages
 * arrive only between registerBus and unregisterBus, and onDestroy disposes every stream
 * subscription as well as the scan started by loadSources.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.StatusDisplayScreen;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Pair;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.backup.status.PluginBackupStatus;
import app.db.SourceContext;
import app.db.SourceRegistry;
import app.messages.MessageResolver;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public class ThisDeviceController implements ViewLifecycle, BusSubscriber {

    private final StatusDisplayScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final MessageResolver strings;
    private final ScreenNavigator navigator;
    private final UnprotectedItemsNotifier uploadManager;
    private final SourceRegistry sources;
    /**
     * Looked up once in the constructor; the selection-title methods return their paths.
     */
    private final SourceContext secureSelection;
    private final SourceContext unsecureSelection;

    /**
     * Each emission is a source id whose counts should be recomputed; duplicates do no harm
     * because unchanged states are filtered downstream.
     */
    private final PublishSubject<Integer> changes;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public ThisDeviceController(StatusDisplayScreen screen, Controller controller, UnprotectedItemsNotifier uploadManager,
                                Observable<Integer> securedPending, Observable<Integer> unsecuredPending) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.strings = controller.getCoreServices();
        this.navigator = controller.getUiState();
        this.uploadManager = uploadManager;
        this.sources = controller.getContentStore();
        this.secureSelection = controller.getContentStore().getSourceById(2048);
        this.unsecureSelection = controller.getContentStore().getSourceById(512);

        this.changes = PublishSubject.create();
        this.subscribeToChanges(securedPending, unsecuredPending);
    }

    private void subscribeToChanges(Observable<Integer> securedPending, Observable<Integer> unsecuredPending) {

        // One shared subscription to the subject feeds both per-source pipelines.
        Observable<Integer> shared = this.changes.share();
        // startWith evaluates toUploadState(2048) right away, so the first count happens
        // synchronously on the constructing thread; distinctUntilChanged then drops any state
        // equal to the previous one.
        Observable<PluginBackupStatus> secureStates = shared.subscribeOn(Schedulers.io())
                .filter(id -> id == 2048)
                .map(this::toUploadState)
                .startWith(toUploadState(2048))
                .distinctUntilChanged();
        Observable<PluginBackupStatus> unsecureStates = shared.subscribeOn(Schedulers.io())
                .filter(id -> id == 512)
                .map(this::toUploadState)
                .startWith(toUploadState(512))
                .distinctUntilChanged();

        // combineLatest emits nothing until both inputs have emitted once. The state stream
        // already has its startWith value, so the first render waits for the first pending count;
        // after that, a change on either side re-renders with the other side's latest value.
        this.subscriptions.add(Observable.combineLatest(
                unsecuredPending,
                unsecureStates,
                Pair::new)
                .subscribe(v -> updateSourceState(v.getLeft(), v.getRight()), DisposableUtils.LOG_ERROR));

        this.subscriptions.add(Observable.combineLatest(
                securedPending,
                secureStates,
                Pair::new)
                .subscribe(v -> updateSourceState(v.getLeft(), v.getRight()), DisposableUtils.LOG_ERROR));
    }

    /**
     * Returns the title to display on the header
     */
    public String securedHeaderTitle() {
        return strings.lookup("thisDevice_header_title_secured");
    }

    public String securedTitle() {
        return controller.getCoreServices().lookup("thisdevice_secure_title");
    }

    public String securedSelectionTitle() {
        return this.secureSelection.getPath();
    }

    public String unsecuredSelectionTitle() {
        return this.unsecureSelection.getPath();
    }

    public boolean isSecured() {
        return configuration.isRefreshCollaborativeLabelPending();
    }

    protected void updateSourceState(Integer pendingUploads, PluginBackupStatus status) {
        int pluginId = status.getPluginId();
        int securedCount = status.getSecuredCount();
        int unsecuredCount = status.getUnsecuredCount();
        // Pending uploads take precedence: with 3 pending, the pending-uploads text is shown
        // whatever the counts are, and only with 0 pending does buildAdvice decide.
        String statusText = pendingUploads > 0 ?
                strings.getMessageForVariant("thisDevice_body_source_pending_uploads", pendingUploads) :
                buildAdvice(pluginId, securedCount, unsecuredCount);

        this.screen.setStatusText(pluginId, statusText);
        this.screen.setUnsecuredCount(pluginId, unsecuredCount);
        this.screen.setUnsecuredVisible(pluginId, unsecuredCount > 0);
        // Actions are enabled per side only when that side has items.
        this.screen.setActions(pluginId, securedCount > 0, unsecuredCount > 0);
    }

    /**
     * The branches are checked in order, and a later match overwrites the earlier text. For counts
     * of zero or more, one of four final cases decides: none, only unsecured, only secured, or
     * both. Negative counts leave the result null.
     */
    protected String buildAdvice(int sourceId, int securedCount, int unsecuredCount) {
        String statusText = null;
        if (securedCount == 0 && unsecuredCount == 0) {
            // No items were found in this source
            String nextSourcename = this.strings.lookup("thisDevice_body_source_advice_none_found_to_secured");
            statusText = nextSourcename;
        }
        if (securedCount == 0 && unsecuredCount > 0) {
            // We found some items to be unsecured and none to be secured
            String nextSourcename = this.strings.lookup("thisDevice_body_source_advice_none_secured");
            statusText = nextSourcename;
        }
        if (securedCount == 1 && unsecuredCount == 0) {
            // This source is fully covered because there are no unsecured
            // items and there is only one item already secured.
            String nextSourcename = this.sources.getSyncSourceById(sourceId).getName();
            statusText = this.strings.getMessageForCount("thisDevice_body_source_full_secured", nextSourcename, 1);
            statusText = StringUtils.replaceAllOccurrences(statusText, "${N}", String.valueOf(securedCount));
        }
        if (securedCount > 0 && unsecuredCount == 0) {
            // This source is fully covered because there are no unsecured
            // items; this also replaces the text built for a single secured item.
            String nextSourcename = this.sources.getSyncSourceById(sourceId).getName();
            statusText = this.strings.getMessageForCount("thisDevice_body_source_full_secured", nextSourcename, securedCount);
        }
        // Example: 2 secured and 3 unsecured picks the secure-advice text, keyed on the secured
        // count 2.
        if (securedCount > 0 && unsecuredCount > 0) {
            // We found some items to be secured and some to be unsecured
            String nextSourcename = this.strings.getMessageForVariant("thisDevice_body_source_advice_secure", securedCount);
            statusText = nextSourcename;
        }
        return statusText;
    }

    /**
     * Returns the title to display on the header
     */
    public String unsecuredHeaderTitle() {
        return strings.lookup("thisDevice_header_title_unsecured");
    }

    /**
     * Counts the source's unprotected items through the notifier; used as one of the two counts in
     * each PluginBackupStatus.
     */
    public int getUploadStatus(int sourceId) {
        BaseSyncSource selectiveSource = this.controller.getContentStore().getSyncSourceById(sourceId);
        int count = this.uploadManager.countUnprotectedItems(selectiveSource);
        return count;
    }

    public String unsecuredMessage() {
        return this.strings.lookup("thisDevice_header_message_unsecured");
    }

    public String securedMessage() {
        return this.strings.lookup("thisDevice_header_message_secured");
    }

    public String securedAdvice(int sourceId) {
        return this.strings.getMessageForVariant("thisDevice_body_source_advice_unsecure", sourceId);
    }

    public void loadSources() {
        // The scan runs on an io thread; its completion is ignored and errors are only logged, and
        // the subscription is disposed with the rest in onDestroy.
        this.subscriptions.add(
                this.uploadManager
                        .scanSources()
                        .subscribeOn(Schedulers.io())
                        .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR));

    }

    public void unregisterBus() {
        BusRegistry.unregister(ScanMessage.class, this);
        BusRegistry.unregister(MetadataBusMessage.class, this);
        BusRegistry.unregister(MetadataMultipleOperationsBusMessage.class, this);
    }

    /**
     * Stops bus delivery after navigating away; registerBus must be called again for the screen to
     * receive scan and metadata updates.
     */
    public void openSelectiveUpload(SourceContext source) {
        this.navigator.navigateTo(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
        this.unregisterBus();
        this.screen.setSelectedSource(source.getName());
    }

    public void registerBus() {
        BusRegistry.register(ScanMessage.class, this);
        BusRegistry.register(MetadataBusMessage.class, this);
        BusRegistry.register(MetadataMultipleOperationsBusMessage.class, this);
    }

    public void openWatchfolderSelection() {
        this.controller.getUiState().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }

    /**
     * Only the unsecured transition triggers a recount of the source; markSourceSecured changes
     * the screen flag alone.
     */
    private void markSourceUnsecured(BaseSyncSource source) {
        this.screen.setSourceSecured(source.getId(), false);
        this.changes.onNext(source.getId());
    }

    private void markSourceSecured(BaseSyncSource source) {
        this.screen.setSourceSecured(source.getId(), true);
    }

    /**
     * The flag is written through setCredCheckRemember and then persisted by scheduleSave.
     */
    public void setSecuredMode(boolean secured) {
        if(secured) {
            this.configuration.setCredCheckRemember(true);
        } else {
            this.configuration.setCredCheckRemember(false);
        }
        this.configuration.scheduleSave();
    }

    @Override
    public void onDestroy() {
        // Disposing here also ends the combineLatest subscriptions made in the constructor. After
        // onDestroy the screen no longer receives count updates from those streams.
        DisposableUtils.disposeQuietly(this.subscriptions);
    }

    @Override
    public void onResume(ScreenContext screen) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean isMainThreadRequired() {
        return true;
    }

    /**
     * Requests a recount of both sources; states equal to the last ones are not re-rendered.
     */
    public void publishUploadStates() {

        int[] ids = {2048, 512};
        for (int id : ids) {
            this.changes.onNext(id);
        }
    }

    /**
     * Runs both item counts for the id each time it is called.
     */
    private PluginBackupStatus toUploadState(Integer id) {
        return PluginBackupStatus.create(
                id,
                getUploadCount(id),
                getUploadStatus(id));
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage)message;
            // Scan type 0 marks the source secured and type 1 marks it unsecured; any other type
            // is ignored.
            if(scanMessage.getType() == 0) {
                markSourceSecured(scanMessage.getSource());
            } else  if(scanMessage.getType() == 1) {
                markSourceUnsecured(scanMessage.getSource());
            }
        } else if (message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;

            // A recount is triggered only for metadata changes to a BaseSyncSource whose own table
            // is the very object carried by the message, compared by reference.
            if ((metadataMessage.getMetadataSource() instanceof BaseSyncSource) &&
                    ((BaseSyncSource)metadataMessage.getMetadataSource()).getTable() == metadataMessage.getTable()) {
                this.changes.onNext(metadataMessage.getMetadataSource().getId());
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage m = (MetadataMultipleOperationsBusMessage)message;
            // Only the first bundled message is re-dispatched, cast to MetadataBusMessage; its
            // source decides which id is recounted, and an empty bundle does nothing.
            if (!m.getMessages().isEmpty()) {
                this.onBusMessage((MetadataBusMessage) m.getMessages().get(0));
            }
        }
    }

    /**
     * Counts the source's protected items; paired with getUploadStatus in toUploadState.
     */
    public int getUploadCount(int sourceId) {
        BaseSyncSource selectiveSource = this.controller.getContentStore().getSyncSourceById(sourceId);
        int count = this.uploadManager.countProtectedItems(selectiveSource);
        return count;
    }
}
