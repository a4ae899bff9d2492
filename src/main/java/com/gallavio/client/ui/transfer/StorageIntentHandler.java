/*
 * Carries out transfer intents for uploads: navigation, pausing or resuming, forcing uploads, or
 * an immediate retry. request wraps the work in fromCallable, so nothing happens until
 * subscription and each new subscription applies the intent again. The emitted value is the intent
 * itself. A storage request opens the promoted plan screen when a promoted plan exists, and
 * otherwise starts the subscription flow with no preselected plan.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.PlansRepository;
import com.gallavio.functional.OptionalValue;
import com.gallavio.transfer.ChangeSettingsIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.ForcedUploadStore;
import com.gallavio.transfer.GetStorageIntent;
import com.gallavio.transfer.ItemRequester;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferControlRepository;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferScheduler;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class StorageIntentHandler implements ItemRequester {

    protected final ScreenNavigator navigator;
    protected final TransferScheduler retryHandler;

    private final TransferControlRepository transferControl;
    private final ForcedUploadStore uploadQueue;
    private PlansRepository plansRepository;
    private SubscriptionHelper planController;

    /**
     * The plans repository and subscription helper are created here rather than injected, unlike
     * the other collaborators.
     */
    public StorageIntentHandler(ScreenNavigator navigator, TransferScheduler retryHandler, TransferControlRepository transferControl, ForcedUploadStore uploadQueue) {
        this.plansRepository = new PlansRepository();
        this.planController = SubscriptionHelper.create();
        this.navigator = navigator;
        this.retryHandler = retryHandler;
        this.transferControl = transferControl;
        this.uploadQueue = uploadQueue;
    }

    @Override
    public Observable<Object> request(Object intent) {
        return Observable.fromCallable(() -> applyIntent(intent));
    }

    /**
     * Intent types not listed fall through with no effect and are still returned.
     */
    private Object applyIntent(Object intent) {

        if(intent instanceof GetStorageIntent){

            openPlans();

        }else if(intent instanceof ChangeSettingsIntent){

            // Home is listed before settings so both are handed to the navigator together.
            List<Controller.ScreenID> screens = new ArrayList<>();
            screens.add(Controller.ScreenID.HOME_SCREEN_ID);
            screens.add(Controller.ScreenID.SETTINGS_SCREEN_ID);
            navigator.showScreens(screens);

        } else if(intent instanceof PauseIntent){

            transferControl.setControlStatus(TransferControlStatus.Paused);

        } else if(intent instanceof PlayIntent){

            transferControl.setControlStatus(TransferControlStatus.Playing);

        } else if(intent instanceof ForcePlayIntent){

            // Sets the forced-upload flag that, in OpenItemStateResolver, keeps a low battery from
            // pausing the reported upload.
            uploadQueue.setForcedUpload(true);

        } else if(intent instanceof RetryIntent){

            retryHandler.scheduleNow();
        }

        return intent;
    }

    private void openPlans() {

        // blockingGet waits on the subscribing thread for the plan lookup; a null result sends the
        // user to the subscription flow instead.
        if (plansRepository.getPromotedPlanOrEmpty().blockingGet() != null) {
            // open the promo plan screen showing the plan
            List<Controller.ScreenID> screens = new ArrayList<>();
            screens.add(Controller.ScreenID.HOME_SCREEN_ID);
            screens.add(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
            navigator.showScreens(screens);

        } else {

            // An empty value means the subscription flow opens with no plan preselected.
            planController.openSubscription(OptionalValue.empty());
        }
    }
}
