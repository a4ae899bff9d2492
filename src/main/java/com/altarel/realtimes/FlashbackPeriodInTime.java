package com.altarel.realtimes;

/**
 * @hide
 *
 * A flashback story: the items of one period (day, week or month) of a year before the reference date.
 */
class FlashbackPeriodInTime extends Story {

    private static final long serialVersionUID = 1L;

    private final FlashbackPeriodType periodType;
    private final int yearsFromStartDate;

    FlashbackPeriodInTime(FlashbackPeriodType periodType, int yearsFromStartDate) {
        super(StoryType.FLASHBACK, StoryGenerationType.STANDARD);
        this.periodType = periodType;
        this.yearsFromStartDate = yearsFromStartDate;
    }
}
