/*
 * Answers first-sync questions from stored configuration and the media repository: isFirstSync
 * reads a configuration flag on the io scheduler, resetFirstSync clears that flag, and
 * isCloudEmpty inverts whether the repository has items.
 */
package com.gallavio.uploadall

import com.gallavio.client.configuration.Configuration
import com.gallavio.media.sapi.MediaRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class ConfigurationFirstSyncChecker(
    private val configuration: Configuration,
    private val mediaClient: MediaRepository,
) : FirstSyncChecker {

    override fun isFirstSync() = Single.fromCallable {
        configuration.isMediaVeryFirstSync
    }
        .subscribeOn(Schedulers.io())

    override fun resetFirstSync() {
        // setMediaFirstSync writes isMediaVeryFirstSync, the flag that isFirstSync reads.
        configuration.setMediaFirstSync(false)
    }

    /**
     * Any error yields false, so a failed lookup counts as a non-empty cloud.
     */
    override fun isCloudEmpty() = mediaClient.hasItems()
        .subscribeOn(Schedulers.io())
        .map { !it }
        .onErrorReturn { false }


}
