/*
 * Source of a Single that says whether the TV panel is enabled.
 */
package app.tvpanel

import io.reactivex.Single

interface TvPanelStatusSource {

    fun isTvEnabled(): Single<Boolean>

}
