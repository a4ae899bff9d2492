/*
 * Contract for deleting a set of files by guid; the Completable signals when deletion ends.
 */
package com.gallavio.folders

import io.reactivex.Completable

interface FileDeleter {
    fun deleteFiles(fileGuids: Set<String>): Completable
}
