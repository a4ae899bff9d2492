/*
 * Implements the backup store over a WhatsApp folder tree with Databases and Media subfolders,
 * rooted at the key-value store's deviceName. Each Rx method is lazy, so file checks and listings
 * run only on subscribe. getLatestBackupDate and deleteDatabaseFiles first run
 * isTextDatabaseAvailable and only then list files. The two write methods block, and they check
 * that the joined path stays inside its folder before touching the disk.
 */
package app.backup

import android.os.Build
import com.gallavio.client.configuration.Configuration
import com.gallavio.platform.KeyValueStore
import com.gallavio.util.LocalFile
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Callable

class WhatsAppBackupStore(
    private val fileSystemInfo: KeyValueStore,
    private val configuration: Configuration) :
    ChatBackupStore {

    /**
     * Orders files oldest first by lastModified, so the newest file ends up last.
     */
    private val sortComparator: Comparator<LocalFile> =
        Comparator { file1, file2 -> file1.lastModified().compareTo(file2.lastModified()) }

    private fun databaseFolderPath(): String {
        return fileSystemInfo.deviceName + LocalFile.getSeparator() + "WhatsApp" + LocalFile.getSeparator() + "Databases"
    }

    /**
     * True only when the database folder exists and lists at least one entry; a missing folder
     * gives false, not an error.
     */
    private fun hasDatabaseFiles(): Boolean {
        val databaseFolderPath = databaseFolderPath()
        if (LocalFile(databaseFolderPath).exists() &&
            Collections.list(LocalFile(databaseFolderPath).list(false)).size != 0) {
            return true
        }

        return false
    }

    /**
     * Canonicalizes both paths, which resolves dot-dot segments, and throws IOException unless the
     * target is the folder itself or lies beneath it. The appended separator stops a sibling such
     * as Media2 from passing a prefix match against Media.
     */
    private fun requireInsideFolder(folderPath: String, path: String) {
        val base = File(folderPath).canonicalFile
        val target = File(path).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Invalid file path: $path")
        }
    }

    /**
     * Files stamped 10, 30 and 20 give those stamped 20 and 30, in that order; fewer than two
     * files come back whole.
     */
    private fun List<LocalFile>.sortByDate(): List<LocalFile> {
        // Take only the 2 newest versions: the latest version and one prior version.
        return sortedWith(sortComparator).takeLast(2)
    }

    /**
     * Errors when no database file is present; otherwise emits the newest lastModified among the
     * files listed.
     */
    override fun getLatestBackupDate(): Single<Long> {
        return isTextDatabaseAvailable()
            .flatMap { isAvailable ->
                if (!isAvailable) {
                    throw Exception("Cannot get the latest native backup date: " +
                            "native WhatsApp database is not present")
                }

                getTextDatabaseFiles()
                    .map { files ->
                        files.asSequence()
                            .sortedWith(sortComparator)
                            .last()
                            .lastModified()
                    }
            }
    }

    override fun getBackupFilePath(): String {
        val userId = configuration.userId
        val ext = getDatabaseFileName()
        // User id 42 and model M give WhatsApp_M_42.chats.wabk under the version path.
        val filename = "WhatsApp_" + Build.MODEL + "_" + userId + "." + ext

        return fileSystemInfo.version + LocalFile.getSeparator() + filename
    }

    override fun getTextDatabaseFiles(sorted: Boolean) : Single<List<LocalFile>> {
        // Errors on subscribe when the folder is missing or empty. Only String entries of the
        // listing are kept, each joined to the folder path.
        return Single.fromCallable(Callable<List<LocalFile>> {
            if (!hasDatabaseFiles()) {
                throw Exception("WhatsApp databases files don't exist")
            }

            val whatsAppDatabasePath = databaseFolderPath()
            val databaseFiles =
                Collections.list(LocalFile(whatsAppDatabasePath).list(false))

            val resultList = mutableListOf<LocalFile>()
            for (f in databaseFiles) {
                when (f) {
                    is String -> {
                        resultList.add(LocalFile(whatsAppDatabasePath + LocalFile.getSeparator() + f))
                    }
                }
            }

            if (sorted) resultList.sortByDate() else resultList
        })
    }

    override fun isTextDatabaseAvailable() : Single<Boolean> {
        return Single.fromCallable(Callable<Boolean> { hasDatabaseFiles() })
    }

    override fun getMediaFolderPath(): String {
        return fileSystemInfo.deviceName + LocalFile.getSeparator() +
                "WhatsApp" + LocalFile.getSeparator() + "Media"
    }

    override fun ensureDatabaseFolder(): Completable {
        return Completable.fromCallable {
            val databaseFolder = LocalFile(databaseFolderPath())
            // mkdirs also creates missing parents; its result is not checked.
            if(!databaseFolder.exists()) {
                databaseFolder.mkdirs()
            }
        }
    }

    override fun ensureMediaFolder(): Completable {
        return Completable.fromCallable {
            val mediaFolder = LocalFile(getMediaFolderPath())
            if(!mediaFolder.exists()) {
                mediaFolder.mkdirs()
            }
        }
    }

    override fun deleteDatabaseFiles(): Completable {
        return isTextDatabaseAvailable()
            .flatMapCompletable(Function<Boolean, CompletableSource> { hasFiles ->
                if (hasFiles) {
                    // The unsorted listing is used so every file is deleted, not only the two
                    // newest; delete results are discarded.
                    getTextDatabaseFiles(false)
                        .toObservable()
                        .flatMapIterable { it }
                        .map { it.delete() }
                        .ignoreElements()
                }
                else {
                    Completable.complete()
                }
            })
            .subscribeOn(Schedulers.io())
    }

    override fun writeMediaFile(input: InputStream, fileRelativePath: String) {
        val mediaFolderPath = getMediaFolderPath()
        val path = mediaFolderPath + LocalFile.getSeparator() + fileRelativePath
        // The check runs before any folder is created, so a path like ../x throws with nothing
        // written.
        requireInsideFolder(mediaFolderPath, path)
        val mediaFile = LocalFile(path)

        // Check if transfered file is a directory
        mediaFile.createParentFolders()
        // A trailing separator marks a directory entry even before it exists; such entries are
        // created and get no bytes.
        if (mediaFile.isDirectory() || path.endsWith(LocalFile.getSeparator())) {
            // Just create the directory and don't write to directories
            if (!mediaFile.exists()) {
                mediaFile.mkdir()
            }
        } else {
            // use closes the output stream; the input stays open for the caller.
            mediaFile.openOutputStream().use {
                input.copyTo(it)
            }
        }
    }

    override fun writeDatabaseFile(input: InputStream, fileName: String) {
        val folderPath = databaseFolderPath()
        val path = folderPath + LocalFile.getSeparator() + fileName
        requireInsideFolder(folderPath, path)
        LocalFile(path).openOutputStream().use {
            input.copyTo(it)
        }
    }

    override fun getDatabaseFileName(): String {
        return "chats.wabk"
    }

    override fun getMediaFileName(): String {
        return "media.wabk"
    }

    /**
     * Adds the database version and the media extension: user id 42, model M and version 3 give
     * WhatsApp_M_42_3.media.wabk.
     */
    override fun getBackupFileName(databaseVersion: Int): String {
        val userId = configuration.userId
        val ext = getMediaFileName()
        val filename =
            "WhatsApp_" + Build.MODEL + "_" + userId + "_" + databaseVersion + "." + ext
        return fileSystemInfo.version + LocalFile.getSeparator() + filename
    }

}
