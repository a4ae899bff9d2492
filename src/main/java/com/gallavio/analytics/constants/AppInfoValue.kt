/*
 * Lists the bandwidth-saver status values (off, Wi-Fi for large items, and Wi-Fi only), each
 * carrying its MonitorTags identifier as resId.
 */
package com.gallavio.analytics.constants

import com.gallavio.analytics.MonitorTags

enum class AppInfoValue(val resId: Int) {

    BANDWIDTH_SAVER_STATUS_OFF(MonitorTags.monitor_appinfo_bandwidth_saver_status_value_off),
    BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS(MonitorTags.monitor_appinfo_bandwidth_saver_status_value_wifi_large_items),
    BANDWIDTH_SAVER_STATUS_WIFI_ONLY(MonitorTags.monitor_appinfo_bandwidth_saver_status_value_wifi_only),

}
