/*
 * Logs show, click and dismiss analytics for notifications. Before posting, callers wrap the
 * notification's target PendingIntent with createClickIntent or createDismissIntent. Each wraps it
 * in a broadcast back to this receiver that carries the Events entry and the wrapped intent. When
 * the user acts, onReceive reads the entry, logs its click or dismiss event, then sends the
 * wrapped intent so the original action still runs. trackShow logs the show event only when the
 * notification can actually be seen. Every event passes through dispatchEvent, which attaches the
 * entry's extras when it has any.
 */
package com.gallavio.client.controller

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import kotlin.collections.emptyMap
import kotlin.collections.mapOf

class NotificationAnalytics(monitor: Monitor?) : BroadcastReceiver() {

    // A receiver of the manifest may be made before the application has set up analytics, so the
    // registry's monitor is looked up when a broadcast comes in.
    private val monitor: Monitor by lazy { monitor ?: AnalyticsRegistry.monitor }

    /**
     * Gives each notification kind its show, click and dismiss events plus optional extras. Enum
     * entries are Serializable, so onReceive can read one back from an intent extra. The ordinal
     * feeds the request code, so reordering entries changes the codes of PendingIntents built
     * afterwards.
     */
    enum class Events(
            val show: Event,
            val click: Event,
            val dismiss: Event,
            val params: Map<ExtraKey, ExtraValue> = emptyMap()
    ) {

        CHANGED_CREDENTIALS(
                Event.NOTIFICATION_CHANGED_CREDENTIALS_SHOW,
                Event.NOTIFICATION_CHANGED_CREDENTIALS_CLICK,
                Event.NOTIFICATION_CHANGED_CREDENTIALS_DISMISS),
        CREATE_BLOG(
                Event.NOTIFICATION_CREATE_BLOG_SHOW,
                Event.NOTIFICATION_CREATE_BLOG_CLICK,
                Event.NOTIFICATION_CREATE_BLOG_DISMISS),
        CREATE_FAMILY(
                Event.NOTIFICATION_CREATE_FAMILY_SHOW,
                Event.NOTIFICATION_CREATE_FAMILY_CLICK,
                Event.NOTIFICATION_CREATE_FAMILY_DISMISS),
        NEW_STUFF_IN_FAMILY(
                Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW,
                Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK,
                Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS),
        NEW_MEMBER_IN_FAMILY(
                Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW,
                Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK,
                Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS),
        GRACE_PERIOD(
                Event.NOTIFICATION_GRACE_PERIOD_SHOW,
                Event.NOTIFICATION_GRACE_PERIOD_CLICK,
                Event.NOTIFICATION_GRACE_PERIOD_DISMISS),
        THIS_DEVICE(
                Event.NOTIFICATION_THIS_DEVICE_SHOW,
                Event.NOTIFICATION_THIS_DEVICE_CLICK,
                Event.NOTIFICATION_THIS_DEVICE_DISMISS),
        MY_CONNECTIONS(
                Event.NOTIFICATION_MY_CONNECTIONS_SHOW,
                Event.NOTIFICATION_MY_CONNECTIONS_CLICK,
                Event.NOTIFICATION_MY_CONNECTIONS_DISMISS),
        /**
         * This entry and the next share all three events and differ only in the MODE extra, which
         * is what tells them apart in the logs.
         */
        FREE_UP_STORAGE_NORMAL(
                Event.NOTIFICATION_FREE_UP_STORAGE_SHOW,
                Event.NOTIFICATION_FREE_UP_STORAGE_CLICK,
                Event.NOTIFICATION_FREE_UP_STORAGE_DISMISS,
                params = mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_NORMAL)),
        FREE_UP_STORAGE_CRITICAL(
                Event.NOTIFICATION_FREE_UP_STORAGE_SHOW,
                Event.NOTIFICATION_FREE_UP_STORAGE_CLICK,
                Event.NOTIFICATION_FREE_UP_STORAGE_DISMISS,
                params = mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_CRITICAL)),
        NEW_HIGHLIGHT_MULTIPLE(
                Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS),
        NEW_HIGHLIGHT_EVENT(
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS),
        NEW_HIGHLIGHT_EVENT_MOVIE(
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS),
        NEW_HIGHLIGHT_FLASHBACK(
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS),
        NEW_HIGHLIGHT_FLASHBACK_MOVIE(
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS),
        NEW_HIGHLIGHT_UNKNOWN(
                Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW,
                Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK,
                Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS),
        /**
         * The three picture-of-the-day entries share one event triple, and the ITEM extra records
         * which message was shown.
         */
        NEW_PIC_OF_THE_DAY_MESSAGE_0(
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
                params = mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_0)),
        NEW_PIC_OF_THE_DAY_MESSAGE_1(
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
                params = mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_1)),
        NEW_PIC_OF_THE_DAY_MESSAGE_2(
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
                Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
                params = mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_2)),
        NEW_ITEMS_IN_LABEL(
                Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW,
                Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK,
                Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS),
        NEW_USERS_IN_LABEL(
                Event.NOTIFICATION_NEW_USERS_IN_LABEL_SHOW,
                Event.NOTIFICATION_NEW_USERS_IN_LABEL_CLICK,
                Event.NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS),
        FACE_CONSENT(
                Event.NOTIFICATION_FACE_CONSENT_SHOW,
                Event.NOTIFICATION_FACE_CONSENT_CLICK,
                Event.NOTIFICATION_FACE_CONSENT_DISMISS),
        EMAIL_VALIDATION(
                Event.NOTIFICATION_EMAIL_VALIDATION_SHOW,
                Event.NOTIFICATION_EMAIL_VALIDATION_CLICK,
                Event.NOTIFICATION_EMAIL_VALIDATION_DISMISS),
        TV_PANEL(
                Event.NOTIFICATION_TV_PANEL_SHOW,
                Event.NOTIFICATION_TV_PANEL_CLICK,
                Event.NOTIFICATION_TV_PANEL_DISMISS),
        MARKETING_FRAMES(
                Event.NOTIFICATION_MARKETING_FRAMES_SHOW,
                Event.NOTIFICATION_MARKETING_FRAMES_CLICK,
                Event.NOTIFICATION_MARKETING_FRAMES_DISMISS),
        PUZZLE(
                Event.NOTIFICATION_PUZZLE_SHOW,
                Event.NOTIFICATION_PUZZLE_CLICK,
                Event.NOTIFICATION_PUZZLE_DISMISS)
    }


    /**
     * Show, open and dismiss event triples for cards. It has no extras map, and the dispatch
     * methods in this class accept only Events.
     */
    enum class CardEvents(val show: Event, val click: Event, val dismiss: Event) {

        TV_CARD(Event.CARD_TV_SHOW, Event.CARD_TV_OPEN, Event.CARD_TV_DISMISS),
        FAMILY_CARD(Event.CARD_FAMILY_SHOW, Event.CARD_FAMILY_OPEN, Event.CARD_FAMILY_DISMISS),
        BLOG_CARD(Event.CARD_BLOG_SHOW, Event.CARD_BLOG_OPEN, Event.CARD_BLOG_DISMISS),
        FACE_CARD(Event.CARD_FACE_SHOW, Event.CARD_FACE_OPEN, Event.CARD_FACE_DISMISS),
        FREE_UP_STORAGE_CARD(Event.CARD_FREE_UP_STORAGE_SHOW, Event.CARD_FREE_UP_STORAGE_OPEN, Event.CARD_FREE_UP_STORAGE_DISMISS),
        SECURE_STUFF_CARD(Event.CARD_SECURE_STUFF_SHOW, Event.CARD_SECURE_STUFF_OPEN, Event.CARD_SECURE_STUFF_DISMISS),
        XCLOUD_CARD(Event.CARD_XCLOUD_SHOW, Event.CARD_XCLOUD_OPEN, Event.CARD_XCLOUD_DISMISS),
        MARKETING_FRAMES_CARD(Event.CARD_MARKETING_FRAMES_SHOW, Event.CARD_MARKETING_FRAMES_OPEN, Event.CARD_MARKETING_FRAMES_DISMISS)
    }

    companion object EventDispatcher {

        /**
         * buildBroadcastIntent writes these keys and actions, and onReceive reads them. Changing
         * only one side makes onReceive skip logging.
         */
        private const val EXTRA_ANALYTICS_EVENTS = "EXTRA_ANALYTICS_EVENTS"
        private const val EXTRA_PENDING_INTENT = "EXTRA_PENDING_INTENT"

        private const val NOTIFICATION_ACTION_DISMISSED = "NOTIFICATION_ACTION_DISMISSED"
        private const val NOTIFICATION_ACTION_CLICK = "NOTIFICATION_ACTION_CLICK"

        private fun trackShowEvent(events: Events, monitor: Monitor) {
            dispatchEvent(events.show, monitor, events.params)
        }

        /**
         * Returns a broadcast to this receiver that logs the entry's click event and then sends
         * intent. If intent is null, only the click is logged.
         */
        @JvmStatic
        fun createClickIntent(events: Events, intent: PendingIntent?, appContext: Context): PendingIntent {
            return buildBroadcastIntent(events, NOTIFICATION_ACTION_CLICK, intent, appContext)
        }

        /**
         * Same as createClickIntent but with the dismiss action. Because the action differs, the
         * click and dismiss PendingIntents stay distinct even with the same request code.
         */
        @JvmStatic
        fun createDismissIntent(events: Events, intent: PendingIntent?, appContext: Context): PendingIntent {
            return buildBroadcastIntent(events, NOTIFICATION_ACTION_DISMISSED, intent, appContext)
        }

        /**
         * Call this when the notification is posted. It uses the registry's monitor, because no
         * receiver instance exists in the companion.
         */
        @JvmStatic
        fun trackShow(events: Events, notification: Notification, appContext: Context) {
            if (isChannelShown(appContext, notification)) {
                trackShowEvent(events, monitor = AnalyticsRegistry.monitor)
            }
        }

        /**
         * Public so a caller holding its own monitor can log directly. The entry's extras go with
         * the event, as they do for clicks.
         */
        fun trackDismiss(events: Events, monitor: Monitor) {
            dispatchEvent(events.dismiss, monitor, events.params)
        }

        fun trackClick(events: Events, monitor: Monitor) {
            dispatchEvent(events.click, monitor, events.params)
        }

        /**
         * Example: FREE_UP_STORAGE_CRITICAL has one param, so its event is logged with an
         * AnalyticsExtras holding MODE set to the critical value. CREATE_BLOG has none and goes
         * through plain logEvent.
         */
        private fun dispatchEvent(event: Event, monitor: Monitor, params: Map<ExtraKey, ExtraValue>) {
            if (params.isEmpty()) {
                monitor.logEvent(event)
            } else {
                val extras = AnalyticsExtras()
                params.forEach { extras.setValue(it.key, it.value) }
                monitor.logEventWithExtras(event, extras)
            }
        }

        private fun buildBroadcastIntent(events: Events, action: String, intent: PendingIntent?, context: Context): PendingIntent {
            // The explicit component makes the broadcast reach this receiver without any intent
            // filter.
            val intentToBroad = Intent(context, NotificationAnalytics::class.java)
            intentToBroad.action = action
            intentToBroad.putExtra(EXTRA_ANALYTICS_EVENTS, events)
            intent?.let { intentToBroad.putExtra(EXTRA_PENDING_INTENT, intent) }
            // Example: FREE_UP_STORAGE_NORMAL (ordinal 8) with no wrapped intent gives 248, and
            // FREE_UP_STORAGE_CRITICAL gives 279, so the two entries get separate PendingIntents.
            // An overflowing sum simply wraps. If both code and action match an existing
            // PendingIntent, FLAG_UPDATE_CURRENT keeps it and replaces its extras with these.
            val requestCode = 31 * events.ordinal + (intent?.hashCode() ?: 0)
            return PendingIntent.getBroadcast(context, requestCode, intentToBroad, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * On Android O and later the notification's channel decides: it counts as shown unless its
         * importance is IMPORTANCE_NONE, and a missing channel id gives false. Earlier versions
         * have no channels, so the app-wide notifications setting decides.
         */
        private fun isChannelShown(context: Context, notification: Notification): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = notification.channelId
                if (!TextUtils.isEmpty(channelId)) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val notificationChannel = notificationManager.getNotificationChannel(channelId)
                    return notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
                }
            } else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
            return false
        }
    }

    /**
     * The system creates manifest-declared receivers through a no-argument constructor. Passing
     * null makes the lazy monitor fall back to the registry.
     */
    constructor() : this(null)

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast lacking either the entry extra or an action is ignored entirely, including
        // any wrapped intent.
        if (intent.hasExtra(EXTRA_ANALYTICS_EVENTS) && intent.action != null) {
            val events = intent.getSerializableExtra(EXTRA_ANALYTICS_EVENTS) as Events
            // An unknown action logs nothing but still goes on to send the wrapped intent.
            when (intent.action) {
                NOTIFICATION_ACTION_DISMISSED -> trackDismiss(events, monitor)
                NOTIFICATION_ACTION_CLICK -> trackClick(events, monitor)
            }
            // The wrapped intent is sent only after the event has gone to the monitor. A cancelled
            // PendingIntent is dropped without logging or rethrowing.
            if (intent.hasExtra(EXTRA_PENDING_INTENT)) {
                val pendingIntent = intent.getParcelableExtra<PendingIntent>(EXTRA_PENDING_INTENT)
                pendingIntent?.let {
                    try {
                        it.send()
                    } catch (e: PendingIntent.CanceledException) {
                        // intentionally empty
                    }
                }
            }
        }
    }

}
