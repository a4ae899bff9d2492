/*
 * Pulls the user payment URL out of a wrapped response and turns any error part into a thrown
 * SAPIException, so the stream fails with that code and message.
 */
package com.gallavio.subscription.impl

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.subscription.model.PaymentUrl
import io.reactivex.functions.Function

object PaymentUrlMapper : Function<BaseApiWrapper<PaymentUrl>, String> {
    override fun apply(response: BaseApiWrapper<PaymentUrl>): String =
            if (response.error == null)
                response.data.userPaymentUrl
            else
                throw SAPIException(response.error.code, response.error.message)
}
