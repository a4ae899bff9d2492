package com.altarel.IMP.realtimes;

/**
 * Error reported by a composition component (player or encoder) with the media error codes it
 * received.
 */
public class CompositionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CompositionException(String component, int what, long extra)
	{
		super(component + " failed: what=" + what + " extra=" + extra);
	}
}
