/*
 * Picks the terms-and-conditions repository for the connected server: the cached API-backed one
 * when the server capabilities enable the terms API feature, otherwise the legacy one that keeps
 * acceptance in the local configuration. createRepository is the entry point, and it also falls
 * back to the legacy repository when the capability lookup throws UnknownSapiVersionException.
 */
package app.terms2

import app.profile.ProfileServiceImpl
import app.store.Store
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.PropertiesHandler
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.termsandcondition.repository.CachedTermsAndConditionsRepository
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository
import com.gallavio.util.AppLogger

class TermsAndConditionsRepositoryFactory(private val serverCaps: ServerCaps,
                                          private val termsAndConditionsClient: ProfileServiceImpl,
                                          private val store: Store,
                                          private val configuration: Configuration,
                                          private val propertiesHandler: PropertiesHandler) {

    private val logTag = "TermsAndConditionRepositoryFactory"

    fun createRepository(): TermsAndConditionsRepository {
        // A null from selectRepository means the server version was unknown, so the legacy
        // repository is built here as well; each call builds a new repository.
        return selectRepository(serverCaps) ?: LegacyTermsAndConditionsRepository(configuration, TermsAndConditionsHandler(configuration, propertiesHandler))
    }

    /**
     * Returns null only when the capability lookup throws UnknownSapiVersionException; any other
     * exception propagates to the caller.
     */
    private fun selectRepository(serverCaps: ServerCaps): TermsAndConditionsRepository? {
        return try {
            if (serverCaps.isEnabled(ServerCaps.Feature.TERMS_ON_API)) {
                AppLogger.debug(logTag) { "server supports new terms API, returning new terms repository" }
                // Backed by the profile service client and the store.
                CachedTermsAndConditionsRepository(termsAndConditionsClient, store)
            } else {
                AppLogger.debug(logTag) { "old server detected, returning legacy terms and condition repository" }
                LegacyTermsAndConditionsRepository(configuration, TermsAndConditionsHandler(configuration, propertiesHandler))
            }
        } catch (e: UnknownSapiVersionException) {
            null
        }
    }
}
