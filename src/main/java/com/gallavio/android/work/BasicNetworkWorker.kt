/*
 * Gives WorkManager workers a controller taken from the app initializer and a SapiHandler built
 * from that controller's configuration. Each is created lazily on first access and then reused for
 * the worker's lifetime.
 */
package com.gallavio.android.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.sapisync.sapi.SapiHandler

/** Basic network worker, providing network handler initialization. */
abstract class BasicNetworkWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    private val controllerLazy =
        lazy {
            AppInitializer.getInstance().controller
        }
    protected val controller: Controller
        get() = controllerLazy.value

    /**
     * Reading controller here means the first access to sapiHandler also resolves the controller
     * if nothing has yet.
     */
    private val sapiHandlerLazy =
        lazy {
            SapiHandler(controller.configuration, controller.configuration.createCredentialsProvider())
        }
    protected val sapiHandler: SapiHandler
        get() = sapiHandlerLazy.value
}
