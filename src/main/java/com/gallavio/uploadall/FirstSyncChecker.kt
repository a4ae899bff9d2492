package com.gallavio.uploadall

import io.reactivex.Single

interface FirstSyncChecker {

    /**
     * Checks if the first sync has not been performed yet
     */
    fun isFirstSync(): Single<Boolean>

    /**
     * Marks the first sync as done so isFirstSync stops reporting true.
     */
    fun resetFirstSync()

    fun isCloudEmpty(): Single<Boolean>

}
