/*
 * Names the keys of extra values attached to analytics events. Each key is bound to a string
 * resource that supplies the key text.
 */
package com.gallavio.analytics.constants

import androidx.annotation.StringRes
import bd.com.robi.mydrive.R

enum class ExtraKey(@StringRes val resId: Int) {
    ITEM(R.string.monitor_tag_item),
    CODE(R.string.monitor_tag_code),
    MODE(R.string.monitor_tag_mode),
    TYPE(R.string.monitor_tag_type),
    NAME(R.string.monitor_tag_name),
    TEXT(R.string.monitor_tag_text),
    CLOUD(R.string.monitor_tag_cloud),
    PHASE(R.string.monitor_tag_phase),
    ACTION(R.string.monitor_tag_action),
    ORIGIN(R.string.monitor_tag_origin),
    STATUS(R.string.monitor_tag_status),
    /**
     * UPLOAD_MODE shares its resource with MODE, so both produce the same key text.
     */
    UPLOAD_MODE(R.string.monitor_tag_mode),
    HIGHLIGHTS(R.string.monitor_tag_highlights),

    FACE_DETECTED_HINT_DISPLAYED(R.string.monitor_tag_face_detected_hint_displayed),
    PROMOTION(R.string.monitor_event_promotion),

    NETWORK(R.string.monitor_tag_network),
    SLIDE(R.string.monitor_tag_slide),
    PLAN_NAME(R.string.monitor_tag_plan_name),
    /**
     * The semicolon ends the entry list, so members can follow directly.
     */
    PLAN_PAYMENT_TYPE(R.string.monitor_tag_plan_payment_type);
}
