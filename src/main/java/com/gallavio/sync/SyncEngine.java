package com.gallavio.sync;

public interface SyncEngine {
}
