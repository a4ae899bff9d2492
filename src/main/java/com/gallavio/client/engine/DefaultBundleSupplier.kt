/*
 * Supplies a new, empty Bundle each time get is called.
 */
package com.gallavio.client.engine

import android.os.Bundle
import com.gallavio.functional.ValueSupplier

internal object DefaultBundleSupplier : ValueSupplier<Bundle?> {
    override fun get(): Bundle? = Bundle()
}
