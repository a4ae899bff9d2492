package app.welleza

import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceUsageSummary
import com.gallavio.transfer.TransferPendingInfo
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Watches pending uploads and downloads to refresh the space saver information. */
class PendingTransferWatcher(
  private val spaceSaverController: SpaceSaverController,
  private val uploadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>,
  private val downloadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>,
) {

  /**
   * Emits the space saver summary right away and again whenever pending uploads or downloads
   * change, at most once per second.
   */
  fun observeSpaceSaver(): Observable<SpaceUsageSummary> {
    // The two streams are deduplicated separately, so a repeated value on one never hides a change
    // on the other. throttleLast emits the last trigger of each one-second window, so a burst of
    // changes costs one computeStats call; startWith bypasses the throttle so the first summary
    // arrives on subscribe.
    return uploadTransferPendingInfo
      .distinctUntilChanged()
      .mergeWith(downloadTransferPendingInfo.distinctUntilChanged())
      .map(PendingTransferSink)
      .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
      .startWith(Unit)
      .map { spaceSaverController.computeStats() }
      .subscribeOn(Schedulers.io())
  }

  // Turns every pending transfer change into a plain trigger.
  private object PendingTransferSink : Function<TransferPendingInfo<ItemInfo>, Unit> {
    /**
     * Every input maps to Unit, so downstream sees only that something changed.
     */
    override fun apply(transferPendingInfo: TransferPendingInfo<ItemInfo>) {
      consume(transferPendingInfo)
    }

    fun consume(transferPendingInfo: TransferPendingInfo<ItemInfo>) {
      // Only the change itself matters, not its content.
    }
  }
}
