/*
 * Declares how an item is uploaded and how its sizes are looked up; each method declares
 * SAPIException, and both size lookups deliver a Long through a Single.
 */
package com.gallavio.upload.sapi

import com.gallavio.media.model.Item
import com.gallavio.sapi.SAPIException
import com.gallavio.upload.model.ICancelableUpload
import io.reactivex.Single
import java.io.InputStream

/**
 * Interface for a type that is able to upload files
 */
interface ItemUploader {
    /**
     * Takes the content as a stream plus its size, and returns an ICancelableUpload.
     */
    @Throws(SAPIException::class)
    fun startUpload(item: Item, contentStream: InputStream, smartUploadStatus: Boolean, size: Long): ICancelableUpload

    @Throws(SAPIException::class)
    fun getItemSize(item: Item): Single<Long>

    @Throws(SAPIException::class)
    fun getRemoteSize(item: Item): Single<Long>
}
