/*
 * Validates a local WhatsApp backup ZIP before use with two checks in order. First, the last two
 * dot-separated parts of its name must equal the expected name suffix from the backup store.
 * Second, the ZIP archive comment must equal a fixed label. The public methods choose the suffix
 * and label for chats or media, and they return the same file so they can be chained in a
 * pipeline. Any mismatch or unreadable archive is raised as an exception.
 */
package app.whatsapp.zip

import app.backup.ChatBackupStore
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.LocalFile
import java.util.zip.ZipFile

class WhatsAppBackupVerifier(
    private val whatsAppFileSystemInfo: ChatBackupStore
) {

    fun verifyChatsBackup(file: LocalFile): LocalFile {
        verifyBackup(file, whatsAppFileSystemInfo.getDatabaseFileName(), "WhatsApp Chats Backup")
        return file
    }

    fun verifyMediaBackup(file: LocalFile): LocalFile {
        verifyBackup(file, whatsAppFileSystemInfo.getMediaFileName(), "WhatsApp Media Backup")
        return file
    }

    /**
     * Verifies that the backup ZIP file is valid.
     *
     * @param file
     * The file
     * @throws Exception
     * If the file is invalid.
     */
    private fun verifyBackup(file: LocalFile, expectedExtension: String, expectedComment: String): LocalFile {
        // The name check runs first, so a misnamed file fails without the ZIP ever being opened.
        verifyExtension(file, expectedExtension)
        verifyZipComment(file, expectedComment)
        return file
    }

    /** Checks that the ZIP comment matches the expected one. */
    private fun verifyZipComment(file: LocalFile, expectedComment: String) {
        try {
            // use closes the archive even when the comment check throws.
            ZipFile(file).use { zipFile ->

                if (zipFile.comment != expectedComment) {
                    throw Exception("WhatsApp backup file is invalid: ${file.name}")
                }
            }

        } catch (e: Exception) {
            AppLogger.error("WhatsAppBackupVerifier", ErrorMessageSupplier, e)
            throw Exception("WhatsApp backup file corrupted: ${file.name}", e)
        }
    }

    /** Verifies that the backup file has the expected extension. */
    private fun verifyExtension(file: LocalFile, expectedExtension: String) {
        val extension: String
        try {
            // Joins the last segment of the base name with the real extension. For example,
            // chats.db.zip has base chats.db, the last dot is at index 5, and the result is
            // db.zip. A base with no dot gives index -1 + 1 = 0, so chats.zip stays chats.zip.
            extension = file.nameWithoutExtension.substring(file.nameWithoutExtension.lastIndexOf('.') + 1,
                                                      file.nameWithoutExtension.length) + "." + file.extension
        } catch (e: Exception) {
            throw Exception("Backup file has wrong extension")
        }

        if (extension != expectedExtension) {
            throw Exception("Backup file has wrong extension: $extension")
        }
    }

    companion object {

        /**
         * Supplies the fixed message that AppLogger.error records together with the failure.
         */
        private object ErrorMessageSupplier : ValueSupplier<String> {
            override fun get() = "WhatsApp backup file cannot pass the verify process"
        }
    }
}
