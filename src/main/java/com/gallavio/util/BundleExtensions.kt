/*
 * Converts a Bundle into a map from each key to its value's string form.
 */
package com.gallavio.util

import android.os.Bundle

fun Bundle.toStringMap() = keySet().map { it to "${get(it)}" }.toMap()
