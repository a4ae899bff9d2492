/*
 * Serializable base type shared by all the singleton view intents.
 */
package com.gallavio.transfer

import java.io.Serializable

interface TransferViewIntent : Serializable
