/*
 * Wraps the summary returned by runCleanup as an ItemsDeleted result, typed as that subtype, for
 * the direct cleanup path.
 */
package app.welleza

import com.gallavio.client.controller.SpaceUsageSummary
import io.reactivex.functions.Function

internal object ItemsDeletedResultMapper : Function<SpaceUsageSummary, WelleZaPresenter.Result.ItemsDeleted> {
    override fun apply(deletedInfo: SpaceUsageSummary): WelleZaPresenter.Result.ItemsDeleted {
        return WelleZaPresenter.Result.ItemsDeleted(deletedInfo)
    }
}
