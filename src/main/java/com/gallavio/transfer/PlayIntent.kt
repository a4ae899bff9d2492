/*
 * Stateless singleton TransferViewIntent; its type is the entire message.
 */
package com.gallavio.transfer

object PlayIntent : TransferViewIntent
