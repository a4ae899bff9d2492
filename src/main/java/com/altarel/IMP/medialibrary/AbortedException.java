package com.altarel.IMP.medialibrary;

/**
 * Thrown when a scan, query or reconciliation is cancelled before it completes.
 */
public class AbortedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AbortedException()
	{
		super("Operation aborted");
	}
}
