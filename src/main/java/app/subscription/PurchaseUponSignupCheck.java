/*
 * Decides whether the purchase-upon-signup flow applies. It returns false at once when
 * subscriptions are disabled in configuration or the server lacks the PURCHASE_UPON_SIGNUP
 * feature. Otherwise it queries the subscription repository. The result is true only when the
 * response carries error code "SUB-1002". Empty results and stream errors both map to false.
 */
package app.subscription;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.subscription.IUserSubscriptionRepository;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.subscription.model.SubscriptionWrapper;

import io.reactivex.Single;

public class PurchaseUponSignupCheck implements ValueSupplier<Single<Boolean>> {

    public PurchaseUponSignupCheck(IUserSubscriptionRepository subscriptionRepository,
                                   Configuration              configuration,
                                   FeaturesHelper             serverCapabilities) {
        this.subscriptionRepository = subscriptionRepository;
        this.configuration          = configuration;
        this.serverCapabilities     = serverCapabilities;
    }

    @Override
    public Single<Boolean> get() {
        // The configuration and capability checks run synchronously when get is called, not at
        // subscription time.
        if (!configuration.isSubscriptionsEnabled()) {
            return Single.just(false);
        }
        if (!serverCapabilities.checkFeature(ServerCaps.Feature.PURCHASE_UPON_SIGNUP)) {
            return Single.just(false);
        }
        // switchIfEmpty turns an empty result into false. onErrorReturnItem turns any failure into
        // false, including an exception thrown inside isSubscriptionError.
        return subscriptionRepository
                   .getSubscription()
                   .map(wrapper -> isSubscriptionError(wrapper))
                   .switchIfEmpty(Single.just(false))
                   .onErrorReturnItem(false);
    }

    private boolean isSubscriptionError(BaseApiWrapper<SubscriptionWrapper> wrapper) {
        if (wrapper.getError() == null) {
            return false;
        }
        // Only this exact code string counts. A null code throws NullPointerException here, which
        // the stream then maps to false.
        return wrapper.getError().getCode().equals("SUB-1002");
    }

    private final IUserSubscriptionRepository subscriptionRepository;
    private final Configuration              configuration;
    private final FeaturesHelper             serverCapabilities;
}
