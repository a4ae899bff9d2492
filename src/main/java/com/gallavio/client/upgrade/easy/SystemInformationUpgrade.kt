/*
 * Copies system information from configuration into its repository. It reads the
 * SYSTEM_INFORMATION_JSON string, parses it into SystemInformation and saves the result. The
 * no-argument constructor takes both dependencies from the controller singleton.
 */
package com.gallavio.client.upgrade.easy

import app.sysinfo.SystemInformationRepository
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import com.gallavio.systeminformation.model.SystemInformation

class SystemInformationUpgrade(
    private val configuration: Configuration,
    private val systemInformationRepository: SystemInformationRepository
) : Upgrader {

    constructor() : this(
        Controller.getInstance().configuration,
        Controller.getInstance().systemInformationRepository
    )

    /**
     * Returns true on every path: a normal run and any thrown exception both fold to true.
     */
    override fun upgrade(): Boolean =
        runCatching {
            JsonParserImpl.default.run {
                // A missing key yields "{}", which is parsed like any other stored value; a null
                // parse result is not saved.
                fromJson(
                    configuration.getString("SYSTEM_INFORMATION_JSON", "{}"),
                    SystemInformation::class.java
                )?.let {
                    systemInformationRepository.saveSystemInformation(it)
                }
            }
            true
        }.fold(
            onSuccess = { true },
            onFailure = {
                // a failed migration does not stop the upgrade
                true
            }
        )
}
