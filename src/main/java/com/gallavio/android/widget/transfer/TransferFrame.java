package com.gallavio.android.widget.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import bd.com.robi.mydrive.R;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.transfer.DisposableSupplier;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.transfer.ChangeSettingsIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.GetStorageIntent;
import com.gallavio.transfer.ObservableProvider;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to display the state of a media transfer in progress.
 * The object can be used both to display the progress of a single transfer
 * and to show some state in case of an error.
 *
 * The frame subscribes to the observables to get the most recent state
 * and bind the UI to this state.
 * The UI elements can also emit intents, taken from the basic TransferViewIntent
 * interface and this class will collect them to transmit them down the observable
 * chain (the view model)
 */
public abstract class TransferFrame extends FrameLayout implements DisposableSupplier, Disposable {

    /**
     * The observable to emit the intents to
     */
    protected final PublishSubject<TransferViewIntent> intents = PublishSubject.create();

    /**
     * The holders for the different layouts we can show in this frame
     */
    private final Map<Class<? extends TransferViewState>, TransferViewHolder> holders = new HashMap<>();

    /**
     * The binders for the different transfer states we can show in this frame
     */
    private final Map<Class<? extends TransferViewState>, ViewBinder> binders = new HashMap<>();

    /**
     * The widget context
     */
    private final ScreenContext clientContext;

    /**
     * TransferFrame constructor
     * @param context the android context to use
     * @param clientContext the widget context to use
     */
    public TransferFrame(Context context, ScreenContext clientContext) {
        // Keeps the screen context so every holder inflated later can hand it to the thumbnail
        // plugins it creates.
        super(context);
        this.clientContext = clientContext;
    }

    /**
     * A convenient interface to document how we actually bind the data to the UI.
     * for every type of view state we want to show we will override this interface
     * to get the final binding.
     * In this way we have a single point for every type of view in the frame view.
     * @param <T> the view state we will bind
     */
    protected interface ViewBinder<T extends TransferViewState> {
        /**
         * Called on the main thread for every emitted state, so an implementation may run many
         * times on the same holder and must set every field it relies on rather than assume a
         * fresh layout.
         */
        void bind(T state, TransferViewHolder holder);
    }

    /**
     * Subscribes to a transfer state provider to receive all the view states to show.
     * @param stateProvider the transfer state to bind
     * @return the subscription to dispose the result
     */
    protected Disposable subscribe(ObservableProvider<TransferViewState> stateProvider) {
        // The returned composite groups the state subscription with this frame, so one dispose
        // call on it tears down both the rendering and the intent stream.
        CompositeDisposable root = new CompositeDisposable();
        // States are delivered on the Android main thread because render touches views; errors
        // from the provider go to DisposableUtils.emptyConsumer(), so a failing provider leaves the
        // last rendered state on screen.
        root.add(
                stateProvider.getObservable().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(state -> render(state), DisposableUtils.emptyConsumer())
        );
        // The frame itself is added to the composite, so disposing the result also runs this
        // frame's dispose and completes the intents subject.
        root.add(this);
        return root;
    }

    /**
     * Expose the intents on the observable interfaces
     * @return intents observable
     */
    public Observable<TransferViewIntent> intents() {
        // The subject is returned typed as Observable, so callers can subscribe to intents but
        // cannot push their own through this reference.
        return intents;
    }

    @Override
    public void dispose() {
        // Completing the subject ends every downstream subscriber of intents(); since a
        // PublishSubject cannot restart, intents emitted after this point are never delivered.
        intents.onComplete();
    }

    @Override
    public boolean isDisposed() {
        // Disposed state is read from the intents subject, which ties it to the same subject that
        // dispose completes.
        return intents.hasComplete();
    }

    /**
     * Get the binder to use in the current configuration.
     * The binders are shared among the view, it is expected to have only on initialization.
     * @param state the status of the current view
     * @return the binder to use or null if it cannot be found
     */
    private ViewBinder binderFor(TransferViewState state) {
        // Binders are cached by the exact runtime class of the state, so a subclass of a known
        // state gets its own entry rather than sharing its parent's.
        Class<? extends TransferViewState> clazz = state.getClass();
        // containsKey is checked rather than a null result from get, because a null binder is also
        // cached for states that createBinder does not handle; this avoids retrying createBinder
        // for them on every emission.
        if (binders.containsKey(clazz)) {
            return binders.get(clazz);
        }
        // Only the first state of each class reaches createBinder; later states of the same class
        // reuse the cached binder.
        ViewBinder binder = createBinder(state);
        binders.put(clazz, binder);
        return binder;
    }

