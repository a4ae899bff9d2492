/*
 * Turns a list of item guids into a shareable link by saving them as a media set on a server. The
 * factory wires its dependencies from the Controller singleton. resolve runs the save on the IO
 * scheduler and emits the link, or an empty value when no response comes back.
 */
package app.share.media

import com.gallavio.client.controller.Controller
import com.gallavio.client.share.common.NoNetworkException
import com.gallavio.functional.OptionalValue
import com.gallavio.platform.PlatformFeatures
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapisync.sapi.MediaSetSapiManager
import com.gallavio.sapisync.sapi.SapiHandler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class MediaSetUrlSource(private val guids: List<String>,
                                 private val mediaSetSapiManager: MediaSetSapiManager,
                                 private val networkStatus: PlatformFeatures) : ShareContentProvider {

    /**
     * subscribeOn puts the emission of the guids, and with it the save in map, on the IO
     * scheduler; nothing runs until subscribe.
     */
    override fun resolve(): Single<OptionalValue<String>> =
        Single
            .just(guids)
            .subscribeOn(Schedulers.io())
            .map(::saveMediaSet)

    private fun saveMediaSet(guids: List<String>): OptionalValue<String> {

        // The exception is thrown inside map, so subscribers receive it as the Single's error.
        if (!networkStatus.isNetworkConnected) {
            throw NoNetworkException()
        }

        val response = mediaSetSapiManager.saveMediaSetForItems(guids)

        // A null response gives an empty value instead of an error.
        return when {
            response != null -> OptionalValue.of(response.link)
            else -> OptionalValue.empty()
        }
    }

    companion object {

        /**
         * The configuration's credentials provider feeds a SapiHandler, which backs the manager;
         * the platform resources serve as the network status.
         */
        fun create(guids: List<String>): MediaSetUrlSource {

            val controller = Controller.getInstance()
            val configuration = controller.configuration
            val networkStatus = PlatformLocator.getResources()
            val authMethod = configuration.createCredentialsProvider()
            val handler = SapiHandler(configuration, authMethod)
            val mediaSetSapiManager = MediaSetSapiManager(handler)

            return MediaSetUrlSource(guids, mediaSetSapiManager, networkStatus)
        }
    }
}
