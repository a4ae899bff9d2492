package com.gallavio.sync.client;

public interface ChangesTracker {
}
