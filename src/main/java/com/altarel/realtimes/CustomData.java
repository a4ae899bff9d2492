package com.altarel.realtimes;

import java.io.Serializable;

/**
 * Data of the application's own that travels with a {@link MediaItem} and is stored with it
 * (see {@link com.altarel.realtimes.sdksupport.MediaItemProxy}).
 */
public interface CustomData extends Serializable {
}
