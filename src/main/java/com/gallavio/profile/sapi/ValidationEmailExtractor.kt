/*
 * Reads data.email from a checked validation response; this Email is what sendValidationEmail
 * finally emits.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object ValidationEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
    override fun apply(it: BaseApiWrapper<EmailWrapper>) = it.data.email
}
