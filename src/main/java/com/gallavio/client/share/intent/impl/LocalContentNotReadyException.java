package com.gallavio.client.share.intent.impl;

/**
 * Raised when an item to share has neither a local file nor a downloaded copy yet.
 */
class LocalContentNotReadyException extends Exception {
}
