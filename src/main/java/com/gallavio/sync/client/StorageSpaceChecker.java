package com.gallavio.sync.client;

public class StorageSpaceChecker {
}
