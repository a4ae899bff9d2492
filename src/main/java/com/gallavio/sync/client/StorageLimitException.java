package com.gallavio.sync.client;

public class StorageLimitException extends Exception {
}