    /**
     * Render the view state informing the bound item view. In this way the view will show the correct
     * layout to the user. The final content of the views are shown according to the binder most
     * recently used.
     * This method does nothing in case no binder is available for the state
     * @param state the view state to render
     */
    private void render(TransferViewState state) {
        // The holder is fetched before the binder is checked, so even a state with no binder gets
        // its layout inflated and cached.
        TransferViewHolder holder = holderFor(state.getClass());
        ViewBinder binder = binderFor(state);
        // A null binder means the state is not rendered at all: the frame keeps whatever content
        // it showed before.
        if (binder != null) {
            binder.bind(state, holder);
            // The content is swapped only after binding, so the holder's views are already filled
            // in when they become visible.
            setContent(holder.getView());
        }
    }

    /**
     * Create a view holder of the appropriate type
     * @return a view holder to inflate the view into
     */
    private TransferViewHolder createHolder() {
        // Every holder inflates the same layout; holders differ only in which state class owns
        // them, so each state class keeps its own independent copy of the views.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root carries no layout parameters from this frame
        // until addView attaches it.
        return new TransferViewHolder(clientContext, inflater.inflate(R.layout.vwtransfer, null));
    }

    /**
     * Set the content of the layout only if different from the one in input.
     * This method is used to reduce useless replacement of views in case the view has to be reused.
     * @param view the view holding the layout root
     */
    private void setContent(View view) {
        // Reference comparison with the first child: when the same holder renders twice in a row
        // the view stays attached, which avoids a remove and re-add on every progress update.
        if (getChildAt(0) != view) {
            // All children are removed, not just the first, so the frame holds at most one holder
            // view at a time.
            removeAllViews();
            addView(view);
        }
    }

    /**
     * Get the holder to use for the given class name.
     * The holders are shared among the view, it is expected to have only on initialization.
     * @param className The class name
     * @return The holder to use for the given class name.
     */
    private TransferViewHolder holderFor(Class<? extends TransferViewState> className) {
        // One holder per state class, created on first use and kept for the frame's lifetime;
        // switching back to an earlier state reuses its views and whatever they showed.
        if (holders.containsKey(className)) {
            return holders.get(className);
        }
        TransferViewHolder holder = createHolder();
        holders.put(className, holder);
        return holder;
    }

    /**
     * Create the binder for the given transfer state
     * @param state the state to bind
     * @return the binder instance appropriate to bind the state or null if nothing should be rendered
     */
    private ViewBinder createBinder(TransferViewState state) {
        // The order of the checks matters only if a state is an instance of more than one listed
        // type; the first match wins.
        if (state instanceof TransferViewState.Idle) {
            return new HiddenBinder();
        }
        if (state instanceof TransferViewState.Pending) {
            return new ProgressBinder();
        }
        if (state instanceof TransferViewState.Running) {
            return new PausedErrorBinder();
        }
        if (state instanceof TransferViewState.Validating) {
            return new PausedBinder();
        }
        if (state instanceof TransferViewState.Failed) {
            return new FailureBinder();
        }
        if (state instanceof TransferViewState.NoConnection) {
            return new CompletedBinder();
        }
        if (state instanceof TransferViewState.Roaming) {
            return new SettingsErrorBinder();

        }
        if (state instanceof TransferViewState.NeedWifi) {
            return new SettingsBinder();
        }
        if (state instanceof TransferViewState.NeedStorage) {
            return new StorageErrorBinder();
        }
        if (state instanceof TransferViewState.NeedStorageNoUpgrade) {
            return new StorageBinder();
        }
        if (state instanceof TransferViewState.Paused) {
            return new PlayBinder();
        }
        if (state instanceof TransferViewState.AutoPaused) {
            return new ForcePlayBinder();
        }
        if (state instanceof TransferViewState.TermsAndConditionsNotAccepted) {
            return new ReadyBinder();
        }
        if (state instanceof TransferViewState.MandatoryEmailNotSet) {
            return new IdleBinder();
        }
        // States of any other type get no binder, and render then skips them.
        return null;
    }

    /**
     * Hides the current view
     */
    private class HiddenBinder implements ViewBinder<TransferViewState.Idle> {
        @Override
        public void bind(TransferViewState.Idle state, TransferViewHolder holder) {
            // Only the root is made invisible, not gone, so the frame still takes up layout space;
            // the other fields of this holder are left as they were.
            holder.setVisible(false);
        }
    }

