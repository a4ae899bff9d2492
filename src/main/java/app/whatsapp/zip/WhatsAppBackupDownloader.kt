/*
 * Makes sure a backup record's file exists locally, fetching it through a download transfer when
 * it is not local or when a refetch is forced. The by-name entry point looks the record up in the
 * source's table and hands it to the record-based method. A download builds a forced pending
 * download and calls run() on the transfer in the calling thread. It then re-reads the record from
 * the table, so the caller gets the current metadata rather than the record it passed in.
 */
package app.whatsapp.zip

import app.db.SourceContext
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.BandwidthSaverController
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.transfer.TransferFactory
import com.gallavio.transfer.pending.DownloadTransfer
import com.gallavio.transfer.pending.PendingDownload
import com.gallavio.transfer.pending.PendingDownloadFactory

class WhatsAppBackupDownloader(
    private val filesPlugin: SourceContext,
    private val singleDownloadFactory: TransferFactory<DownloadTransfer, PendingDownload>,
    private val configuration: Configuration,
    private val bandwidthSaverController: BandwidthSaverController
) {

    /**
     * Matches on the name field of the source's table and passes the first match to
     * ensureDownloaded with the same force flag.
     */
    fun ensureDownloadedByName(fileName: String, force: Boolean = false): StorageRecord {
        val backupFile = MediaMetadataUtils.findFirstItem(
            "name", fileName, filesPlugin.table
        )
        return ensureDownloaded(backupFile, force)
    }

    /**
     * Ensures that the backup WhatsApp file is effectively downloaded in local before pulling it.
     *
     * @param tuple Item of the backup ZIP file
     * @param force If true, will force the backup file to be downloaded again.
     */
    fun ensureDownloaded(tuple: StorageRecord, force: Boolean = false): StorageRecord {

        // Not a real file, must be downloaded
        return if (!MediaMetadataUtils.isLocalFile(tuple) || force) {

            val fileName = MediaMetadataUtils.getName(tuple)

            val syncMode = configuration.syncMode
            // Only sync mode 1 consults the bandwidth saver; for any other mode the flag is false,
            // so mode 0 gives false even on a limited network.
            val isNetworkLimited = (syncMode == 1 && bandwidthSaverController.isNetworkLimited)
            val pendingDownload =
                PendingDownloadFactory.createForced(tuple, filesPlugin.id, isNetworkLimited, null)
            // A null factory result means no transfer could be built, and it surfaces as an
            // exception naming the file.
            val downloadTransfer = singleDownloadFactory.create(pendingDownload)
                ?: throw Exception("Cannot download the WhatsApp file: $fileName")

            downloadTransfer.run()

            if (downloadTransfer.cancel()) {
                throw Exception("Download of WhatsApp backup failed: $fileName")
            }

            // The record is reloaded by key after the transfer so the result reflects
            // post-download metadata; a record missing from the table at this point is an error.
            MediaMetadataUtils.findItem(tuple.getKey(), filesPlugin.table)
                ?: throw Exception("WhatsApp backup file downloaded but not found in metadata: $fileName")

        } else {
            // When the file is already local and no refetch is forced, the input record is
            // returned unchanged with no transfer created.
            tuple
        }
    }
}
