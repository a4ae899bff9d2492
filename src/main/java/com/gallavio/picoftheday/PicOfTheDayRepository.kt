/*
 * Keeps one current pic of the day in a key-value store under a single key. Each update reads the
 * stored record, derives a changed copy with a small mapper object and writes the whole record
 * back through saveDay. mergeAndStore decides whether an incoming picture merges with, replaces or
 * yields to the stored one.
 */
package com.gallavio.picoftheday

import app.store.StoreHandle
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.toNullable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import org.joda.time.DateTime

class PicOfTheDayRepository(private val storeHandle: StoreHandle) {

    private object StoreLogMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Storing new pic of the day"
        }
    }

    private object UndisplayedFilter : Predicate<PicOfTheDay> {
        override fun test(t: PicOfTheDay): Boolean {
            return !t.displayed
        }
    }

    private object MarkDisplayedMapper : Function<PicOfTheDay, PicOfTheDay> {
        override fun apply(t: PicOfTheDay): PicOfTheDay {
            return t.copy(displayed = true)
        }
    }

    private class DiscardedFlagMapper(val discarded: Boolean) : Function<PicOfTheDay, PicOfTheDay> {
        override fun apply(t: PicOfTheDay): PicOfTheDay {
            return t.copy(discarded = discarded)
        }
    }

    private object TrueMapper : Function<PicOfTheDay, Boolean> {
        override fun apply(t: PicOfTheDay): Boolean {
            return true
        }
    }

    private fun saveDay(day: PicOfTheDay) {
        AppLogger.debug(LOG_TAG, StoreLogMessage)
        storeHandle.put(
            STORE_KEY3,
            day
        )
    }

    /**
     * Falls back to 0 when nothing is stored, which getStoredDateTime treats as no date.
     */
    private fun getLastDateTaken() = storeHandle
        .store
        .getOptional(STORE_KEY3, PicOfTheDay::class.java)
        .toNullable()
        ?.dateTaken ?: 0L

    fun getStoredPicOfTheDay() = storeHandle.store.getMaybe(STORE_KEY3, PicOfTheDay::class.java)

    /**
     * Completes without writing when nothing is stored or the picture is already displayed, so
     * repeated calls do not rewrite the record.
     */
    fun markStoredAsDisplayed() = getStoredPicOfTheDay()
        .filter(UndisplayedFilter)
        .map(MarkDisplayedMapper)
        .doOnSuccess {
            saveDay(it)
        }.ignoreElement()

    /**
     * Only positive timestamps count; a dateTaken of 0 or less gives null.
     */
    fun getStoredDateTime(): DateTime?
    = getLastDateTaken().let { lastDateTaken ->
        if (lastDateTaken > 0L)  DateTime(lastDateTaken)
        else null
    }

    /**
     * Emits true after saving the updated copy, or false when nothing is stored and no write
     * happens.
     */
    fun markDiscarded(discarded: Boolean)
    = getStoredPicOfTheDay()
        .map(DiscardedFlagMapper(discarded))
        .doOnSuccess {
            saveDay(it)
        }
        .map(TrueMapper)
        .toSingle(false)

    fun mergeAndStore(picOfTheDay: PicOfTheDay): PicOfTheDay = storeHandle
        .store
        .getOptional(
                STORE_KEY3,
                PicOfTheDay::class.java
        )
        .toNullable()
        ?.let {
            // For the same image, the new record is kept, displayed stays true if either side had
            // it, and the stored discarded flag carries over. For example, stored displayed=true,
            // discarded=true plus new displayed=false gives displayed=true, discarded=true.
            if (picOfTheDay.computeImageUniqueHash() == it.computeImageUniqueHash())
                picOfTheDay.copy(
                    displayed = it.displayed || picOfTheDay.displayed,
                    discarded = it.discarded
                )
            else {
                if(picOfTheDay.isLocal && it.isLocal){
                    //both are local: the stored one is kept
                    it
                } else {
                    //at least one of them is remote: the new one replaces the stored one
                    picOfTheDay
                }
            }
        }.let {
            // With nothing stored, the incoming picture wins; whichever record is chosen is saved,
            // even an unchanged stored one.
            it ?: picOfTheDay
        }.also {
            saveDay(it)
        }

    companion object RepositoryCompanion {
        private const val LOG_TAG = "PicOfTheDayRepository"
        private const val STORE_KEY3 = "PicOfTheDayRepository_STORE_KEY3"
    }
}
