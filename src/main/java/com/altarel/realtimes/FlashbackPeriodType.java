package com.altarel.realtimes;

/**
 * The period of a flashback story: items taken on the same day, week or month of earlier years.
 */
public enum FlashbackPeriodType {
    DAY,
    WEEK,
    MONTH
}
