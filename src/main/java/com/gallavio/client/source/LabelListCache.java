/*
 * Keeps a de-duplicated, name-sorted list of watch-folder buckets gathered from the providers a
 * subclass returns from fetchSources. loadLabels refreshes the providers and rebuilds the list on
 * the computation scheduler. getLabels returns the last built list, or a new empty list if none
 * was built yet. Buckets whose id is in the excluded hashes from the settings are left out.
 */
package com.gallavio.client.source;

import watch.folder.BucketsProvider;
import watch.folder.WatchFolderBucket;

import com.gallavio.functional.OptionalValue;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public abstract class LabelListCache {
    private OptionalValue<List<WatchFolderBucket>> labelsCache = OptionalValue.empty();
    private OptionalValue<Vector<BucketsProvider>> sourcesCache = OptionalValue.empty();
    private final ExcludedFoldersManager settings;

    public LabelListCache(ExcludedFoldersManager settings) {
        this.settings = settings;
    }

    private void refreshSources() {
        // A null result empties the sources cache, so buildLabelList then returns early and the
        // previously built list stays in place.
        sourcesCache = OptionalValue.ofNullable(fetchSources());
    }

    protected abstract Vector<BucketsProvider> fetchSources();

    public List<WatchFolderBucket> getLabels() {
        return labelsCache.isPresent() ? labelsCache.get() : new ArrayList<WatchFolderBucket>();
    }


    public Maybe<List<WatchFolderBucket>> loadLabels() {
        // Refreshes the sources and rebuilds the list, then emits the cached list, or null if the
        // sources were never loaded.
        return Completable.fromAction(() -> {
            refreshSources();
            buildLabelList();
        }).andThen(Maybe.fromCallable(() -> labelsCache.map(list -> list).orElse(null)))
                .subscribeOn(Schedulers.computation());
    }

    void buildLabelList() {
        if (!sourcesCache.isPresent()) {
            return;
        }
        List<WatchFolderBucket> buckets = new ArrayList<>();
        List<Integer> excluded = settings.getExcludedHashes();
        for (BucketsProvider bucketsProvider : sourcesCache.get()) {
            for (WatchFolderBucket bucket : bucketsProvider.getBuckets()) {
                // contains relies on WatchFolderBucket equality, so the first provider to supply
                // an equal bucket wins; the check is linear, making the loop quadratic in the
                // bucket count.
                if (!buckets.contains(bucket) && !excluded.contains(bucket.getId())) {
                    buckets.add(bucket);
                }
            }
        }
        sortList(buckets);
        labelsCache = OptionalValue.of(buckets);
    }

    static void sortList(List<WatchFolderBucket> buckets) {
        // Case-insensitive by lowercasing both names, so "beach" sorts before "Zoo"; a null name
        // throws a NullPointerException.
        Collections.sort(buckets, (a, b) -> a.getName().toLowerCase().compareTo(b.getName().toLowerCase()));
    }
}
