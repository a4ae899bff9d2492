/*
 * Contract for handling a stored record's content validation in a source context, with
 * cancellation.
 */
package com.gallavio.transfer.upload

import app.db.SourceContext
import com.gallavio.client.source.StorageRecord

interface ContentValidator {

    fun handle(item: StorageRecord,
               refreshablePlugin: SourceContext
    )

    fun cancel()
}
