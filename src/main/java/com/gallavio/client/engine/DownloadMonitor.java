/*
 * Tracks item downloads in two independent ways. publishStart, publishProgress and publishEnd push
 * TransferEvents into a BehaviorSubject, which subscribers read through getTransferEvents or the
 * per-item filtered stream. markStarted, markCompleted and markFinished keep lists of active and
 * completed key ids, call the listener registered for that id and post a
 * DownloadsStatusChangedMessage on the bus; notifyProgress only calls the listener. The expected
 * order for a key is start, then complete or finish, and markFinished clears the id from both
 * lists.
 */
package com.gallavio.client.engine;

import app.db.SourceContext;

import com.gallavio.client.collection.ItemKey;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.Progress;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

import io.reactivex.Observable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Monitors downloads, publishes them as a stream and notifies
 * the registered listeners
 */
public class DownloadMonitor {
	
	/**
	 * Shared instance created eagerly; the public constructor still allows separate monitors, each
	 * with its own state.
	 */
	private static final DownloadMonitor instance = new DownloadMonitor();
	
	public static DownloadMonitor getInstance() {
		return instance;
	}
	
	public interface DownloadListener {
		public void onFinished();
		public void onProgress(Progress progress);
	    public void onFileReady(File file);
		public void onStarted();
	}

	public static class DownloadsStatusChangedMessage extends BusMessage {}

	/**
	 * Keeps the newest event and replays it to each new subscriber; getLastEvent returns null
	 * before the first publish.
	 */
	private final io.reactivex.subjects.BehaviorSubject<TransferEvent<ItemInfo>> transferEvents;
	/**
	 * The id lists allow duplicates: a key started twice needs two removals before isActive turns
	 * false, since ArrayList.remove drops one occurrence per call.
	 */
	private final List<String> activeKeys;
	private final List<String> completedKeys;
	/**
	 * Weak references do not keep listeners alive; once a listener is collected, get returns null
	 * and callbacks for that id are skipped. Each id holds at most one listener, and a newer
	 * registration replaces the older one.
	 */
	private final ConcurrentHashMap<String, WeakReference<DownloadListener>> listeners;

	public DownloadMonitor() {
		transferEvents = io.reactivex.subjects.BehaviorSubject.create();
		activeKeys = new ArrayList<>();
		completedKeys = new ArrayList<>();
		listeners = new ConcurrentHashMap<>();
	}

	public Observable<TransferEvent<ItemInfo>> getTransferEvents() {
		return transferEvents;
	}

	public TransferEvent getLastEvent() {
		return transferEvents.getValue();
	}

	/**
	 * Matches by ItemInfo equality, so a replayed last event reaches a new subscriber only if it
	 * concerns this item.
	 */
	public Observable<TransferEvent<ItemInfo>> getTransferEventsFor(ItemInfo itemInfo) {
		return getTransferEvents().filter(event -> event.getItemInfo().equals(itemInfo));
	}

	public void publishStart(Long itemId, SourceContext ctx) {
		transferEvents.onNext(new TransferEvent<>(
				TransferEvent.Type.START,
				ItemInfo.of(itemId, ctx),
				null));
	}

	public void publishProgress(Long itemId, SourceContext ctx, Progress progress) {
		transferEvents.onNext(new TransferEvent<>(
				TransferEvent.Type.PROGRESS,
				ItemInfo.of(itemId, ctx),
				progress));
	}

	public void publishEnd(Long itemId, SourceContext ctx) {
		transferEvents.onNext(new TransferEvent<>(
				TransferEvent.Type.END,
				ItemInfo.of(itemId, ctx),
				null));
	}
	
	public boolean isCompleted(ItemKey key) {
		if(key != null) {
			return completedKeys.contains(key.getIdString());
		}
		return false;
	}
	
	public boolean isActive(ItemKey key) {
		if(key != null) {
			return activeKeys.contains(key.getIdString());
		}
		return false;
	}

	public void markStarted(ItemKey key) {
		if(key != null) {
			String id = key.getIdString();
			activeKeys.add(id);
			if(listeners.containsKey(id)) {
				// The entry is checked and then read, and the listener runs synchronously on the
				// caller's thread before the bus message is posted.
				DownloadListener listener = listeners.get(id).get();
				if(listener != null) {
					listener.onStarted();
				}
			}
			notifyStatusChanged();
		}
	}
	
	public void markCompleted(ItemKey key) {
		if(key != null) {
			String id = key.getIdString();
			activeKeys.remove(id);
			completedKeys.add(id);
			if(listeners.containsKey(id)) {
				DownloadListener listener = listeners.get(id).get();
				if(listener != null) {
					listener.onFinished();
				}
			}
			notifyStatusChanged();
		}
	}
	
	public void notifyProgress(ItemKey key, Progress progress) {
		if(key != null) {
			String id = key.getIdString();
			if(listeners.containsKey(id)) {
				DownloadListener listener = listeners.get(id).get();
				if(listener != null) {
					listener.onProgress(progress);
				}
			}
		}
	}

    /**
     * Unlike markCompleted, this also removes the id from completedKeys, so isCompleted returns
     * false afterwards.
     */
    public void markFinished(ItemKey key, File file) {
        if(key != null) {
            String id = key.getIdString();
            activeKeys.remove(id);
            completedKeys.remove(id);
            if(listeners.containsKey(id)) {
                DownloadListener listener = listeners.get(id).get();
                if(listener != null) {
                    listener.onFileReady(file);
                }
            }
            notifyStatusChanged();
        }
    }

	/**
	 * A null listener unregisters the id; the key itself must be non-null because getIdString is
	 * called on it.
	 */
	public void registerListener(ItemKey key, DownloadListener listener) {
		if(listener != null) {
			listeners.put(key.getIdString(), new WeakReference<>(listener));
		} else {
			listeners.remove(key.getIdString());
		}
	}

	private void notifyStatusChanged() {
		BusRegistry.post(new DownloadsStatusChangedMessage());
	}
}
