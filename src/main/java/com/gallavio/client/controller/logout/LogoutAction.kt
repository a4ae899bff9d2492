/*
 * Single-method contract letting callers trigger a logout without knowing its steps.
 */
package com.gallavio.client.controller.logout

interface LogoutAction {
    fun logout()
}
