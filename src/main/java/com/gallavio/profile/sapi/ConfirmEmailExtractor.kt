/*
 * Reads data.email from a checked confirm-email response, giving the Email that confirmEmail emits
 * after the token call.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object ConfirmEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
    override fun apply(it: BaseApiWrapper<EmailWrapper>) = it.data.email
}
