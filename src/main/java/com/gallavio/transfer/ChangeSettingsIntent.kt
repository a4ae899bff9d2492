/*
 * Stateless singleton TransferViewIntent with no fields; only its identity carries meaning.
 */
package com.gallavio.transfer

object ChangeSettingsIntent : TransferViewIntent
