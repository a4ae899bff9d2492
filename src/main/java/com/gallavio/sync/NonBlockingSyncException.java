package com.gallavio.sync;

public class NonBlockingSyncException extends SyncException {
}
