/*
 * Lists the analytics backends that the registry turns into individual monitors.
 */
package com.gallavio.analytics

enum class AnalyticsProvider {
    Firebase,
    Swrve,
    AppsFlyer,
    Facebook
}
