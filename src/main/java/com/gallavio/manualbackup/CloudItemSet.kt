package com.gallavio.manualbackup

import com.gallavio.functional.ValueSupplier
import java.util.HashSet

/**
 * Supplies the set of cloud items
 */
interface CloudItemSet: ValueSupplier<HashSet<CloudItem>>
