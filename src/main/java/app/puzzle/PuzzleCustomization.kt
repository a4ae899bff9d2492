/*
 * Decides whether the puzzle card should be shown. The feature must be enabled in remote config,
 * and the user must not have dismissed the card. Dismissal is kept as a Boolean in the Store under
 * a fixed key.
 */
package app.puzzle

import app.store.Store
import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigProvider
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PuzzleCustomization(private val customization: Customization,
                          private val remoteConfig: RemoteConfigProvider,
                          private val store: Store) {

    /**
     * Any Throwable from remote config is reported to Crashlytics and logged. The local
     * customization value is then used instead.
     */
    private fun isAvailableInApp() =
            try {
                remoteConfig.isEnabled(RemoteConfigKey.PuzzleAvailableInTheApp.key)
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                AppLogger.error("PuzzleCustomization", ReadErrorMessage, e)
                customization.isPuzzleAvailableInTheApp()
            }

    /**
     * Reads false when nothing has been stored yet.
     */
    private fun isCardDismissed(): Boolean =
            store.get(STORE_KEY_PUZZLE_CARD_DISMISSED, Boolean::class.java, false)

    fun shouldShowCard() =
            isAvailableInApp() && !isCardDismissed()

    fun dismissCard() {
        store.put(STORE_KEY_PUZZLE_CARD_DISMISSED, true)
    }

    companion object {
        private const val STORE_KEY_PUZZLE_CARD_DISMISSED = "STORE_KEY_PUZZLE_CARD_DISMISSED"
    }
}
