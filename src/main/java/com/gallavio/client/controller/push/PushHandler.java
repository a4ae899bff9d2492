package com.gallavio.client.controller.push;

/**
 * This runnable handle push notification according to the specific content
 */
public interface PushHandler extends Runnable {
}
