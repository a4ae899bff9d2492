package com.gallavio.util.bus;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application message bus. Subscribers register for a message class; a posted message is
 * delivered once to every subscriber registered for a class the message is an instance of.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<Class<? extends BusMessage>, List<BusSubscriber>> subscribers =
            new ConcurrentHashMap<>();

    private Handler mainHandler;

    private volatile boolean verbose;

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * In verbose mode each posted message is logged with the number of its receivers.
     */
    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Registers the subscriber for the given message class. An {@link InitializableBusSubscriber}
     * is initialized when it is registered for its first class.
     */
    public void subscribe(Class<? extends BusMessage> messageClass, BusSubscriber subscriber) {
        boolean initialize;
        synchronized (subscribers) {
            initialize = subscriber instanceof InitializableBusSubscriber && !isSubscribed(subscriber);
            List<BusSubscriber> list = subscribers.get(messageClass);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                subscribers.put(messageClass, list);
            }
            if (!list.contains(subscriber)) {
                list.add(subscriber);
            }
        }
        if (initialize) {
            ((InitializableBusSubscriber) subscriber).init();
        }
    }

    /**
     * Removes the subscriber from the given message class.
     */
    public void unsubscribe(Class<? extends BusMessage> messageClass, BusSubscriber subscriber) {
        synchronized (subscribers) {
            List<BusSubscriber> list = subscribers.get(messageClass);
            if (list != null) {
                list.remove(subscriber);
                if (list.isEmpty()) {
                    subscribers.remove(messageClass);
                }
            }
        }
    }

    /**
     * Delivers the message to its subscribers: synchronously on this thread, or on the main thread
     * for the subscribers that require it.
     */
    public void post(final BusMessage message) {
        if (message == null) {
            return;
        }
        Set<BusSubscriber> receivers = new LinkedHashSet<>();
        for (Map.Entry<Class<? extends BusMessage>, List<BusSubscriber>> entry : subscribers.entrySet()) {
            if (entry.getKey().isInstance(message)) {
                receivers.addAll(entry.getValue());
            }
        }
        if (verbose) {
            AppLogger.info("EventBus", message.getClass().getName() + " to " + receivers.size() + " subscribers");
        }
        for (final BusSubscriber subscriber : receivers) {
            if (subscriber.isMainThreadRequired() && Looper.myLooper() != Looper.getMainLooper()) {
                getMainHandler().post(() -> subscriber.onBusMessage(message));
            } else {
                subscriber.onBusMessage(message);
            }
        }
    }

    private boolean isSubscribed(BusSubscriber subscriber) {
        for (List<BusSubscriber> list : new ArrayList<>(subscribers.values())) {
            if (list.contains(subscriber)) {
                return true;
            }
        }
        return false;
    }

    private synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
