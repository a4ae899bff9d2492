/*
 * Holds one NotificationStatusReporter, created on first access to singletonUtils.
 */
package com.gallavio.android

object NotificationUtilsSingleton {
    val singletonUtils by lazy { NotificationStatusReporter() }
}
