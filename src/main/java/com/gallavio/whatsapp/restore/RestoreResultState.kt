/*
 * The two states a restore can end in: completed or error.
 */
package com.gallavio.whatsapp.restore

enum class RestoreResultState {
    Completed,
    Error
}
