package com.altarel.realtimes.tracking;

import java.io.Serializable;

/**
 * An event that the SDK reports while it works (see {@link CountedEvent}).
 */
public interface SDKEvent extends Serializable {
}
