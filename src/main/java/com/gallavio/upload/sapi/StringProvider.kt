package com.gallavio.upload.sapi

import io.reactivex.Single

/**
 * It provides values for the upload API
 */
interface StringProvider {

    /**
     * Returns the base URL for the upload
     */
    fun getUploadUrl() : Single<String>

}
