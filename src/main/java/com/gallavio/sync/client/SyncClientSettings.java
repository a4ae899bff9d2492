package com.gallavio.sync.client;

public class SyncClientSettings {
}
