/*
 * Builds the system information Retrofit service from an authenticated factory and runs the fetch
 * on the IO scheduler.
 */
package com.gallavio.systeminformation.sapi

import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SystemInformationRepository(authenticatedRestProvider: ServiceFactory) : SystemInformationService {

    /**
     * Assigns the shared top-level service, so it becomes usable only once a repository exists,
     * and each new instance replaces the previous one.
     */
    init {
        systemInformationService =
                authenticatedRestProvider.createService(SystemInformationSapi::class.java)
    }

    override fun getSystemInformation(): Single<SystemInformation> =
            systemInformationService.getSystemInformation().subscribeOn(Schedulers.io())
}