    /**
     * Renders the progress view
     */
    private class ProgressBinder implements ViewBinder<TransferViewState.Pending> {
        @Override
        public void bind(TransferViewState.Pending state, TransferViewHolder holder) {
            // The pending state has no percentage yet, so the bar is shown in indeterminate mode.
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            holder.setIndeterminate(true);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseControls();
            // Each pause click is mapped to the shared PauseIntent instance and pushed into the
            // frame's intents subject.
            holder.pauseClicks()
                    .map(o -> PauseIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the validation progress view
     */
    private class PausedBinder implements ViewBinder<TransferViewState.Validating> {
        @Override
        public void bind(TransferViewState.Validating state, TransferViewHolder holder) {
            // Same layout as the pending state: indeterminate progress with a pause control.
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            holder.setIndeterminate(true);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseControls();
            holder.pauseClicks()
                    .map(o -> PauseIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the progress view
     */
    private class PausedErrorBinder implements ViewBinder<TransferViewState.Running> {
        @Override
        public void bind(TransferViewState.Running state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            // The bar is switched to determinate mode before the value is set; setProgress then
            // sets the mode again based on whether the progress is null.
            holder.setIndeterminate(false);
            // A null progress here puts the bar back into indeterminate mode with a value of zero.
            holder.setProgress(state.getProgress());
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseControls();
            holder.pauseClicks()
                    .map(o -> PauseIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the failure view
     */
    private class FailureBinder implements ViewBinder<TransferViewState.Failed> {
        @Override
        public void bind(TransferViewState.Failed state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            // Overlay and error image are turned on together so the failure is shown over the
            // thumbnail.
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImage(R.drawable.transfer_error_warning);
            holder.showRetryControls();
            // Both the retry button and a tap on the whole card emit RetryIntent, so either
            // gesture asks for the same retry.
            holder.retryClicks()
                    .map(o -> RetryIntent.INSTANCE)
                    .subscribe(intents);
            holder.cardClicks()
                    .map(o -> RetryIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the no connection view
     */
    private class CompletedBinder implements ViewBinder<TransferViewState.NoConnection> {
        @Override
        public void bind(TransferViewState.NoConnection state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            // No control buttons and no click subscription: this state offers the user no action
            // from the card.
            holder.hideControls();
            holder.setErrorImage(R.drawable.transfer_error_no_connection);
        }
    }

    /**
     * Renders the settings view
     */
    private class SettingsErrorBinder implements ViewBinder<TransferViewState.Roaming> {
        @Override
        public void bind(TransferViewState.Roaming state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.hideControls();
            holder.setErrorImage(R.drawable.transfer_error_no_connection);
            // A tap on the card emits ChangeSettingsIntent; the control buttons are hidden, so the
            // card is the only way to act from here.
            holder.cardClicks()
                    .map(o -> ChangeSettingsIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the settings view
     */
    private class SettingsBinder implements ViewBinder<TransferViewState.NeedWifi> {
        @Override
        public void bind(TransferViewState.NeedWifi state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImage(R.drawable.transfer_error_wifi);
            holder.hideControls();
            // As with the roaming state, a card tap emits ChangeSettingsIntent.
            holder.cardClicks()
                    .map(o -> ChangeSettingsIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the storage error view
     */
    private class StorageErrorBinder implements ViewBinder<TransferViewState.NeedStorage> {
        @Override
        public void bind(TransferViewState.NeedStorage state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImage(R.drawable.transfer_error_warning);
            holder.hideControls();
            // A card tap emits GetStorageIntent.
            holder.cardClicks()
                    .map(o -> GetStorageIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the storage error view
     */
    private class StorageBinder implements ViewBinder<TransferViewState.NeedStorageNoUpgrade> {
        @Override
        public void bind(TransferViewState.NeedStorageNoUpgrade state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImage(R.drawable.transfer_error_warning);
            holder.hideControls();
            // Emits the same GetStorageIntent as the NeedStorage state; only the state type
            // differs.
            holder.cardClicks()
                    .map(o -> GetStorageIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the paused view
     */
    private class PlayBinder implements ViewBinder<TransferViewState.Paused> {
        @Override
        public void bind(TransferViewState.Paused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            // The error image visibility is not set here, so it keeps whatever value this holder
            // had from its previous bind.
            holder.setOverlayVisible(true);
            holder.showResumeControls();
            // A resume click emits PlayIntent.
            holder.resumeClicks()
                    .map(o -> PlayIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the autopaused view
     */
    private class ForcePlayBinder implements ViewBinder<TransferViewState.AutoPaused> {
        @Override
        public void bind(TransferViewState.AutoPaused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showResumeControls();
            // Unlike the paused state, a resume click here emits ForcePlayIntent.
            holder.resumeClicks()
                    .map(o -> ForcePlayIntent.INSTANCE)
                    .subscribe(intents);
        }
    }

    /**
     * Renders the view without controls
     */
    private class ReadyBinder implements ViewBinder<TransferViewState.TermsAndConditionsNotAccepted> {
        @Override
        public void bind(TransferViewState.TermsAndConditionsNotAccepted state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            // Controls are hidden and no clicks are subscribed, so the card shows information
            // only.
            holder.hideControls();
        }
    }

    /**
     * Renders the view without controls
     */
    private class IdleBinder implements ViewBinder<TransferViewState.MandatoryEmailNotSet> {
        @Override
        public void bind(TransferViewState.MandatoryEmailNotSet state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.bind(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            // Same layout as the terms state: information only, no controls and no click handling.
            holder.hideControls();
        }
    }
}
