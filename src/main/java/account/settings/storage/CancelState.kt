/*
 * Models the states of a subscription-cancel screen as a sealed hierarchy: singleton objects for
 * states without data, and data classes for states carrying quota, plans, subscriptions, an
 * analytics event or an error.
 */
package account.settings.storage

import com.gallavio.analytics.constants.Event
import com.gallavio.client.account.Quota
import com.gallavio.client.account.Subscription2
import com.gallavio.functional.OptionalValue
import com.gallavio.subscription.model.Plan

sealed class CancelState {

    object EmptyTrashConfirmation : CancelState()
    object Loading : CancelState()
    object Empty : CancelState()
    /**
     * Data class equality compares all six fields, so two snapshots holding the same values count
     * as equal.
     */
    data class DataAvailable(val accountQuota: Quota, val plans: List<Plan>, val currentSubscription: Subscription2, val subscriptionHistory: List<Subscription2>, val upgradeVisible: Boolean, val terminateVisible: Boolean) : CancelState()
    object Cancelling : CancelState()
    data class Starting(val plan: OptionalValue<Plan>) : CancelState()
    object SubscriptionCancelled : CancelState()
    data class Tracked(val event: Event) : CancelState()
    object TrashEmptied : CancelState()
    data class Failed(val error: Throwable) : CancelState()

}
