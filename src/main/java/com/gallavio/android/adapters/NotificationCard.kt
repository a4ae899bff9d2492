package com.gallavio.android.adapters

import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.client.controller.NotificationAnalytics.CardEvents
import com.gallavio.client.controller.NotificationTriggerFactory.Type
import io.reactivex.Observable

/**
 * Represents a notification card with feature type, priority, title, description,
 * button text and click action.
 *
 * @param featureId Feature type this card is bound to
 * @param priority Priority
 * @param title Card title Rx stream
 * @param description Card description text Rx stream
 * @param buttonText Card button text Rx stream
 * @param action Action to execute on click
 * @param events Analytics events for this card
 */
class NotificationCard(
    val featureId: Type,
    var priority: Int,
    val title: Observable<String>,
    var description: Observable<String>,
    var buttonText: Observable<String>,
    val action: Runnable,
    private val events: CardEvents
) {
    /**
     * Convenience constructor using static strings internally wrapped as constant Rx streams.
     *
     * @param featureId Feature type
     * @param priority Priority
     * @param title Title text
     * @param description Description text
     * @param buttonText Button text
     * @param action Action runnable
     * @param events Analytics events
     */
    constructor(
        featureId: Type, priority: Int, title: String, description: String,
        buttonText: String, action: Runnable, events: CardEvents
    ) : this(
        featureId, priority, Observable.just(title),
        Observable.just(description), Observable.just(buttonText), action, events
    )

    /**
     * Sends the click event of this card's own CardEvents, so each card type reports separately.
     */
    fun trackClick() = AnalyticsRegistry.monitor.logEvent(events.click)

    fun trackDismiss() = AnalyticsRegistry.monitor.logEvent(events.dismiss)

    fun trackShow() = AnalyticsRegistry.monitor.logEvent(events.show)
}
