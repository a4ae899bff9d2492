/*
 * Contract for types that can be asked to flush on demand.
 */
package com.gallavio.analytics.monitor

interface Flushable {
    fun flush()
}
