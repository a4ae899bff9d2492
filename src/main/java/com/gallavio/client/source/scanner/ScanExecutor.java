/*
 * Runs a scan with the given options, reporting completion or failure through the returned RxJava
 * Completable.
 */
package com.gallavio.client.source.scanner;

public interface ScanExecutor {
    io.reactivex.Completable scan(MediaScannerOptions mediaScannerOptions);
}
