package app.welleza

import com.gallavio.client.controller.SpaceUsageSummary
import io.reactivex.functions.Function

/**
 * Maps computed stats to a result for the first screen.
 */
internal object SpaceInfoToResultMapper : Function<SpaceUsageSummary, WelleZaPresenter.Result> {
    override fun apply(initialSpaceInfo: SpaceUsageSummary): WelleZaPresenter.Result {
        // Nothing to free is reported the same way as a finished deletion
        return when {
            // A total of zero or less skips the confirm step and goes straight to the deleted
            // state.
            initialSpaceInfo.totalSize > 0 -> WelleZaPresenter.Result.SpaceComputed(initialSpaceInfo)
            else -> WelleZaPresenter.Result.ItemsDeleted(initialSpaceInfo)
        }
    }
}
