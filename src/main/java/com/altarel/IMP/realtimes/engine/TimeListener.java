/*
 * ExtractorPort that is also notified of a time value through onTime.
 */
package com.altarel.IMP.realtimes.engine;

public interface TimeListener extends ExtractorPort
{
	public void onTime(long time);
}
