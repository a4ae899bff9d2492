package com.altarel.IMP.realtimes;

import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;

/*
 * Color filter applied to a story or a photo.
 */
public enum RealTimesFilter
{
	ORIGINAL,
	SEPIA,
	SURREAL,
	BLACK_AND_WHITE,
	NIGHT_FALL,
	VIBRANT,
	POSTER,
	AVANTGARDE,
	AZURE,
	LIVELY,
	LIVELY_WARM,
	LIVELY_FRESH,
	NOIR,
	NOSTALGIA,
	INSTANT;

	/**
	 * Converts this filter to a SDK proxy. The proxy enum mirrors this one constant for constant,
	 * so the mapping is by name.
	 */
	public RealTimesFilterProxy toProxy()
	{
		return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.valueOf(name()));
	}

	/**
	 * Converts a SDK proxy to a filter; a null proxy or proxy value yields ORIGINAL.
	 */
	public static RealTimesFilter fromProxy(RealTimesFilterProxy proxy)
	{
		if (proxy == null || proxy.getValue() == null)
		{
			return ORIGINAL;
		}
		return RealTimesFilter.valueOf(proxy.getValue().name());
	}
}
