/*
 * Turns transfer activity for one item, identified by task id and source context, into a single
 * stream of START, UPDATE and END events. start() creates a fresh BehaviorSubject and registers on
 * the global EventBus for download and upload task messages. It also subscribes to both the
 * download monitor and the transfer event bus, keeping only PROGRESS events and delivering them on
 * the Android main thread as UPDATE events. Bus messages for other item ids are dropped, and
 * matching ones become START or END. stop() unregisters, completes the subject and disposes both
 * progress subscriptions, so start() must run before getEvents() or stop() are used.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferEventBus;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Progress;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class NetworkOperationObserver implements BusSubscriber {

    /**
     * Event pushed to subscribers of getEvents(); progress is set only for UPDATE, while START and
     * END carry null.
     */
    public static class NetworkOperationEvent {
        public enum Type {
            START,
            UPDATE,
            END
        }

        Type type;
        Progress progress;

        public NetworkOperationEvent(Type type, Progress progress) {
            this.type = type;
            this.progress = progress;
        }

        public Progress getProgress() {
            return progress;
        }

        public Type getType() {
            return type;
        }
    }

    private final SourceContext owner;

    /**
     * Created in start() and null until then; as a BehaviorSubject it replays the latest event to
     * each new subscriber.
     */
    private BehaviorSubject<NetworkOperationEvent> events;

    /**
     * Holds the two progress subscriptions made in start() so that stop() can cancel both at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private long taskId;

    public NetworkOperationObserver(long taskId, SourceContext owner) {
        this.taskId = taskId;
        this.owner = owner;
    }

    public void start() {

        events = BehaviorSubject.create();

        EventBus.getInstance().subscribe(DownloadTaskMessage.class, this);
        EventBus.getInstance().subscribe(UploadTaskMessage.class, this);

        ItemInfo itemInfo = ItemInfo.of(taskId, owner);
        // Download progress path: only PROGRESS events pass the filter, and each is republished as
        // an UPDATE on the main thread; an error is logged and ends this subscription without
        // completing the event stream.
        disposables.add(DownloadMonitor.getInstance().getTransferEventsFor(itemInfo).filter(e -> e.getEventType() == TransferEvent.Type.PROGRESS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(e -> publishProgress(e.getProgress()),
                        throwable -> AppLogger.error("NetworkOperationObserver", "Something went wrong during download monitoring", throwable)));

        disposables.add(TransferEventBus.Companion.getBus().getEventsFor(itemInfo).filter(e -> e.getEventType() == TransferEvent.Type.PROGRESS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(e -> publishProgress(e.getProgress()),
                        throwable -> AppLogger.error("NetworkOperationObserver", "Something went wrong during upload monitoring", throwable)));

    }

    public void stop() {
        EventBus.getInstance().unsubscribe(DownloadTaskMessage.class, this);
        EventBus.getInstance().unsubscribe(UploadTaskMessage.class, this);
        events.onComplete();

        if (disposables!=null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public Observable<NetworkOperationEvent> getEvents() {
        return events;
    }

    @Override
    public boolean isMainThreadRequired() {
        // Returns false, so the bus is not asked for main-thread delivery; START and END are
        // emitted from the thread that runs onBusMessage, unlike UPDATE events, which are observed
        // on the main thread.
        return false;
    }

    @Override
    public void onBusMessage(BusMessage values) {
        if (values instanceof DownloadTaskMessage) {
            handleDownload((DownloadTaskMessage) values);
        } else if (values instanceof UploadTaskMessage) {
            handleUpload((UploadTaskMessage) values);
        }
    }

    private void handleDownload(DownloadTaskMessage values) {
        // taskId is boxed to Long for equals, so a message for any other item returns here without
        // emitting anything.
        if (!values.getItemId().equals(taskId)) {
            return;
        }
        handleItem(values);
    }

    private void handleItem(ItemTaskMessage values) {
        // Type codes 0 and 1 both emit START and code 3 emits END; any other code, such as 2,
        // emits nothing.
        if (values.getType() == 0 || values.getType() == 1) {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.START, null));
        } else if (values.getType() == 3) {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.END, null));
        }
    }

    private void handleUpload(UploadTaskMessage values) {
        if (!values.getItemId().equals(taskId)) {
            return;
        }
        handleItem(values);
    }

    /**
     * Public, so progress can also be pushed from outside; it emits on the caller's thread and
     * needs start() to have created the subject.
     */
    public void publishProgress(Progress progress) {
        events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.UPDATE, progress));
    }
}
