package app.sysinfo

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Single

/**
 * Provide access to system info to other components without exposing the
 * details of the implementation.
 */
interface SystemInformationRepository {
    /**
     * Returns the locally kept copy without contacting the remote service.
     */
    fun getCached(): Single<SystemInformation>
    /**
     * Fetches from the remote when forced or when the kept copy is stale.
     */
    fun get(forceRefresh: Boolean = false): Single<SystemInformation>
    fun saveSystemInformation(systemInformation: SystemInformation)
}
