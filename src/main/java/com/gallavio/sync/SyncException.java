package com.gallavio.sync;

public class SyncException extends Exception {
}
