package com.gallavio.sync;

public interface ItemKeyReceiver {
}
