package com.gallavio.sync;

public interface SyncAnchor {
}
