/*
 * Map step that drops the BaseApiWrapper envelope and passes on its data, the PropertiesWrapper,
 * as a whole.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object PropertiesExtractor : Function<BaseApiWrapper<PropertiesWrapper>, PropertiesWrapper> {
    override fun apply(it: BaseApiWrapper<PropertiesWrapper>) = it.data
}
