package com.gallavio.sync;

public abstract class SyncSource {
}
