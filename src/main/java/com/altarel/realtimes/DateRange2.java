package com.altarel.realtimes;

import java.util.Date;

/**
 * Date range - basically to allow date pair dates to be recognised as a single object.
 * The earlier date always becomes the start.
 */
class DateRange2 {
  public Date start;
  public Date end;

  /**
   * Equal dates take the else branch; a null argument throws NullPointerException.
   */
  public DateRange2(Date arg1, Date arg2) {
    if (arg1.before(arg2)) {
      start = arg1;
      end = arg2;
    }else {
      start = arg2;
      end = arg1;
    }
  }
  public int durationHours() {
    long millis = end.getTime() - start.getTime();
    // Hours are truncated, so 90 minutes gives 1, and the result is clamped to Integer.MAX_VALUE.
    long hours = millis / (60 * 60 * 1000);
    if (hours >= Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    return (int)hours;
  }

}
