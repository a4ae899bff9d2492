/*
 * Shows notification cards as feature-hint rows in a composite list. Each bind subscribes the
 * holder's title, description and button texts to the card's streams and stores those
 * subscriptions per holder. The holder's previous set is disposed first, so a recycled row follows
 * only its new card. A tap on the row or on its button tracks the click and runs the card's
 * action, and each bind tracks a show. replaceItems disposes all holder subscriptions before
 * swapping in the new list and redrawing, and detaching from the RecyclerView disposes them too.
 */
package com.gallavio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.browse.CompositeAdapter;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureHintAdapter extends CompositeAdapter.TypedAdapter {
    /**
     * Static, so it is shared by every instance; it holds the single view type name this adapter
     * reports.
     */
    private final static Map<String, Integer> viewTypes = new HashMap<>();
    // Keeps track of the disposables related to each holder: these disposables bind the holder to
    // the Card data until the holder is bound again
    private final Map<FeatureHintViewHolder, CompositeDisposable> disposablesByHolder = new HashMap<>();
    /**
     * Not copied: the adapter reads the caller's list directly until replaceItems swaps it.
     */
    private List<NotificationCard> items;

    public FeatureHintAdapter(final List<NotificationCard> items) {
        this.items = items;
    }

    static {
        viewTypes.put("featureHint_viewType", 99823);
    }

    /**
     * Disposes the current holder bindings on the main thread, then swaps the list and
     * notifies on the main thread; the old list stays in place until the disposal pass ends.
     */
    public void replaceItems(final List<NotificationCard> items) {
        // Each holder's composite is disposed in turn, and ignoreElements waits for that pass to
        // complete before the map is cleared and the list replaced. notifyDataSetChanged runs only
        // after the swap, so rows rebind against the new list.
        Observable.fromIterable(this.disposablesByHolder.values())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(CompositeDisposable::dispose)
                // Once all the disposables are disposed the cleanup can happen
                .ignoreElements()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(Completable.fromAction(() -> {
                    this.disposablesByHolder.clear();
                    this.items = items;
                }))
                // Notify the adapter listeners
                .andThen(Completable.fromAction(this::notifyDataSetChanged))
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }


    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).getDescription().hashCode();
    }

    @Override
    public int getItemViewType(final int position) {
        return 99823;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FeatureHintViewHolder featureHintViewHolder = (FeatureHintViewHolder) holder;
        // A holder can be rebound to a different card; without this, its old subscriptions would
        // keep writing the previous card's texts into it.
        CompositeDisposable previousBond = this.disposablesByHolder.get(featureHintViewHolder);

        if (previousBond != null) {
            previousBond.dispose();
        }

        CompositeDisposable binds = new CompositeDisposable();
        // Replaces the disposed composite in the map, so the map holds one live entry per holder.
        this.disposablesByHolder.put(featureHintViewHolder, binds);

        final NotificationCard item = this.items.get(position);
        featureHintViewHolder.setItem(item);

        // The listener captures this bind's card, and each rebind sets a new listener, so a tap
        // always acts on the card currently shown.
        featureHintViewHolder.itemView.setOnClickListener(view -> {
            item.trackClick();
            item.getAction().run();
        });

        // Each text arrives on the main thread because setText touches views; errors are only
        // logged and leave the previous text in place.
        Disposable newBinds = item.getButtonText()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(featureHintViewHolder.buttonView::setText, DisposableUtils.LOG_ERROR);
        binds.addAll(newBinds);

        newBinds = item.getTitle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(featureHintViewHolder.titleView::setText, DisposableUtils.LOG_ERROR);
        binds.addAll(newBinds);

        newBinds = item.getDescription()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(featureHintViewHolder.descriptionView::setText, DisposableUtils.LOG_ERROR);
        binds.addAll(newBinds);

        featureHintViewHolder.buttonView.setOnClickListener(view -> {
            item.trackClick();
            item.getAction().run();
        });

        featureHintViewHolder.imageView.setImageResource(item.getPriority());
        // Counted on every bind, so a row scrolled back into view counts as another show.
        item.trackShow();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_highlights_feature_hint, parent, false);
        return new FeatureHintViewHolder(v);
    }

    public static class FeatureHintViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;
        private final TextView buttonView;
        private final ImageView imageView;
        private NotificationCard item;

        public FeatureHintViewHolder(final View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.txt_feature_hint_title);
            this.descriptionView = itemView.findViewById(R.id.txt_feature_hint_description);
            this.buttonView = itemView.findViewById(R.id.btn_feature_hint_enable);
            this.imageView = itemView.findViewById(R.id.img_feature_hint_img);
        }

        public NotificationCard getItem() {
            return this.item;
        }

        public void setItem(final NotificationCard item) {
            this.item = item;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Disposes every holder's current composite; the map entries are kept.
        for (Disposable binding : this.disposablesByHolder.values()) {
            DisposableUtils.disposeQuietly(binding);
        }
    }
}
