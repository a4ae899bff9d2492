/*
 * Carries out transfer intents for downloads, the counterpart of StorageIntentHandler. request
 * defers the work through fromCallable and emits the intent back. Storage and settings requests
 * each show a single screen, with no home screen listed before them. Pause, play and force go
 * through singleton stores fetched at each call instead of injected ones.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.ForcedDownloadSettings;
import com.gallavio.transfer.ChangeSettingsIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.GetStorageIntent;
import com.gallavio.transfer.ItemRequester;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferScheduler;

import io.reactivex.Observable;

public class TransferIntentHandler implements ItemRequester {

    protected final ScreenNavigator navigator;
    private final TransferScheduler retryHandler;

    public TransferIntentHandler(ScreenNavigator navigator, TransferScheduler retryHandler) {
        this.navigator = navigator;
        this.retryHandler = retryHandler;
    }

    @Override
    public Observable<Object> request(Object intent) {
        return Observable.fromCallable(() -> applyIntent(intent));
    }

    /**
     * Unrecognized intents change nothing and are returned as is.
     */
    private Object applyIntent(Object intent) {

        if(intent instanceof GetStorageIntent){

            navigator.showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        }else if(intent instanceof ChangeSettingsIntent){

            navigator.showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID);

        } else if(intent instanceof PauseIntent){

            com.gallavio.transfer.pending.TransferControlStore
                    .getInstance()
                    .save(com.gallavio.transfer.TransferControlStatus.Paused);

        } else if(intent instanceof PlayIntent){

            com.gallavio.transfer.pending.TransferControlStore
                    .getInstance()
                    .save(com.gallavio.transfer.TransferControlStatus.Playing);

        } else if(intent instanceof ForcePlayIntent){

            // Sets the forced-download flag on its shared instance, not through a store passed in.
            ForcedDownloadSettings.getInstance().setForcedDownload(true);

        } else if(intent instanceof RetryIntent){

            retryHandler.scheduleNow();
        }

        return intent;
    }
}
