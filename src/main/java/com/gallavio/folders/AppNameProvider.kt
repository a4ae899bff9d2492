/*
 * Supplies the string that the core services return when looked up under the app_name key.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller

class AppNameProvider : () -> String {
    override fun invoke(): String = Controller.getInstance().coreServices.lookup("app_name")
}
