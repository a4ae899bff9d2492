/*
 * Stateless singleton TransferViewIntent; it holds no data beyond its type.
 */
package com.gallavio.transfer

object GetStorageIntent : TransferViewIntent
