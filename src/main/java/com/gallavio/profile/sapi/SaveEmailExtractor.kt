/*
 * Takes the Email out of a checked save-email response; this is the value the saveEmail Single
 * emits.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object SaveEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
    override fun apply(it: BaseApiWrapper<EmailWrapper>) = it.data.email
}
