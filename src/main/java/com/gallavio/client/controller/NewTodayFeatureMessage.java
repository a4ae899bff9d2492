package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted after a round-robin feature notification has been shown, so that listeners can show the new feature of the day.
 */
public class NewTodayFeatureMessage extends BusMessage {
}
