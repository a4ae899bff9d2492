package com.gallavio.sync;

public class SyncSourceConfigHolder {
}
