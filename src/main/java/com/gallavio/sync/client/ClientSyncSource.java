package com.gallavio.sync.client;

public abstract class ClientSyncSource extends com.gallavio.sync.SyncSource {
}
