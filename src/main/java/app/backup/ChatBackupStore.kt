/*
 * Declares a chat backup store: it lists the local chat database files through Rx singles, builds
 * backup file names and paths, creates the database and media folders, deletes database files, and
 * copies streams into either folder.
 */
package app.backup

import com.gallavio.util.LocalFile
import io.reactivex.Completable
import io.reactivex.Single
import java.io.InputStream

interface ChatBackupStore {

    fun getTextDatabaseFiles(sorted: Boolean = true): Single<List<LocalFile>>

    fun getLatestBackupDate(): Single<Long>
    fun isTextDatabaseAvailable(): Single<Boolean>

    fun getDatabaseFileName(): String
    fun getMediaFileName(): String
    fun getBackupFileName(databaseVersion: Int): String

    fun getBackupFilePath(): String
    fun getMediaFolderPath(): String

    fun ensureMediaFolder(): Completable
    fun ensureDatabaseFolder(): Completable
    fun deleteDatabaseFiles(): Completable

    fun writeMediaFile(input: InputStream, fileRelativePath: String)
    fun writeDatabaseFile(input: InputStream, fileName: String)
}
