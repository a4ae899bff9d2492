/*
 * User play/pause state; Paused blocks starts unless the next item forces them.
 */
package com.gallavio.transfer;

public enum TransferControlStatus {
    Playing, Paused
}
