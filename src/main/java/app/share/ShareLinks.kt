/*
 * Shares a link to a media set built from item guids. A text intent provider wraps the URL source,
 * and a chooser handler shows the share sheet using the controller's UI state and core services.
 */
package app.share

import android.content.Context
import app.share.media.MediaSetUrlSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.share.intent.impl.TextIntentProvider
import com.gallavio.client.share.intent.impl.ShareIntentProvider
import com.gallavio.client.share.intent.impl.ChooserShareHandler
import io.reactivex.disposables.Disposable

internal class ShareLinks(private val context: Context, private val controller: Controller) {

    /**
     * The returned Disposable is what the chooser handler's share call returns, and the caller
     * holds it.
     */
    fun shareGuids(guids: List<String>): Disposable {

        return TextIntentProvider
            .create(MediaSetUrlSource.create(guids), context)
            .showShareChooser()
    }

    private fun ShareIntentProvider.showShareChooser(): Disposable =
        ChooserShareHandler
            .create(this, context, controller.uiState, controller.coreServices, controller)
            .share()
}
