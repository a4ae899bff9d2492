package com.altarel.realtimes;

import java.util.Date;

/**
 * This abstraction makes it possible to determine if a MediaItem occurred in the same given period (Day, Week, Month)
 * @hide
 */
interface PeriodPredicate {
    /**
     * True when the item falls into the period of startDate in a different year.
     */
    boolean matches(Date startDate, MediaItem mediaItem);
}
