/*
 * Checked exception that carries no message, cause or data of its own.
 */
package com.gallavio.transfer.upload;

public class ItemIsOversizeException extends Exception {
}
