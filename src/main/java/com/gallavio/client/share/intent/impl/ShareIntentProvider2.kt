/*
 * Builds an ACTION_SEND intent that shares a single content Uri, typed with the MIME type the
 * content resolver reports, and emits it at once as a Single.
 */
package com.gallavio.client.share.intent.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.share.ShareIntentOptions
import com.gallavio.functional.OptionalValue
import io.reactivex.Single

class ShareIntentProvider2(private val uri: Uri, private val context: Context) :
    ShareIntentProvider {


    override fun getIntent(): Single<OptionalValue<ShareIntentOptions>> {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // getType can return null, which leaves the intent without a type.
        intent.type = context.contentResolver.getType(uri)
        return Single.just(OptionalValue.of(ShareIntentOptions(intent)))
    }

    companion object {
        fun create(uri: Uri, context: Context): ShareIntentProvider2 {
            return ShareIntentProvider2(uri, context)
        }
    }
}
