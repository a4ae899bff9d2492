/*
 * Serializable pair of boxed start and end values, fixed at construction; either may be null
 * because the fields are Long objects.
 */
package com.gallavio.client.engine;

import java.io.Serializable;

public class DateRange implements Serializable {

    private Long startDate;
    private Long endDate;

    public DateRange(Long startDate, Long endDate){
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Long getStartDate() {
        return startDate;
    }
}
