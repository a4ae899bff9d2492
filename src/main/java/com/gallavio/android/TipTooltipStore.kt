package com.gallavio.android

import app.store.Store
import com.gallavio.android.JITTipsController.Tip
import com.gallavio.android.JITTipsController.TipTag
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.DisposableUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

@Suppress("DEPRECATION")
/**
 * This class is responsible for managing simple persisted key-value pairs used by JITTipsController
 * during book keeping operation to determine whether a specific tip should be shown to the user.
 *
 * The data managed includes the list of tips that have been shown to the user, as well as the
 * timestamps of when last certain specific tooltips were shown.
 */
class TipTooltipStore(
    private val store: Store = Controller.getInstance().store) {

    /**
     * Gets the list of tips that have been shown to the user, as a single observable sequence
     * (cold single).
     */
    fun getShownTips(): Single<HashSet<Tip>> =
        Observable.fromIterable(store.get(shownTooltipsKey, TipTagSet::class.java, TipTagSet()))
        .map { Tip.valueOf(it) }
        .collectInto(HashSet<Tip>(), { tips, tip ->  tips.add(tip)})

    /**
     * Register that a specific tip has been shown to the user (very basic book keeping).
     * @param theTip The tip that the user has viewed
     */
    fun markTipShown(theTip: Tip) {
        // The set is read and changed in memory, then written back whole; two calls that overlap
        // can each save a set missing the other's tip.
        getShownTips().map {
            it.add(theTip)
            it
        }
        .subscribeOn(Schedulers.io())
        .subscribe ({
            saveTipSet(it)
        }, { error ->
            // the error is ignored
            DisposableUtils.LOG_ERROR
        })
    }

    /**
     * @param theTagSet The tip IDs that the user has viewed
     */
    private fun saveTipSet(theTagSet: HashSet<Tip>) {
        // Tips are stored by enum name, and getShownTips turns them back with valueOf, so renaming
        // a Tip value breaks reading saved data.
        val tagSet =
            Observable.fromIterable(theTagSet)
            .map { it.name }
            .collectInto(TipTagSet(), { tips, tip ->
                tips.add(tip)
            }).blockingGet()

        store.put(shownTooltipsKey, tagSet)

    }

    /**
     * Retrieves an instance of the map containing the timestamps for certain specific tooltips
     * identified by TipTag. The source of the data can be either from the persistence layer,
     * or if none is retrieved (for example, on a fresh install), it can be otherwise intialized to
     * a new map structure (effectively starting from a clean slate).
     *
     * The data is re-retrieved every time.
     */
    private fun retrieveTipTagMap(): Single<TipTagMap> =

        store.getMaybe(timestampKey, String::class.java)
            .toSingle("")
            .map {

                // A missing value turns into an empty string, and a null or unparsable result
                // gives an empty map, so a fresh install starts with no timestamps.
                JsonParserImpl.default.fromJson(it, TipTagMap::class.java)?: TipTagMap()
            }
            .onErrorReturnItem(TipTagMap())



    /**
     * Register a timestamp for the nominated tip tag
     * @param tag the tag that has been viewed
     */
    fun recordTipTimestamp(tag: TipTag) {

        // The map is read, updated and rewritten as one JSON string; every tag shares one stored
        // key, so writes that overlap can lose each other's update.
        retrieveTipTagMap()
        .map {
            // The timestamp is the current time in epoch milliseconds, and getTipTimestamp returns
            // 0 for a tag that has never been recorded.
            it[tag] = System.currentTimeMillis()
            it
        }
            .map {
                JsonParserImpl.default.toJson(it) as String
            }.subscribeOn(Schedulers.io())
            .subscribe { tagMap ->
                store.put(timestampKey, tagMap)
            }
    }

    /**
     * Determines the last time that the tip tag was recorded.
     * @param tag The tag to lookup.
     */
    fun getTipTimestamp(tag: TipTag): Single<Long> =
        retrieveTipTagMap().map { map ->
            map.get(tag)?: 0L
        }
        .onErrorReturn { 0L }


    /**
     * Both keys are persisted, so changing either string makes previously saved data unreachable.
     */
    private companion object {
        /**
         * Key used to persist the timestamps of when a tooltip was shown last in the form of a map
         */
        @Deprecated("Don't use me")
        private val timestampKey = "STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP"

        /**
         * Key used to persist the set of shown tips so far
         */
        @Deprecated("Don't use me")
        private val shownTooltipsKey = "STORE_KEY_JIT_SHOWN_TOOLTIPS"
    }

}
