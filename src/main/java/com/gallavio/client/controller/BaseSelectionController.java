/*
 * Drives a selection screen: a subclass builds the view through createView, and refreshView stores
 * it as a SettingsView whose settings object holds the selection, the enabled state, the deferral
 * flag and the processing state. The remaining methods forward to those settings, and use the
 * navigator and message resolver taken from the controller at construction to show errors or
 * return to the PlanScreen. refreshView must run before any method that dereferences view without
 * a null check; only isSelectionReady, isProcessing and the lifecycle hooks tolerate a missing
 * view.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.PlanScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.SettingsView;
import com.gallavio.transfer.upload.PendingUploadRepository;

import app.messages.MessageResolver;

import java.util.Vector;

public abstract class BaseSelectionController implements ViewLifecycle {

    /**
     * Null until refreshView runs, and replaced rather than updated on every refresh.
     */
    protected SettingsView view;

    protected Controller controller;
    protected ScreenNavigator navigator;
    protected PlanScreen screen;
    protected BaseSyncSource source;
    protected MessageResolver strings;

    public BaseSelectionController(PlanScreen screen, Controller controller, BaseSyncSource source, PendingUploadRepository uploadRepository) {
        this.screen = screen;
        this.source = source;
        this.controller = controller;
        this.strings = controller.getCoreServices();
        this.navigator = controller.getUiState();
    }

    protected abstract LifecycleScreen createView();


    /**
     * Whatever reset is, each call swaps in a new view from createView, so a subclass must return
     * a SettingsView there or the cast throws ClassCastException.
     */
    public void refreshView(boolean reset) {
        this.view = (SettingsView)createView();
    }

    public void setSelectionEnabled(boolean enabled) {
        this.view.getSettings().setEnabled(enabled);
    }

    /**
     * Guards only against a null settings object; view itself must already be set.
     */
    public boolean hasSelection() {
        return this.view.getSettings() != null && this.view.getSettings().getCount() > 0;
    }

    public void clearSelection() {
        this.view.getSettings().clear();
    }

    public int getSelectedCount() {
        return this.view.getSettings().getCount();
    }

    protected BaseSyncSource getSource() {
        return this.source;
    }

    public boolean isAllSelected() {
        return this.view.getSettings().isAllSelected();
    }

    /**
     * Always reports the back press as handled; when the settings object does not consume it, the
     * screen is pushed again instead.
     */
    public boolean handleBack() {
        if (!this.view.getSettings().onBackPressed()) {
            this.navigator.pushScreen(this.screen);
        }
        return true;
    }

    /**
     * Chooses the message by selection size: with exactly one item the error shows only if that id
     * is still found in the source table, with two or more it shows without any lookup, and with
     * zero nothing is shown.
     */
    public void showShareErrors() {

        int selected = this.view.getSettings().getSelectionSize();
        if (selected == 1) {
            Vector<Long> itemIds = this.view.getSettings().getSelectedIds();
            if (!itemIds.isEmpty()) {
                if (MediaMetadataUtils.findItem(itemIds.firstElement(), this.getSource().getTable()) != null) {
                    String message = this.strings.getFallbackMessage(
                            "illicit_item_share_error_long",
                            this.getSource().getName());
                    this.controller.getUiState().showError(this.screen, message);
                }
            }
        } else if (selected > 1) {
            String message = this.strings.getFallbackMessage(
                    "illicit_items_share_error_long",
                    this.getSource().getName());
            this.controller.getUiState().showError(this.screen, message);
        }
    }

    public boolean isSelectionReady() {
        return (this.view != null) ?
                this.view.getSettings().isSelectionReady() : false;
    }

    public void selectAll() {
        this.view.getSettings().selectAll();
    }

    public boolean isProcessing() {
        return this.view != null && this.view.getSettings() != null &&
                this.view.getSettings().isProcessing();
    }

    public void refreshItems() {
        this.view.getSettings().refresh();
    }

    protected void setScreen(PlanScreen screen) {
        this.screen = screen;
    }

    public boolean hasPendingShare() {
        return this.view.getSettings() != null && this.view.getSettings().hasPendingShare();
    }

    @Override
    public void onResume(ScreenContext screen) {
        this.setScreen((PlanScreen) screen);
        // Screen lifecycle hooks map onto the view: onResume calls onStop2, onPause calls
        // onStart2, and onDestroy drops the screen and destroys the view.
        if(this.view != null) this.view.onStop2();
    }

    @Override
    public void onDestroy() {
        // Drops the screen reference before destroying the view; the view field itself stays
        // assigned.
        this.setScreen(null);
        if (this.view != null) {
            this.view.destroy();
        }
    }

    @Override
    public void onPause() {
        if(this.view != null) this.view.onStart2();
    }

    public void offerBandwidthSaver() {

        // Read once here, so accepts compares the size at the moment of the request; for example,
        // a total of 500 against a threshold of 200 returns true, and against 800 returns false.
        final long totalSize = this.view.getSettings().getTotalSize();

        BandwidthSaverController.TransferDecisionListener listener =
                new BandwidthSaverController.TransferDecisionListener() {
                    @Override
                    public void decide(boolean defer) {
                        view.getSettings().setDeferred(defer);
                        controller.getUiState().pushScreen(screen);
                    }

                    @Override
                    public boolean accepts(long thresholdSize) {
                        return totalSize > thresholdSize;
                    }
                };

        // Decline path: clears the deferral, shows the looked-up wait-for-next-Wi-Fi message on
        // the screen, then pushes the screen again.
        BandwidthSaverController.DeclineTaskCallback decline = () -> {
            view.getSettings().setDeferred(false);

            String message = strings.lookup("upload_will_take_place_upon_next_wifi");
            controller.getUiState().showError(screen, message);
            controller.getUiState().pushScreen(screen);
        };

        this.controller.getBandwidthSaver().requestTransfer(
                this.screen,
                listener,
                decline,
                false,
                true,
                false);
    }
}
