/*
 * One transfer job that runs to a TransferResult and accepts an expected size.
 */
package com.gallavio.transfer;

public interface Transfer2 {

    TransferResult execute();

    void setExpectedSize(long expectedSize);
}
