/*
 * Turns the bandwidth-saver setting in Configuration into a NetworkConstraint and publishes
 * changes to it. getInstance lazily creates one shared provider over the controller's
 * configuration. observeConstraints first emits the value current at subscription, then each value
 * pushed through the subject, dropping consecutive repeats. Values are pushed only after
 * startListening has registered the provider on the bus for configuration change messages; dispose
 * unregisters it and completes the stream.
 */
package app.network.constraint;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkConstraintProvider;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class ConfigNetworkConstraintProvider implements BusSubscriber, Disposable, NetworkConstraintProvider {
    /****************************************************************
     * FIELDS                                                       *
     ****************************************************************/
    private static ConfigNetworkConstraintProvider instance;

    private final Configuration configuration;
    /**
     * A PublishSubject holds no value, so a subscriber sees only updates made after it subscribes.
     * observeConstraints prepends the current value to cover that gap.
     */
    private final Subject<NetworkConstraint> subject;

    /****************************************************************
     * CONSTRUCTOR & FACTORY                                        *
     ****************************************************************/
    protected ConfigNetworkConstraintProvider(Configuration configuration) {
        this.configuration = configuration;
        subject = PublishSubject.create();
    }

    public static synchronized ConfigNetworkConstraintProvider getInstance() {
        if (instance == null) {
            instance = new ConfigNetworkConstraintProvider(Controller.getInstance().getConfiguration());
        }

        return instance;
    }

    public Observable<NetworkConstraint> observeConstraints() {
        // fromCallable defers getConstraint until subscription time. distinctUntilChanged hides an
        // update equal to the last value, such as a type 6 message that left the setting
        // unchanged.
        return subject.startWith(Observable.fromCallable(this::getConstraint)).distinctUntilChanged();
    }

    /****************************************************************
     * LIFECYCLE                                                     *
     ****************************************************************/
    public Disposable startListening() {
        BusRegistry.register(Configuration.ConfigurationChangeMessage.class, this);
        return this;
    }

    @Override
    public NetworkConstraint getConstraint() {
        // A setting of 1 gives WIFI_ONLY and 2 gives WIFI_ONLY_LARGE_ITEMS; any other value, such
        // as 0, gives ANY.
        if (configuration.getBandwidthSaver() == 1) {
            return NetworkConstraint.WIFI_ONLY;
        } else if (configuration.getBandwidthSaver() == 2) {
            return NetworkConstraint.WIFI_ONLY_LARGE_ITEMS;
        } else {
            return NetworkConstraint.ANY;
        }
    }


    /****************************************************************
     * DISPOSABLE CONTRACT                                          *
     ****************************************************************/
    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public void dispose() {
        BusRegistry.unregister(Configuration.ConfigurationChangeMessage.class, this);
        // Once completed, the subject drops further onNext calls. The shared instance keeps that
        // subject, so observers that subscribe later get only the initial value and then
        // completion.
        subject.onComplete();
    }

    /****************************************************************
     * BUS LISTENERS                                                *
     ****************************************************************/
    @Override
    public void onBusMessage(BusMessage busMessage) {
        if (busMessage instanceof Configuration.ConfigurationChangeMessage) {
            Configuration.ConfigurationChangeMessage ccm = (Configuration.ConfigurationChangeMessage)busMessage;

            // Only change messages of type 6 produce a new value, and the value is re-read from
            // configuration rather than taken from the message. Observers receive it on whichever
            // thread calls onBusMessage.
            if (ccm.getType() == 6) {
                subject.onNext(getConstraint());
            }
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }
}
