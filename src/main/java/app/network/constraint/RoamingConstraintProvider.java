/*
 * Turns the roaming-saver setting in Configuration into a RoamingConstraint, ON or OFF, and
 * publishes changes to it. getInstance lazily creates one shared provider over the controller's
 * configuration. observeConstraints emits the value current at subscription, then each update
 * pushed through the subject, skipping consecutive repeats. Updates flow only between
 * startListening, which registers for configuration change messages on the bus, and dispose, which
 * unregisters and completes the stream.
 */
package app.network.constraint;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RoamingConstraintProvider implements BusSubscriber, Disposable {
    /****************************************************************
     * FIELDS                                                       *
     ****************************************************************/
    private static RoamingConstraintProvider instance;

    private final Configuration configuration;
    private final Subject<RoamingConstraint> subject;

    /****************************************************************
     * CONSTRUCTOR & FACTORY                                        *
     ****************************************************************/
    protected RoamingConstraintProvider(Configuration configuration) {
        this.configuration = configuration;
        subject = PublishSubject.create();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The configuration is
     * captured at that point and never fetched again.
     */
    public static synchronized RoamingConstraintProvider getInstance() {
        if (instance == null) {
            instance = new RoamingConstraintProvider(Controller.getInstance().getConfiguration());
        }

        return instance;
    }

    public Observable<RoamingConstraint> observeConstraints() {
        // The current value is computed when an observer subscribes, and distinctUntilChanged
        // drops any update equal to the last value emitted.
        return subject.startWith(Observable.fromCallable(this::getRoamingConstraint)).distinctUntilChanged();
    }

    public RoamingConstraint getRoamingConstraint() {
        // Only the value 1 gives ON; 0 or any other value gives OFF.
        if (configuration.getRoamingSaver() == 1) {
            return RoamingConstraint.ON;
        } else {
            return RoamingConstraint.OFF;
        }
    }

    /****************************************************************
     * LIFECYCLE                                                     *
     ****************************************************************/
    public Disposable startListening() {
        BusRegistry.register(Configuration.ConfigurationChangeMessage.class, this);
        return this;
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
        // A completed subject ignores later onNext calls, so after dispose this shared instance
        // delivers no more updates, even if startListening runs again.
        subject.onComplete();
    }

    /****************************************************************
     * BUS LISTENERS                                                *
     ****************************************************************/
    @Override
    public void onBusMessage(BusMessage busMessage) {
        if (busMessage instanceof Configuration.ConfigurationChangeMessage) {
            Configuration.ConfigurationChangeMessage ccm = (Configuration.ConfigurationChangeMessage)busMessage;

            // Type 5 messages re-read the setting. onNext runs on the thread delivering the
            // message, so observers see the value there unless they switch schedulers.
            if (ccm.getType() == 5) {
                subject.onNext(getRoamingConstraint());
            }
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }
}
