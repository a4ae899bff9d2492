package com.gallavio.android.controller.picoftheday;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.pictureoftheday.PicOfTheDayManager;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.functional.ValueConsumer;
import com.gallavio.util.AppLogger;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.joda.time.DateTime;

public class PicOfTheDayGoToDateController {

    private static final String TAG = "PicOfTheDayGoToDateController";

    private final PicOfTheDayManager picOfTheDay;

    public PicOfTheDayGoToDateController(PicOfTheDayManager picOfTheDay) {
        this.picOfTheDay = picOfTheDay;
    }

    /**
     * Results are delivered on the main thread; success may be null, but error is called without a
     * null check.
     */
    private void subscribeGoToDate(final ValueConsumer<Long> success, final ValueConsumer error) {
        observeItemNearPicOfTheDay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(itemId -> {
                    if (success != null) {
                        success.accept(itemId);
                    }
                }, error1 -> {
                    AppLogger.error(TAG, () -> "Error handling 'go to date' for pic of the day");
                    // The error consumer always receives null, never the cause.
                    error.accept(null);
                });
    }

    private void trackBackToDay() {
        AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_BACK_TO_THE_DAY);
    }

    /**
     * Goes to the item next to the pic of the day, in the gallery
     *
     * @param success called with the id of the item near the pic of the day.
     * @param error called with null when an error occurs.
     */
    public void goToDate(final ValueConsumer<Long> success, final ValueConsumer error) {
        // Tracking happens before the query, so the event is recorded even if no item is found.
        try {
            trackBackToDay();
            subscribeGoToDate(success, error);
        } catch (Exception e) {
            AppLogger.error(TAG, () -> "Error in go to date logic");
        }
    }

    /**
     * Queries for the item near the one shown in the pic of the day.
     *
     * @return the id of the item next to pic of the day's one.
     * @throws Exception If the pic of the day is not created or the query does not return any result.
     */
    private long queryItemNearPicOfTheDay() throws Exception {
        DateTime picDate = picOfTheDay.getLastUpdateTime();
        // Without a last update time there is no date to search near, so this fails early.
        if (picDate == null) throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: pic of the day is not present");
        RecordCursor cursor = null;
        try {
            cursor = Controller.getInstance().getContentStore().getSource(2048).queryByDate(picDate);
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: query result is null or empty");
            } else {
                // Only the first item of the cursor is used; the cursor is always closed in the
                // finally block.
                return (Long) cursor.nextElement().getKey();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Maybe<Long> observeItemNearPicOfTheDay() {
        // The blocking query runs on a background scheduler and any exception is turned into an
        // error signal.
        return Maybe.create((MaybeOnSubscribe<Long>) emitter -> {
            try {
                emitter.onSuccess(queryItemNearPicOfTheDay());
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }
}
