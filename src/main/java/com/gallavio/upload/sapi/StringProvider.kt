package com.gallavio.upload.sapi

import io.reactivex.Single

/**
 * It provides values for the upload API
 */
interface StringProvider {

    /**
     * Returns the identifier for the upload
     */
    fun getUploadId() : Single<String>

}
