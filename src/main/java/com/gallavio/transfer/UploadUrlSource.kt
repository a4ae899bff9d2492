/*
 * Supplies the upload URL from system information and uses defaultUrl when the lookup fails,
 * yields nothing, or lacks an uploadUrl.
 */
package com.gallavio.transfer

import app.sysinfo.SystemInformationRepository
import com.gallavio.upload.sapi.StringProvider
import io.reactivex.Maybe
import io.reactivex.Single

class UploadUrlSource(
    private val systemInformationRepository: SystemInformationRepository,
    private val defaultUrl: String,
) : StringProvider {

    override fun getUploadUrl(): Single<String> {
        // Starting from just(1) defers the repository call until subscription.
        return Maybe.just(1)
            .flatMap { systemInformationRepository.get().toMaybe() }
            .onErrorComplete()
            .map { serverInfo -> serverInfo.uploadUrl ?: defaultUrl }
            .toSingle(defaultUrl)
    }
}
