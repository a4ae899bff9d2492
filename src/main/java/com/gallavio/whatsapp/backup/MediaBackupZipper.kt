/*
 * Archives recently modified files from the media folder into one or more zip files, and starts a
 * new archive once the bytes added to the current one reach the size cap. performMediaBackup runs
 * zipMediaFiles on the IO scheduler and turns either the list of finished archives or any thrown
 * error into a WhatsAppMediaBackupResult. zipMediaFiles walks the folder tree top-down, skipping
 * the root entry and anything older than three months. Archives are opened only when the first
 * matching file is found, so nothing is created when no file qualifies. Archive names come from
 * backupStore.getBackupFileName with a counter starting at 1.
 */
package com.gallavio.whatsapp.backup

import app.backup.ChatBackupStore
import app.whatsapp.zip.WhatsAppZipHandler
import com.gallavio.util.LocalFile
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream
import org.joda.time.DateTime

internal class MediaBackupZipper(private val backupStore: ChatBackupStore,
                                 private val zipHandler: WhatsAppZipHandler
) : MediaBackupEngine {

    companion object {
        // Only media files modified in the last 3 months are archived
        private const val MONTHS_OF_RECENT_MEDIA_BACKUP = 3

        /** Once the added files reach this size, the current zip backup
        * is closed and a new one is opened
        */
        private const val MAX_BACKUP_FILE_SIZE = 1024 * 1024 * 1024 // 1 GB
    }

    /**
     * Returns archives in the order they were created. The size check runs before each file is
     * added, so an archive can go past the cap by its last file: at 0.9 GB, adding a 0.5 GB file
     * gives 1.4 GB, and only the next file starts archive 2.
     */
    private fun zipMediaFiles() : Single<List<LocalFile>> {

        return Single.fromCallable {
            val backupFiles: MutableList<LocalFile> = mutableListOf()

            // This value is only added to the result after outputStream is set, and by then it has
            // been replaced with a real backup name.
            var currentBackupFile: LocalFile = LocalFile("")
            var outputStream: ZipOutputStream? = null
            var fileNumber = 0
            var filesSizeSum: Long = 0
            try {
                val rootDir = File(backupStore.getMediaFolderPath())
                rootDir.walkTopDown().forEach { file ->
                    if (!isBackupFile(file) && isModifiedRecently(file)) {
                        // The first qualifying file opens archive number 1.
                        if (fileNumber == 0) {
                            fileNumber++
                            currentBackupFile = LocalFile(backupStore.getBackupFileName(fileNumber))
                            outputStream = openZipOutputStream(currentBackupFile)
                        }
                        /* Once the added files reach 1GB, complete the current
                       zip backup and open a new one */
                        if (filesSizeSum >= MAX_BACKUP_FILE_SIZE) {
                            // The full archive is closed before it is recorded, and the running
                            // size is reset for the next one.
                            outputStream?.close()
                            backupFiles += currentBackupFile
                            fileNumber++
                            currentBackupFile = LocalFile(backupStore.getBackupFileName(fileNumber))
                            outputStream = openZipOutputStream(currentBackupFile)
                            filesSizeSum = 0
                        }

                        zipHandler.addFileToZip(file.absolutePath, outputStream)
                        // Directories are written to the zip but do not count toward the size cap.
                        if (!file.isDirectory) {
                            filesSizeSum += File(file.absolutePath).length()
                        }
                    }
                }

            } finally {
                // Close the last open zip backup and add it to the result
                outputStream?.let {
                    // This runs even when the walk throws, so the open stream is closed. The
                    // exception still propagates, and performMediaBackup reports it as an error.
                    it.close()
                    backupFiles += currentBackupFile
                }
            }

            backupFiles
        }
    }

    /**
     * Any failure while zipping becomes an error result with an empty file list instead of an
     * error signal.
     */
    override fun performMediaBackup(): Single<WhatsAppMediaBackupResult> {
        return zipMediaFiles()
                .map { WhatsAppMediaBackupResult.createSuccess(it) }
                .onErrorReturn { WhatsAppMediaBackupResult.createError(it) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Matches only the root media folder entry, which walkTopDown yields first, so the folder
     * itself is never zipped.
     */
    private fun isBackupFile(file: File) : Boolean =
            file.toString().equals(backupStore.getMediaFolderPath())

    private fun isModifiedRecently(file: File) : Boolean =
            file.lastModified() >= threeMonthsAgoMillis()

    /**
     * The cutoff is recomputed on every call, so each file is compared against the current time
     * minus three months.
     */
    private fun threeMonthsAgoMillis() =
            DateTime.now().minusMonths(MONTHS_OF_RECENT_MEDIA_BACKUP).millis

    private fun openZipOutputStream(backupFile: LocalFile): ZipOutputStream {
        // An existing file with this name is deleted before the stream is opened in append mode,
        // so new entries are not written after an older archive's bytes.
        if (backupFile.exists()) backupFile.delete()
        val outputStream = ZipOutputStream(
                BufferedOutputStream(
                        FileOutputStream(backupFile, true)
                )
        )
        outputStream.setComment("WhatsApp Media Backup")
        return outputStream
    }

}
