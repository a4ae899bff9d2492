/*
 * Bus message with no data; only its type carries meaning.
 */
package com.gallavio.featurehint;

import com.gallavio.util.bus.BusMessage;

public class RemoteFeatureHintCheckBusMessage extends BusMessage {
}
