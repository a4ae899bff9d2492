/*
 * Turns a highlights push into a local notification across a refresh. start saves the label id and
 * counter in the singleton, subscribes to RefreshMessage and triggers a refresh. Each code-4
 * refresh then checks the local label store; once the label is there, the handler unsubscribes,
 * fetches the label from the server with the event and flashback types, loads its cover through an
 * authenticated Picasso loader and shows the notification. The label id and counter live in
 * fields, so a later start replaces the values a pending refresh will use.
 */
package com.gallavio.client.controller.push

import android.content.Context
import android.graphics.Bitmap
import com.gallavio.client.controller.Controller
import com.gallavio.client.engine.RefreshMessage
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageUrlProvider
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.domain.service.PicassoImageLoader
import com.gallavio.label.model.Label
import com.gallavio.label.sapi.LabelClient
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapi.client.ApiClient
import com.gallavio.sapi.client.ClientProvider
import com.gallavio.sapi.client.RetrofitServiceFactory
import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.sapisync.sapi.SapiClientFactory
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.bus.BusMessage
import com.gallavio.util.bus.BusSubscriber
import com.gallavio.util.bus.EventBus
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import java.security.SecureRandom

class HighlightsPushNotificationHandler : BusSubscriber {

    private lateinit var labelId: String
    private lateinit var labelCounter: String
    private val tag = "HighlightsPushNotificationHandler"

    /**
     * Must run before any code-4 refresh arrives, since handleLabelUpdate reads the lateinit
     * fields.
     */
    fun start(labelId: String, labelCounter: String) {
        this.labelId = labelId
        this.labelCounter = labelCounter
        EventBus.getInstance().subscribe(RefreshMessage::class.java, this)
        Controller.getInstance().refreshTrigger.refresh(true, arrayListOf())
    }

    override fun onBusMessage(message: BusMessage) {
        // Messages of any other type or code are ignored, leaving the subscription in place.
        if (message is RefreshMessage && message.code == 4) {
            handleLabelUpdate()
        }
    }

    // Delivered on the posting thread: the label lookup reads the database.
    override fun isMainThreadRequired(): Boolean = false

    private fun handleLabelUpdate() {
        val controller = Controller.getInstance()

        // Returning while still subscribed lets the next code-4 refresh try again.
        if (controller.labels.getLabelByGuid(labelId) == null) {
            AppLogger.info(tag) { "Refresh completed but label $labelId not yet present in db" }
            return
        }

        AppLogger.info(tag) { "Handling highlight push notification for label $labelId" }
        // Unsubscribing before the request means later refreshes cannot send a second notification
        // for this push.
        EventBus.getInstance().unsubscribe(RefreshMessage::class.java, this)

        val labelService = createLabelService(
            controller.configuration.context
        )

        // labelId must be numeric text, e.g. "42" becomes 42, or toLong throws on the bus thread.
        // An empty or mismatched result ends the chain without a notification; the success log
        // fires once cover loading starts, before the bitmap arrives.
        labelService.getLabels2(
            arrayListOf(labelId.toLong()),
            arrayListOf("event", "flashback")
        ).filter { labels ->
            (labels.isNotEmpty() && labels.first().labelid == labelId.toLong()).also {
                if (!it) AppLogger.error(tag) { "No Label found, discarding notification" }
            }
        }.map {
            it.first()
        }.map {
            loadCoverAndNotify(it)
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    AppLogger.info(tag) { "Highlight notification for $labelId sent" }
                },
                DisposableUtils.LOG_ERROR
            )
    }

    private fun loadCoverAndNotify(label: Label) {
        // Uses a separate subscription; an empty bitmap result shows no notification.
        loadCoverBitmap(label.cover.coverItemId)
            .map {
                sendHighlightNotification(label, it)
            }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun loadCoverBitmap(itemId: Long): Maybe<Bitmap> {
        val url = createImageUrlProvider().getUrl(itemId.toString())
        return getImageLoader(Controller.getInstance().configuration.context)
            .load(
                url,
                ImageLoadOptions.create()
            )
    }

    private fun createImageUrlProvider(): ImageUrlSource =
        ImageUrlProvider(Controller.getInstance().configuration)

    private fun createLabelService(context: Context) =
        LabelClient(createHttpClient(context = context))

    /**
     * A new client is built on each call; the ApiClient must also be a ClientProvider or the cast
     * throws.
     */
    private fun createHttpClient(context: Context): ServiceFactory = RetrofitServiceFactory(
        Controller.getInstance().configuration.sapiBaseUrl,
        createAuthenticatedProvider(context = context) as ClientProvider
    )

    /**
     * Asks PicassoImageLoader.getInstance with a freshly built authenticated client each time.
     */
    private fun getImageLoader(applicationContext: Context): ImageLoader =
        PicassoImageLoader.getInstance(applicationContext, createAuthenticatedProvider(applicationContext))

    private fun createAuthenticatedProvider(context: Context): ApiClient {
        val controller = Controller.getInstance()
        return SapiClientFactory.getSapiClient(
            controller.configuration.createCredentialsProvider(),
            controller.configuration,
            controller.customization,
            context
        )
    }

    private fun sendHighlightNotification(label: Label, bitmap: Bitmap) {
        // labelCounter must parse as an integer; the third argument is a random boolean drawn for
        // each notification.
        val randomSource = SecureRandom()
        Controller.getInstance().notificationController.showHighlightNotification(
            label,
            labelCounter.toInt(),
            randomSource.nextBoolean(),
            bitmap
        )
    }

    companion object {

        private var instance: HighlightsPushNotificationHandler? = null

        /**
         * Lazily created under the companion's lock, so all callers share one instance and its
         * fields.
         */
        fun getInstance(): HighlightsPushNotificationHandler {
            synchronized(this) {
                if (instance == null) {
                    instance = HighlightsPushNotificationHandler()
                }
                return instance as HighlightsPushNotificationHandler
            }
        }
    }

}
