package com.gallavio.storage

import android.net.Uri
import app.db.SourceContext
import io.reactivex.Single
import java.io.File

/**
 * Provide *suitable* local item implementations
 */
interface LocalItemProvider {

    /**
     * Create [LocalItem] from [Uri]
     *
     * @param uri
     * @param refreshablePlugin
     * @return item
     * @throws LocalItemNotSupportedException if the uri does not point to a supported item
     */
    fun createLocalItem(uri: Uri, refreshablePlugin: SourceContext): Single<LocalItem>

    /**
     * Create [LocalItem] from [File]
     *
     * @param file
     * @param refreshablePlugin
     * @return item
     * @throws LocalItemNotSupportedException if the file does not point to a supported item
     */
    fun createLocalItem(file: File, refreshablePlugin: SourceContext): Single<LocalItem>
}
