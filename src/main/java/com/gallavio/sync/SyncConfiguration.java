package com.gallavio.sync;

public interface SyncConfiguration {
}
