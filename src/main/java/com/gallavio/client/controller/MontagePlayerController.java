/*
 * Watches the montage feature flag and passes each distinct value to a MontagePopupListener on the
 * Android main thread. When the flag stream completes, its last value decides whether to show the
 * popup. The popup appears at most once per 24 hours, tracked by a timestamp in the controller's
 * LRU cache, and not once the configuration marks the montage as played. release disposes the
 * subscription and drops the listener.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.util.AppLogger;

import io.reactivex.disposables.CompositeDisposable;

public class MontagePlayerController {
    private CompositeDisposable disposables = new CompositeDisposable();
    private MontagePopupListener listener;

    public MontagePlayerController(MontagePopupListener montagePopupListener){
        listener = montagePopupListener;
        subscribeToFeatureStatus();
    }

    private void subscribeToFeatureStatus(){

        // startWith(false) gives the listener an initial disabled state, and distinctUntilChanged
        // drops repeats. last(false) waits for the flag stream to complete, so the popup check
        // runs once, on the final value, and only after that completion.
        disposables.add(
                new MontagesFeatureCompat()
                        .isMontagesEnabled()
                        .startWith(false)
                        .distinctUntilChanged()
                        .doOnNext(isEnabled -> AppLogger.debug("MontagePlayerController","received montage feature status change: "+isEnabled))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(this.listener::onMontageStatusChanged)
                        .last(false)
                        .subscribe(isEnabled -> {
                            // Stores the show time only when the popup is actually shown, which
                            // restarts the 24-hour wait checked by shouldShowPopup.
                            if(isEnabled && shouldShowPopup()) {
                                listener.showMontagePopup(true);
                                Controller.getInstance().getLruCache().put("LAST_POPUP_SHOWN_CACHE_ENTRY_KEY",System.currentTimeMillis());
                            }
                        })
                );
    }

    public void release() {
        if(disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        listener = null;
    }

    public boolean shouldShowPopup(){
        Controller controller = Controller.getInstance();
        boolean isPopupDiscarded = controller.getConfiguration().isMontagePlayed();
        Long lastPopupShowTimestamp = (Long) controller.getLruCache().get("LAST_POPUP_SHOWN_CACHE_ENTRY_KEY");
        // A missing cache entry counts as time 0, so the interval check passes the first time.
        long lastShowTimeInMillis = lastPopupShowTimestamp != null ? lastPopupShowTimestamp : 0L;
        long timeSinceLastPopupInMillis = System.currentTimeMillis() - lastShowTimeInMillis;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, and strictly more than that must have passed since
        // the last show.
        return !isPopupDiscarded && timeSinceLastPopupInMillis > 24 * 60 * 60 * 1000;
    }
}
