/*
 * A single start action; TransferService2 calls it when transfers may begin.
 */
package com.gallavio.transfer;

public interface Startable {

    void start();
}
