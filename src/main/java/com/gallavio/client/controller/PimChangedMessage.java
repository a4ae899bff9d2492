package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Global event that is sent on bus whenever the PIM source changes
 *
 */
public class PimChangedMessage extends BusMessage {
}
