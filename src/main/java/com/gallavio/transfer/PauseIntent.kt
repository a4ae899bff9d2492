/*
 * Singleton TransferViewIntent without fields; handlers distinguish it by type alone.
 */
package com.gallavio.transfer

object PauseIntent : TransferViewIntent
