package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the picture of the day has changed (imported or discarded), so that its views refresh.
 */
public class PicOfTheDayUpdateUIMessage extends BusMessage {
}
