/*
 * Wraps a deletion summary as an ItemsDeleted result, typed as the general Result for the callback
 * path.
 */
package app.welleza

import com.gallavio.client.controller.SpaceUsageSummary
import io.reactivex.functions.Function

internal object ItemsDeletedMapper : Function<SpaceUsageSummary, WelleZaPresenter.Result> {
    override fun apply(callbackInfo: SpaceUsageSummary): WelleZaPresenter.Result {
        return WelleZaPresenter.Result.ItemsDeleted(callbackInfo)
    }
}
