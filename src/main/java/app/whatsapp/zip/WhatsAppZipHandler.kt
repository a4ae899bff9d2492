/*
 * Moves chat and media backups into and out of zip archives through the backup store.
 * scanRestoreInfo writes each entry of a chats backup as a database file, except
 * mediaBackups.json, which it parses into restore info. readRestoreInfo parses only that entry.
 * unzipMediaBackups writes each entry of each media archive as a media file. zipChatsBackup builds
 * the archive the readers consume, and checkedEntryName vets entry names before any write.
 */
package app.whatsapp.zip

import app.backup.ChatBackupStore
import com.gallavio.functional.ValueSupplier
import com.gallavio.json.JsonParser
import com.gallavio.util.AppLogger
import com.gallavio.util.LocalFile
import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class WhatsAppZipHandler(
    private val whatsAppFileSystemInfo: ChatBackupStore,
    private val jsonParser: JsonParser) {

    /**
     * Work runs only on subscription. If the json entry appears more than once, the last one wins;
     * with none, the result is empty().
     */
    fun scanRestoreInfo(backupFile: LocalFile): Single<WhatsAppMediaRestoreInfo> {
        return Single.fromCallable {
            ZipFile(backupFile.path).use { zipFile ->
                var restoreInfo: WhatsAppMediaRestoreInfo? = null
                zipFile.entries().asSequence().forEach { entry ->
                    zipFile.getInputStream(entry).use { `is` ->
                        if (entry.name != "${LocalFile.getSeparator()}mediaBackups.json")
                        {
                            // Entries are written in archive order, so a rejected name errors the
                            // Single only after earlier entries were already written.
                            whatsAppFileSystemInfo.writeDatabaseFile(`is`, checkedEntryName(entry))
                        }
                        else
                        {
                            InputStreamReader(`is`).use { reader ->
                                restoreInfo = jsonParser.fromJson(reader, WhatsAppMediaRestoreInfo::class.java)
                            }
                        }
                    }
                }
                restoreInfo ?: WhatsAppMediaRestoreInfo.empty()
            }
        }
    }

    fun unzipMediaBackups(backupFiles: List<LocalFile>): Completable{
        // Each archive's callable runs when flatMapCompletable subscribes to it, and the first
        // error ends the whole Completable.
        return Observable.fromIterable(backupFiles).flatMapCompletable {
            unzipMediaBackup(it)
        }
    }

    private fun unzipMediaBackup(backupFile: LocalFile) = Completable.fromCallable {
        ZipFile(backupFile.path).use { zipFile ->
            zipFile.entries().asSequence().forEach { entry ->
                zipFile.getInputStream(entry).use { `is` ->
                    whatsAppFileSystemInfo.writeMediaFile(`is`, checkedEntryName(entry))
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun checkedEntryName(entry: ZipEntry): String {
        val name = entry.name
        // Only whole segments equal to ".." are rejected, in either slash style, so "a/../b" and
        // "a\..\b" fail while "a..b" passes.
        if (name.split('/', '\\').any { it == ".." }) {
            throw IOException("Zip entry points outside the target folder: $name")
        }
        return name
    }

    fun readRestoreInfo(backupFile: LocalFile): Single<WhatsAppMediaRestoreInfo> {
        return Single.fromCallable {
            ZipFile(backupFile.path).use { zipFile ->
                var restoreInfo: WhatsAppMediaRestoreInfo? = null
                // Looks up the entry by exact name, so nothing else in the archive is read or
                // written.
                val entry = zipFile.getEntry("${LocalFile.getSeparator()}mediaBackups.json")
                entry?.let {
                    zipFile.getInputStream(it).use { `is` ->
                        InputStreamReader(`is`).use { reader ->
                            restoreInfo = jsonParser.fromJson(reader, WhatsAppMediaRestoreInfo::class.java)
                            // A parsed object without fileNames is treated as absent, so the
                            // caller gets empty() rather than partial info.
                            if (restoreInfo?.fileNames == null)
                                restoreInfo = null
                        }
                    }
                }

                restoreInfo ?: WhatsAppMediaRestoreInfo.empty()
            }
        }
    }

    @Throws(IOException::class)
    fun zipChatsBackup(chatsFiles: List<LocalFile>, mediaRestoreInfo: WhatsAppMediaRestoreInfo): LocalFile {
        AppLogger.info("WhatsAppZipHandler", ZipLogMessage.instance)
        // Open the ZIP file
        val outFilename = whatsAppFileSystemInfo.getBackupFilePath()
        val f = LocalFile(outFilename)
        // createNewFile keeps an existing file, and FileOutputStream then truncates it, so an
        // earlier backup at this path is overwritten.
        f.createNewFile()

        ZipOutputStream(BufferedOutputStream(FileOutputStream(outFilename))).use { out ->
            out.setComment("WhatsApp Chats Backup")

            chatsFiles.forEach { inputFile ->
                val fileToZip = File(inputFile.path)
                FileInputStream(fileToZip).use { fi ->
                    BufferedInputStream(fi).use { origin ->
                        val relativePath = fileToZip.path.substring(inputFile.path.lastIndexOf("/"))
                        val entry = ZipEntry(relativePath)
                        // putNextEntry closes the previous entry, so no closeEntry is needed
                        // between files.
                        out.putNextEntry(entry)

                        val buffer = 1024
                        origin.copyTo(out, buffer)
                    }
                }
            }

            // Uses equals against empty(), so the json entry is written only for non-empty info,
            // matching the readers' fallback.
            if (mediaRestoreInfo != WhatsAppMediaRestoreInfo.empty()) {
                val contents = jsonParser.toJson(mediaRestoreInfo)
                // A null serialization skips the entry without error.
                contents?.let {
                    BufferedInputStream(contents.byteInputStream()).use { bos ->
                        val entry = ZipEntry("${LocalFile.getSeparator()}mediaBackups.json")
                        out.putNextEntry(entry)
                        val buffer = 1024
                        bos.copyTo(out, buffer)
                    }
                }
            }
        }

        if (!f.exists()) {
            throw FileNotFoundException("Error zipping the native WhatsApp messages files: zip called but the new file does not exist")
        }

        return f
    }

    /**
     * Adds the file or directory at currentFileToZipPath to the zip output stream,
     * named by its path relative to the media folder
     */
    @Throws(IOException::class)
    fun addFileToZip(currentFileToZipPath: String, zipInputStream: ZipOutputStream?) {
        // A null stream makes the call a no-op.
        if (zipInputStream == null) {
            return
        }

        val currentFile = LocalFile(currentFileToZipPath)
        // Removes every occurrence of the media folder path, so "/media/x/a.jpg" with the folder
        // "/media" becomes "/x/a.jpg".
        val pathInArchive = currentFile.path.replace(whatsAppFileSystemInfo.getMediaFolderPath(), "")

        if (currentFile.isDirectory) {
            // A directory gets an empty entry with a trailing separator, and its contents are not
            // added.
            val dirEntry = ZipEntry("$pathInArchive${LocalFile.getSeparator()}")
            zipInputStream.putNextEntry(dirEntry)
            zipInputStream.closeEntry()
        } else {
            val fileToZip = File(currentFile.absolutePath)
            FileInputStream(fileToZip).use { fi ->
                val ze = ZipEntry(pathInArchive)
                zipInputStream.putNextEntry(ze)
                fi.copyTo(zipInputStream)
            }
            zipInputStream.closeEntry()
        }
    }

    /**
     * Supplies the log text to AppLogger.info through one shared instance.
     */
    private class ZipLogMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Creating zip text backup"
        }
        companion object {
            val instance = ZipLogMessage()
        }
    }

    companion object
}
