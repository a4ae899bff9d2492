package com.gallavio.sync;

public interface SyncItemHandler {
}
