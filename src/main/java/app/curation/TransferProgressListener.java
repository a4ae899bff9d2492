package app.curation;

import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.util.List;

/**
 * Told on the main thread whenever the transfers of the transfer manager change.
 */
public interface TransferProgressListener {
  /**
   * @param transfers a snapshot of the transfers, those in progress first
   * @param deviceKey the key of the device the manager works for
   */
  void onTransfersChanged(List<Transfer> transfers, String deviceKey);
}
