/*
 * Maps a flashback period type to its matching test; any type other than day, week or month gets
 * the week test.
 */
package com.altarel.realtimes;

public class PeriodPredicateFactory {
    public static PeriodPredicate periodPredicateFor(FlashbackPeriodType type) {
        // A null type throws NullPointerException when the switch reads it.
        switch (type) {
            case DAY:
                return new DayPeriodPredicate();
            case WEEK:
                return new WeekPeriodPredicate();
            case MONTH:
                return new MonthPeriodPredicate();
            default:
                return new WeekPeriodPredicate();
        }
    }
}
