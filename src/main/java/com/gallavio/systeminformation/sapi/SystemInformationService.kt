/*
 * Abstraction for fetching system information as a single-value stream.
 */
package com.gallavio.systeminformation.sapi

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Single

interface SystemInformationService {
    fun getSystemInformation(): Single<SystemInformation>
}
