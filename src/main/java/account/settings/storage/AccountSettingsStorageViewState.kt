/*
 * Holds an immutable snapshot of the storage settings screen: plan size, used space and trash as
 * preformatted strings, a usage percentage, visibility flags, optional active and inactive
 * subscription entries and an optional terminate message. Changes are made by copying into new
 * instances, as asLoading does.
 */
package account.settings.storage

import com.gallavio.functional.OptionalValue

data class AccountSettingsStorageViewState(
    val loading: Boolean = false,
    val subscriptionSize: String = "",
    val subscriptionPercentage: Int = 0,
    val progressVisible: Boolean = false,
    val subscriptionSizeUsed: String = "",
    val subscriptionTrashUsed: String = "",
    val upgradeVisible: Boolean = false,
    val terminateVisible: Boolean = false,
    val activeSubscription: OptionalValue<SubscriptionViewState> = OptionalValue.empty(),
    val unactiveSubscription: OptionalValue<SubscriptionViewState> = OptionalValue.empty(),
    val terminateStatusMessage: OptionalValue<String> = OptionalValue.empty()
) {

    /**
     * Returns a copy with only loading switched on; any sizes and subscriptions already shown stay
     * as they were.
     */
    fun asLoading(): AccountSettingsStorageViewState {
        return copy(loading = true)
    }

    data class SubscriptionViewState(
        val isActive: Boolean,
        val title: String,
        val expiration: OptionalValue<String>
    )

    companion object {
        /**
         * Gives the same values as the no-argument constructor, because the omitted
         * terminateStatusMessage also defaults to empty.
         */
        fun default(): AccountSettingsStorageViewState {
            return AccountSettingsStorageViewState(
                loading = false,
                subscriptionSize = "",
                subscriptionPercentage = 0,
                progressVisible = false,
                subscriptionSizeUsed = "",
                subscriptionTrashUsed = "",
                upgradeVisible = false,
                terminateVisible = false,
                activeSubscription = OptionalValue.empty(),
                unactiveSubscription = OptionalValue.empty()
            )
        }
    }
}
