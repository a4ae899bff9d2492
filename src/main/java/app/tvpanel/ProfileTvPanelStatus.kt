/*
 * Answers whether the TV panel is enabled by asking the profile service for one configured user
 * property, and caches each successful answer in the store. readTvEnabledFlag reads that cache
 * synchronously, so it reflects the last isTvEnabled call that succeeded. A failed fetch leaves
 * the earlier value in place.
 */
package app.tvpanel

import app.store.Store
import com.gallavio.client.customization.Customization
import com.gallavio.profile.sapi.ProfileService

class ProfileTvPanelStatus(
    private val profileClient: ProfileService,
    private val customization: Customization,
    private val store: Store
): TvPanelStatusSource {

    /**
     * The value is stored only on success; errors reach the subscriber unchanged and leave the
     * store untouched.
     */
    override fun isTvEnabled() = fetchTvEnabledUserProperty()
        .doOnSuccess { isTvEnabled -> storeTvEnabled(isTvEnabled) }

    // TV is enabled when the user profile has the configured property set
    private fun fetchTvEnabledUserProperty() =
        profileClient.getProperties(
            listOf(customization.tvPanelEnabledUserPropertyName)
        ).map { propertiesWrapper ->
            propertiesWrapper.getProperty(customization.tvPanelEnabledUserPropertyName) != null
        }

    private fun storeTvEnabled(enabled: Boolean) {
        store.put(TV_ENABLED_USER_PROPERTY, enabled)
    }
    
    companion object {
        private const val TV_ENABLED_USER_PROPERTY = "tv_enabled_user_property"

        /** Last stored value, false when nothing was saved yet. */
        @JvmStatic
        fun readTvEnabledFlag(store: Store): Boolean =
            store.get(TV_ENABLED_USER_PROPERTY, Boolean::class.java, false)
    }
}
